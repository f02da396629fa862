package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxDownload;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxSession;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * STAND-IN for the Box content SDK's file calls (the SDK is not served): file info, upload, new version and
 * download, in Box's API shape.
 */
public class BoxApiFile {

    private final BoxSession mSession;

    public BoxApiFile(BoxSession session) {
        mSession = session;
    }

    public BoxRequest<BoxFile> getInfoRequest(String id) {
        return new BoxRequest<>(mSession, "GET", mSession.getApiUrl(false) + "/files/" + id,
                connection -> new BoxFile(new JSONObject(BoxRequest.text(connection))));
    }

    public BoxRequest<BoxFile> getUploadRequest(InputStream content, String name, String folderId) throws BoxException {
        String attributes = "{\"name\":" + JSONObject.quote(name) + ",\"parent\":{\"id\":" + JSONObject.quote(folderId) + "}}";
        return new BoxRequest<>(mSession, "POST", mSession.getApiUrl(true) + "/files/content", BoxApiFile::uploaded)
                .multipart(attributes, name, content);
    }

    public BoxRequest<BoxFile> getUploadNewVersionRequest(InputStream content, String id) throws BoxException {
        return new BoxRequest<>(mSession, "POST", mSession.getApiUrl(true) + "/files/" + id + "/content", BoxApiFile::uploaded)
                .multipart(null, id, content);
    }

    public BoxRequest<BoxDownload> getDownloadRequest(OutputStream target, String id) {
        return new BoxRequest<>(mSession, "GET", mSession.getApiUrl(false) + "/files/" + id + "/content", connection -> {
            BoxRequest.copy(connection.getInputStream(), target);
            String disposition = connection.getHeaderField("Content-Disposition");
            return new BoxDownload(disposition == null ? null : disposition.replaceFirst(".*filename=\"(.*)\".*", "$1"));
        });
    }

    private static BoxFile uploaded(HttpURLConnection connection) throws Exception {
        return new BoxFile(new JSONObject(BoxRequest.text(connection)).getJSONArray("entries").getJSONObject(0));
    }
}
