package valnovex.personalaccounting.sync.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * PART OF THE LOCAL CLOUD REPLACEMENT (stubs/): the Yandex Disk REST calls that YandexDriveCloud makes through
 * the real disk-restapi-sdk (resources: read and make folder; upload and download links and the transfers they
 * point at), answered from the files kept in one folder. Errors come as the 404/409 JSON the SDK parses.
 */
public class YandexDiskProtocol implements HttpHandler {

    private static final String RESOURCES = "/v1/disk/resources";
    private static final String TRANSFER = "/v1/disk/transfer";

    private final File mRoot;

    public YandexDiskProtocol(File root) {
        mRoot = root;
        mRoot.mkdirs();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String route = method + " " + exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange);
            File file = new File(mRoot, query.getOrDefault("path", "").replaceFirst("^(disk:)?/*", ""));
            switch (route) {
                case "GET " + RESOURCES:
                    if (!file.exists()) {
                        sendError(exchange, 404, "DiskNotFoundError", "Resource not found.");
                    }
                    else {
                        DropboxProtocol.send(exchange, 200, resource(file, true));
                    }
                    break;
                case "PUT " + RESOURCES:
                    if (file.exists()) {
                        sendError(exchange, 409, "DiskPathPointsToExistentDirectoryError", "Specified path points to existent directory.");
                    }
                    else if (!file.getParentFile().isDirectory() || !file.mkdir()) {
                        sendError(exchange, 409, "DiskPathDoesntExistsError", "Specified path doesn't exists.");
                    }
                    else {
                        DropboxProtocol.send(exchange, 201, link(exchange, RESOURCES, file, "GET"));
                    }
                    break;
                case "GET " + RESOURCES + "/upload":
                    if (!file.getParentFile().isDirectory()) {
                        sendError(exchange, 409, "DiskPathDoesntExistsError", "Specified path doesn't exists.");
                    }
                    else if (file.exists() && !"true".equals(query.get("overwrite"))) {
                        sendError(exchange, 409, "DiskResourceAlreadyExistsError", "Resource already exists.");
                    }
                    else {
                        DropboxProtocol.send(exchange, 200, link(exchange, TRANSFER, file, "PUT"));
                    }
                    break;
                case "GET " + RESOURCES + "/download":
                    if (!file.isFile()) {
                        sendError(exchange, 404, "DiskNotFoundError", "Resource not found.");
                    }
                    else {
                        DropboxProtocol.send(exchange, 200, link(exchange, TRANSFER, file, "GET"));
                    }
                    break;
                case "PUT " + TRANSFER:
                    Files.copy(exchange.getRequestBody(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    exchange.sendResponseHeaders(201, -1);
                    break;
                case "GET " + TRANSFER:
                    exchange.sendResponseHeaders(file.isFile() ? 200 : 404, file.isFile() ? file.length() : -1);
                    if (file.isFile()) {
                        try (OutputStream out = exchange.getResponseBody()) {
                            Files.copy(file.toPath(), out);
                        }
                    }
                    break;
                default:
                    sendError(exchange, 404, "NotFoundError", "Not found.");
            }
        }
        finally {
            exchange.close();
        }
    }

    private JsonObject resource(File file, boolean withItems) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject resource = new JsonObject();
        resource.addProperty("name", file.getName());
        resource.addProperty("path", "disk:" + pathOf(file));
        resource.addProperty("type", file.isDirectory() ? "dir" : "file");
        resource.addProperty("modified", format.format(new Date(file.lastModified())));
        resource.addProperty("created", format.format(new Date(file.lastModified())));
        if (file.isFile()) {
            resource.addProperty("size", file.length());
            resource.addProperty("md5", Integer.toHexString(pathOf(file).hashCode()) + Long.toHexString(file.lastModified()));
        }
        else if (withItems) {
            JsonArray items = new JsonArray();
            File[] files = file.listFiles();
            for (File child : files == null ? new File[0] : files) {
                items.add(resource(child, false));
            }
            JsonObject embedded = new JsonObject();
            embedded.add("items", items);
            embedded.addProperty("path", "disk:" + pathOf(file));
            embedded.addProperty("offset", 0);
            embedded.addProperty("limit", items.size());
            embedded.addProperty("total", items.size());
            resource.add("_embedded", embedded);
        }
        return resource;
    }

    private JsonObject link(HttpExchange exchange, String route, File file, String method) {
        JsonObject link = new JsonObject();
        link.addProperty("href", "http://" + exchange.getRequestHeaders().getFirst("Host") + route + "?path="
                + URLEncoder.encode(pathOf(file), StandardCharsets.UTF_8));
        link.addProperty("method", method);
        link.addProperty("templated", false);
        return link;
    }

    private String pathOf(File file) {
        return "/" + mRoot.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
    }

    private static void sendError(HttpExchange exchange, int status, String error, String description) throws IOException {
        JsonObject result = new JsonObject();
        result.addProperty("error", error);
        result.addProperty("description", description);
        result.addProperty("message", description);
        DropboxProtocol.send(exchange, status, result);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }
}
