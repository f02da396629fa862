/*
 * Lists the backup files found by BackupUtils and lets the user create a new backup or restore one
 * from a picked file. updateUI, called on resume, after row actions and after a restore, reloads
 * the file list and then rebuilds the rows. BackupUtilsHelper inflates one view per file, and on
 * the UI thread the frame is cleared and refilled, the count is set and the spinner is hidden. The
 * popup menu's create item syncs attachments and then asks to confirm the backup. The restore item
 * opens a file browser with request code 102, whose result onActivityResult passes to
 * restoreDbStage2.
 */
package valnovex.personalaccounting.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.sanselan.util.Debug;

import valnovex.personalaccounting.FinanceHelperUI;
import valnovex.personalaccounting.R;
import valnovex.personalaccounting.others.AttachmentsHelper;
import valnovex.personalaccounting.utils.ActivityEnabledListener;
import valnovex.personalaccounting.utils.BackupUtils;
import valnovex.personalaccounting.utils.BackupUtilsHelper;
import valnovex.personalaccounting.utils.BaseFragment;
import valnovex.personalaccounting.utils.ListUtils;
import valnovex.personalaccounting.utils.RuStoreUtils;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.ToastUtils;
import valnovex.personalaccounting.utils.UIUtils;
import valnovex.personalaccounting.utils.Utils;
import valnovex.personalaccounting.widget.WidgetHelper;

public class BackupManagerFragment extends BaseFragment {
    private static final String TAG = "BackupManagerFragment";

    private ImageView menu_button;
    private TextView count_text_view;
    private ViewGroup content_frame;
    private ProgressBar loading_progress;
    /**
     * Replaced on every reloadData call; when it is null or empty, no rows are shown.
     */
    private List<File> mBackupFiles;

    final BaseFragment mThisForCallback = this;

    private Toolbar top_toolbar;


    public static BackupManagerFragment newInstance() {

        // Empty arguments; the fragment needs no parameters.
        Bundle args = new Bundle();

        BackupManagerFragment fragment = new BackupManagerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void reloadData() {
        // Reads the file list synchronously; updateUI calls it before the views are rebuilt.
        mBackupFiles = BackupUtils.getBackupFiles("Personal finance", getContext());
    }

    /**
     * Returns null for a missing context, a detached fragment, no backup files or any exception,
     * and callers treat null as zero rows. Otherwise it returns one view per file, in the order of
     * mBackupFiles. The isAdded check comes before getLayoutInflater, which needs an attached
     * fragment.
     */
    private List<View> reloadViewsData(final Activity activity, Context context) {
        try {
            if (Utils.isNull(context))
                return null;

            if (!isAdded())
                return null;

            List<View> res = new ArrayList<>();

            if (ListUtils.isEmpty(mBackupFiles))
                return null;

            for (File backupFile : mBackupFiles) {
                View itemView = BackupUtilsHelper.inflateBackupItemView(backupFile, getLayoutInflater(),
                        activity, new BackupUtilsHelper.OnUpdateCallback() {
                            @Override
                            public void onUpdateUI(boolean isUpdateAllData) {
                                // A row action always refreshes the list, and it also sets an OK
                                // activity result when the row reports that all data changed.
                                BackupManagerFragment.this.updateUI();
                                if (isUpdateAllData)
                                    setActivityResultOK();
                            }
                        });
                res.add(itemView);
            }

            return res;
        } catch (Exception ex) {
            Log.e(TAG, "reloadViewsData: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }

        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not OK, such as a cancelled picker, stop here for every request code,
        // so they never reach super either.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            // Matches the request code that the restore menu item passes to browseAllFiles.
            case 102:
                BackupUtilsHelper.restoreDbStage2(data, getContext(), new BackupUtilsHelper.OnCallback() {
                    @Override
                    public void OnCancel() {
                        // Do nothing
                    }

                    @Override
                    public void OnCompleted() {
                        updateUI();

                        // After the restored data is in place, the list is refreshed and all
                        // home-screen widgets are forced to update.
                        WidgetHelper.forceUpdateAllWidgets(getContext());
                    }
                });
            break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu();
        View view = inflater.inflate(R.layout.fragment_backup_manager, container, false);

        resetTitleAndAddBackButton(view, R.id.top_toolbar);
        top_toolbar = view.findViewById(R.id.top_toolbar);

        content_frame = view.findViewById(R.id.content_frame);

        loading_progress = view.findViewById(R.id.loading_progress);
        // Keeps the spinner drawn above the rows that are added to the content frame.
        UIUtils.bringToFront(loading_progress);

        menu_button = view.findViewById(R.id.menu_button);
        UIUtils.setOnClickListener(menu_button, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.isNull(getContext()))
                    return;

                // A MenuBuilder with a MenuPopupHelper is used so that setForceShowIcon can show
                // item icons; group dividers are enabled as well.
                MenuBuilder menuBuilder = new MenuBuilder(getContext());
                MenuInflater inflater = new MenuInflater(getContext());
                MenuCompat.setGroupDividerEnabled(menuBuilder, true);
                inflater.inflate(R.menu.menu_backup_manager, menuBuilder);

                for (MenuItem item : menuBuilder.getVisibleItems()) {
                    item.setVisible(true);
                }

                MenuPopupHelper optionsMenu = new MenuPopupHelper(getContext(), menuBuilder, menu_button);
                optionsMenu.setForceShowIcon(true);
                menuBuilder.setCallback(new MenuBuilder.Callback() {
                    @Override
                    public boolean onMenuItemSelected(@NonNull MenuBuilder menu, @NonNull MenuItem item) {
                        final int itemId = item.getItemId();
                        if (itemId == R.id.menu_create_backup_item) {
                            if (Utils.isNull(getContext()))
                                return false;

                            // Attachments are synced to disk before the backup is built, and a
                            // toast reports the sync.
                            FinanceHelperUI.syncAttachmentsOnDisk(getContext());
                            ToastUtils.showToastLong(R.string.sync_attachments_completed, getContext());

                            // The title depends on whether this is a RuStore build. The second
                            // argument is the package name plus a fixed suffix, so a package
                            // "com.example" gives
                            // "com.example.valnovex.personalaccounting.provider".
                            BackupUtilsHelper.backupDbConfirm(getContext().getString(
                                    (RuStoreUtils.isRuStoreBuild() ? R.string.rustore_backup_send_title : R.string.backup_send_title)),
                                            getContext().getApplicationContext().getPackageName()
                                            + ".valnovex.personalaccounting.provider",
                                    getContext());
                            // Reloads the file list right after the backup call, so the list
                            // reflects the backup folder at that moment.
                            updateUI();
                        } else if (itemId == R.id.menu_restore_backup_item) {
                            getAvailableActivity(new ActivityEnabledListener() {
                                @Override
                                public void onActivityEnabled(FragmentActivity parentActivity) {
                                    // Opens the file browser with code 102, so the picked file
                                    // comes back through onActivityResult.
                                    AttachmentsHelper.browseAllFiles(parentActivity,
                                        102, true);
                                }
                            });
                        }
                        // Returns false in every branch, including unknown items.
                        return false;
                    }

                    @Override
                    public void onMenuModeChange(@NonNull MenuBuilder menu) { }
                });
                optionsMenu.show();
            }
        });

        count_text_view = view.findViewById(R.id.count_text_view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        updateUI();
    }

    protected void updateAttachmentsUI() {
        if (Utils.isNullVarArgs(getContext(), content_frame))
            return;

        // Shows the spinner and clears the count until the rebuilt rows are attached.
        UIUtils.setVisibility(loading_progress, true);
        UIUtils.setText(count_text_view, StringUtils.EMPTY_STRING);

        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity parentActivity) {
                // Builds the row views first; adding them to the frame is then posted and run on
                // the UI thread.
                final List<View> itemViews = reloadViewsData(parentActivity, getContext());

                content_frame.post(new Runnable() {
                    @Override
                    public void run() {
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    UIUtils.setVisibility(loading_progress, false);

                                    if (Utils.isNull(content_frame))
                                        return;

                                    // Old rows are removed first, so repeated updateUI calls never
                                    // duplicate entries.
                                    content_frame.removeAllViews();
                                    if (!Utils.isNull(itemViews)) {
                                        for (View itemView : itemViews)
                                            content_frame.addView(itemView);
                                    }

                                    // The count comes from the built views, so it matches the rows
                                    // just added.
                                    UIUtils.setText(count_text_view, String.valueOf(ListUtils.size(itemViews)));
                                } catch (Exception ex) {
                                    Log.e(TAG, "reloadDataAndUpdateUI.content_frame.post.run: "
                                            + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
                                }

                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public void updateUI() {
        super.updateUI();

        // reloadData must run before updateAttachmentsUI, because reloadViewsData reads
        // mBackupFiles.
        reloadData();

        updateAttachmentsUI();
    }
}
