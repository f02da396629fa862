package valnovex.personalaccounting.currencyconverterapi;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import valnovex.personalaccounting.Settings;

/*
 * Stand-in for the exchange-rate service that CurrencyConverter asks, which can't be reached from
 * here: a small local HTTP server (JDK com.sun.net.httpserver on 127.0.0.1, a free port). It
 * computes the rate of the asked pair on the asked date from its own rates file
 * (currency_rates.txt beside this file) and answers {"FROM_TO":{"val":{"<date>":rate}}}, the shape
 * the converter parses. A key other than API_KEY, or a pair it has no price for, gets a message
 * (a JSON string) in place of the rate, which the converter reports as its error.
 */
public class CurrencyConverterServer {

    /**
     * The API key the service accepts (typed in Settings' exchange-rate API key).
     */
    public static final String API_KEY = "local-rates-key";

    private static String sAddress;

    /**
     * Starts the service once per process and points the converter at it through Settings.
     */
    public static synchronized void start(Context context) throws IOException {
        if (sAddress == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/api/v7/convert", CurrencyConverterServer::answer);
            server.start();
            sAddress = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v7/convert";
        }
        Settings.get(context).setExchangerateAPIUrl(sAddress);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String pair = query.getOrDefault("q", "");
        String date = query.getOrDefault("date", "");
        String body;
        if (!API_KEY.equals(query.get("apiKey"))) {
            body = JSONObject.quote("The API key is wrong: " + query.get("apiKey"));
        } else {
            String[] currencies = pair.split("_");
            BigDecimal from = currencies.length == 2 ? getPrice(currencies[0], date) : null;
            BigDecimal to = currencies.length == 2 ? getPrice(currencies[1], date) : null;
            body = from == null || to == null ? JSONObject.quote("No rate of " + pair + " on " + date)
                    : "{" + JSONObject.quote(pair) + ":{\"val\":{" + JSONObject.quote(date) + ":"
                      + from.divide(to, MathContext.DECIMAL64).toPlainString() + "}}}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The price in US dollars of the currency from its newest line not after the date (both
     * yyyy-MM-dd); null when there is none.
     */
    private static BigDecimal getPrice(String currency, String date) throws IOException {
        String newestDate = null;
        BigDecimal price = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                CurrencyConverterServer.class.getResourceAsStream("currency_rates.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.trim().split("\\s+");
                if (line.startsWith("#") || fields.length != 3 || !fields[1].equals(currency) || fields[0].compareTo(date) > 0
                        || (newestDate != null && fields[0].compareTo(newestDate) < 0))
                    continue;
                newestDate = fields[0];
                price = new BigDecimal(fields[2]);
            }
        }
        return price;
    }
}
