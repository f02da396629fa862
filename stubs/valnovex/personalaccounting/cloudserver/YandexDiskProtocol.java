/*
 * Answers the Yandex Disk REST calls under /v1/disk/ from the files kept in the server's yandex
 * folder. It covers reading a resource, making a folder, and handing out upload and download
 * links, and the transfers those links point at are served by this same server.
 */
package valnovex.personalaccounting.cloudserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

/**
 * REPLACEMENT of the Yandex Disk REST API, part of LocalCloudServer: the Disk REST calls that YandexDriveCloud makes through
 * the real disk-restapi-sdk (resources: read and make folder; upload and download links and the transfers they
 * point at), answered from the files kept in one folder. Errors come as the 404/409 JSON the SDK parses.
 */
class YandexDiskProtocol {

    private static final String RESOURCES = "/v1/disk/resources";
    private static final String TRANSFER = "/v1/disk/transfer";

    private final File mRoot;

    YandexDiskProtocol(LocalCloudServer server) {
        mRoot = server.getFolder("yandex");
        server.register("/v1/disk/", this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String route = method + " " + exchange.getRequestURI().getPath();
        Map<String, String> query = LocalCloudServer.query(exchange);
        File file = new File(mRoot, query.getOrDefault("path", "").replaceFirst("^(disk:)?/*", ""));
        switch (route) {
            case "GET " + RESOURCES:
                if (!file.exists()) {
                    sendError(exchange, 404, "DiskNotFoundError", "Resource not found.");
                }
                else {
                    CloudJson.send(exchange, 200, resource(file, true));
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
                    CloudJson.send(exchange, 201, link(exchange, RESOURCES, file, "GET"));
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
                    CloudJson.send(exchange, 200, link(exchange, TRANSFER, file, "PUT"));
                }
                break;
            case "GET " + RESOURCES + "/download":
                if (!file.isFile()) {
                    sendError(exchange, 404, "DiskNotFoundError", "Resource not found.");
                }
                else {
                    CloudJson.send(exchange, 200, link(exchange, TRANSFER, file, "GET"));
                }
                break;
            case "PUT " + TRANSFER:
                Files.copy(exchange.getRequestBody(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                exchange.sendResponseHeaders(201, -1);
                break;
            case "GET " + TRANSFER:
                LocalCloudServer.send(exchange, file.isFile() ? 200 : 404, "application/octet-stream",
                        file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
                break;
            default:
                sendError(exchange, 404, "NotFoundError", "Not found.");
        }
    }

    private JsonObject resource(File file, boolean withItems) throws IOException {
        String time = CloudJson.time(file.lastModified(), "yyyy-MM-dd'T'HH:mm:ss'+00:00'");
        JsonObject resource = new JsonObject();
        resource.addProperty("name", file.getName());
        resource.addProperty("path", "disk:" + pathOf(file));
        resource.addProperty("type", file.isDirectory() ? "dir" : "file");
        resource.addProperty("modified", time);
        // The created field repeats the last-modified time, because no other time is read from the
        // file, whereas Yandex Disk reports each resource's own creation time.
        resource.addProperty("created", time);
        if (file.isFile()) {
            resource.addProperty("size", file.length());
            resource.addProperty("md5", CloudJson.digest("MD5", Files.readAllBytes(file.toPath())));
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
            // Every child is listed in one page, with limit and total both equal to the child
            // count, whereas Yandex Disk pages the embedded items, 20 by default.
            embedded.addProperty("limit", items.size());
            embedded.addProperty("total", items.size());
            resource.add("_embedded", embedded);
        }
        return resource;
    }

    private JsonObject link(HttpExchange exchange, String route, File file, String method) {
        JsonObject link = new JsonObject();
        // The link points back at this server through the request's Host header, whereas Yandex
        // Disk hands out links on its own transfer hosts.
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
        CloudJson.send(exchange, status, result);
    }
}
