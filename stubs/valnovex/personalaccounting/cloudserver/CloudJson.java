package valnovex.personalaccounting.cloudserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Part of LocalCloudServer: what the Dropbox, Yandex Disk and Box protocols share (JSON answers, UTC times,
 * digests).
 */
class CloudJson {

    static void send(HttpExchange exchange, int status, JsonObject json) throws IOException {
        LocalCloudServer.send(exchange, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The time in UTC, in the pattern's form. */
    static String time(long time, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    /** The digest in hex, e.g. "MD5" of a file's bytes. */
    static String digest(String algorithm, byte[] bytes) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(bytes);
            return String.format(Locale.ROOT, "%0" + digest.length * 2 + "x", new BigInteger(1, digest));
        }
        catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
