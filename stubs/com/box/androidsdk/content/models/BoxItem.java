package com.box.androidsdk.content.models;

import org.json.JSONObject;

/**
 * STAND-IN for the Box content SDK's item model (the SDK is not served): the id and name of a file or folder
 * as the server sends them.
 */
public class BoxItem {

    protected final JSONObject mJson;

    protected BoxItem(JSONObject json) {
        mJson = json;
    }

    /** A file or a folder, by the item's "type". */
    public static BoxItem fromJson(JSONObject json) {
        return "folder".equals(json.optString("type")) ? new BoxFolder(json) : new BoxFile(json);
    }

    public String getId() {
        return mJson.optString("id");
    }

    public String getName() {
        return mJson.optString("name");
    }
}
