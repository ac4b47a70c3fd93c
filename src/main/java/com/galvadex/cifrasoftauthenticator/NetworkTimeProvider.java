/*
 * Reads the current time from the Date header of an HTTPS response from a fixed public host.
 */
package com.galvadex.cifrasoftauthenticator;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

class NetworkTimeProvider {
    private static final String GOOGLE_URL = "https://www.google.com";

    public long getNetworkTime() throws Exception {
        URL url = new URL(GOOGLE_URL);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Asking for a header makes the connection send the request, and any network failure
            // surfaces here as an exception to the caller.
            String googleDate = connection.getHeaderField("Date");
            Date date = new Date(googleDate);
            return date.getTime();
        } finally {
            // The connection is released whether parsing succeeds or throws.
            connection.disconnect();
        }
    }
}
