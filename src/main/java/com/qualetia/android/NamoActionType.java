package com.qualetia.android;

/**
 * The call to action of an ad.
 */
public enum NamoActionType {
    INSTALL, OPEN, SHOP, LEARN_MORE
}
