package com.talnora.android.followme;

/**
 * Value types of the show's data.
 */
public class DataTypes {
    public static class ThemeVariable {
        public String value;
    }
}
