/*
 * Provides an abstract donation screen, with the billing work left to subclasses. onCreate calls
 * initBilling, and onCreateView builds the views, calls queryProductDetails and starts reading
 * donation messages. Subclasses fill the shared mProducts list through clearPaymentProducts and
 * addPaymentProduct, then call sortPaymentProducts and updateProductsUI to turn it into price
 * buttons that call launchBilling. Availability is stored with setPaymentsAvailable and
 * setPaymentsNotAvailableMessage and shown by updatePaymentsAvailabilityUI. The inner adapter and
 * holder list DonationMessage entries, each with a menu that emails a report. After a purchase,
 * showInputMessageDialog can write a new message tied to the order id.
 */
package valnovex.personalaccounting.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.sanselan.util.Debug;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.firebase.DonationHelper;
import valnovex.personalaccounting.firebase.DonationMessage;
import valnovex.personalaccounting.model.PaymentProduct;
import valnovex.personalaccounting.utils.ActivityEnabledListener;
import valnovex.personalaccounting.utils.BaseFragment;
import valnovex.personalaccounting.utils.DateUtils;
import valnovex.personalaccounting.utils.ListUtils;
import valnovex.personalaccounting.utils.ProtectUtils;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.UIUtils;
import valnovex.personalaccounting.utils.Utils;

public abstract class SupportDevelopmentBaseFragment  extends BaseFragment {

    /**
     * Shared with subclasses at package level. Entry order becomes button order in
     * updateProductsUI, and getProductById scans this list too.
     */
    final List<PaymentProduct> mProducts = new ArrayList<>();
    private static final String TAG = "SupportDevelopmentBase";

    private boolean mPaymentsAvailable;
    private String mPaymentsNotAvailableMessage;

    private ViewGroup sku_frame_view;
    private ViewGroup loading_frame;
    private ViewGroup payments_not_available_frame_view;
    private TextView payments_not_available_textview;
    private TextView payments_not_available_detail_message_textview;
    private ViewGroup loading_recycler_frame;
    private RecyclerView messages_recycler_view;
    private ImageView app_store_image_view;

    private DonationMessageListAdapter mAdapter;

    /**
     * The callback replaces the whole adapter each time it fires. It writes into
     * messages_recycler_view, so it relies on onCreateView having assigned the views first.
     */
    private void readDonationMessages() {
        DonationHelper.readMessages(new DonationHelper.onReadCallback() {
            @Override
            public void onRead(List<DonationMessage> messages) {
                reloadListHolder(messages);
            }
        });
    }

    /**
     * A new adapter is built instead of updating the old one, and the list's loading spinner is
     * swapped for the list.
     */
    private void reloadListHolder(List<DonationMessage> messages) {
        mAdapter = new DonationMessageListAdapter(messages);
        messages_recycler_view.setAdapter(mAdapter);
        UIUtils.setVisibility(messages_recycler_view, true);
        UIUtils.setVisibility(loading_recycler_frame, false);
    }

    private void setLoadingFrameVisibility(boolean bVisible) {
        UIUtils.setVisibility(loading_frame, bVisible);
    }

    /**
     * For descending order the comparator swaps its arguments instead of negating the result.
     * Example: with ids "b" and "a" in ascending order, "b".compareTo("a") is positive, so "a"
     * sorts first; in descending order the same pair compares "a" to "b", so "b" sorts first.
     * Pairs with a null product, or with a null id on the first side, compare as 0 and keep their
     * relative order, because Collections.sort is stable.
     */
    private void sortProducts(List<PaymentProduct> products, final boolean bAscending) {
        if (ListUtils.isEmpty(products))
            return;
        Collections.sort(products, new Comparator<PaymentProduct>() {
            @Override
            public int compare(PaymentProduct p1, PaymentProduct p2) {
                PaymentProduct p1_1 = bAscending ? p1 : p2;
                PaymentProduct p2_1 = bAscending ? p2 : p1;
                if ((!Utils.isNull(p1_1) && !Utils.isNull(p2_1)) && (!Utils.isNull(p1_1.getProductId()))) {
                    return p1_1.getProductId().compareTo(p2_1.getProductId());
                } else {
                    return 0;
                }
            }
        });
    }

    /**
     * Duplicate ids are not checked, so the same id added twice gives two buttons, and
     * getProductById returns the first of them.
     */
    protected void addPaymentProduct(String productId, String skuPrice, String skuTitle) {
        mProducts.add(new PaymentProduct(productId, skuPrice, skuTitle));
    }

    protected abstract void checkPurchasesAvailability();

    protected void clearPaymentProducts() {
        mProducts.clear();
    }

    protected abstract void initBilling();

    protected abstract int getAppStoreImageResId();

    /**
     * Does a linear scan and returns the first matching product. Returns null when the list is
     * empty or no id matches.
     */
    protected PaymentProduct getProductById(String productId) {
        if (ListUtils.isEmpty(mProducts)) {
            return null;
        }
        for (PaymentProduct product : mProducts) {
            if (product.getProductId().equals(productId)) {
                return product;
            }
        }
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before onCreateView, so every view field is still null here. UI updates have to
        // wait until views exist, which is why the product query is started later.
        initBilling();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_support_development, container, false);

        resetTitleAndAddBackButton(v, R.id.top_toolbar);

        app_store_image_view = (ImageView) v.findViewById(R.id.app_store_image_view);
        UIUtils.setImageResource(app_store_image_view, getAppStoreImageResId());

        sku_frame_view = (ViewGroup) v.findViewById(R.id.sku_frame_view);
        // Starting state: products hidden, main loading frame shown, not-available panel hidden,
        // and the message list hidden behind its own loading frame. The update methods below flip
        // these.
        UIUtils.setVisibility(sku_frame_view, false);

        loading_frame =  (ViewGroup) v.findViewById(R.id.loading_frame);
        setLoadingFrameVisibility(true);
        payments_not_available_frame_view =  (ViewGroup) v.findViewById(R.id.payments_not_available_frame_view);
        payments_not_available_textview =  (TextView) v.findViewById(R.id.payments_not_available_textview);
        payments_not_available_detail_message_textview =  (TextView) v.findViewById(R.id.payments_not_available_detail_message_textview);
        UIUtils.setVisibility(payments_not_available_frame_view, false);

        loading_recycler_frame =  (ViewGroup) v.findViewById(R.id.loading_recycler_frame);
        UIUtils.setVisibility(loading_recycler_frame, true);

        messages_recycler_view = v.findViewById(R.id.messages_recycler_view);
        messages_recycler_view.setLayoutManager(new LinearLayoutManager(getContext()));
        messages_recycler_view.setVisibility(View.GONE);
        addRecycleViewDivider(messages_recycler_view, R.drawable.custom_divider_small, getContext());

        // Both requests start only after every view field is assigned, because their results write
        // into those views.
        queryProductDetails();

        readDonationMessages();

        return v;
    }

    protected abstract void queryProductDetails();

    /**
     * Only stores the flag. Nothing on screen changes until updatePaymentsAvailabilityUI runs.
     */
    protected void setPaymentsAvailable(boolean bAvailable) {
        mPaymentsAvailable = bAvailable;
    }

    protected void setPaymentsNotAvailableMessage(String errorMessage) {
        mPaymentsNotAvailableMessage = errorMessage;
    }

    /**
     * Returns silently when the fragment has no context. The name field keeps any typed text while
     * hidden, but that text is replaced with an empty string if the anonymous box is checked when
     * OK is pressed. The stored message gets a key built from orderId, the price, the name, the
     * message, an empty reply and the current time.
     */
    protected void showInputMessageDialog(final String orderId, final String skuPrice) {
        if (Utils.isNull(getContext())) {
            return;
        }
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        if (Utils.isNull(layoutInflater)) {
            return;
        }
        View promptView = layoutInflater.inflate(R.layout.dialog_donation_message, null);

        final TextView user_name_title_text_view =
                (TextView) promptView.findViewById(R.id.user_name_title_text_view);
        final TextView user_name_text_view =
                (TextView) promptView.findViewById(R.id.user_name_text_view);
        final TextView message_text_view =
                (TextView) promptView.findViewById(R.id.message_text_view);
        final CheckBox anonymous_check_box =
                (CheckBox) promptView.findViewById(R.id.anonymous_check_box);
        // Anonymous is the default, so the name views start hidden, matching the checked state.
        anonymous_check_box.setChecked(true);

        // By default checkbox is checked and so other controls must be invisible
        user_name_title_text_view.setVisibility(View.GONE);
        user_name_text_view.setVisibility(View.GONE);

        final AlertDialog alert = new AlertDialog.Builder(getContext()).create();
        alert.setTitle(R.string.donation_title);
        alert.setView(promptView);
        alert.setIcon(R.mipmap.ic_launcher_foreground);

        // Keeps both name views in step with the checkbox: they are visible only while it is
        // unchecked.
        anonymous_check_box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                user_name_title_text_view.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                user_name_text_view.setVisibility(!isChecked ? View.VISIBLE : View.GONE);
            }
        });

        alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.donation_ok), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {
                String authorName = user_name_text_view.getText().toString();
                authorName = anonymous_check_box.isChecked() ? StringUtils.EMPTY_STRING : authorName;
                String message = message_text_view.getText().toString();
                DonationHelper.writeMessage(
                        new DonationMessage(
                                DonationHelper.prepareKeyString(orderId),
                                skuPrice,
                                authorName,
                                message,
                                StringUtils.EMPTY_STRING,
                                Calendar.getInstance().getTime()
                ));
            }
        });

        alert.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.donation_cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {
                alert.dismiss();
            }
        });

        UIUtils.showDialog(alert);
        UIUtils.setDialogBackground(alert, R.color.dialog_background);
    }

    protected abstract void launchBilling(String productId);

    protected void sortPaymentProducts() {
        sortProducts(mProducts, true);
    }

    /**
     * Waits for an attached activity and then posts to its UI thread, so subclasses may call this
     * from a billing callback thread. The detail message is set whether or not payments are
     * available.
     */
    protected void updatePaymentsAvailabilityUI() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // isPaymentsAvailable is read when the Runnable runs on the UI thread, not
                        // when it was posted, so the latest stored flag wins.
                        UIUtils.setVisibility(payments_not_available_frame_view, !isPaymentsAvailable());

                        UIUtils.setText(payments_not_available_detail_message_textview, getPaymentsNotAvailableMessage());

                        // When payments are available, the loading frame is left for
                        // updateProductsUI to hide once the products are drawn.
                        if (!isPaymentsAvailable()) {
                            setLoadingFrameVisibility(false);
                        }
                    }
                });
            }
        });
    }

    /**
     * Touches views directly without posting to the UI thread, so callers must already be on it.
     * Old buttons are removed first, so repeated calls never duplicate them. With an empty list
     * only the loading frame is hidden, and the product frame stays hidden from its initial state.
     */
    protected void updateProductsUI() {
        sku_frame_view.removeAllViews();
        if (ListUtils.isEmpty(mProducts)) {
            setLoadingFrameVisibility(false);
            return;
        }
        for (PaymentProduct product : mProducts) {
            View skuView = getLayoutInflater().inflate(R.layout.title_sku_item, null);
            TextView sku_price_text_view = (TextView) skuView.findViewById(R.id.sku_price_text_view);
            TextView sku_name_text_view = (TextView) skuView.findViewById(R.id.sku_name_text_view);
            sku_price_text_view.setText(product.getPriceLabel());
            sku_name_text_view.setText(product.getDescription());
            // product id is kept in the tag to launch billing on click
            skuView.setTag(product.getProductId());
            skuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The product id is read back from the tag at click time, so each button
                    // launches billing for its own product.
                    launchBilling(v.getTag().toString());
                }
            });
            sku_frame_view.addView(skuView);
        }
        UIUtils.setVisibility(sku_frame_view, true);
        setLoadingFrameVisibility(false);
    }

    protected boolean isPaymentsAvailable() {
        return mPaymentsAvailable;
    }

    protected String getPaymentsNotAvailableMessage() {
        return mPaymentsNotAvailableMessage;
    }

    /**
     * Binds one DonationMessage into a list row and keeps it for the report action.
     */
    public class DonationMessageListHolder extends RecyclerView.ViewHolder {
        private final TextView list_item_username_text_view;
        private final TextView list_item_purchase_text_view;
        private final ViewGroup list_item_message_frame_view;
        private final TextView list_item_message_text_view;
        private final ViewGroup list_item_reply_message_frame_view;
        private final TextView list_item_reply_message_text_view;
        private final TextView list_item_timestamp_text_view;
        private final ImageButton list_item_menu_button;

        /**
         * The most recently bound message. Rows are recycled, so a report always uses whatever
         * this row shows now.
         */
        DonationMessage mDonationMessage;

        public DonationMessageListHolder(View itemView) {
            super(itemView);

            list_item_username_text_view = (TextView) itemView.findViewById(R.id.list_item_username_text_view);
            list_item_purchase_text_view = (TextView) itemView.findViewById(R.id.list_item_purchase_text_view);
            list_item_message_frame_view = (ViewGroup) itemView.findViewById(R.id.list_item_message_frame_view);
            list_item_message_text_view = (TextView) itemView.findViewById(R.id.list_item_message_text_view);
            list_item_reply_message_frame_view = (ViewGroup) itemView.findViewById(R.id.list_item_reply_message_frame_view);
            list_item_reply_message_text_view = (TextView) itemView.findViewById(R.id.list_item_reply_message_text_view);
            list_item_timestamp_text_view = (TextView) itemView.findViewById(R.id.list_item_timestamp_text_view);
            list_item_menu_button = (ImageButton) itemView.findViewById(R.id.list_item_menu_button);
        }

        /**
         * Builds an ACTION_SEND email to the app address, with the author and message between
         * separator lines. Any exception raised while building or starting it is logged and not
         * propagated.
         */
        private void reportDonationMessage() {
            if (Utils.isNull(mDonationMessage)) {
                return;
            }
            try {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("plain/text");
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.app_send_email)});
                // The subject suffix is picked in order: the legal pro suffix first, then the
                // other pro suffix, else empty.
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_title, ProtectUtils.isProLegalVersion(getContext()) ? getString(R.string.pro_suffix) : ProtectUtils.isProVersion() ? getString(R.string.pro_illegal_suffix) : StringUtils.EMPTY_STRING));
                String messageNew = "\n---------------\n";
                messageNew += "Author: " + mDonationMessage.getAuthorName() + "\n";
                messageNew += "Message: " + mDonationMessage.getMessage() + "\n";
                messageNew += "---------------";
                sendIntent.putExtra(Intent.EXTRA_TEXT, messageNew);
                startActivity(Intent.createChooser(sendIntent, ""));
            } catch (Exception e) {
                Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e)          );
            }
        }

        /**
         * A new listener is set on every bind. The menu is built fresh on each click, and the
         * report item is forced visible.
         */
        private void updateContextMenu() {
            if (Utils.isNull(list_item_menu_button)) {
                return;
            }
            list_item_menu_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Utils.isNull(getContext())) {
                        return;
                    }
                    MenuBuilder menuBuilder = new MenuBuilder(getContext());
                    MenuInflater inflater = new MenuInflater(getContext());
                    inflater.inflate(R.menu.menu_donation_list, menuBuilder);
                    List<MenuItem> menuItems = menuBuilder.getVisibleItems();
                    for (MenuItem menuItem : menuItems) {
                        if (menuItem.getItemId() == R.id.menu_report_item) {
                            menuItem.setVisible(true);
                        }
                    }
                    MenuPopupHelper optionsMenu = new MenuPopupHelper(getContext(), menuBuilder, v);
                    optionsMenu.setForceShowIcon(true);

                    // Set Item Click Listener
                    menuBuilder.setCallback(new MenuBuilder.Callback() {
                        @Override
                        public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                            if (item.getItemId() == R.id.menu_report_item) {
                                reportDonationMessage();
                            }
                            // Returning false leaves handling of the selected item to the menu
                            // framework.
                            return false;
                        }

                        @Override
                        public void onMenuModeChange(MenuBuilder menu) {
                        }
                    });
                    optionsMenu.show();
                }
            });
        }

        /**
         * A null message returns early and leaves the row's previous content in place. The price
         * gets a "+" prefix, for example "2.99" shows as "+2.99", and a blank price shows nothing.
         * The message and reply frames are hidden when their trimmed text is blank.
         */
        public void bind(DonationMessage donationMessage, DonationMessageListAdapter adapter) {
            if (Utils.isNull(donationMessage)) {
                return;
            }
            mDonationMessage = donationMessage;
            // StringUtils.coalesce is given the stored author name and the anonymous title, so an
            // empty author name still goes through coalesce.
            list_item_username_text_view.setText(StringUtils.coalesce(mDonationMessage.getAuthorName(), getString(R.string.anonymous_title)));
            list_item_purchase_text_view.setText(!StringUtils.isNullOrBlank(mDonationMessage.getSkuPrice()) ? String.format("+%s", mDonationMessage.getSkuPrice()) : StringUtils.EMPTY_STRING);
            list_item_timestamp_text_view.setText(DateUtils.getDateFormatted(mDonationMessage.getDate()));
            String text = StringUtils.trim(mDonationMessage.getMessage());
            list_item_message_text_view.setText(text);
            list_item_message_frame_view.setVisibility((StringUtils.isNullOrBlank(text) ? View.GONE : View.VISIBLE));
            text = StringUtils.trim(mDonationMessage.getReplyMessage());
            list_item_reply_message_text_view.setText(text);
            list_item_reply_message_frame_view.setVisibility((StringUtils.isNullOrBlank(text) ? View.GONE : View.VISIBLE));
            updateContextMenu();
        }
    }

    /**
     * Holds the given list by reference, so removeAt also changes the caller's list.
     */
    public class DonationMessageListAdapter extends RecyclerView.Adapter<DonationMessageListHolder> {
        private List<DonationMessage> mDonationMessages;
        private boolean mReadOnly;

        public DonationMessageListAdapter(List<DonationMessage> messages) {
            mDonationMessages = messages;
        }

        @Override
        public int getItemCount() {
            return mDonationMessages.size();
        }

        @Override
        public void onBindViewHolder(DonationMessageListHolder holder, int position) {
            DonationMessage donationMessage = mDonationMessages.get(position);
            holder.bind(donationMessage, this);
        }

        @Override
        public DonationMessageListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            View view = layoutInflater.inflate(R.layout.list_item_donation_message, parent, false);
            return new DonationMessageListHolder(view);
        }

        /**
         * Removes the item and notifies the RecyclerView so the rows after it are rebound with
         * their new positions.
         */
        public void removeAt(int position) {
            mDonationMessages.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, mDonationMessages.size());
        }

        /**
         * Replaces the list without any notify call, so the caller must refresh the RecyclerView.
         */
        public void setDonationMessages(List<DonationMessage> donationMessage) {
            mDonationMessages = donationMessage;
        }
    }
}
