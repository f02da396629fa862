/*
 * Answers the app's tax-service client over HTTP on the loopback address. start opens one server
 * per process and writes its address into Settings. Each POST to /login or /receipt goes through
 * answer, which parses the JSON body and sends back either the body that was built or the status
 * and message of a thrown Answer. Receipts are looked up by fn and i in fns_receipts.json and then
 * checked against fp, t, s and n. Line sums and the total are worked out from price and quantity.
 */
package valnovex.personalaccounting.fns;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import valnovex.personalaccounting.Settings;

/**
 * REPLACEMENT of the tax service (FNS), which cannot be reached from here: a small HTTP server on
 * 127.0.0.1 that answers the app's client (fns.FNSHelper, fns.FNSLoginCheckTask) from its own
 * files beside this one, fns_accounts.json (phones and passwords) and fns_receipts.json (receipts
 * by fiscal number FN and document number FD, with their sign, time, type, seller and lines).
 * POST /login {phone, password}: 200 {phone}, or 401 for a wrong phone or password.
 * POST /receipt {t, s, fn, i, fp, n, phone, password} (the QR string's fields and the user's
 * login): 401 for a login it does not hold; 200 with the receipt, its line sums and total
 * computed from prices and quantities (kopecks); 404 for an unknown receipt, 409 when
 * the sign, time, sum or type does not match it. A malformed request gets 400, each error a
 * {message} that says what is wrong.
 */
public class FNSServiceReplacement {

    private static HttpServer sServer;

    /** An answer's status and body. */
    private static class Answer extends Exception {
        final int status;
        final JsonObject body;

        Answer(int status, JsonObject body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }

        Answer(int status, String message) {
            this(status, new JsonObject());
            body.addProperty("message", message);
        }
    }

    /**
     * Starts the server once (port 0: a free one) and points the app's client at it
     * (Settings.setFNSServiceAddress). Returns the address.
     */
    public static synchronized String start(int port, Context context) throws IOException {
        if (sServer == null) {
            sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            sServer.createContext("/login", exchange -> answer(exchange, true));
            sServer.createContext("/receipt", exchange -> answer(exchange, false));
            sServer.start();
        }
        String address = "http://127.0.0.1:" + sServer.getAddress().getPort();
        Settings.get(context).setFNSServiceAddress(address);
        return address;
    }

    private static void answer(HttpExchange exchange, boolean login) throws IOException {
        Answer answer;
        try {
            if (!"POST".equals(exchange.getRequestMethod()))
                throw new Answer(405, "Only POST is answered, not " + exchange.getRequestMethod() + ".");
            JsonObject request;
            try {
                request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new Answer(400, "The request is not a JSON object.");
            }
            answer = new Answer(200, login ? login(request) : receipt(request));
        } catch (Answer error) {
            answer = error;
        }
        byte[] body = new Gson().toJson(answer.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer.status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String field(JsonObject request, String name) throws Answer {
        JsonElement value = request.get(name);
        if (value == null || !value.isJsonPrimitive() || value.getAsString().trim().isEmpty())
            throw new Answer(400, "The field " + name + " is missing.");
        return value.getAsString().trim();
    }

    private static JsonArray readFile(String name) throws Answer {
        try (InputStream in = FNSServiceReplacement.class.getResourceAsStream(name)) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonArray();
        } catch (IOException | RuntimeException e) {
            throw new Answer(500, "The service cannot read " + name + ": " + e.getMessage());
        }
    }

    private static JsonObject login(JsonObject request) throws Answer {
        String phone = field(request, "phone");
        String password = field(request, "password");
        for (JsonElement account : readFile("fns_accounts.json")) {
            if (phone.equals(account.getAsJsonObject().get("phone").getAsString())
                    && password.equals(account.getAsJsonObject().get("password").getAsString())) {
                JsonObject body = new JsonObject();
                body.addProperty("phone", phone);
                return body;
            }
        }
        throw new Answer(401, "Wrong phone number or password.");
    }

    private static JsonObject receipt(JsonObject request) throws Answer {
        for (String name : new String[]{"phone", "password"}) {
            if (!request.has(name) || !request.get(name).isJsonPrimitive())
                throw new Answer(401, "Receipts are given to a logged-in user only: log in with the phone number and password of your account.");
        }
        login(request);
        String fn = field(request, "fn");
        String fd = field(request, "i");
        String fp = field(request, "fp");
        Date time = parse(field(request, "t").length() > 13 ? "yyyyMMdd'T'HHmmss" : "yyyyMMdd'T'HHmm", field(request, "t"),
                "The time t=" + field(request, "t") + " is not of the form yyyyMMddTHHmm[ss].");
        long sum;
        int type;
        try {
            sum = new BigDecimal(field(request, "s")).movePointRight(2).longValueExact();
        } catch (ArithmeticException | NumberFormatException e) {
            throw new Answer(400, "The sum s=" + field(request, "s") + " is not an amount with at most two decimals.");
        }
        try {
            type = Integer.parseInt(field(request, "n"));
        } catch (NumberFormatException e) {
            throw new Answer(400, "The type n=" + field(request, "n") + " is not a number.");
        }
        for (JsonElement element : readFile("fns_receipts.json")) {
            JsonObject receipt = element.getAsJsonObject();
            if (!fn.equals(receipt.get("fn").getAsString()) || !fd.equals(receipt.get("i").getAsString()))
                continue;
            if (!fp.equals(receipt.get("fp").getAsString()))
                throw new Answer(409, "The fiscal sign " + fp + " does not belong to document " + fd + " of fiscal number " + fn + ".");
            String dateTime = receipt.get("dateTime").getAsString();
            String requested = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US).format(time);
            if (!dateTime.equals(requested))
                throw new Answer(409, "The receipt was issued at " + dateTime.replace('T', ' ') + ", not at " + requested.replace('T', ' ') + ".");
            if (type != receipt.get("type").getAsInt())
                throw new Answer(409, "The receipt is of type " + receipt.get("type").getAsInt() + ", not " + type + ".");
            JsonObject body = new JsonObject();
            body.addProperty("number", Long.parseLong(fd));
            body.addProperty("dateTime", dateTime);
            body.addProperty("seller", receipt.get("seller").getAsString());
            body.addProperty("inn", receipt.get("inn").getAsString());
            JsonArray items = new JsonArray();
            long total = 0;
            for (JsonElement line : receipt.getAsJsonArray("items")) {
                JsonObject item = line.getAsJsonObject().deepCopy();
                long lineSum = Math.round(item.get("price").getAsLong() * item.get("quantity").getAsDouble());
                item.addProperty("sum", lineSum);
                total += lineSum;
                items.add(item);
            }
            if (sum != total)
                throw new Answer(409, "The receipt's total is " + BigDecimal.valueOf(total, 2) + ", not " + BigDecimal.valueOf(sum, 2) + ".");
            body.addProperty("totalSum", total);
            body.add("items", items);
            return body;
        }
        throw new Answer(404, "There is no receipt with document number " + fd + " of fiscal number " + fn + ".");
    }

    private static Date parse(String pattern, String value, String error) throws Answer {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        try {
            return format.parse(value);
        } catch (ParseException e) {
            throw new Answer(400, error);
        }
    }
}
