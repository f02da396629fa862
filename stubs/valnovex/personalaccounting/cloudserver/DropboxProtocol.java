/*
 * Paths resolve through the host file system, so case may matter here, although Dropbox paths are
 * case-insensitive.
 */
package valnovex.personalaccounting.cloudserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/**
 * REPLACEMENT of the Dropbox API v2, part of LocalCloudServer: the API v2 calls that DropboxCloud makes through the
 * real Dropbox SDK (list folder, create folder, upload, download, current account), answered from the files kept
 * in one folder. Errors come as the 409 unions the SDK parses.
 */
class DropboxProtocol {

    private final File mRoot;

    DropboxProtocol(LocalCloudServer server) {
        mRoot = server.getFolder("dropbox");
        server.register("/2/", this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        switch (exchange.getRequestURI().getPath()) {
            case "/2/files/list_folder":
                listFolder(exchange, file(body(exchange)));
                break;
            case "/2/files/create_folder_v2":
                createFolder(exchange, file(body(exchange)));
                break;
            case "/2/files/upload":
                upload(exchange, file(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg")));
                break;
            case "/2/files/download":
                download(exchange, file(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg")));
                break;
            case "/2/users/get_current_account":
                body(exchange);
                CloudJson.send(exchange, 200, currentAccount());
                break;
            default:
                CloudJson.send(exchange, 404, new JsonObject());
        }
    }

    private void listFolder(HttpExchange exchange, File folder) throws IOException {
        if (!folder.isDirectory()) {
            sendError(exchange, "path", "not_found", null);
            return;
        }
        JsonArray entries = new JsonArray();
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            entries.add(metadata(file));
        }
        JsonObject result = new JsonObject();
        result.add("entries", entries);
        result.addProperty("cursor", pathOf(folder));
        // The whole folder comes in one page whose cursor is just the path, while Dropbox pages
        // with an opaque cursor; request arguments other than path, such as recursive, are
        // ignored.
        result.addProperty("has_more", false);
        CloudJson.send(exchange, 200, result);
    }

    private void createFolder(HttpExchange exchange, File folder) throws IOException {
        if (folder.exists()) {
            sendError(exchange, "path", "conflict", folder.isDirectory() ? "folder" : "file");
            return;
        }
        folder.mkdirs();
        JsonObject result = new JsonObject();
        result.add("metadata", metadata(folder));
        CloudJson.send(exchange, 200, result);
    }

    private void upload(HttpExchange exchange, File file) throws IOException {
        if (file.isDirectory() || !file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) {
            body(exchange);
            sendError(exchange, "path", "conflict", "folder");
            return;
        }
        // The file is always replaced: Dropbox's default add mode, or any mode the request names,
        // is not applied, so an existing file never gives a conflict here.
        Files.copy(exchange.getRequestBody(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        CloudJson.send(exchange, 200, metadata(file));
    }

    private void download(HttpExchange exchange, File file) throws IOException {
        // A folder also gets not_found here, where Dropbox answers not_file.
        if (!file.isFile()) {
            sendError(exchange, "path", "not_found", null);
            return;
        }
        exchange.getResponseHeaders().set("Dropbox-API-Result", metadata(file).toString());
        LocalCloudServer.send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    private JsonObject currentAccount() throws IOException {
        // The account is built from the server's user.name, not from the account the request's
        // token belongs to.
        String user = System.getProperty("user.name");
        JsonObject name = new JsonObject();
        name.addProperty("given_name", user);
        name.addProperty("surname", "");
        name.addProperty("familiar_name", user);
        name.addProperty("display_name", user);
        name.addProperty("abbreviated_name", user.substring(0, 1).toUpperCase(Locale.ROOT));
        JsonObject accountType = new JsonObject();
        accountType.addProperty(".tag", "basic");
        JsonObject rootInfo = new JsonObject();
        rootInfo.addProperty(".tag", "user");
        rootInfo.addProperty("root_namespace_id", "1");
        rootInfo.addProperty("home_namespace_id", "1");
        JsonObject account = new JsonObject();
        account.addProperty("account_id", ("dbid:" + CloudJson.digest("SHA-1", user.getBytes(StandardCharsets.UTF_8))).substring(0, 40));
        account.add("name", name);
        account.addProperty("email", user + "@localhost");
        account.addProperty("email_verified", true);
        account.addProperty("disabled", false);
        account.addProperty("locale", "en");
        account.addProperty("referral_link", "http://localhost/");
        account.addProperty("is_paired", false);
        account.add("account_type", accountType);
        account.add("root_info", rootInfo);
        return account;
    }

    private JsonObject metadata(File file) throws IOException {
        JsonObject metadata = new JsonObject();
        metadata.addProperty(".tag", file.isDirectory() ? "folder" : "file");
        metadata.addProperty("name", file.getName());
        metadata.addProperty("id", "id:" + CloudJson.digest("SHA-1", pathOf(file).getBytes(StandardCharsets.UTF_8)));
        metadata.addProperty("path_lower", pathOf(file).toLowerCase(Locale.ROOT));
        metadata.addProperty("path_display", pathOf(file));
        // No content_hash is sent, which Dropbox includes in file metadata.
        if (file.isFile()) {
            String modified = CloudJson.time(file.lastModified(), "yyyy-MM-dd'T'HH:mm:ss'Z'");
            metadata.addProperty("client_modified", modified);
            metadata.addProperty("server_modified", modified);
            metadata.addProperty("rev", String.format(Locale.ROOT, "%016x", file.lastModified()));
            metadata.addProperty("size", file.length());
        }
        return metadata;
    }

    /** The stored file of the "path" in a request's JSON argument; "" is the root. */
    private File file(String argument) {
        String path = JsonParser.parseString(argument).getAsJsonObject().get("path").getAsString();
        return path.isEmpty() ? mRoot : new File(mRoot, path);
    }

    private String pathOf(File file) {
        return "/" + mRoot.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
    }

    private void sendError(HttpExchange exchange, String tag, String reason, String detail) throws IOException {
        JsonObject inner = new JsonObject();
        inner.addProperty(".tag", reason);
        if (detail != null) {
            JsonObject conflict = new JsonObject();
            conflict.addProperty(".tag", detail);
            inner.add(reason, conflict);
        }
        JsonObject error = new JsonObject();
        error.addProperty(".tag", tag);
        error.add(tag, inner);
        JsonObject result = new JsonObject();
        result.addProperty("error_summary", tag + "/" + reason + "/" + (detail == null ? "" : detail + "/"));
        result.add("error", error);
        CloudJson.send(exchange, 409, result);
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(LocalCloudServer.readBody(exchange), StandardCharsets.UTF_8);
    }
}
