/*
 * Helpers for the Dropbox sync: formatting the signed-in account for display, and building an HTTP
 * requestor that can send API traffic to a configured server.
 */
package valnovex.personalaccounting.sync.dropbox;

import android.content.Context;

import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.users.FullAccount;

import java.io.IOException;
import java.net.HttpURLConnection;

import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.Utils;

public class DropboxUtils {
    /**
     * Returns the display name and the email on two lines, only the email when there is no display
     * name, and an empty string for a null account.
     */
    public static String getFullAccountInfoFormatted(FullAccount account) {
        StringBuilder sb = new StringBuilder();
        if (Utils.isNull(account)) {
            return StringUtils.EMPTY_STRING;
        }

        if (!Utils.isNull(account.getName()) && !Utils.isNull(account.getName().getDisplayName())) {
            sb.append(account.getName().getDisplayName());
            sb.append("\n");
        }

        sb.append(account.getEmail());

        return sb.toString();
    }

    /**
     * The SDK's requestor, sending to the cloud server address of Settings in place of Dropbox's
     * https:// hosts when that address is set.
     */
    public static HttpRequestor getHttpRequestor(final Context context) {
        return new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
            @Override
            protected HttpURLConnection prepRequest(String url, Iterable<Header> headers, boolean streaming) throws IOException {
                // Read on every request, so a change in Settings applies without rebuilding the
                // client.
                String address = Settings.get(context).getSyncCloudServerAddress();
                // The pattern swaps only the leading https scheme and host, up to the first slash;
                // the path and query that follow are appended unchanged after the address.
                return super.prepRequest(StringUtils.isNullOrBlank(address) ? url : url.replaceFirst("^https://[^/]+", address),
                        headers, streaming);
            }
        };
    }
}
