package valnovex.personalaccounting.utils;

import android.content.Context;
import android.content.res.Configuration;

public class ThemeHelper {

    public enum ThemeModes {
        SYSTEM(0), LIGHT(1), DARK(2);

        private final int mValue;

        ThemeModes(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public static ThemeModes fromInteger(int value) {
            for (ThemeModes mode : values()) {
                if (mode.mValue == value)
                    return mode;
            }
            return null;
        }
    }

    public static boolean isDarkThemeOn(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

}
