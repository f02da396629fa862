package com.box.androidsdk.content;

/**
 * STAND-IN for the Box content SDK's app settings (com.box:box-android-sdk is not served). The values are kept
 * as set; the local sign-in (models.BoxSession) needs none of them.
 */
public class BoxConfig {
    public static String CLIENT_ID;
    public static String CLIENT_SECRET;
    public static String REDIRECT_URL;
}
