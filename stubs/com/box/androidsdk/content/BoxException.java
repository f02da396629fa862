package com.box.androidsdk.content;

/**
 * STAND-IN for the Box content SDK's error (the SDK is not served): a failed request, with the server's error
 * body as its response (null when no answer came).
 */
public class BoxException extends Exception {

    private final String mResponse;

    public BoxException(String message, String response) {
        super(message);
        mResponse = response;
    }

    public String getResponse() {
        return mResponse;
    }
}
