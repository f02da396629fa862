package valnovex.personalaccounting.utils;

import android.text.method.DigitsKeyListener;
import android.widget.EditText;

public class EditTextHelper {

    /**
     * Lets the field take a signed decimal number with either a point or a comma.
     */
    public static void setKeyDecimalListener(EditText editText) {
        if (Utils.isNull(editText))
            return;
        editText.setKeyListener(DigitsKeyListener.getInstance("0123456789.,- "));
    }

}
