package valnovex.personalaccounting.sync.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HexFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PART OF THE LOCAL CLOUD REPLACEMENT (stubs/): the Box API calls that BoxCloud makes through the Box SDK
 * stand-in (folder items, folder creation, file info, upload, new version, download), answered from the files
 * kept in one folder. An item's id is its path under that folder, hex-coded; the root is "0". A name in use
 * gives Box's 409 "item_name_in_use" with the conflicting item.
 */
public class BoxProtocol implements HttpHandler {

    private static final Pattern ROUTE = Pattern.compile("(?:/api)?/2\\.0/(folders|files)(?:/([0-9a-f]+))?(?:/(items|content))?");

    private final File mRoot;

    public BoxProtocol(File root) {
        mRoot = root;
        mRoot.mkdirs();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            Matcher route = ROUTE.matcher(exchange.getRequestURI().getPath());
            if (!route.matches()) {
                sendError(exchange, 404, "not_found", null);
                return;
            }
            String what = route.group(1) + (route.group(2) == null ? "" : "/id") + (route.group(3) == null ? "" : "/" + route.group(3));
            File item = route.group(2) == null ? null : fileOf(route.group(2));
            switch (exchange.getRequestMethod() + " " + what) {
                case "GET folders/id/items":
                    listItems(exchange, item);
                    break;
                case "POST folders":
                    createFolder(exchange);
                    break;
                case "GET files/id":
                    if (item.isFile()) {
                        DropboxProtocol.send(exchange, 200, itemJson(item));
                    }
                    else {
                        sendError(exchange, 404, "not_found", null);
                    }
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
        finally {
            exchange.close();
        }
    }

    private void listItems(HttpExchange exchange, File folder) throws IOException {
        if (!folder.isDirectory()) {
            sendError(exchange, 404, "not_found", null);
            return;
        }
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
        DropboxProtocol.send(exchange, 200, result);
    }

    private void createFolder(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        File parent = fileOf(request.getAsJsonObject("parent").get("id").getAsString());
        File folder = new File(parent, request.get("name").getAsString());
        if (folder.exists()) {
            JsonArray conflicts = new JsonArray();
            conflicts.add(itemJson(folder));
            sendError(exchange, 409, "item_name_in_use", conflicts);
        }
        else if (!parent.isDirectory() || !folder.mkdir()) {
            sendError(exchange, 404, "not_found", null);
        }
        else {
            DropboxProtocol.send(exchange, 201, itemJson(folder));
        }
    }

    /** A new file (multipart "attributes" name and parent, and "file"), or a new version of the given file. */
    private void upload(HttpExchange exchange, File file) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String attributes = part(body, contentType, "attributes");
        String content = part(body, contentType, "file");
        if (content == null || file == null && attributes == null) {
            sendError(exchange, 400, "bad_request", null);
            return;
        }
        if (file == null) {
            JsonObject request = JsonParser.parseString(new String(attributes.getBytes(StandardCharsets.ISO_8859_1),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            file = new File(fileOf(request.getAsJsonObject("parent").get("id").getAsString()), request.get("name").getAsString());
            if (file.exists()) {
                sendError(exchange, 409, "item_name_in_use", itemJson(file));
                return;
            }
        }
        if (!file.getParentFile().isDirectory() || file.isDirectory()) {
            sendError(exchange, 404, "not_found", null);
            return;
        }
        Files.write(file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
        JsonArray entries = new JsonArray();
        entries.add(itemJson(file));
        JsonObject result = new JsonObject();
        result.addProperty("total_count", 1);
        result.add("entries", entries);
        DropboxProtocol.send(exchange, 201, result);
    }

    private void download(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            sendError(exchange, 404, "not_found", null);
            return;
        }
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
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

    private JsonObject itemJson(File file) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject item = new JsonObject();
        item.addProperty("type", file.isDirectory() ? "folder" : "file");
        item.addProperty("id", idOf(file));
        item.addProperty("name", file.getName());
        if (file.isFile()) {
            item.addProperty("size", file.length());
            item.addProperty("modified_at", format.format(new Date(file.lastModified())));
        }
        return item;
    }

    private String idOf(File file) {
        String path = mRoot.toPath().relativize(file.toPath()).toString();
        return path.isEmpty() ? "0" : HexFormat.of().formatHex(path.getBytes(StandardCharsets.UTF_8));
    }

    private File fileOf(String id) {
        return "0".equals(id) ? mRoot : new File(mRoot, new String(HexFormat.of().parseHex(id), StandardCharsets.UTF_8));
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
        DropboxProtocol.send(exchange, status, result);
    }
}
