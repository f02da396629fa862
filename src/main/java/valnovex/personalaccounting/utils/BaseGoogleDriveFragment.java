package valnovex.personalaccounting.utils;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.apache.sanselan.util.Debug;

import valnovex.personalaccounting.FinanceHelper;
import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.fragment.SyncSourceSelectDialogFragment;
import valnovex.personalaccounting.google.drive.GoogleDrive;
import valnovex.personalaccounting.google.drive.GoogleDriveInfo;
import valnovex.personalaccounting.widget.WidgetHelper;

public abstract class BaseGoogleDriveFragment extends BaseFragment {

    private static final String TAG = "BaseGoogleDriveFragment";

    private ViewGroup sync_running_progress_frame = null;
    private ViewGroup sync_running_error_frame = null;
    private TextView sync_running_error_text = null;
    private boolean mGoogleDriveError = false;

    public boolean isGoogleDriveError() {
        return mGoogleDriveError;
    }

    public void setGoogleDriveError(boolean aGoogleDriveError) {
        this.mGoogleDriveError = aGoogleDriveError;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The automatic check is skipped after an error, so a failing Drive is not retried on
        // every resume. Tapping the error frame retries, and a sync that starts clears the flag.
        if (ConnectivityStatus.isConnected(getContext()) && !isGoogleDriveError()) {
            checkGoogleDrive();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case 300: // sync source select dialog result
                // Results without the SyncSourceType extra are ignored, so no sync starts.
                if (!Utils.isNull(data) && !Utils.isNull(data.getExtras()) && data.getExtras().containsKey("SyncSourceType")) {
                    processIntentDataAndStartSyncIfNeeded(data, Settings.get(getContext()).isGoogleDriveSyncAttachments());
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected void processIntentDataAndStartSyncIfNeeded(Intent data, boolean aSyncAttachments) {
        SyncSourceSelectDialogFragment.SyncSourceTypes syncSourceType = (SyncSourceSelectDialogFragment.SyncSourceTypes) data.getExtras().getSerializable("SyncSourceType");
        GoogleDriveInfo googleDriveInfo = (GoogleDriveInfo)data.getExtras().getSerializable("GoogleDriveInfoObject");
        // Both extras are required, even though MY_DEVICE does not use the Drive info.
        if (!Utils.isNull(syncSourceType) && !Utils.isNull(googleDriveInfo)) {
            switch (syncSourceType) {
                // MY_DEVICE means the local data is uploaded to Drive. GOOGLE_DRIVE means the
                // Drive copy is downloaded.
                case MY_DEVICE:
                    uploadToGoogleDrive(aSyncAttachments);
                    break;
                case GOOGLE_DRIVE:
                    downloadFromGoogleDrive(googleDriveInfo, aSyncAttachments);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Must run before any sync. Until the frames are found, prepareToStartGoogleDriveUI returns
     * false and no sync starts. A null view leaves the frames null.
     */
    protected void inflateGoogleDriveUIControls(View aView) {
        if (Utils.isNull(aView))
            return;

        sync_running_progress_frame = (ViewGroup)aView.findViewById(R.id.sync_running_progress_frame);
        sync_running_progress_frame.setVisibility(View.GONE);
        // Keeps the overlays drawn above the fragment content.
        sync_running_progress_frame.bringToFront();
        sync_running_error_frame = (ViewGroup)aView.findViewById(R.id.sync_running_error_frame);
        sync_running_error_frame.bringToFront();
        sync_running_error_text = (TextView)aView.findViewById(R.id.sync_running_error_text);
        sync_running_error_frame.setVisibility(View.GONE);
        sync_running_error_frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                if (!ConnectivityStatus.isConnectedWithMessage(getContext()))
                    return;

                checkGoogleDrive();
            }
        });
    }

    /**
     * Does nothing while Drive sync is disabled or another Drive task is running.
     */
    protected void checkGoogleDrive() {
        if (Settings.get(getContext()).isGoogleDriveEnable() && !GoogleDrive.get(getContext()).isRunning()) {
            GoogleDrive.get(getContext()).readGoogleDriveInfo(new GoogleDrive.OnGetInfoCallback() {
                @Override
                public void onSuccess(GoogleDriveInfo aGoogleDriveInfo) {
                    // Checked again because the read finishes later. A sync started in the
                    // meantime must not be followed by a dialog or a second download.
                    if (GoogleDrive.get(getContext()).isRunning())
                        return; // another google drive task started, just return
                    // Without Drive info there is nothing to compare or download, so only the UI
                    // is cleared.
                    if (Utils.isNull(aGoogleDriveInfo)){
                        stopGoogleDriveUI();
                        return;
                    }
                    // When local data is waiting to be uploaded, the user chooses which side wins
                    // through the dialog instead of either copy being overwritten silently.
                    if (FinanceHelper.hasDataForUploadingToGoogleDrive(getContext())) {
                        if (Utils.isNull(getFragmentManager())) {
                            stopGoogleDriveUI();
                            return;
                        }
                        showSyncSourceSelectDialog(aGoogleDriveInfo);
                    } else {
                        // Download only when something on Drive is newer than the last download.
                        // Equal timestamps skip, so checking again right after a download starts
                        // nothing.
                        if (aGoogleDriveInfo.getMaxModifiedTimeStamp() <= Settings.get(getContext()).getGoogleDriveLastDownloadTimeStamp()) {
                            stopGoogleDriveUI(); // Not need to start downloading, return
                            return;
                        }
                        downloadFromGoogleDrive(aGoogleDriveInfo, Settings.get(getContext()).isGoogleDriveSyncAttachments());
                    }
                }

                @Override
                public void onFailed(String errorDescription) {
                    showGoogleDriveErrorUI(errorDescription);
                }
            });
        }
    }

    private void showSyncSourceSelectDialog(final GoogleDriveInfo aGoogleDriveInfo) {
        final BaseGoogleDriveFragment thisFragment = this;
        getAvailableActivity(new BaseFragment.ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity aActivity) {
                // The dialog is shown on the UI thread, where fragment transactions and views must
                // be handled.
                aActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (Utils.isNull(getFragmentManager()))
                            return;

                        try {
                            SyncSourceSelectDialogFragment dialog = new SyncSourceSelectDialogFragment(aGoogleDriveInfo);
                            // Request code 300 routes the chosen source back to onActivityResult
                            // of this fragment.
                            dialog.setTargetFragment(thisFragment, 300);
                            dialog.show(getFragmentManager(), "SyncSourceType");
                        } catch (Exception ex) {
                            Log.e(TAG, "showSyncSourceSelectDialog: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
                        }
                    }
                });
            }
        });
    }

    private void downloadFromGoogleDrive(final GoogleDriveInfo aGoogleDriveInfo, final boolean aSyncAttachments) {
        getAvailableActivity(new BaseFragment.ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity aActivity) {
                aActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Also re-checked here because the start is deferred until an activity is
                        // available.
                        if (Utils.isNull(aGoogleDriveInfo))
                            return; // Google drive file not found, just return

                        if (GoogleDrive.get(getContext()).isRunning())
                            return; // another google drive task started, just return

                        // A refusal here also hides the offline error frame that
                        // prepareToStartGoogleDriveUI may have just shown.
                        if (!prepareToStartGoogleDriveUI()) {
                            stopGoogleDriveUI();
                            return;
                        }

                        GoogleDrive.get(getContext()).downloadFromGoogleDrive(aGoogleDriveInfo, aSyncAttachments, new GoogleDrive.OnDownloadCallback() {
                            @Override
                            public void onSuccess() {
                                stopGoogleDriveUI();
                                WidgetHelper.forceUpdateAllWidgets(getContext());
                                updateUI();
                            }

                            @Override
                            public void onFailed(final String errorDescription) {
                                getAvailableActivity(new BaseFragment.ActivityEnabledListener() {
                                    @Override
                                    public void onActivityEnabled(FragmentActivity activity) {
                                        showGoogleDriveErrorUI(errorDescription);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    protected void uploadToGoogleDrive(final boolean aSyncAttachments) {
        getAvailableActivity(new BaseFragment.ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity aActivity) {
                aActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!prepareToStartGoogleDriveUI())
                            return;

                        GoogleDrive.get(getContext()).uploadToGoogleDrive(aSyncAttachments, new GoogleDrive.OnUploadCallback() {
                            @Override
                            public void onSuccess() {
                                // Views are touched on the UI thread after the upload finishes.
                                getAvailableActivity(new BaseFragment.ActivityEnabledListener() {
                                    @Override
                                    public void onActivityEnabled(FragmentActivity aActivity) {
                                        aActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                stopGoogleDriveUI();
                                            }
                                        });
                                    }
                                });
                            }

                            @Override
                            public void onFailed(final String errorDescription) {
                                getAvailableActivity(new BaseFragment.ActivityEnabledListener() {
                                    @Override
                                    public void onActivityEnabled(FragmentActivity activity) {
                                        showGoogleDriveErrorUI(errorDescription);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Hides both frames first, so a false result leaves no stale progress indicator. Returns true
     * only when the frames exist, Drive sync is enabled, the device is online and no other Drive
     * task runs. In that case it shows progress and clears the error flag.
     */
    private boolean prepareToStartGoogleDriveUI() {
        if (Utils.isNull(sync_running_progress_frame) || Utils.isNull(sync_running_error_frame))
            return false;

        sync_running_progress_frame.setVisibility(View.GONE);
        sync_running_error_frame.setVisibility(View.GONE);

        if (!Settings.get(getContext()).isGoogleDriveEnable())
            return false;

        if (!ConnectivityStatus.isConnected(getContext())) {
            // Offline, the error frame appears only when local data is waiting for upload.
            if (FinanceHelper.hasDataForUploadingToGoogleDrive(getContext()))
                sync_running_error_frame.setVisibility(View.VISIBLE);
            return false;
        }

        if (GoogleDrive.get(getContext()).isRunning())
            return false; // another google drive task started, just return

        sync_running_progress_frame.setVisibility(View.VISIBLE);
        setGoogleDriveError(false);
        return true;
    }

    private void stopGoogleDriveUI() {
        if (!Utils.isNull(sync_running_progress_frame))
            sync_running_progress_frame.setVisibility(View.GONE);
        if (!Utils.isNull(sync_running_error_frame))
            sync_running_error_frame.setVisibility(View.GONE);
    }

    /**
     * Setting the error flag stops automatic checks in onResume. A blank description falls back to
     * the no-internet text.
     */
    private void showGoogleDriveErrorUI(String aErrorDescription) {
        stopGoogleDriveUI();
        setGoogleDriveError(true);
        if (!Utils.isNull(sync_running_error_frame))
            sync_running_error_frame.setVisibility(View.VISIBLE);
        if (!Utils.isNull(sync_running_error_text))
            sync_running_error_text.setText(StringUtils.isNullOrBlank(aErrorDescription) ? getString(R.string.sync_no_internet_connection) : aErrorDescription);
    }
}
