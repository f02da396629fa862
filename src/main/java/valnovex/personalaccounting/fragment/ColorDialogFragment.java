/*
 * Shows a colour dialog offering palette swatches from a resource array and a custom colour
 * picker. An argument can add a "save as default" checkbox and a "restore default" option. Every
 * pick goes through selectColorAndDismiss, which sends the colour and the checkbox state to the
 * target fragment's onActivityResult and closes the dialog. Swatches are FlexViewColor holders,
 * and each one inflates its view and adds it to the flexbox when constructed.
 */
package valnovex.personalaccounting.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;

import com.google.android.flexbox.FlexboxLayout;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import java.util.ArrayList;
import java.util.List;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.utils.BaseDialogFragment;
import valnovex.personalaccounting.utils.ToastUtils;
import valnovex.personalaccounting.utils.Utils;

public class ColorDialogFragment extends BaseDialogFragment {

    /**
     * Extra keys of the result Intent, and the argument key that enables the extra controls.
     */
    public static final String COLOR = "Color";
    public static final String SAVE_AS_DEFAULT = "SaveAsDefault";
    public static final String SHOW_ADDITIONAL_CONTROLS = "ShowAdditionalControls";

    /**
     * Gets one holder per palette colour, appended by initColors.
     */
    private List<FlexViewColor> mFlexColorViews = new ArrayList<>();

    /**
     * Set in onCreate and read in onCreateView. It is false when there are no arguments, and
     * Bundle.getBoolean also gives false when the key is absent.
     */
    private Boolean mShowAdditionalControls;
    private ImageButton close_button;
    private Button custom_color_button;
    private CheckBox save_as_defaults_checkbox;
    private ViewGroup restore_system_frame_frame;
    private FlexboxLayout mFlexboxContentFrame;



    /**
     * Needs mFlexboxContentFrame to be assigned first. It clears the flexbox, then creates one
     * FlexViewColor per colour, and each one adds its own view.
     */
    private void initColors() {
        if (Utils.isNull(getContext()))
            return;
        int[] dialogColors = getContext().getResources().getIntArray(R.array.dialog_colors);

        mFlexboxContentFrame.removeAllViews();

        for(int color: dialogColors) {
            mFlexColorViews.add(new FlexViewColor(color));
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mShowAdditionalControls = false;
        if (!Utils.isNull(getArguments()))
            mShowAdditionalControls = getArguments().getBoolean(SHOW_ADDITIONAL_CONTROLS);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_colors, container, false);

        mFlexboxContentFrame = view.findViewById(R.id.content_frame);

        close_button = view.findViewById(R.id.close_button);
        close_button.setOnClickListener(clickedView -> dismiss());

        ViewGroup cancel_frame = view.findViewById(R.id.cancel_frame);
        cancel_frame.setOnClickListener(clickedView -> dismiss());

        custom_color_button = view.findViewById(R.id.custom_color_button);
        custom_color_button.setOnClickListener(clickedView -> {

            // The custom picker is shown with the parent fragment manager under the tag COLOR. A
            // picked colour takes the same result path as a palette swatch.
            ColorPickerDialog colorPickerDialog = ColorPickerDialog.newBuilder().create();
            colorPickerDialog.setColorPickerDialogListener(new ColorPickerDialogListener() {
                @Override
                public void onColorSelected(int dialogId, int color) {
                    selectColorAndDismiss(color);
                }

                @Override
                public void onDialogDismissed(int dialogId) {

                }
            });
            colorPickerDialog.show(getParentFragmentManager(), COLOR);
        });

        save_as_defaults_checkbox = view.findViewById(R.id.save_as_defaults_checkbox);
        // The checkbox and the restore option appear only when SHOW_ADDITIONAL_CONTROLS was true.
        save_as_defaults_checkbox.setVisibility(mShowAdditionalControls ? View.VISIBLE : View.GONE);

        restore_system_frame_frame = view.findViewById(R.id.restore_system_frame_frame);
        restore_system_frame_frame.setVisibility(!mShowAdditionalControls ? View.GONE : View.VISIBLE);
        restore_system_frame_frame.setOnClickListener(clickedView -> {
            // zero color means restoring the default
            selectColorAndDismiss(0);
            // The toast is shown even when selectColorAndDismiss returned early because there is
            // no target.
            ToastUtils.showToastShort(R.string.restore_default_hint, getContext());
        });

        // Runs after the flexbox is found, because the swatches are added to it.
        initColors();

        return view;
    }




    /**
     * Does nothing, and does not dismiss, when there is no target fragment or no context. The
     * checkbox state is sent even when the checkbox is hidden.
     */
    private void selectColorAndDismiss(int color) {
        if (Utils.isNull(getTargetFragment()))  return;
        if (Utils.isNull(getContext()))         return;
        Bundle extras = new Bundle();
        extras.putSerializable(COLOR, color);
        extras.putSerializable(SAVE_AS_DEFAULT, save_as_defaults_checkbox.isChecked());

        Intent intent = new Intent().putExtras(extras);
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        dismiss();
    }


    /**
     * Its constructor has a side effect: it places a clickable swatch in mFlexboxContentFrame, so
     * it may only be constructed after that field is set.
     */
    private class FlexViewColor {
        ViewGroup mView;
        int mColor;

        public FlexViewColor(int color) {
            LayoutInflater layoutInflater = getLayoutInflater();
            // Inflated with a null root, so the layout parameters of the item's root are not
            // applied until the view is added to the flexbox.
            View view = layoutInflater.inflate(R.layout.color_item_view, null);
            mView = view.findViewById(R.id.color_frame_view);

            mColor = color;
            mView.setBackgroundColor(color);
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the colour stored at construction. For example, a swatch built from the
                    // third palette entry returns exactly that int.
                    selectColorAndDismiss(mColor);
                }
            });

            mFlexboxContentFrame.addView(view);
        }
    }
}
