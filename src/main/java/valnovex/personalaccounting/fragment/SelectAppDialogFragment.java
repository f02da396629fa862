/*
 * Shows a list of apps, each a PackageApplicationInfo, and returns the one the user taps to the
 * target fragment. The constructor packs the package list, the checkbox flag and the title and
 * icon IDs into the arguments. onCreate reads them back into fields, and onCreateView builds the
 * list and the header from those fields. The inner AppListAdapter and AppListHolder are
 * non-static, so a row tap calls straight into selectAppAndDismiss, which builds a RESULT_OK
 * intent, calls the target's onActivityResult and dismisses. An optional checkbox lets the user
 * ask for the choice to be saved as default.
 */
package valnovex.personalaccounting.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.apache.sanselan.util.Debug;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.utils.BaseDialogFragment;
import valnovex.personalaccounting.utils.ListUtils;
import valnovex.personalaccounting.utils.PackageApplicationInfo;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.UIUtils;
import valnovex.personalaccounting.utils.Utils;

public class SelectAppDialogFragment extends BaseDialogFragment {

    private static final String TAG = "SelectAppDialogFragment";

    private RecyclerView mRecyclerView;

    private CheckBox save_as_default_check_box;

    /**
     * Result key, present and true only when the default checkbox was checked and the chosen
     * package name is not blank.
     */
    public static final String SAVE_AS_DEFAULT = "SAVE_AS_DEFAULT";
    /**
     * Still filled with the package name alongside APP_PACKAGE, so receivers reading either key
     * get a value.
     */
    @Deprecated
    public static final String APP_PACKAGE_NAME = "APP_PACKAGE_NAME";
    public static final String APP_PACKAGE = "APP_PACKAGE";

    private boolean mShowDefaultCheckBox;

    private ImageView title_image_view;
    private TextView title_text_view;

    private ViewGroup cancel_frame;

    private AppListAdapter mAdapter;

    /**
     * Apps to show, restored from the arguments in onCreate; null or empty means no adapter is
     * created.
     */
    private List<PackageApplicationInfo> mPackages;


    private Integer mTitleResId;
    private Integer mIconResId;

    private static final String ARG_PACKAGES = "Packages";
    private static final String ARG_SHOW_DEFAULT_CHECK_BOX = "ShowDefaultCheckBox";
    private static final String ARG_TITLE_RES_ID = "TitleResId";
    private static final String ARG_ICON_RES_ID = "IconResId";

    /**
     * Used when the system recreates the dialog; onCreate then depends on the arguments already
     * saved, because requireArguments throws when there are none.
     */
    public SelectAppDialogFragment() {
    }

    /**
     * showDefaultCheckBox must be non-null, since it is unboxed into a boolean. The title and icon
     * IDs are handed to UIUtils as given. All four are kept in the arguments, so the dialog comes
     * back with them when the activity is recreated (the icons are not serialized).
     */
    public SelectAppDialogFragment(final List<PackageApplicationInfo> packages, Boolean showDefaultCheckBox, Integer titleResId, Integer iconResId) {
        Bundle args = new Bundle();
        // Copied into an ArrayList, which is Serializable, so the bundle can hold it whatever List
        // type was passed; null stays null.
        args.putSerializable(ARG_PACKAGES, Utils.isNull(packages) ? null : new ArrayList<>(packages));
        args.putBoolean(ARG_SHOW_DEFAULT_CHECK_BOX, showDefaultCheckBox);
        args.putSerializable(ARG_TITLE_RES_ID, titleResId);
        args.putSerializable(ARG_ICON_RES_ID, iconResId);
        setArguments(args);
    }

    private void reloadListHolder() {
        // Guards against running while the fragment is not attached to a context.
        if (Utils.isNull(getContext()))
            return;

        List<PackageApplicationInfo> packages = mPackages;
        if (ListUtils.isEmpty(packages))
            return;

        if (mAdapter == null) {
            mAdapter = new AppListAdapter(packages);
            mRecyclerView.setAdapter(mAdapter);
        } else {
            // The adapter only swaps its reference, so the notify call below is what redraws the
            // rows.
            mAdapter.setApps(packages);
            mAdapter.notifyDataSetChanged();
        }
    }

    public boolean isShowDefaultCheckBox() {
        return mShowDefaultCheckBox;
    }

    private void selectAppAndDismiss(PackageApplicationInfo packageApplicationInfo) {
        if (Utils.isNull(packageApplicationInfo))
            return;
        Bundle bundle = new Bundle();
        // The checked box counts only for a non-blank package name; otherwise SAVE_AS_DEFAULT is
        // left out of the result.
        if (save_as_default_check_box.isChecked() && !StringUtils.isNullOrBlank(packageApplicationInfo.getPackageName())) {
            bundle.putSerializable(SAVE_AS_DEFAULT, true);
        }
        // The name is written under the deprecated key as well, so receivers that read
        // APP_PACKAGE_NAME still get it.
        bundle.putSerializable(APP_PACKAGE_NAME, packageApplicationInfo.getPackageName());
        bundle.putSerializable(APP_PACKAGE, packageApplicationInfo);

        Intent intent = new Intent().putExtras(bundle);
        // Without a target fragment the choice is dropped and the dialog simply closes.
        if (!Utils.isNull(getTargetFragment()))
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);

        dismiss();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The casts rely on the constructor having stored a List and Integer values under these
        // keys; missing title or icon IDs come back as null.
        mPackages = (List<PackageApplicationInfo>) requireArguments().getSerializable(ARG_PACKAGES);
        mShowDefaultCheckBox = requireArguments().getBoolean(ARG_SHOW_DEFAULT_CHECK_BOX);
        mTitleResId = (Integer) requireArguments().getSerializable(ARG_TITLE_RES_ID);
        mIconResId = (Integer) requireArguments().getSerializable(ARG_ICON_RES_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root_view = inflater.inflate(R.layout.fragment_select_app, container, false);

        mRecyclerView = root_view.findViewById(R.id.recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(layoutManager);

        // Runs before the checkbox is looked up; the list does not depend on it, and the checkbox
        // is only read when a row is tapped.
        reloadListHolder();

        save_as_default_check_box = root_view.findViewById(R.id.save_as_default_check_box);
        // The checkbox is hidden, not removed, when the flag is false, and selectAppAndDismiss
        // still reads its state.
        UIUtils.setVisibility(save_as_default_check_box, isShowDefaultCheckBox());

        title_image_view = root_view.findViewById(R.id.title_image_view);
        UIUtils.setImageResource(title_image_view, mIconResId);

        title_text_view = root_view.findViewById(R.id.title_text_view);
        UIUtils.setText(title_text_view, mTitleResId);

        cancel_frame = root_view.findViewById(R.id.cancel_frame);
        cancel_frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectAppDialogFragment.this.dismiss();
            }
        });

        return root_view;
    }

    // --------- Holder --------------------------------------------------------------------------------------------

    public class AppListHolder extends RecyclerView.ViewHolder
    {
        /**
         * Item bound last to this holder; the click listener set in the constructor reads it at
         * tap time, so a recycled holder reports whatever it now shows.
         */
        PackageApplicationInfo mPackageApplicationInfo;

        private ImageView app_image_view;
        private TextView app_text_view;
        private TextView app_sub_text_view;

        public AppListHolder(final View itemView) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectAppAndDismiss(mPackageApplicationInfo);
                }
            });

            app_image_view = itemView.findViewById(R.id.app_image_view);
            app_text_view = itemView.findViewById(R.id.app_text_view);
            app_sub_text_view = itemView.findViewById(R.id.app_sub_text_view);
        }

        public void bind(PackageApplicationInfo packageApplicationInfo) {
            if (Utils.isNull(packageApplicationInfo))
                return;

            // No binding while the fragment is detached; the holder keeps its earlier item and
            // text.
            if (Utils.isNull(getContext()))
                return;

            try {
                mPackageApplicationInfo = packageApplicationInfo;

                app_text_view.setText(mPackageApplicationInfo.getName());
                app_sub_text_view.setText(mPackageApplicationInfo.getPackageName());
                app_image_view.setImageDrawable(mPackageApplicationInfo.getIconDrawable());
            } catch (Exception ex) {
                // Any failure while filling the row is logged with its stack trace and swallowed,
                // so one bad entry does not break the list.
                Log.e(TAG, "bind: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            }
        }
    }

    // --------- Adapter --------------------------------------------------------------------------------------------
    public class AppListAdapter extends RecyclerView.Adapter<AppListHolder>
    {
        private List<PackageApplicationInfo> mApps;

        public AppListAdapter(List<PackageApplicationInfo> apps) {
            mApps = apps;
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows.
            if (Utils.isNull(mApps))
                return 0;
            return mApps.size();
        }

        @Override
        public void onBindViewHolder(AppListHolder holder, int position) {
            PackageApplicationInfo app = mApps.get(position);
            holder.bind(app);
        }

        @Override
        public AppListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with the fragment's context rather than the parent's.
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            View view = layoutInflater.inflate(R.layout.list_item_app, parent, false);
            return new AppListHolder(view);
        }

        /**
         * Does not notify the view; callers must call notifyDataSetChanged.
         */
        public void setApps(List<PackageApplicationInfo> apps) {
            mApps = apps;
        }

    }

}
