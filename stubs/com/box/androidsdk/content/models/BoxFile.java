package com.box.androidsdk.content.models;

import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * STAND-IN for the Box content SDK's file model (the SDK is not served): size and modification time as the
 * server sends them.
 */
public class BoxFile extends BoxItem {

    public BoxFile(JSONObject json) {
        super(json);
    }

    public Long getSize() {
        return mJson.optLong("size");
    }

    public Date getModifiedAt() {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT).parse(mJson.optString("modified_at"));
        }
        catch (ParseException e) {
            return null;
        }
    }
}
