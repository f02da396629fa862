/*
 * Shows a choice between the device copy and the cloud copy of the data as the source for a sync,
 * and returns the chosen side to a target fragment. Subclasses supply the local and remote
 * timestamps and the local attachment count, while drive details come from the fragment arguments
 * under EXTRA_DRIVE_INFO. onCreateView wires the listeners and binds the views, then calls
 * updateUI, which compares the timestamps and stores the result in mLocalDataFresherThanRemote.
 * The click handlers read that flag to ask for confirmation before the older side is picked.
 * Static helpers find an existing instance by the tag EXTRA_SYNC_SOURCE_TYPE.
 */
package valnovex.personalaccounting.sync.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Date;
import java.util.Locale;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.sync.SyncCloudTypesEnumHelperUI;
import valnovex.personalaccounting.sync.model.SyncDriveInfo;
import valnovex.personalaccounting.sync.model.SyncSourceTypes;
import valnovex.personalaccounting.utils.BaseDialogFragment;
import valnovex.personalaccounting.utils.DateUtilsUI;
import valnovex.personalaccounting.utils.MessageUtils;
import valnovex.personalaccounting.utils.UIUtils;
import valnovex.personalaccounting.utils.Utils;

public abstract class SyncSourceSelectDialogFragmentBase extends BaseDialogFragment {

    public static final int REQUEST_SYNC_SOURCE_TYPE = 300;
    /**
     * Serves as the key for the chosen type in the result bundle and as the fragment tag used by
     * the static helpers.
     */
    public static final String EXTRA_SYNC_SOURCE_TYPE = "EXTRA_SYNC_SOURCE_TYPE";
    /**
     * Key under which drive info is read from the arguments and written back into the result.
     */
    public static final String EXTRA_DRIVE_INFO = "EXTRA_DRIVE_INFO";


    private TextView my_device_title_text;
    private TextView my_device_last_modified_text;
    private TextView my_device_attachments_count_text;
    private ImageView cloud_image_view;
    private TextView cloud_title_text;
    private TextView cloud_last_modified_text;
    private TextView cloud_attachments_count_text;

    /**
     * Ties count as local-fresher: local 1000 and remote 1000 give true, so tapping the cloud side
     * asks for confirmation.
     */
    private boolean mLocalDataFresherThanRemote;


    /**
     * Hides rather than removes the tagged fragment, with a fade. A null activity or no fragment
     * under the tag leaves everything as it is.
     */
    public static void hidePrevDialogIfExists(FragmentActivity activity) {
        if (Utils.isNull(activity)) {
            return;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        Fragment prev = fragmentManager.findFragmentByTag(EXTRA_SYNC_SOURCE_TYPE);
        if (Utils.isNull(prev)) {
            return;
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        ft.hide(prev).commit();       // Commit the transaction
    }

    /**
     * A null activity yields false; otherwise the tag check is delegated to UIUtils.
     */
    public static boolean isAlreadyShown(FragmentActivity activity) {
        if (Utils.isNull(activity)) {
            return false;
        }

        return UIUtils.isAlreadyShown(EXTRA_SYNC_SOURCE_TYPE, activity.getSupportFragmentManager());
    }


    /**
     * Bundles the chosen type with the current drive info, which may be null. RESULT_OK goes to
     * the target fragment only when one is set, so without a target the choice is lost. The dialog
     * is dismissed in either case.
     */
    private void selectSyncSourceTypeAndDismiss(SyncSourceTypes syncSourceType) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_SYNC_SOURCE_TYPE, syncSourceType);
        bundle.putSerializable(EXTRA_DRIVE_INFO, getSyncDriveInfo());
        Intent intent = new Intent().putExtras(bundle);

        if (!Utils.isNull(getTargetFragment())) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }

        dismiss();
    }

    /**
     * Only OK reaches the caller's callback. Cancel just closes the message box, so this dialog
     * stays open and the caller's onCancelPressed is never invoked.
     */
    private void showConfirmMessageBox(Integer imageResId, Context context, MessageUtils.onDialogFinished onDialogFinished) {
        MessageUtils.showMessageBox(R.string.confirm_source_type_title, R.string.confirm_source_type_message, R.string.confirm_source_type_ok
                , android.R.string.cancel, imageResId, context, new MessageUtils.onDialogFinished() {
            @Override
            public void onOKPressed(String value) {
                onDialogFinished.onOKPressed(value);
            }

            @Override
            public void onCancelPressed() {
            }
        });
    }

    /**
     * Used as milliseconds for new Date in updateUI. A value of zero or less is shown as the
     * unknown stub.
     */
    protected abstract long getLocalTimeStamp();

    /**
     * Shown as a plain decimal count for the device side.
     */
    protected abstract long getTotalAttachmentsCount();

    /**
     * Compared against the local timestamp. It is displayed only when drive info is also present.
     */
    protected abstract long getRemoteTimeStamp();

    /**
     * Returns null when there are no arguments or the key is absent. Callers below check for that.
     */
    protected SyncDriveInfo getSyncDriveInfo() {

        return !Utils.isNull(getArguments()) ? (SyncDriveInfo) getArguments().getSerializable(EXTRA_DRIVE_INFO) : null;
    }


    /**
     * Returns early when the fragment has no context. In that case the freshness flag keeps its
     * previous value, false by default, and the views keep their layout defaults.
     */
    private void updateUI() {
        if (Utils.isNull(getContext())) {
            return;
        }

        long localTimeStamp = getLocalTimeStamp();
        long remoteTimeStamp = getRemoteTimeStamp();
        // Computed before any view is touched because both frame click handlers depend on it.
        mLocalDataFresherThanRemote = localTimeStamp >= remoteTimeStamp;

        cloud_image_view.setImageResource(SyncCloudTypesEnumHelperUI.getCloudTypeImage(Settings.get(getContext()).getSyncCloudType()));
        cloud_title_text.setText(SyncCloudTypesEnumHelperUI.getCloudTypeTitleResId(Settings.get(getContext()).getSyncCloudType()));
        SyncDriveInfo syncDriveInfo = getSyncDriveInfo();
        my_device_last_modified_text.setText(localTimeStamp > 0 ?
                DateUtilsUI.getTimeStampFormattedLocale(new Date(localTimeStamp), getContext()) : getString(R.string.unknown_stub));
        // Requires both drive info and a positive timestamp. Without drive info, the cloud date
        // shows the unknown stub even if getRemoteTimeStamp returns a value.
        cloud_last_modified_text.setText(!Utils.isNull(syncDriveInfo) && remoteTimeStamp > 0 ?
                DateUtilsUI.getTimeStampFormattedLocale(new Date(remoteTimeStamp), getContext()) : getString(R.string.unknown_stub));
        // The fresher side is coloured correct and the other error, so the two title colours are
        // always opposite.
        my_device_title_text.setTextColor(ContextCompat.getColor(getContext(), mLocalDataFresherThanRemote ? R.color.correct : R.color.error));
        cloud_title_text.setTextColor(ContextCompat.getColor(getContext(), mLocalDataFresherThanRemote ? R.color.error : R.color.correct));

        my_device_attachments_count_text.setText(String.format(Locale.getDefault(), "%d", getTotalAttachmentsCount()));
        // The count is shown only when the attachment file list itself is non-null. A missing list
        // gives the unknown stub rather than 0.
        cloud_attachments_count_text.setText(!Utils.isNull(syncDriveInfo) && !Utils.isNull(syncDriveInfo.getAttachmentFiles()) ?
                String.format(Locale.getDefault(), "%d", syncDriveInfo.getAttachmentsCount()) : getString(R.string.unknown_stub));
    }

    /**
     * Inflates without attaching to the container. The field bindings must stay before updateUI,
     * or it would dereference null views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_sync_source_select, container, false);

        ImageButton close_button = view.findViewById(R.id.close_button);
        close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Raises the close button in its parent's drawing order so sibling views laid over it
        // cannot cover it.
        close_button.bringToFront();

        ViewGroup phone_frame = view.findViewById(R.id.phone_frame);
        phone_frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking the device when its data is older than the cloud's needs a confirmation.
                // When it is fresher or equal, the choice is returned at once.
                if (!mLocalDataFresherThanRemote) {
                    showConfirmMessageBox(R.mipmap.ic_my_device_round, getContext(), new MessageUtils.onDialogFinished() {
                        @Override
                        public void onOKPressed(String value) {
                            selectSyncSourceTypeAndDismiss(SyncSourceTypes.MY_DEVICE);
                        }

                        @Override
                        public void onCancelPressed() {
                        }
                    });

                } else {
                    selectSyncSourceTypeAndDismiss(SyncSourceTypes.MY_DEVICE);
                }
            }
        });
        ViewGroup cloud_frame = view.findViewById(R.id.cloud_frame);
        cloud_frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mirror of the device rule: choosing the cloud while local data is at least
                // as fresh requires confirmation, with the cloud type's icon in the message box.
                if (mLocalDataFresherThanRemote) {
                    showConfirmMessageBox(SyncCloudTypesEnumHelperUI.getCloudTypeImage(Settings.get(getContext()).getSyncCloudType()), getContext(), new MessageUtils.onDialogFinished() {
                        @Override
                        public void onOKPressed(String value) {
                            selectSyncSourceTypeAndDismiss(SyncSourceTypes.CLOUD_DRIVE);
                        }

                        @Override
                        public void onCancelPressed() {
                        }
                    });
                } else {
                    selectSyncSourceTypeAndDismiss(SyncSourceTypes.CLOUD_DRIVE);
                }
            }
        });

        Switch sync_manually_switch = view.findViewById(R.id.sync_manually_switch);
        // Initialised from settings before the listener is attached, so setting the initial state
        // writes nothing back.
        sync_manually_switch.setChecked(Settings.get(getContext()).isSyncCloudManually());
        sync_manually_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is saved at once, independent of whether a source is later chosen or
                // the dialog is cancelled.
                Settings.get(getContext()).setSyncCloudManually(isChecked);
            }
        });

        // Dismisses without delivering any result to the target fragment.
        ViewGroup cancel_frame = view.findViewById(R.id.cancel_frame);
        cancel_frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        my_device_title_text = view.findViewById(R.id.my_device_title_text);
        my_device_last_modified_text = view.findViewById(R.id.my_device_last_modified_text);
        my_device_attachments_count_text = view.findViewById(R.id.my_device_attachments_count_text);
        cloud_image_view = view.findViewById(R.id.cloud_image_view);
        cloud_title_text = view.findViewById(R.id.cloud_title_text);
        cloud_last_modified_text = view.findViewById(R.id.cloud_last_modified_text);
        cloud_attachments_count_text = view.findViewById(R.id.cloud_attachments_count_text);


        // Runs once, at view creation. Later changes to the timestamps are not reflected until the
        // view is recreated.
        updateUI();


        return view;
    }

}
