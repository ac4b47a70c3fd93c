package com.galvadex.cifrasoftauthenticator;

/**
 * Action strings shared by senders and receivers of these intents. Both sides must use the same
 * value.
 */
public class IntentFields {
    public static final String NEW_SMS = "com.galvadex.NEW_SMS";
    public static final String TRANSMISSION_STOP = "com.galvadex.TRANSMISSION_STOP";
}
