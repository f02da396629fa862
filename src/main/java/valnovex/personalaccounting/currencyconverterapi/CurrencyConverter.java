/*
 * Fetches one day's exchange rate for a currency pair from a REST converter service and returns it
 * as a BigDecimal. The constructor fixes the endpoint and API key from Settings. searchRate builds
 * the query with buildUrl, downloads the body through getUrlString and getUrlBytes, then walks the
 * JSON by pair key, "val" and date. On an empty body or a JSON error it stores a message in
 * mErrorDescription and returns null, so callers read getErrorDescription after a null result.
 */
package valnovex.personalaccounting.currencyconverterapi;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.utils.DateUtils;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.Utils;

/*
 *      Fetch from https://free.currconv.com/api/v7/convert?q=USD_RUB&compact=y&date=<date>&apiKey=<api key>
 */
public class CurrencyConverter {

	private static final String TAG = "CurrencyConverter";
	public static final String URL_REST = "https://free.currconv.com/api/v7/convert";
	
	/**
	 * Default endpoint, used when the URL in Settings is null or blank.
	 */
	private static final Uri END_POINT = Uri.parse(URL_REST)
			.buildUpon().build();

	private final Uri mEndPoint;
	private final String mApiKey;

	/**
	 * Written only by setErrorDescription and never cleared on success, so on a reused instance it
	 * may still hold an earlier failure's text.
	 */
	private String mErrorDescription;

	/**
	 * Asks the address set in Settings (its given one when that is empty) with the API key the
	 * user typed in Settings.
	 */
	public CurrencyConverter(Context context) {
		String url = Settings.get(context).getExchangerateAPIUrl();
		mEndPoint = StringUtils.isNullOrBlank(url) ? END_POINT : Uri.parse(url);
		mApiKey = Settings.get(context).getExchangerateAPIKey();
	}

	/**
	 * For USD and RUB this appends q=USD_RUB&compact=y&date=<formatted date>&apiKey=<key> to any
	 * query the endpoint already has.
	 */
	private String buildUrl(Date date, String currencyFrom, String currencyTo) {
		return mEndPoint.buildUpon()
				.appendQueryParameter("q", getKeyString(currencyFrom, currencyTo))
				.appendQueryParameter("compact", "y")
				.appendQueryParameter("date", DateUtils.getDateRestApiFormat(date))
				.appendQueryParameter("apiKey", mApiKey)
				.build().toString();
	}

	/**
	 * The same key is sent as "q" and used to find the pair's object in the reply, so both must be
	 * built here.
	 */
	private String getKeyString(String currencyFrom, String currencyTo) {
		return currencyFrom + "_" + currencyTo;
	}

	/**
	 * Returns the whole body, or null for a null spec, a non-200 status or any exception thrown
	 * while connecting or reading.
	 */
	public static byte[] getUrlBytes(String urlSpec)  {
		if (Utils.isNull(urlSpec)) return null;

		HttpURLConnection connection = null;
		InputStream in = null;
		ByteArrayOutputStream out = null;
		try {
			URL url = new URL(urlSpec);
			connection = (HttpURLConnection) url.openConnection();
			out = new ByteArrayOutputStream();

			in = connection.getInputStream();

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				throw new IOException(connection.getResponseMessage() + ": with" + urlSpec);
			}

			byte[] buffer = new byte[1024];
			int bytesRead = 0;
			// Copies 1024-byte chunks until read returns 0 or -1.
			while ((bytesRead = in.read(buffer)) > 0) {
				out.write(buffer, 0, bytesRead);
			}
			out.close();
			in.close();

			return out.toByteArray();

		} catch (Exception e) {
			return null;
		} finally {
			// Runs on every path to release both streams and the connection; errors while closing
			// are ignored.
			try {
				if (!Utils.isNull(out)) out.close();
				if (!Utils.isNull(in)) in.close();
				if (!Utils.isNull(connection)) connection.disconnect();
			} catch(Exception e) {
				// do nothing
			}
		}
	}

	/**
	 * A null download becomes an empty string, which searchRate reports as an empty response;
	 * bytes are decoded with the platform default charset.
	 */
	private static String getUrlString(String urlSpec) throws IOException {
		String result = StringUtils.EMPTY_STRING;

		byte[] bytes = getUrlBytes(urlSpec);
		if (!Utils.isNull(bytes)) result = new String(bytes);
		return result;
	}

	public String getErrorDescription() {
		return mErrorDescription;
	}

	/**
	 * Sync
	 */
	public BigDecimal searchRate(Date date, String currencyFrom, String currencyTo) {
		BigDecimal result = null;

		String strUrl = buildUrl(date, currencyFrom, currencyTo);
		try {
			String jsonString = getUrlString(strUrl);
			if (StringUtils.isNullOrBlank(jsonString)) {
				setErrorDescription("Empty response from: " + mEndPoint);
				return null;
			}
			// Expected shape: {"USD_RUB":{"val":{"<date>":rate}}}; a missing key throws
			// JSONException.
			JSONObject jsonBody = new JSONObject(jsonString);
			JSONObject object = jsonBody.getJSONObject(getKeyString(currencyFrom, currencyTo));
			JSONObject val = object.getJSONObject("val");
			// The date key must be formatted exactly as in the query; valueOf goes through the
			// double's decimal string form.
			result = BigDecimal.valueOf(val.getDouble(DateUtils.getDateRestApiFormat(date)));
		} catch (IOException ioe) {
			setErrorDescription("Failed to fetch items " + ioe.toString());return null;
		} catch (JSONException je) {
			setErrorDescription("Failed to parse JSON " + je.toString());return null;
		}

		return result;
	}

	public void setErrorDescription(String errorDescription) {
		this.mErrorDescription = errorDescription;
	}
	
}
