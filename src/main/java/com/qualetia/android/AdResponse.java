package com.qualetia.android;

/**
 * The ads that the backend answered, and where each goes.
 */
class AdResponse {
    private final AdDataImpl[] ads;
    private final Positioning positioning;

    AdResponse(AdDataImpl[] ads, Positioning positioning) {
        this.ads = ads;
        this.positioning = positioning;
    }

    AdDataImpl[] getAds() {
        return ads;
    }

    Positioning getPositioning() {
        return positioning;
    }

    /**
     * The position of each ad, and the token that asks for the next ones.
     */
    static class Positioning {
        private final int[] positions;
        private final String continuationToken;

        Positioning(int[] positions, String continuationToken) {
            this.positions = positions;
            this.continuationToken = continuationToken;
        }

        int[] getPositions() {
            return positions;
        }

        String getContinuationToken() {
            return continuationToken;
        }
    }
}
