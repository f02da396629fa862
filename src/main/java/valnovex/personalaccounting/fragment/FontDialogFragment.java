/*
 * Shows a dialog with a number picker for the widgets' font size and a sample text resized to the
 * picked value. The picker runs from Settings' minimum widget font size up to 24. It starts at the
 * FontSize argument, or at Settings' current widget font size when there are no arguments or that
 * key is absent. OK hands the picked value to the target fragment's onActivityResult with
 * RESULT_OK under the same key; Cancel, or OK with no target fragment, sends nothing.
 */
package valnovex.personalaccounting.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.utils.BaseDialogFragment;
import valnovex.personalaccounting.utils.Utils;

/**
 * Picks the widgets' font size (sp) with a sample in that size. The current size comes in under
 * FontSize; the chosen one goes back to the target fragment under FontSize.
 */
public class FontDialogFragment extends BaseDialogFragment {

    /**
     * Key used both for the incoming current size and for the chosen size in the result intent.
     */
    public static final String FONT_SIZE = "FontSize";
    /**
     * Upper bound of the picker; the lower bound comes from Settings.
     */
    private static final int FONT_SIZE_MAX = 24;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getLayoutInflater().inflate(R.layout.fragment_font, null);
        TextView sample = view.findViewById(R.id.font_sample_text_view);
        NumberPicker picker = view.findViewById(R.id.font_size_picker);
        int min = Settings.get(getContext()).getWidgetFontSizeMin();
        // Read as a Serializable Integer, so a missing key gives null and falls through to the
        // Settings value below.
        Integer fontSize = Utils.isNull(getArguments()) ? null : (Integer) getArguments().getSerializable(FONT_SIZE);
        picker.setMinValue(min);
        picker.setMaxValue(FONT_SIZE_MAX);
        picker.setFormatter(value -> getString(R.string.font_size_format, value));
        picker.setValue(Utils.isNull(fontSize) ? Settings.get(getContext()).getWidgetFontSize() : fontSize);
        // Set once by hand because a value set in code does not fire the change listener, so
        // without this line the sample keeps its layout size until the user turns the picker.
        sample.setTextSize(TypedValue.COMPLEX_UNIT_SP, picker.getValue());
        // Each turn of the picker resizes the sample in sp, the same unit the value is stored in.
        picker.setOnValueChangedListener((numberPicker, oldValue, newValue) -> sample.setTextSize(TypedValue.COMPLEX_UNIT_SP, newValue));
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.font_size_title)
                .setView(view)
                .setPositiveButton(R.string.dialog_button_ok, (dialog, which) -> {
                    // Without a target fragment there is no one to receive the value, and the
                    // dialog simply closes.
                    if (Utils.isNull(getTargetFragment()))
                        return;
                    // The cast picks the Serializable overload of putExtra, so the receiver reads
                    // the size with getSerializableExtra rather than getIntExtra.
                    Intent intent = new Intent().putExtra(FONT_SIZE, (Integer) picker.getValue());
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                })
                .setNegativeButton(R.string.dialog_button_cancel, null)
                .create();
    }

}
