package valnovex.personalaccounting.cloudserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * REPLACEMENT of the cloud storage services (Google Drive, Dropbox, Yandex Disk, Box), which
 * cannot be reached from here: one HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver) that
 * keeps the files in a folder, one sub-folder per cloud. Each cloud's protocol is a handler class
 * that registers its paths here when start creates it. The Settings value of the cloud server
 * address points the clients at getAddress().
 */
public class LocalCloudServer {

    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final File mFolder;

    private LocalCloudServer(int port, File folder) throws IOException {
        mFolder = folder;
        mFolder.mkdirs();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.setExecutor(mExecutor);
    }

    /**
     * Starts a server on the port (0: a free one) that keeps its files in the folder; a server
     * started again on the same folder finds the files it kept.
     */
    public static LocalCloudServer start(int port, File folder) throws IOException {
        LocalCloudServer server = new LocalCloudServer(port, folder);
        // The protocols, one line each.
        new GoogleDriveProtocol(server);
        new DropboxProtocol(server);
        new YandexDiskProtocol(server);
        new BoxProtocol(server);
        server.mServer.start();
        return server;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /**
     * What the clients are pointed at, e.g. http://127.0.0.1:40123 (no slash at the end).
     */
    public String getAddress() {
        return "http://127.0.0.1:" + getPort();
    }

    /**
     * The folder that keeps one cloud's files.
     */
    public File getFolder(String cloud) {
        File folder = new File(mFolder, cloud);
        folder.mkdirs();
        return folder;
    }

    /**
     * Serves the requests whose path starts with the given one. A handler that throws answers 500
     * with the exception's message; every exchange is closed after its handler.
     */
    public void register(String path, HttpHandler handler) {
        mServer.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
    }

    /**
     * An id for a file or folder under a cloud's folder: its path there, encoded; byId reverses it.
     */
    public static String id(File cloudFolder, File file) {
        String path = cloudFolder.toURI().relativize(file.toURI()).getPath();
        return Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The file with the id under the cloud's folder, or null for an id that is not one of its.
     */
    public static File byId(File cloudFolder, String id) {
        try {
            String path = new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8);
            File file = new File(cloudFolder, path).getCanonicalFile();
            return file.toPath().startsWith(cloudFolder.getCanonicalFile().toPath()) ? file : null;
        } catch (IllegalArgumentException | IOException e) {
            return null;
        }
    }

    public static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /**
     * The query's parameters, decoded; a name given twice keeps its last value.
     */
    public static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> result = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null)
            return result;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }

    public static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        if (contentType != null)
            exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

}
