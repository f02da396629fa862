package valnovex.personalaccounting.utils;

import android.content.Context;

import valnovex.personalaccounting.R;

/**
 * Finds the app's images by the names the database stores.
 */
public class ImageResourceUtils {

    public static int getImageDefaultResourceId() {
        return R.drawable.ic_question;
    }

    /**
     * The drawable (or, failing that, mipmap) of the given name; the default image for an unknown name.
     */
    public static int getImageResourceId(String name, Context context) {
        return getImageResourceId(name, context, getImageDefaultResourceId());
    }

    /**
     * As above, with defaultResId for an empty or unknown name.
     */
    public static int getImageResourceId(String name, Context context, int defaultResId) {
        if (StringUtils.isNullOrBlank(name) || Utils.isNull(context))
            return defaultResId;
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (id == 0)
            id = context.getResources().getIdentifier(name, "mipmap", context.getPackageName());
        return id == 0 ? defaultResId : id;
    }

}
