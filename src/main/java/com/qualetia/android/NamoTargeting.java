package com.qualetia.android;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * What the app knows of its user, sent with ad requests to serve relevant ads.
 */
public class NamoTargeting {
    /**
     * The birthday of a user whose birthday is not known.
     */
    public static final Date NO_BIRTHDAY = new Date(0);

    public enum Gender {
        UNKNOWN, MALE, FEMALE
    }

    public enum Education {
        UNKNOWN, HIGH_SCHOOL, COLLEGE, GRADUATE
    }

    public enum RelationshipStatus {
        UNKNOWN, SINGLE, IN_RELATIONSHIP, MARRIED
    }

    private Gender gender = Gender.UNKNOWN;
    private Education education = Education.UNKNOWN;
    private RelationshipStatus relationshipStatus = RelationshipStatus.UNKNOWN;
    private int age = -1;
    private String searchTerms;
    private Date birthDay = NO_BIRTHDAY;
    private Set<String> interests = new HashSet<String>();
    private Set<String> keywords = new HashSet<String>();

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public Education getEducation() {
        return education;
    }

    public void setEducation(Education education) {
        this.education = education;
    }

    public RelationshipStatus getRelationshipStatus() {
        return relationshipStatus;
    }

    public void setRelationshipStatus(RelationshipStatus relationshipStatus) {
        this.relationshipStatus = relationshipStatus;
    }

    /**
     * Returns the user's age, or -1 when it is not known.
     */
    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getSearchTerms() {
        return searchTerms;
    }

    public void setSearchTerms(String searchTerms) {
        this.searchTerms = searchTerms;
    }

    /**
     * Returns the user's birthday, or {@link #NO_BIRTHDAY} when it is not known.
     */
    public Date getBirthDay() {
        return birthDay;
    }

    public void setBirthDay(Date birthDay) {
        this.birthDay = birthDay;
    }

    public Set<String> getInterests() {
        return interests;
    }

    public void setInterests(Set<String> interests) {
        this.interests = interests;
    }

    public Set<String> getKeywords() {
        return keywords;
    }

    public void setKeywords(Set<String> keywords) {
        this.keywords = keywords;
    }
}
