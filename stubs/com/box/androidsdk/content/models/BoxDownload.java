package com.box.androidsdk.content.models;

/**
 * STAND-IN for the Box content SDK's download result (the SDK is not served): the name the server gave.
 */
public class BoxDownload {

    private final String mFileName;

    public BoxDownload(String fileName) {
        mFileName = fileName;
    }

    public String getFileName() {
        return mFileName;
    }
}
