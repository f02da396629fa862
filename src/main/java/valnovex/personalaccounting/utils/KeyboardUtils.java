package valnovex.personalaccounting.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    /**
     * Hides the soft keyboard of the window the view is in.
     */
    public static void hideKeyboard(View view) {
        if (Utils.isNull(view))
            return;
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (!Utils.isNull(imm))
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

}
