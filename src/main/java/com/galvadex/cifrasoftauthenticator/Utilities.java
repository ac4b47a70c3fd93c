package com.galvadex.cifrasoftauthenticator;

public class Utilities {

    private Utilities() {
    }

    public static long secondsToMillis(long seconds) {
        return seconds * 1000;
    }

    /**
     * "media" gives "Media". Null and the empty string are returned as they are.
     */
    public static String capitalizeFirstLetter(String s) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
