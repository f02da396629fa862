package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxIteratorItems;
import com.box.androidsdk.content.models.BoxSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the Box content SDK's folder calls (the SDK is not served): folder items and folder creation,
 * in Box's API shape.
 */
public class BoxApiFolder {

    private final BoxSession mSession;

    public BoxApiFolder(BoxSession session) {
        mSession = session;
    }

    public BoxRequest<BoxFolder> getCreateRequest(String parentId, String name) throws BoxException {
        JSONObject body = new JSONObject();
        try {
            body.put("name", name).put("parent", new JSONObject().put("id", parentId));
        }
        catch (Exception e) {
            throw new BoxException(e.getMessage(), null);
        }
        return new BoxRequest<>(mSession, "POST", mSession.getApiUrl(false) + "/folders",
                connection -> new BoxFolder(new JSONObject(BoxRequest.text(connection)))).json(body.toString());
    }

    public BoxRequest<BoxIteratorItems> getItemsRequest(String folderId) {
        return new BoxRequest<>(mSession, "GET", mSession.getApiUrl(false) + "/folders/" + folderId + "/items", connection -> {
            JSONArray entries = new JSONObject(BoxRequest.text(connection)).getJSONArray("entries");
            BoxIteratorItems items = new BoxIteratorItems();
            for (int i = 0; i < entries.length(); i++) {
                items.add(BoxItem.fromJson(entries.getJSONObject(i)));
            }
            return items;
        });
    }
}
