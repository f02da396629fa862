package valnovex.personalaccounting.utils;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

/**
 * An app that answers an intent: its label, package and icon (the icon is not serialized).
 */
public class PackageApplicationInfo implements Serializable {

    private final String mName;
    private final String mPackageName;
    private transient Drawable mIconDrawable;

    public PackageApplicationInfo(String name, String packageName, Drawable iconDrawable) {
        mName = name;
        mPackageName = packageName;
        mIconDrawable = iconDrawable;
    }

    public String getName() {
        return mName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public Drawable getIconDrawable() {
        return mIconDrawable;
    }

}
