/*
 * Provides one shared Gson, created on first use with DateTypeAdapter registered for
 * java.util.Date, through the static get() accessor.
 */
package valnovex.personalaccounting.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

import valnovex.personalaccounting.utils.Utils;

public class PersonalAccountingGson {

    private static PersonalAccountingGson mPersonalAccountingGson;

    private Gson mGson = null;

    private PersonalAccountingGson() {
    }

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static PersonalAccountingGson get() {
        if (mPersonalAccountingGson == null) {
            mPersonalAccountingGson = new PersonalAccountingGson();
        }
        return mPersonalAccountingGson;
    }

    public Gson getGson() {
        if (Utils.isNull(mGson)) {
            // Cached in mGson, so later calls reuse this configured Gson.
            mGson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter()).create();
            return mGson;
        } else {
            return mGson;
        }
    }

}
