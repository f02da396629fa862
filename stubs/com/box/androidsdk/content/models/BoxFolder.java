package com.box.androidsdk.content.models;

import org.json.JSONObject;

/**
 * STAND-IN for the Box content SDK's folder model (the SDK is not served).
 */
public class BoxFolder extends BoxItem {

    public BoxFolder(JSONObject json) {
        super(json);
    }
}
