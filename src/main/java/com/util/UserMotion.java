package com.util;

public class UserMotion {

    /**
     * Enum for the types of motions a user can undertake while using the select mode
     */
    public enum SelectorTouchType{
        TX,
        RX,
        SPLIT
    }

    /**
     * Both fields are public and mutable, and the type is null if the constructor got null.
     */
    public SelectorTouchType touchType;
    /**
     * Compare only timestamps taken from the same clock.
     */
    public long timeStampMillis;

    /**
     * the consturctor for capturing the timestamp of a user's touch and what type of action they are taking
     * @param timestampMillis
     * @param type
     */
    public UserMotion(long timestampMillis, SelectorTouchType type){
        timeStampMillis = timestampMillis;
        touchType = type;
    }
}
