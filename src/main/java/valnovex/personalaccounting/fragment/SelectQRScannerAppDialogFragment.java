/*
 * A dialog that lists the apps answering SCAN_ACTION and reports the tapped one back to its target
 * fragment. The constructor with a flag stores it in the arguments, and onCreateView reads it to
 * show or hide the save-as-default box. onCreateView then queries the package manager for
 * activities that handle the scan intent and binds them through an anonymous adapter. A row tap
 * calls selectAppAndDismiss, which builds the result intent and calls the target's
 * onActivityResult directly before dismissing; Cancel dismisses with no result.
 */
package valnovex.personalaccounting.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.utils.BaseDialogFragment;
import valnovex.personalaccounting.utils.PackageApplicationInfo;
import valnovex.personalaccounting.utils.PackageUtils;
import valnovex.personalaccounting.utils.UIUtils;
import valnovex.personalaccounting.utils.Utils;

/**
 * Lists the apps that answer the QR scan action. Tapping one returns its package under
 * QR_SCANNER_APP_PACKAGE_NAME (and SAVE_AS_DEFAULT when the shown box is checked) to the target
 * fragment.
 */
public class SelectQRScannerAppDialogFragment extends BaseDialogFragment {

    public static final String QR_SCANNER_APP_PACKAGE_NAME = "QR_SCANNER_APP_PACKAGE_NAME";
    /**
     * The action given to queryIntentActivities; only apps with an activity that answers it are
     * listed.
     */
    public static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";
    private static final String ARG_SHOW_DEFAULT_CHECK_BOX = "ShowDefaultCheckBox";

    private CheckBox mSaveAsDefaultCheckBox;

    /**
     * The framework recreates fragments through the no-argument constructor; with no arguments the
     * check box stays hidden.
     */
    public SelectQRScannerAppDialogFragment() {
    }

    /**
     * The flag goes into the arguments rather than a field so that it survives recreation.
     */
    public SelectQRScannerAppDialogFragment(boolean showDefaultCheckBox) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_SHOW_DEFAULT_CHECK_BOX, showDefaultCheckBox);
        setArguments(args);
    }

    /**
     * The result is delivered by calling the target's onActivityResult with the target request
     * code. With no target the choice is dropped, but the dialog still closes. SAVE_AS_DEFAULT is
     * added only when the box is checked, so a receiver finds it missing otherwise.
     */
    private void selectAppAndDismiss(PackageApplicationInfo app) {
        Intent intent = new Intent().putExtra(QR_SCANNER_APP_PACKAGE_NAME, app.getPackageName());
        if (mSaveAsDefaultCheckBox.isChecked())
            intent.putExtra(SelectAppDialogFragment.SAVE_AS_DEFAULT, true);
        if (!Utils.isNull(getTargetFragment()))
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_app, container, false);

        ((ImageView) view.findViewById(R.id.title_image_view)).setImageResource(R.mipmap.ic_qr_default);
        ((TextView) view.findViewById(R.id.title_text_view)).setText(R.string.qr_scanner_app_select);

        mSaveAsDefaultCheckBox = view.findViewById(R.id.save_as_default_check_box);
        // The box is hidden unless arguments exist and the flag in them is true.
        UIUtils.setVisibility(mSaveAsDefaultCheckBox, !Utils.isNull(getArguments()) && getArguments().getBoolean(ARG_SHOW_DEFAULT_CHECK_BOX));

        // Flags 0 means no extra filtering of the query. An empty result gives a list with no
        // rows.
        List<PackageApplicationInfo> apps = PackageUtils.processResolveInfoList(
                requireContext().getPackageManager().queryIntentActivities(new Intent(SCAN_ACTION), 0), requireContext());
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps each
                // inflated row.
                return new RecyclerView.ViewHolder(inflater.inflate(R.layout.list_item_app, parent, false)) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                PackageApplicationInfo app = apps.get(position);
                ((TextView) holder.itemView.findViewById(R.id.app_text_view)).setText(app.getName());
                ((TextView) holder.itemView.findViewById(R.id.app_sub_text_view)).setText(app.getPackageName());
                ((ImageView) holder.itemView.findViewById(R.id.app_image_view)).setImageDrawable(app.getIconDrawable());
                // Each row's listener captures its own app entry.
                holder.itemView.setOnClickListener(v -> selectAppAndDismiss(app));
            }

            @Override
            public int getItemCount() {
                return apps.size();
            }
        });

        // Closing through the cancel frame sends no result to the target.
        view.findViewById(R.id.cancel_frame).setOnClickListener(v -> dismiss());

        return view;
    }

}
