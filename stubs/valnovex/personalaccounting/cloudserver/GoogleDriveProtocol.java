/*
 * Answers carry a fixed set of fields whatever fields parameter is asked for, and a listing comes
 * whole with no nextPageToken, unlike Drive.
 */
package valnovex.personalaccounting.cloudserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * REPLACEMENT of the Google Drive v3 files service, part of LocalCloudServer: the list of a
 * folder's children, create (a folder, or a file by multipart upload), update of a file's content
 * (multipart), and download (alt=media), in the shapes the Drive v3 client sends and parses. The
 * files are kept under the server's "drive" folder; the id "root" is that folder.
 */
class GoogleDriveProtocol {

    private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    private static final Pattern PARENT_QUERY = Pattern.compile("'([^']+)' in parents");

    private final File mFolder;

    GoogleDriveProtocol(LocalCloudServer server) {
        mFolder = server.getFolder("drive");
        server.register("/drive/v3/files", this::handleFiles);
        server.register("/upload/drive/v3/files", this::handleUpload);
    }

    private void handleFiles(HttpExchange exchange) throws IOException {
        String id = fileId(exchange, "/drive/v3/files");
        String method = method(exchange);
        if (id == null && method.equals("GET")) {
            list(exchange);
        } else if (id == null && method.equals("POST")) {
            JsonObject metadata = JsonParser.parseString(new String(body(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
            create(exchange, metadata, new byte[0]);
        } else if (id != null && method.equals("GET")) {
            File file = byId(id);
            if (file == null) {
                error(exchange, 404, "File not found: " + id + ".");
            } else if ("media".equals(LocalCloudServer.query(exchange).get("alt"))) {
                LocalCloudServer.send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            } else {
                json(exchange, toJson(file));
            }
        } else {
            // PATCH of metadata and DELETE of a file end in this 405, though Drive serves both.
            error(exchange, 405, "Method not allowed: " + method);
        }
    }

    private void handleUpload(HttpExchange exchange) throws IOException {
        String id = fileId(exchange, "/upload/drive/v3/files");
        byte[][] parts = multipart(exchange);
        // Drive also takes media and resumable uploads, which are refused here.
        if (parts == null) {
            error(exchange, 400, "Only uploadType=multipart is served");
            return;
        }
        JsonObject metadata = JsonParser.parseString(new String(parts[0], StandardCharsets.UTF_8)).getAsJsonObject();
        if (id == null) {
            create(exchange, metadata, parts[1]);
            return;
        }
        File file = byId(id);
        if (file == null || file.isDirectory()) {
            error(exchange, 404, "File not found: " + id + ".");
            return;
        }
        // Only the content changes; a new name or parents in the metadata part are ignored, unlike
        // Drive's update.
        Files.write(file.toPath(), parts[1]);
        json(exchange, toJson(file));
    }

    private void list(HttpExchange exchange) throws IOException {
        String q = LocalCloudServer.query(exchange).get("q");
        Matcher matcher = PARENT_QUERY.matcher(q == null ? "" : q);
        // Only the first "in parents" clause of q is applied, and other terms such as trashed or
        // name tests are ignored; with no such clause the root's children come back, where Drive
        // would search every file.
        File parent = matcher.find() ? byId(matcher.group(1)) : mFolder;
        if (parent == null || !parent.isDirectory()) {
            error(exchange, 404, "File not found: " + matcher.group(1) + ".");
            return;
        }
        JsonArray files = new JsonArray();
        File[] children = parent.listFiles();
        if (children != null) {
            for (File child : children)
                files.add(toJson(child));
        }
        JsonObject result = new JsonObject();
        result.addProperty("kind", "drive#fileList");
        result.add("files", files);
        json(exchange, result);
    }

    /**
     * A folder (by its MIME type) or a file with the content, in the first parent. Drive allows
     * two items of one name; this store keeps one, so a second create of a name replaces it.
     */
    private void create(HttpExchange exchange, JsonObject metadata, byte[] content) throws IOException {
        String parentId = metadata.has("parents") ? metadata.getAsJsonArray("parents").get(0).getAsString() : "root";
        File parent = byId(parentId);
        String name = metadata.has("name") ? metadata.get("name").getAsString() : "Untitled";
        if (parent == null || !parent.isDirectory()) {
            error(exchange, 404, "File not found: " + parentId + ".");
            return;
        }
        if (name.contains("/") || name.equals("..") || name.equals(".")) {
            error(exchange, 400, "Invalid name: " + name);
            return;
        }
        File file = new File(parent, name);
        if (metadata.has("mimeType") && FOLDER_MIME_TYPE.equals(metadata.get("mimeType").getAsString()))
            file.mkdir();
        else
            Files.write(file.toPath(), content);
        json(exchange, toJson(file));
    }

    private File byId(String id) {
        return "root".equals(id) ? mFolder : LocalCloudServer.byId(mFolder, id);
    }

    private JsonObject toJson(File file) {
        JsonObject json = new JsonObject();
        json.addProperty("kind", "drive#file");
        json.addProperty("id", LocalCloudServer.id(mFolder, file));
        json.addProperty("name", file.getName());
        // A file's mimeType is always octet-stream here; the type given at create is not kept, as
        // Drive would keep it.
        json.addProperty("mimeType", file.isDirectory() ? FOLDER_MIME_TYPE : "application/octet-stream");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        json.addProperty("modifiedTime", format.format(new Date(file.lastModified())));
        if (file.isFile())
            json.addProperty("size", String.valueOf(file.length()));
        return json;
    }

    /**
     * The file id after the path, or null for the collection itself.
     */
    private static String fileId(HttpExchange exchange, String path) {
        String rest = exchange.getRequestURI().getPath().substring(path.length());
        return rest.length() <= 1 ? null : rest.substring(1);
    }

    /**
     * The method, or the one a client that cannot send it (PATCH) names in the override header.
     */
    private static String method(HttpExchange exchange) {
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        return override != null ? override : exchange.getRequestMethod();
    }

    private static byte[] body(HttpExchange exchange) throws IOException {
        byte[] body = LocalCloudServer.readBody(exchange);
        if (!"gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding")))
            return body;
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
            return in.readAllBytes();
        }
    }

    /**
     * The metadata and the content of a multipart/related body, or null for another body.
     */
    private static byte[][] multipart(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0)
            return null;
        byte[] body = body(exchange);
        byte[] delimiter = ("--" + type.substring(at + 9).replace("\"", "").split(";")[0].trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[][] parts = new byte[2][];
        int start = indexOf(body, delimiter, 0);
        for (int i = 0; i < 2 && start >= 0; i++) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = indexOf(body, concat("\r\n".getBytes(StandardCharsets.ISO_8859_1), delimiter), headersEnd);
            if (headersEnd < 0 || end < 0)
                return null;
            parts[i] = Arrays.copyOfRange(body, headersEnd + 4, end);
            start = end + 2;
        }
        return parts[1] == null ? null : parts;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j])
                j++;
            if (j == pattern.length)
                return i;
        }
        return -1;
    }

    private static void json(HttpExchange exchange, JsonObject json) throws IOException {
        LocalCloudServer.send(exchange, 200, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * An error in the shape the Google client parses.
     */
    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject result = new JsonObject();
        result.add("error", error);
        LocalCloudServer.send(exchange, code, "application/json; charset=UTF-8", result.toString().getBytes(StandardCharsets.UTF_8));
    }

}
