/*
 * Shows a dialog of list sort options and reports the one the user taps. Each option row is wired
 * to a fixed Settings.ListSortModes value, which selectSortModeAndDismiss serializes into an
 * Intent extra under SORT_MODE. That Intent is sent with RESULT_OK to the target fragment, if
 * there is one, and to the callback stored by setTargetActivity, if one was set, before the dialog
 * closes. The manual drag-and-drop row is shown only when the boolean constructor was given true.
 */
package valnovex.personalaccounting.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.utils.ActivityResultFinished;
import valnovex.personalaccounting.utils.BaseDialogFragment;
import valnovex.personalaccounting.utils.UIUtils;
import valnovex.personalaccounting.utils.Utils;

public class SortModesDialogFragment extends BaseDialogFragment {

    /**
     * Receivers must read the chosen mode back with this same key, as a serializable extra.
     */
    public static final String SORT_MODE = "SortMode";

    private ActivityResultFinished mCallback;
    private int mRequestCode;
    /**
     * Set only by the one-argument constructor, so the no-argument constructor leaves it false and
     * hides the manual row.
     */
    private boolean mShowManualDragAndDropMode;

    public SortModesDialogFragment() {
    }

    public SortModesDialogFragment(boolean showManualDragAndDropMode) {
        this();
        mShowManualDragAndDropMode = showManualDragAndDropMode;
    }

    /**
     * Both receivers get the same Intent instance and always RESULT_OK. The close button dismisses
     * without calling this method, so cancelling delivers no result at all.
     */
    private void selectSortModeAndDismiss(Settings.ListSortModes sortMode) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(SORT_MODE, sortMode);
        Intent intent = new Intent().putExtras(bundle);
        if (!(Utils.isNull(getTargetFragment()))) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
        // also notify the activity callback, if one was set
        if (!Utils.isNull(mCallback)) {
            mCallback.onCompletedActivityResult(mRequestCode, Activity.RESULT_OK, intent);
        }
        dismiss();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sort_modes, container, false);

        ImageButton close_button = v.findViewById(R.id.close_button);
        close_button.setOnClickListener(view -> dismiss());

        // Rows 0 to 3 map to timestamp ascending and descending, then title ascending and
        // descending.
        ViewGroup sort_0_frame = v.findViewById(R.id.sort_0_frame);
        sort_0_frame.setOnClickListener(view -> {
            selectSortModeAndDismiss(Settings.ListSortModes.SORT_TIMESTAMP);
        });

        ViewGroup sort_1_frame = v.findViewById(R.id.sort_1_frame);
        sort_1_frame.setOnClickListener(view -> {
            selectSortModeAndDismiss(Settings.ListSortModes.SORT_TIMESTAMP_DESC);
        });

        ViewGroup sort_2_frame = v.findViewById(R.id.sort_2_frame);
        sort_2_frame.setOnClickListener(view -> {
            selectSortModeAndDismiss(Settings.ListSortModes.SORT_TITLE);
        });

        ViewGroup sort_3_frame = v.findViewById(R.id.sort_3_frame);
        sort_3_frame.setOnClickListener(view -> {
            selectSortModeAndDismiss(Settings.ListSortModes.SORT_TITLE_DESC);
        });

        ViewGroup sort_amount_frame = v.findViewById(R.id.sort_amount_frame);
        sort_amount_frame.setOnClickListener(view -> {
            selectSortModeAndDismiss(Settings.ListSortModes.SORT_AMOUNT);
        });

        ViewGroup sort_amount_desc_frame = v.findViewById(R.id.sort_amount_desc_frame);
        sort_amount_desc_frame.setOnClickListener(view -> {
            selectSortModeAndDismiss(Settings.ListSortModes.SORT_AMOUNT_DESC);
        });

        ViewGroup sort_manual_drag_and_drop_frame = v.findViewById(R.id.sort_manual_drag_and_drop_frame);
        sort_manual_drag_and_drop_frame.setOnClickListener(view -> {
            selectSortModeAndDismiss(Settings.ListSortModes.SORT_MANUAL_DRAG_AND_DROP);
        });
        // The listener is attached even when the row is hidden, so visibility alone decides
        // whether this mode can be picked.
        UIUtils.setVisibility(sort_manual_drag_and_drop_frame, mShowManualDragAndDropMode);

        return v;
    }

    /**
     * This must be called before a row is tapped for the callback to receive the result.
     */
    public void setTargetActivity(ActivityResultFinished callback, int requestCode) {
        mCallback = callback;
        mRequestCode = requestCode;
    }
}
