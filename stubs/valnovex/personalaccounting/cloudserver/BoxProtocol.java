/*
 * Folder items, folders and files are served from one local folder in Box's answer shapes, with
 * fewer fields and features than Box where the comments below say so.
 */
package valnovex.personalaccounting.cloudserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * REPLACEMENT of the Box API, part of LocalCloudServer: the calls that BoxCloud makes through the Box SDK
 * stand-in (folder items, folder creation, file info, upload, new version, download), answered from the files
 * kept in one folder. An item's id is LocalCloudServer's path id; the root folder is "0". A name in use
 * gives Box's 409 "item_name_in_use" with the conflicting item.
 */
class BoxProtocol {

    private static final Pattern ROUTE = Pattern.compile(
            "(?:/api)?/2\\.0/(folders|files)(?:/(?!(?:items|content)$)([A-Za-z0-9_-]+))?(?:/(items|content))?");

    private final File mRoot;

    BoxProtocol(LocalCloudServer server) throws IOException {
        mRoot = server.getFolder("box").getCanonicalFile();
        server.register("/2.0/", this::handle);
        server.register("/api/2.0/", this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Matcher route = ROUTE.matcher(exchange.getRequestURI().getPath());
        if (!route.matches()) {
            sendError(exchange, 404, "not_found", null);
            return;
        }
        String what = route.group(1) + (route.group(2) == null ? "" : "/id") + (route.group(3) == null ? "" : "/" + route.group(3));
        File item = route.group(2) == null ? null : fileOf(route.group(2));
        if (route.group(2) != null && (item == null || !item.exists())) {
            sendError(exchange, 404, "not_found", null);
            return;
        }
        switch (exchange.getRequestMethod() + " " + what) {
            case "GET folders/id/items":
                listItems(exchange, item);
                break;
            case "POST folders":
                createFolder(exchange);
                break;
            case "GET files/id":
                CloudJson.send(exchange, 200, itemJson(item));
                break;
            case "GET files/id/content":
                download(exchange, item);
                break;
            case "POST files/content":
            case "POST files/id/content":
                upload(exchange, item);
                break;
            default:
                sendError(exchange, 405, "method_not_allowed", null);
        }
    }

    /**
     * Every item comes in one answer with offset 0 and limit equal to the count; any offset or
     * limit in the request is ignored, while Box pages the listing.
     */
    private void listItems(HttpExchange exchange, File folder) throws IOException {
        JsonArray entries = new JsonArray();
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            entries.add(itemJson(file));
        }
        JsonObject result = new JsonObject();
        result.addProperty("total_count", entries.size());
        result.add("entries", entries);
        result.addProperty("offset", 0);
        result.addProperty("limit", entries.size());
        CloudJson.send(exchange, 200, result);
    }

    private void createFolder(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseString(new String(LocalCloudServer.readBody(exchange), StandardCharsets.UTF_8))
                .getAsJsonObject();
        File parent = fileOf(request.getAsJsonObject("parent").get("id").getAsString());
        if (parent == null || !parent.isDirectory()) {
            sendError(exchange, 404, "not_found", null);
            return;
        }
        File folder = new File(parent, request.get("name").getAsString());
        if (folder.exists()) {
            JsonArray conflicts = new JsonArray();
            conflicts.add(itemJson(folder));
            sendError(exchange, 409, "item_name_in_use", conflicts);
        }
        else {
            folder.mkdir();
            CloudJson.send(exchange, 201, itemJson(folder));
        }
    }

    /** A new file (multipart "attributes" name and parent, and "file"), or a new version of the given file. */
    private void upload(HttpExchange exchange, File file) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String body = new String(LocalCloudServer.readBody(exchange), StandardCharsets.ISO_8859_1);
        String attributes = part(body, contentType, "attributes");
        String content = part(body, contentType, "file");
        if (content == null || file == null && attributes == null) {
            sendError(exchange, 400, "bad_request", null);
            return;
        }
        if (file == null) {
            JsonObject request = JsonParser.parseString(new String(attributes.getBytes(StandardCharsets.ISO_8859_1),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            File parent = fileOf(request.getAsJsonObject("parent").get("id").getAsString());
            if (parent == null || !parent.isDirectory()) {
                sendError(exchange, 404, "not_found", null);
                return;
            }
            file = new File(parent, request.get("name").getAsString());
            if (file.exists()) {
                sendError(exchange, 409, "item_name_in_use", itemJson(file));
                return;
            }
        }
        // A new version simply overwrites the stored bytes in place.
        Files.write(file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
        JsonArray entries = new JsonArray();
        entries.add(itemJson(file));
        JsonObject result = new JsonObject();
        result.addProperty("total_count", 1);
        result.add("entries", entries);
        CloudJson.send(exchange, 201, result);
    }

    /**
     * Box answers a download with a redirect to the content; here the bytes come directly with
     * status 200.
     */
    private void download(HttpExchange exchange, File file) throws IOException {
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
        LocalCloudServer.send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    /** The content of one part of a multipart form, bytes kept as ISO-8859-1 characters. */
    private static String part(String body, String contentType, String name) {
        String boundary = "--" + contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        for (String part : body.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd > 0 && part.substring(0, headersEnd).contains("name=\"" + name + "\"")) {
                return part.substring(headersEnd + 4, part.length() - 2);
            }
        }
        return null;
    }

    /**
     * Items carry only type, id, name and, for files, size and modified_at; Box sends more fields,
     * such as etag and sequence_id.
     */
    private JsonObject itemJson(File file) {
        JsonObject item = new JsonObject();
        item.addProperty("type", file.isDirectory() ? "folder" : "file");
        item.addProperty("id", idOf(file));
        item.addProperty("name", file.getName());
        if (file.isFile()) {
            item.addProperty("size", file.length());
            item.addProperty("modified_at", CloudJson.time(file.lastModified(), "yyyy-MM-dd'T'HH:mm:ssXXX"));
        }
        return item;
    }

    private String idOf(File file) {
        return file.equals(mRoot) ? "0" : LocalCloudServer.id(mRoot, file);
    }

    /** The file of an id, or null for an id that is not one of this folder's. */
    private File fileOf(String id) {
        return "0".equals(id) ? mRoot : LocalCloudServer.byId(mRoot, id);
    }

    private static void sendError(HttpExchange exchange, int status, String code, JsonElement conflicts) throws IOException {
        JsonObject result = new JsonObject();
        result.addProperty("type", "error");
        result.addProperty("status", status);
        result.addProperty("code", code);
        if (conflicts != null) {
            JsonObject context = new JsonObject();
            context.add("conflicts", conflicts);
            result.add("context_info", context);
        }
        CloudJson.send(exchange, status, result);
    }
}
