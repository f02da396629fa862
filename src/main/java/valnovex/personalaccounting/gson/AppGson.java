/*
 * Hands out one shared Gson, built on first request, that writes and reads each Date as its
 * milliseconds through DateTypeAdapter; FNSHelper sends and parses the tax service's JSON through
 * it.
 */
package valnovex.personalaccounting.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

import valnovex.personalaccounting.utils.Utils;

public class AppGson {

    private static AppGson mAppGson = null;

    private Gson mGson = null;

    private AppGson() {

    }

    public static AppGson get() {
        if(mAppGson == null) {
            mAppGson = new AppGson();
        }

        return mAppGson;
    }

    public com.google.gson.Gson getGson() {
        // Built on the first call only; later calls get the same instance.
        if(Utils.isNull(mGson)) {
            mGson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new DateTypeAdapter())
                    .create();
            return mGson;
        } else {
            return mGson;
        }
    }

}
