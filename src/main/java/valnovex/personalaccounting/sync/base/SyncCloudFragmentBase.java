package valnovex.personalaccounting.sync.base;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.apache.sanselan.util.Debug;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.fragment.SyncSourceSelectDialogFragment;
import valnovex.personalaccounting.sync.SyncCloudTypesEnumHelper;
import valnovex.personalaccounting.sync.model.SyncDriveInfo;
import valnovex.personalaccounting.sync.model.SyncSourceTypes;
import valnovex.personalaccounting.utils.ActivityEnabledListener;
import valnovex.personalaccounting.utils.BaseFragment;
import valnovex.personalaccounting.utils.ConnectivityStatus;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.Utils;
import valnovex.personalaccounting.widget.WidgetHelper;

/**
 * Base of a screen that syncs with the chosen cloud on resume: its subclass tells what local data
 * there is to sync, its layout holds the progress and error frames (a tap on the error frame
 * retries). The which-side-wins choice (request 300, or the same extras back from Settings) starts
 * the upload or the download.
 */
public abstract class SyncCloudFragmentBase extends BaseFragment {

    private static final String TAG = "SyncCloudFragmentBase";

    private ViewGroup sync_running_progress_frame = null;
    private ViewGroup sync_running_error_frame = null;
    private TextView sync_running_error_text = null;
    private boolean mSyncCloudError = false;

    protected abstract long getMaxLocalDataTimeStamp();

    protected abstract boolean hasDataForUploadingToCloud();

    public boolean isSyncCloudError() {
        return mSyncCloudError;
    }

    public void setSyncCloudError(boolean aSyncCloudError) {
        this.mSyncCloudError = aSyncCloudError;
    }

    @Override
    public void onViewCreated(View view, android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        inflateSyncCloudUIControls(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The automatic check is skipped after an error, so a failing cloud is not retried on
        // every resume. Tapping the error frame retries, and a sync that starts clears the flag.
        if (ConnectivityStatus.isConnected(getContext()) && !isSyncCloudError()) {
            checkSyncCloud();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The choice comes from this screen's dialog (300) or, with the same extras, back from
        // the Settings screen where a cloud was just chosen.
        if (resultCode == Activity.RESULT_OK && !Utils.isNull(data) && !Utils.isNull(data.getExtras())
                && data.getExtras().containsKey(SyncSourceSelectDialogFragment.EXTRA_SYNC_SOURCE_TYPE)) {
            processIntentDataAndStartSyncIfNeeded(data, Settings.get(getContext()).isSyncCloudAttachments());
        }
        if (requestCode != SyncSourceSelectDialogFragment.REQUEST_SYNC_SOURCE_TYPE)
            super.onActivityResult(requestCode, resultCode, data);
    }

    protected void processIntentDataAndStartSyncIfNeeded(Intent data, boolean aSyncAttachments) {
        SyncSourceTypes syncSourceType = (SyncSourceTypes) data.getExtras().getSerializable(SyncSourceSelectDialogFragment.EXTRA_SYNC_SOURCE_TYPE);
        SyncDriveInfo syncDriveInfo = (SyncDriveInfo) data.getExtras().getSerializable(SyncSourceSelectDialogFragment.EXTRA_DRIVE_INFO);
        // Both extras are required, even though MY_DEVICE does not use the drive info.
        if (!Utils.isNull(syncSourceType) && !Utils.isNull(syncDriveInfo)) {
            switch (syncSourceType) {
                // MY_DEVICE means the local data is uploaded to the cloud. CLOUD_DRIVE means the
                // cloud's copy is downloaded.
                case MY_DEVICE:
                    uploadToCloud(aSyncAttachments);
                    break;
                case CLOUD_DRIVE:
                    downloadFromCloud(syncDriveInfo, aSyncAttachments);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Until the frames are found, prepareToStartSyncCloudUI returns false and no sync starts. A
     * layout without them leaves the frames null.
     */
    protected void inflateSyncCloudUIControls(View aView) {
        if (Utils.isNull(aView) || Utils.isNull(aView.findViewById(R.id.sync_running_progress_frame)))
            return;

        sync_running_progress_frame = aView.findViewById(R.id.sync_running_progress_frame);
        sync_running_progress_frame.setVisibility(View.GONE);
        // Keeps the overlays drawn above the fragment content.
        sync_running_progress_frame.bringToFront();
        sync_running_error_frame = aView.findViewById(R.id.sync_running_error_frame);
        sync_running_error_frame.bringToFront();
        sync_running_error_text = aView.findViewById(R.id.sync_running_error_text);
        sync_running_error_frame.setVisibility(View.GONE);
        sync_running_error_frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                if (!ConnectivityStatus.isConnectedWithMessage(getContext()))
                    return;

                checkSyncCloud();
            }
        });
    }

    private CloudBase getCloud() {
        return SyncCloudTypesEnumHelper.getSyncCloudRootObject(getContext());
    }

    /**
     * Does nothing without a chosen cloud or while the cloud runs another task.
     */
    protected void checkSyncCloud() {
        final CloudBase cloud = getCloud();
        if (Utils.isNull(cloud) || cloud.isRunning())
            return;
        cloud.readDriveInfo(new CloudBase.OnGetInfoCallback() {
            @Override
            public void onSuccess(final SyncDriveInfo aSyncDriveInfo) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the read finishes later. A sync started in the
                        // meantime must not be followed by a dialog or a second download.
                        if (cloud.isRunning())
                            return;
                        // Without drive info there is nothing to compare or download, so only the
                        // UI is cleared.
                        if (Utils.isNull(aSyncDriveInfo)) {
                            stopSyncCloudUI();
                            return;
                        }
                        // When local data is waiting to be uploaded, the user chooses which side
                        // wins through the dialog instead of either copy being overwritten
                        // silently.
                        if (hasDataForUploadingToCloud()) {
                            stopSyncCloudUI();
                            showSyncSourceSelectDialog(aSyncDriveInfo);
                        } else {
                            // Download only when something in the cloud is newer than the last
                            // download. Equal timestamps skip, so checking again right after a
                            // download starts nothing.
                            if (aSyncDriveInfo.getMaxModifiedTimeStamp() <= Settings.get(getContext()).getSyncCloudLastDownloadTimeStamp()) {
                                stopSyncCloudUI();
                                return;
                            }
                            downloadFromCloud(aSyncDriveInfo, Settings.get(getContext()).isSyncCloudAttachments());
                        }
                    }
                });
            }

            @Override
            public void onFailed(final String errorDescription) {
                showSyncCloudErrorUI(errorDescription);
            }
        });
    }

    /**
     * The clouds report on their own threads; views are touched on the UI thread.
     */
    private void runOnUiThread(final Runnable runnable) {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.runOnUiThread(runnable);
            }
        });
    }

    private void showSyncSourceSelectDialog(final SyncDriveInfo aSyncDriveInfo) {
        if (Utils.isNull(getActivity()) || SyncSourceSelectDialogFragment.isAlreadyShown(getActivity()))
            return;

        try {
            SyncSourceSelectDialogFragment dialog = SyncSourceSelectDialogFragment.newInstance(aSyncDriveInfo);
            // Request code 300 routes the chosen source back to onActivityResult of this fragment.
            dialog.setTargetFragment(this, SyncSourceSelectDialogFragment.REQUEST_SYNC_SOURCE_TYPE);
            dialog.show(getParentFragmentManager(), SyncSourceSelectDialogFragment.EXTRA_SYNC_SOURCE_TYPE);
        } catch (Exception ex) {
            Log.e(TAG, "showSyncSourceSelectDialog: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }
    }

    private void downloadFromCloud(final SyncDriveInfo aSyncDriveInfo, final boolean aSyncAttachments) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final CloudBase cloud = getCloud();
                if (Utils.isNull(cloud) || cloud.isRunning())
                    return; // another cloud task started, just return

                // A refusal here also hides the offline error frame that prepareToStartSyncCloudUI
                // may have just shown.
                if (!prepareToStartSyncCloudUI()) {
                    stopSyncCloudUI();
                    return;
                }

                cloud.downloadFromCloud(aSyncDriveInfo, aSyncAttachments, new CloudBase.OnDownloadCallback() {
                    @Override
                    public void onSuccess() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopSyncCloudUI();
                                WidgetHelper.forceUpdateAllWidgets(getContext());
                                updateUI();
                            }
                        });
                    }

                    @Override
                    public void onFailed(final String errorDescription) {
                        showSyncCloudErrorUI(errorDescription);
                    }
                });
            }
        });
    }

    protected void uploadToCloud(final boolean aSyncAttachments) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final CloudBase cloud = getCloud();
                if (Utils.isNull(cloud) || cloud.isRunning() || !prepareToStartSyncCloudUI())
                    return;

                cloud.uploadToCloud(aSyncAttachments, new CloudBase.OnUploadCallback() {
                    @Override
                    public void onSuccess() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopSyncCloudUI();
                            }
                        });
                    }

                    @Override
                    public void onFailed(final String errorDescription) {
                        showSyncCloudErrorUI(errorDescription);
                    }
                });
            }
        });
    }

    /**
     * Hides both frames first, so a false result leaves no stale progress indicator. Returns true
     * only when the frames exist and the device is online. In that case it shows progress and
     * clears the error flag.
     */
    private boolean prepareToStartSyncCloudUI() {
        if (Utils.isNull(sync_running_progress_frame) || Utils.isNull(sync_running_error_frame))
            return false;

        sync_running_progress_frame.setVisibility(View.GONE);
        sync_running_error_frame.setVisibility(View.GONE);

        if (!ConnectivityStatus.isConnected(getContext())) {
            // Offline, the error frame appears only when local data is waiting for upload.
            if (hasDataForUploadingToCloud())
                sync_running_error_frame.setVisibility(View.VISIBLE);
            return false;
        }

        sync_running_progress_frame.setVisibility(View.VISIBLE);
        setSyncCloudError(false);
        return true;
    }

    private void stopSyncCloudUI() {
        if (!Utils.isNull(sync_running_progress_frame))
            sync_running_progress_frame.setVisibility(View.GONE);
        if (!Utils.isNull(sync_running_error_frame))
            sync_running_error_frame.setVisibility(View.GONE);
    }

    /**
     * Setting the error flag stops automatic checks in onResume. A blank description falls back to
     * the no-internet text. Runs on the UI thread, as the clouds report on their own.
     */
    private void showSyncCloudErrorUI(final String aErrorDescription) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopSyncCloudUI();
                setSyncCloudError(true);
                if (!Utils.isNull(sync_running_error_frame))
                    sync_running_error_frame.setVisibility(View.VISIBLE);
                if (!Utils.isNull(sync_running_error_text))
                    sync_running_error_text.setText(StringUtils.isNullOrBlank(aErrorDescription) ? getString(R.string.sync_no_internet_connection) : aErrorDescription);
            }
        });
    }
}
