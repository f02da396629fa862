/*
 * Shows and edits the line items of one receipt-style transaction that is loaded by ID from the
 * transaction database. onCreate reads the ID from the arguments built by newInstance and loads
 * the Transaction. onCreateView wires the header and footer controls, then calls updateUI, which
 * works out the edit mode, fills the header and totals, and hands the transaction's item list to a
 * RecyclerView adapter whose holders each bind one VoucherItem. Row and header controls open input
 * dialogs or an article picker. Their callbacks change the shared mTransaction in place, write it
 * back, redraw through updateUI and flag an OK result for the host. The item being edited is kept
 * in mEditVoucherItem from the moment a dialog opens until its callback or onActivityResult runs.
 */
package valnovex.personalaccounting.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Iterator;
import java.util.List;

import org.apache.sanselan.util.Debug;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.articles.ArticleDbHelper;
import valnovex.personalaccounting.database.transactions.TransactionDbHelper;
import valnovex.personalaccounting.fns.FNSHelper;
import valnovex.personalaccounting.model.Article;
import valnovex.personalaccounting.model.ArticleSub;
import valnovex.personalaccounting.model.Transaction;
import valnovex.personalaccounting.model.VoucherItem;
import valnovex.personalaccounting.others.CurrencyHelper;
import valnovex.personalaccounting.others.TransactionHelper;
import valnovex.personalaccounting.simpletooltip.SimpleTooltipUtils;
import valnovex.personalaccounting.utils.ActivityEnabledListener;
import valnovex.personalaccounting.utils.BaseFragment;
import valnovex.personalaccounting.utils.DecimalUtils;
import valnovex.personalaccounting.utils.EmojiHelper;
import valnovex.personalaccounting.utils.ListUtils;
import valnovex.personalaccounting.utils.MessageUtils;
import valnovex.personalaccounting.utils.Reversed;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.TextViewHelperUIUtils;
import valnovex.personalaccounting.utils.UIUtils;
import valnovex.personalaccounting.utils.Utils;
import valnovex.personalaccounting.utils.VibroUtils;

/**
 * Prices, amounts and totals are held as scaled whole numbers. Every display divides by
 * CurrencyHelper.getFractionDigitsAmountByAccountID for the transaction's account and formats with
 * getFractionDigitsByAccountID. Every input multiplies by the same factor and rounds.
 */
public class VoucherContentListFragment extends BaseFragment {

    private static final String TAG = "VoucherContentList";

    /**
     * Held while the article picker is open so that results for request codes 500 to 502 can be
     * forwarded to it. It is cleared when the picker's own result, request code 50, arrives.
     */
    SelectArticleDialogFragment mSelectArticleDialogFragment = null;

    /**
     * READONLY blocks every row edit and the article picker. EDIT_CATEGORIES allows those edits
     * but hides the add button and the per-row menu. EDIT_FULL shows both as well.
     */
    private enum EditTypes {
        READONLY(0),
        EDIT_CATEGORIES(1),
        EDIT_FULL(2);

        private final int value;

        EditTypes(final int newValue) {
            value = newValue;
        }
        
        /**
         * Maps 2 to EDIT_FULL, 1 to EDIT_CATEGORIES and 0 to READONLY, and any other number to
         * null. A null argument throws NullPointerException when the switch unboxes it.
         */
        public static EditTypes fromInteger(Integer val) {
            switch ( val) {
                case 2:
                    return EditTypes.EDIT_FULL;
                case 1:
                    return EditTypes.EDIT_CATEGORIES;
                case 0:
                    return EditTypes.READONLY;
                default:
                    return null;
            }
        }

        public Integer getValue() { return value; }
    }

    /**
     * One row of the list. Its listeners are attached once, in the constructor, and read
     * mVoucherItem when an event fires, so a recycled holder always acts on the item most recently
     * passed to bind.
     */
    private class VoucherItemsListHolder extends RecyclerView.ViewHolder {

        private final ViewGroup list_item_frame_view;

        private final ViewGroup list_item_bottom_frame_view;

        private final TextView list_item_pos_num_text_view;
        private final TextView list_item_name_text_view;

        private final TextView list_item_price_text_view;

        private final TextView list_item_quantity_title_text_view;

        private final TextView list_item_quantity_text_view;

        private final TextView list_item_amount_text_view;

        private final CircleImageView list_item_article_image_view;

        private final CircleImageView list_item_article_sub_image_view;

        private final ImageButton list_item_menu_button;

        /**
         * Set by bind. The change methods receive it as a parameter and return early while it is
         * still null.
         */
        private VoucherItem mVoucherItem;

        /**
         * Quantities are rounded to, and displayed with, this many decimal places, both when shown
         * in bind and when accepted from the quantity dialog.
         */
        final int quantityFractionDigits = 3;

        public VoucherItemsListHolder(View view) {
            super(view);

            list_item_frame_view = view.findViewById(R.id.list_item_frame_view);

            list_item_bottom_frame_view = view.findViewById(R.id.list_item_bottom_frame_view);

            list_item_pos_num_text_view = view.findViewById(R.id.list_item_pos_num_text_view);

            list_item_name_text_view = view.findViewById(R.id.list_item_name_text_view);

            // Name, price, quantity and amount each open their own input dialog through a
            // gesture-detector click helper. The quantity title uses a plain click listener that
            // opens the same quantity dialog.
            UIUtils.setOnClickGestureDetectorListener(list_item_name_text_view,
                    getContext(),
                    listItem -> changeItemName(mVoucherItem));

            list_item_price_text_view = view.findViewById(R.id.list_item_price_text_view);

            UIUtils.setOnClickGestureDetectorListener(list_item_price_text_view,
                    getContext(),
                    listItem -> changePriceItem(mVoucherItem));

            list_item_quantity_title_text_view = view.findViewById(R.id.list_item_quantity_title_text_view);

            UIUtils.setOnClickListener(list_item_quantity_title_text_view,
                    listItem -> changeQuantityItem(mVoucherItem));

            list_item_quantity_text_view = view.findViewById(R.id.list_item_quantity_text_view);

            UIUtils.setOnClickGestureDetectorListener(list_item_quantity_text_view,
                    getContext(),
                    listItem -> changeQuantityItem(mVoucherItem));

            list_item_amount_text_view = view.findViewById(R.id.list_item_amount_text_view);

            UIUtils.setOnClickGestureDetectorListener(list_item_amount_text_view,
                    getContext(),
                    listItem -> changeAmountItem(mVoucherItem));

            list_item_menu_button = view.findViewById(R.id.list_item_menu_button);

            // updateVoucherItemContextMenu, called next, then sets this button's listener directly
            // with View.setOnClickListener so that it opens the per-row popup menu.
            UIUtils.setOnClickListener(list_item_menu_button, listItem -> changeAmountItem(mVoucherItem));

            updateVoucherItemContextMenu();

            list_item_article_image_view = view.findViewById(R.id.list_item_article_image_view);

            // A tap shows an auto-hiding tooltip. Its label is the name of the Article stored in
            // the view's tag by updateArticleAndSubArticleUI, or a default label when no Article
            // is tagged. Tapping inside the tooltip opens the article picker for this row.
            list_item_article_image_view.setOnClickListener(listItem -> {
                if( Utils.isNull(getContext())) {
                    return;
                }

                String tooltipLabel = getString( R.string.tooltip_article_default );
                if( !Utils.isNull( listItem.getTag() ) && listItem.getTag() instanceof Article ) {
                    tooltipLabel = ((Article)listItem.getTag()).getName();
                }
                SimpleTooltipUtils.showAutoHide( tooltipLabel, listItem, getContext(), new SimpleTooltipUtils.OnTooltipCallback() {
                    @Override
                    public void onClickedInside() {
                        changeSelectArticle( mVoucherItem );
                    }
                });
            });

            // A long press skips the tooltip and opens the picker at once. Returning false reports
            // the long click as not consumed.
            list_item_article_image_view.setOnLongClickListener(listItem -> {
                VoucherContentListFragment.this.changeSelectArticle( mVoucherItem );
                return false;
            });

            list_item_article_sub_image_view = view.findViewById(R.id.list_item_article_sub_image_view);

            // Same tooltip behaviour for the sub-article icon, except that the label comes from an
            // ArticleSub stored in the tag.
            list_item_article_sub_image_view.setOnClickListener(listItem -> {
                if( Utils.isNull(getContext())) {
                    return;
                }

                String tooltipLabel = getString( R.string.tooltip_article_default );
                if( !Utils.isNull( listItem.getTag() ) && listItem.getTag() instanceof ArticleSub ) {
                    tooltipLabel = ((ArticleSub)listItem.getTag()).getName();
                }
                SimpleTooltipUtils.showAutoHide( tooltipLabel, listItem, getContext(), () -> changeSelectArticle( mVoucherItem ));
            });

            list_item_article_sub_image_view.setOnLongClickListener(listItem -> {
                VoucherContentListFragment.this.changeSelectArticle( mVoucherItem );
                return false;
            });
        }

        /**
         * Edits the unit price and recomputes the row amount as quantity times price, treating a
         * missing quantity as 1. The dialog is prefilled only when the stored price is non-null
         * and not negative. Example with a factor of 100: input 12.5 stores price 1250, and with
         * quantity 2 the amount becomes round(2 * 1250) = 2500.
         */
        private void changePriceItem(VoucherItem voucherItem) {
            if (Utils.isNull(getContext())) {
                return;
            }
            if (Utils.isNull(voucherItem)) {
                return;
            }
            if (EditTypes.READONLY.equals( getEditType() )) {
                return;
            }

            // The dialog callback works on this field, not on the parameter, so the target must be
            // stored before the dialog opens.
            mEditVoucherItem = voucherItem;

            String defaultPriceValue = StringUtils.EMPTY_STRING;
            if( !Utils.isNull(voucherItem.getPrice()) && voucherItem.getPrice() >= 0 ) {
                // A stored price of 1250 with a factor of 100 prefills 12.5, formatted to the
                // currency's digit count.
                double defaultPrice = Utils.coalesce(voucherItem.getPrice(), Long.valueOf(0)) /
                        (double) CurrencyHelper.getFractionDigitsAmountByAccountID(mTransaction.getAccountID(), getContext());
                defaultPriceValue = String.format("%s", DecimalUtils.formatDecimal(defaultPrice,
                        CurrencyHelper.getFractionDigitsByAccountID(mTransaction.getAccountID(), getContext())));
            }
            MessageUtils.showInputTextDialog( getContext().getString(R.string.voucher_item_price_caption),
                    defaultPriceValue,
                    MessageUtils.InputTypes.DECIMAL,
                    getContext(),
                    R.mipmap.ic_voucher,
                    new MessageUtils.onDialogFinished() {
                        @Override
                        public void onOKPressed(String newText) {
                            String priceText = DecimalUtils.prepareForParseDoubleFromAnyLocale(newText);
                            // Blank input, after normalising the decimal separator, leaves the
                            // item unchanged and saves nothing.
                            if (StringUtils.isNullOrBlank(priceText)) {
                                return;
                            }
                            // Math.abs turns a negative entry positive, so this dialog never
                            // stores a price below zero. Math.round then turns the scaled value
                            // into the stored whole number.
                            double price = Math.abs(DecimalUtils.parseDouble(priceText)) *
                                    CurrencyHelper.getFractionDigitsAmountByAccountID(mTransaction.getAccountID(), getContext());
                            mEditVoucherItem.setPrice(Math.round(price));
                            mEditVoucherItem.setAmount(Math.round(
                                    Utils.coalesce(mEditVoucherItem.getQuantity(), Float.valueOf(1)).doubleValue() *
                                    Utils.coalesce(mEditVoucherItem.getPrice(), Long.valueOf(0)).doubleValue()
                                    ));

                            // Saves the whole transaction, whose item list holds the edited item,
                            // then redraws totals and rows and marks the host's result as OK.
                            TransactionDbHelper.get(getContext()).update(mTransaction);

                            updateUI();

                            setActivityResultOK();
                        }

                        @Override
                        public void onCancelPressed() {
                        }
                    });
        }

        /**
         * Edits the quantity and recomputes the amount from the stored price, treating a missing
         * price as 0. Example: price 1250 and a new quantity of 1.5 give an amount of round(1.5 *
         * 1250) = 1875. The price itself is not changed.
         */
        private void changeQuantityItem(VoucherItem voucherItem) {
            if (Utils.isNull(getContext())) {
                return;
            }
            if (Utils.isNull(voucherItem)) {
                return;
            }
            if (EditTypes.READONLY.equals( getEditType() )) {
                return;
            }

            mEditVoucherItem = voucherItem;

            MessageUtils.showInputTextDialog( getContext().getString(R.string.voucher_item_quantity_caption),
                    DecimalUtils.formatIntegerOrDecimal( voucherItem.getQuantity(), quantityFractionDigits),
                    MessageUtils.InputTypes.DECIMAL,
                    getContext(),
                    R.mipmap.ic_voucher,
                    new MessageUtils.onDialogFinished() {
                        @Override
                        public void onOKPressed(String newText) {
                            // The text is parsed with any locale's decimal separator and rounded
                            // to three decimals before it is checked.
                            Float quantity = DecimalUtils.round(DecimalUtils.parseFloatFromAnyLocale(newText), quantityFractionDigits);
                            // Zero or a negative quantity is rejected. The quantity field blinks
                            // red and nothing is stored or saved.
                            if( quantity <= 0 ) {
                                TextViewHelperUIUtils.blinkRedColor(list_item_quantity_text_view, getContext());
                                return;
                            }
                            mEditVoucherItem.setQuantity(quantity);
                            mEditVoucherItem.setAmount(Math.round(
                                    Utils.coalesce(mEditVoucherItem.getQuantity(), Float.valueOf(1)).doubleValue() *
                                            Utils.coalesce(mEditVoucherItem.getPrice(), Long.valueOf(0)).doubleValue()
                            ));

                            TransactionDbHelper.get(getContext()).update(mTransaction);

                            updateUI();

                            setActivityResultOK();
                        }

                        @Override
                        public void onCancelPressed() {
                        }
                    });
        }

        /**
         * Edits the row total and derives the unit price from it, which is the reverse of
         * changePriceItem. Example with a factor of 100: input 10 stores amount 1000, and with
         * quantity 3 the price becomes round(1000 / 3) = 333. As a result, price times quantity
         * can differ from the amount by rounding.
         */
        private void changeAmountItem(VoucherItem voucherItem) {
            if (Utils.isNull(getContext())) {
                return;
            }
            if (Utils.isNull(voucherItem)) {
                return;
            }
            if (EditTypes.READONLY.equals( getEditType() )) {
                return;
            }

            mEditVoucherItem = voucherItem;

            String defaultAmountValue = StringUtils.EMPTY_STRING;
            // The prefill rule matches the price dialog: only a non-null, non-negative amount is
            // shown, scaled back by the currency factor.
            if( !Utils.isNull(voucherItem.getAmount()) && voucherItem.getAmount() >= 0 ) {
                double defaultAmount = Utils.coalesce(voucherItem.getAmount(), Long.valueOf(0)) /
                        (double) CurrencyHelper.getFractionDigitsAmountByAccountID(mTransaction.getAccountID(), getContext());
                defaultAmountValue = String.format("%s", DecimalUtils.formatDecimal(defaultAmount,
                        CurrencyHelper.getFractionDigitsByAccountID(mTransaction.getAccountID(), getContext())));
            }


            MessageUtils.showInputTextDialog( getContext().getString(R.string.voucher_item_amount_caption),
                    defaultAmountValue,
                    MessageUtils.InputTypes.DECIMAL,
                    getContext(),
                    R.mipmap.ic_voucher,
                    new MessageUtils.onDialogFinished() {
                        @Override
                        public void onOKPressed(String newText) {
                            String amountText = DecimalUtils.prepareForParseDoubleFromAnyLocale(newText);
                            if (StringUtils.isNullOrBlank(amountText)) {
                                return;
                            }
                            // As with the price, the sign of the entry is dropped, so the stored
                            // amount is never negative.
                            double amount = Math.abs(DecimalUtils.parseDouble(amountText)) *
                                    CurrencyHelper.getFractionDigitsAmountByAccountID(mTransaction.getAccountID(), getContext());
                            mEditVoucherItem.setAmount( Math.round(amount) );
                            // Divides by the quantity, treating a missing quantity as 1, and
                            // rounds to a whole stored price.
                            mEditVoucherItem.setPrice( Math.round( amount / Utils.coalesce(mEditVoucherItem.getQuantity(), Float.valueOf(1))) );

                            TransactionDbHelper.get(getContext()).update(mTransaction);

                            updateUI();

                            setActivityResultOK();
                        }

                        @Override
                        public void onCancelPressed() {
                        }
                    });
        }

        /**
         * Any accepted text, empty text included, replaces the item name. When the name is empty,
         * the row shows the numbered default hint set in bind.
         */
        private void changeItemName(VoucherItem voucherItem) {
            if (Utils.isNull(getContext())) {
                return;
            }
            if (Utils.isNull(voucherItem)) {
                return;
            }
            if (EditTypes.READONLY.equals( getEditType() )) {
                return;
            }

            mEditVoucherItem = voucherItem;

            MessageUtils.showInputTextDialog( getContext().getString(R.string.voucher_item_name_caption),
                    voucherItem.getName(),
                    MessageUtils.InputTypes.TEXT,
                    getContext(),
                    R.mipmap.ic_voucher,
                    new MessageUtils.onDialogFinished() {
                        @Override
                        public void onOKPressed(String newText) {
                            mEditVoucherItem.setName(newText);

                            TransactionDbHelper.get(getContext()).update(mTransaction);

                            updateUI();

                            setActivityResultOK();
                        }

                        @Override
                        public void onCancelPressed() {
                        }
                    });
        }

        /**
         * Builds a fresh popup from menu_ref_list_short on every tap, with group dividers and
         * icons forced visible. Its only handled entry deletes this row's item.
         */
        private void updateVoucherItemContextMenu() {
            if (Utils.isNull(list_item_menu_button)) {
                return;
            }

            list_item_menu_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Utils.isNull(getContext())) {
                        return;
                    }

                    MenuBuilder menuBuilder = new MenuBuilder(getContext());
                    MenuInflater inflater = new MenuInflater(getContext());
                    MenuCompat.setGroupDividerEnabled(menuBuilder, true);
                    inflater.inflate(R.menu.menu_ref_list_short, menuBuilder);

                    MenuPopupHelper optionsMenu = new MenuPopupHelper(getContext(), menuBuilder, view);
                    optionsMenu.setForceShowIcon(true);
                    menuBuilder.setCallback(new MenuBuilder.Callback() {
                        @Override
                        public boolean onMenuItemSelected(MenuBuilder menu, MenuItem menuItem) {
                            switch (menuItem.getItemId()) {
                                case R.id.menu_delete_item:
                                    removeVoucherItem( mVoucherItem );
                                    break;
                            }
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
         * Removes the item from the transaction's list in memory, redraws and flags an OK result.
         * It does not call TransactionDbHelper, so the removal reaches the database with the next
         * update of the transaction, such as the one the OK button makes.
         */
        private void removeVoucherItem(VoucherItem voucherItem) {
            mTransaction.getVoucherItems().remove( voucherItem );

            updateUI();

            setActivityResultOK();
        }

        /**
         * Holders are recycled, so both icons are first reset to the question mark, their tags
         * cleared, both made visible and the undefined-value border drawn; only what can be
         * resolved is then filled in. With no article ID, or an ID the database does not know, the
         * row stays in this reset state. A found article sets its icon when a bitmap exists, is
         * stored in the tag and removes the border.
         */
        private void updateArticleAndSubArticleUI() {
            list_item_article_image_view.setImageResource( R.mipmap.ic_question );
            list_item_article_sub_image_view.setImageResource( R.mipmap.ic_question );

            list_item_article_image_view.setTag( null );
            list_item_article_sub_image_view.setTag( null );

            list_item_article_image_view.setVisibility( View.VISIBLE );
            list_item_article_sub_image_view.setVisibility( View.VISIBLE );

            list_item_frame_view.setBackgroundResource( R.drawable.undefined_value_border );

            if( Utils.isNull( mVoucherItem.getArticleID() ) ) {
                return;
            }

            Article article = ArticleDbHelper.get( getContext() ).getArticleById( mVoucherItem.getArticleID() );
            if( Utils.isNull( article ) ) {
                return;
            }

            Bitmap imageBitmap = EmojiHelper.getBitmapByImageObject( article, getContext() );
            if( !Utils.isNull( imageBitmap ) ) {
                list_item_article_image_view.setImageBitmap( imageBitmap );
            }
            list_item_article_image_view.setTag( article );
            list_item_frame_view.setBackgroundResource( 0 );

            // The sub icon is hidden when there is no sub-article ID, or when the article has no
            // sub-article with that ID. Otherwise it gets the sub-article's icon and tag.
            if( Utils.isNull( mVoucherItem.getSubArticleID() ) ) {
                list_item_article_sub_image_view.setVisibility( View.GONE );
                return;
            }

            ArticleSub subArticle = article.getSubArticleById( mVoucherItem.getSubArticleID() );
            if( Utils.isNull( subArticle ) ) {
                list_item_article_sub_image_view.setVisibility( View.GONE );
                return;
            }

            Bitmap subImageBitmap = EmojiHelper.getBitmapByImageObject( subArticle, getContext() );
            if( !Utils.isNull( subImageBitmap ) ) {
                list_item_article_sub_image_view.setImageBitmap( subImageBitmap );
            }
            list_item_article_sub_image_view.setTag( subArticle );
        }

        /**
         * Fills one row from voucherItem and the account's currency settings, then resolves the
         * article icons. Example: position 0 shows "1:" and, while the name is empty, a hint made
         * of the default item name followed by 1.
         */
        public void bind(VoucherItem voucherItem, int position, VoucherItemsListAdapter adapter) {
            mVoucherItem = voucherItem;

            String itemNum = DecimalUtils.formatInteger(position + 1);
            list_item_pos_num_text_view.setText( String.format("%s:", itemNum));
            list_item_name_text_view.setText( voucherItem.getName() );
            list_item_name_text_view.setHint( getString(R.string.voucher_default_item_name) + " " + itemNum );

            // A stored price of 1250 with a factor of 100 displays as 12.5 at the currency's digit
            // count. A null price shows as zero, and the same rule applies to the amount below.
            double price = Utils.coalesce(voucherItem.getPrice(), Long.valueOf(0)) /
                    (double)CurrencyHelper.getFractionDigitsAmountByAccountID( mTransaction.getAccountID(), getContext() );
            list_item_price_text_view.setText( String.format("%s",
                                DecimalUtils.formatDecimal(price, CurrencyHelper.getFractionDigitsByAccountID( mTransaction.getAccountID(), getContext()) )));

            list_item_quantity_text_view.setText( DecimalUtils.formatIntegerOrDecimal( voucherItem.getQuantity(), quantityFractionDigits));

            double amount = Utils.coalesce(voucherItem.getAmount(), Long.valueOf(0)) /
                                (double)CurrencyHelper.getFractionDigitsAmountByAccountID( mTransaction.getAccountID(), getContext() );
            list_item_amount_text_view.setText( String.format("%s",
                    DecimalUtils.formatDecimal(amount, CurrencyHelper.getFractionDigitsByAccountID( mTransaction.getAccountID(), getContext()))));

            // The per-row menu, whose only action is delete, is shown only in EDIT_FULL.
            UIUtils.setVisibility( list_item_menu_button, EditTypes.EDIT_FULL.equals(getEditType()));

            // bottom frame only under the last item
            UIUtils.setVisibility( list_item_bottom_frame_view, position >= adapter.getItemCount() - 1 );

            updateArticleAndSubArticleUI();
        }
    }

    /**
     * Reads rows by position from the list it was last given. reloadListHolder supplies
     * mTransaction.getVoucherItems() on every refresh and then calls notifyDataSetChanged.
     */
    private class VoucherItemsListAdapter extends RecyclerView.Adapter<VoucherItemsListHolder> {
        private List<VoucherItem> mVoucherItems;

        public VoucherItemsListAdapter(List<VoucherItem> voucherItems) {
            mVoucherItems = voucherItems;
        }

        @Override
        public VoucherItemsListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = getContext();
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View view = layoutInflater.inflate(R.layout.list_item_voucher_item, parent, false);
            return new VoucherItemsListHolder(view);
        }

        @Override
        public void onBindViewHolder(VoucherItemsListHolder holder, int position) {
            VoucherItem voucherItem = mVoucherItems.get(position);
            // Passing the adapter lets bind compare the position with getItemCount to find the
            // last row.
            holder.bind(voucherItem, position, this);
        }

        @Override
        public int getItemCount() {
            return mVoucherItems.size();
        }

        public void setVoucherItems(List<VoucherItem> voucherItems) {
            mVoucherItems = voucherItems;
        }
    }

    /**
     * Argument key written by newInstance and read by onCreate.
     */
    private static final String TRANSACTION_ID = "TRANSACTION_ID";

    private TextView title_text_view;

    private VoucherItemsListAdapter mListAdapter;

    private ImageButton ok_button;

    private ImageButton menu_button;

    private TextView voucher_number_text_view;

    private TextView voucher_date_text_view;

    private ImageButton voucher_date_edit_button;

    private TextView voucher_shop_text_view;

    private ImageButton voucher_shop_edit_button;

    private TextView voucher_inn_text_view;

    private ImageButton voucher_inn_edit_button;

    private TextView voucher_positions_text_view;

    private CircleImageView add_item_button;

    private RecyclerView voucher_items_recycler_view;

    private TextView voucher_total_sum_text_view;

    private TextView voucher_positions_no_article_text_view;

    private TextView voucher_positions_no_article_title_text_view;

    private ViewGroup voucher_rest_sum_frame_view;

    private TextView voucher_rest_sum_title_text_view;

    private TextView voucher_rest_sum_text_view;

    private ImageButton voucher_split_button;

    /**
     * The ID read from the arguments in onCreate and used to load mTransaction.
     */
    private Long mTransactionId;

    /**
     * Loaded once in onCreate and then changed in place by the handlers. updateUI and the header
     * handlers return early while it is null.
     */
    private Transaction mTransaction;

    /**
     * The item targeted by the dialog or picker opened last. It is set before opening so that the
     * asynchronous dialog callback, or onActivityResult for request code 50, knows which item to
     * change.
     */
    private VoucherItem mEditVoucherItem;

    /**
     * Recomputed by updateUI from the transaction on every redraw, and read through getEditType by
     * each edit path.
     */
    private EditTypes mEditMode;

    /**
     * Created in onCreateView with a double-tap listener whose callbacks all return false, so it
     * reports none of those events as handled.
     */
    GestureDetectorCompat mDetector;

    /**
     * Calls initContextMenu once up front only to set the menu button's visibility. The menu is
     * then rebuilt on every tap, so its visibility rules see the transaction's current state.
     */
    private void updateContextMenu() {
        if( Utils.isNull(menu_button)) {
            return;
        }

        initContextMenu();

        menu_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (Utils.isNull(getContext())) {
                        return;
                    }

                    if (Utils.isNull(mTransaction)) {
                        return;
                    }

                    MenuBuilder menuBuilder = initContextMenu();
                    if (Utils.isNull(menuBuilder)) {
                        return;
                    }

                    MenuPopupHelper optionsMenu = new MenuPopupHelper(getContext(), menuBuilder, view);
                    optionsMenu.setForceShowIcon(true);
                    menuBuilder.setCallback(new MenuBuilder.Callback() {
                        @Override
                        public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                            // Remove-children and split close the screen with an OK result.
                            // Refresh and suggest-articles stay on the screen and redraw.
                            switch (item.getItemId()) {
                                case R.id.menu_refresh_voucher_item:
                                    reloadVoucherFromFNS();
                                    break;
                                case R.id.menu_remove_childs_item:
                                    removeChilds();
                                    break;
                                case R.id.menu_split_by_voucher_items_item:
                                    splitVoucherTransaction();
                                    break;
                                case R.id.menu_suggest_articles_item:
                                    refillArticles();
                                    break;
                            }
                            return false;
                        }

                        @Override
                        public void onMenuModeChange(MenuBuilder menu) {
                        }
                    });
                    optionsMenu.show();

                } catch (Exception ex) {
                    // Any exception while building or showing the menu is logged with its stack
                    // trace instead of being thrown.
                    Log.e(TAG, "updateContextMenu: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
                }

            }
        });
    }

    /**
     * Inflates menu_voucher and hides entries that do not apply. Remove-children needs child
     * transactions in the database, split needs the transaction to allow splitting, and
     * suggest-articles needs at least one item without an article; refresh is always hidden.
     * Returns null when there is no context. The menu button itself is hidden when no entry is
     * left visible.
     */
    private MenuBuilder initContextMenu() {
        if( Utils.isNull(getContext()) ) {
            return null;
        }

        MenuBuilder menuBuilder = new MenuBuilder(getContext());
        MenuInflater inflater = new MenuInflater(getContext());
        inflater.inflate(R.menu.menu_voucher, menuBuilder);
        for( MenuItemImpl menuItem : menuBuilder.getVisibleItems() ) {
            switch( menuItem.getItemId() ) {
                case R.id.menu_remove_childs_item:
                    menuItem.setVisible( TransactionDbHelper.get(getContext()).hasChildTransactions( mTransaction.getID() ) );
                    break;
                case R.id.menu_split_by_voucher_items_item:
                    menuItem.setVisible( mTransaction.isSplitVoucherFunctionAvailable() );
                    break;
                case R.id.menu_refresh_voucher_item:
                    menuItem.setVisible( false );
                    break;
                case R.id.menu_suggest_articles_item:
                    menuItem.setVisible( mTransaction.getVoucherItemsWithoutArticleCount() > 0 );
                    break;
            }
        }
        UIUtils.setVisibility(menu_button, !ListUtils.isEmpty(menuBuilder.getVisibleItems()));
        return menuBuilder;
    }

    /**
     * Loads the child transactions and removes each one through TransactionHelper with this
     * transaction as the parent, then closes with an OK result. When there are no children,
     * nothing happens and the screen stays open.
     */
    private void removeChilds() {
        if( Utils.isNull(mTransaction) ) {
            return;
        }
        List<Transaction> childTransactions = TransactionDbHelper.get(getContext()).getChildTransactions(mTransaction.getID());
        if( ListUtils.isEmpty(childTransactions) ) {
            return;
        }
        Iterator<Transaction> childIterator = childTransactions.iterator();
        while( childIterator.hasNext() ) {
            TransactionHelper.removeChildTransaction(childIterator.next(), mTransaction, getContext());
            childIterator.remove();
        }
        setActivityResultOKAndClose();
    }

    /**
     * Does nothing unless the static Transaction check allows splitting. Otherwise the split is
     * handed to FNSHelper and the screen closes with an OK result.
     */
    private void splitVoucherTransaction() {
        if( !Transaction.isSplitVoucherFunctionAvailable( mTransaction ) ) {
            return;
        }
        FNSHelper.splitVoucherTransaction(mTransaction, getContext());
        setActivityResultOKAndClose();
    }

    /**
     * Waits for an available activity, then reloads the items from the transaction's stored QR
     * barcode data. On success it saves, redraws and flags OK; its failure callback is empty. Its
     * menu entry is always hidden by initContextMenu.
     */
    @Deprecated
    private void reloadVoucherFromFNS() {

        this.getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                if( Utils.isNull(mTransaction) ) {
                    return;
                }

                FNSHelper.loadVoucherFromFNS(mTransaction.getQRBarcodeData(),
                        mTransaction,
                        false,
                        activity,
                        new FNSHelper.OnCompleted() {
                            @Override
                            public void onTaskCompleted() {
                                if (Utils.isNull(mTransaction)) {
                                    return;
                                }
                                TransactionDbHelper.get(getContext()).update(mTransaction);
                                updateUI();

                                setActivityResultOK();
                            }

                            @Override
                            public void onTaskFailed(String errDescription) {
                            }
                        });
            }
        });
    }

    /**
     * Runs FNSHelper.updateVoucherItemArticle on every item, then saves the transaction once and
     * redraws.
     */
    private void refillArticles() {
        if(Utils.isNull(mTransaction)) {
            return;
        }
        if(Utils.isNull(mTransaction.getVoucherItems())) {
            return;
        }

        for (VoucherItem voucherItem : mTransaction.getVoucherItems()) {
            FNSHelper.updateVoucherItemArticle(voucherItem, getContext());
        }
        TransactionDbHelper.get(getContext()).update(mTransaction);

        updateUI();
    }

    /**
     * Opens SelectArticleDialogFragment with the transaction's direction as an argument and with
     * this fragment as target under request code 50, so the choice comes back through
     * onActivityResult. Blocked in READONLY mode. The item is stored in mEditVoucherItem first.
     */
    private void changeSelectArticle(VoucherItem voucherItem) {
        if( Utils.isNull( voucherItem ) || Utils.isNull( mTransaction )) {
            return;
        }

        if (EditTypes.READONLY.equals( getEditType() )) {
            return;
        }

        mEditVoucherItem = voucherItem;

        mSelectArticleDialogFragment = new SelectArticleDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable( "SelectArticleDialogFragment.EXTRA_DIRECTION", mTransaction.getDirection() );
        mSelectArticleDialogFragment.setArguments( bundle );

        mSelectArticleDialogFragment.setTargetFragment(VoucherContentListFragment.this, 50);
        mSelectArticleDialogFragment.show(getParentFragmentManager(), "Article");
    }

    private void setEditType(EditTypes editMode) {
        mEditMode = editMode;
    }

    /**
     * Aggregate transactions are always read-only. Otherwise manual-input vouchers allow full
     * editing, and every other voucher type, a null one included, allows category editing only.
     */
    private void setEditType(Integer voucherType, boolean isAggregate) {
        if( isAggregate ) {
            setEditType( EditTypes.READONLY );
            return;
        }
        if( DbSchema.VOUCHER_TYPE_MANUAL_INPUT.equals( voucherType )) {
            setEditType( EditTypes.EDIT_FULL );
        } else {
            setEditType( EditTypes.EDIT_CATEGORIES );
        }
    }

    /**
     * Appends a blank item with quantity 1 and refreshes only the list, not the header counts or
     * totals. Nothing is saved until the transaction is next updated. Returns the new item so the
     * rest-sum handler can fill it.
     */
    private VoucherItem addVoucherItem() {
        VoucherItem voucherItem = new VoucherItem();
        voucherItem.setQuantity( 1.0f );
        mTransaction.getVoucherItems().add( voucherItem );

        reloadListHolder();

        return voucherItem;
    }

    /**
     * The first call creates the adapter and attaches it to the RecyclerView. Later calls swap in
     * the current list and redraw every row. A null item list leaves the adapter as it was.
     */
    private void reloadListHolder() {
        List<VoucherItem> voucherItems;

        voucherItems = mTransaction.getVoucherItems();

        if( Utils.isNull( voucherItems ) ) {
            return;
        }

        if( Utils.isNull( mListAdapter ) ) {
            mListAdapter = new VoucherItemsListAdapter( voucherItems );
            voucher_items_recycler_view.setAdapter( mListAdapter );
        } else {
            mListAdapter.setVoucherItems( voucherItems );
            mListAdapter.notifyDataSetChanged();
        }
    }

    private EditTypes getEditType() {
        return mEditMode;
    }

    /**
     * Only OK results are handled. Request code 50 is the article picker's answer for
     * mEditVoucherItem, codes 500 to 502 are forwarded to the open picker, and any other code goes
     * to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 50:
                // The picker reference is cleared before the data checks, so it is released even
                // when the result carries no article.
                mSelectArticleDialogFragment = null;
                if (Utils.isNull(data) || Utils.isNull(data.getExtras())) {
                    return;
                }

                if (!data.getExtras().containsKey( "Article")) {
                    return;
                }
                if (Utils.isNull(mEditVoucherItem)) {
                    return;
                }

                // The IDs arrive as serializable Integers under the keys Article and SubArticle. A
                // missing SubArticle gives null, and getSubArticleById is then asked for a null
                // ID.
                Integer articleID = (Integer) data.getExtras().getSerializable("Article");
                Integer subArticleID = (Integer) data.getExtras().getSerializable("SubArticle");
                Article article = ArticleDbHelper.get(getContext()).getArticleById( articleID );
                if( Utils.isNull( article ) ) {
                    return;
                }
                ArticleSub subArticle = article.getSubArticleById( subArticleID );

                // The sub-article is cleared before being set, so choosing an article without a
                // sub-article removes an earlier one.
                mEditVoucherItem.setArticleID( articleID );
                mEditVoucherItem.setSubArticleID( null );
                if( !Utils.isNull( subArticleID )) {
                    mEditVoucherItem.setSubArticleID( subArticleID );
                }
                // Only an empty name is filled in, preferring the sub-article's name over the
                // article's. A name the user typed is kept.
                if( StringUtils.isNullOrBlank( mEditVoucherItem.getName() ) ) {
                    if( !Utils.isNull( subArticle ) ) {
                        mEditVoucherItem.setName( subArticle.getName() );
                    } else {
                        mEditVoucherItem.setName( article.getName() );
                    }
                }

                TransactionDbHelper.get(getContext()).update(mTransaction);

                // With auto-learning on and a non-empty name, the name becomes a parsing rule on
                // the chosen sub-article. It goes on the article instead when no sub ID was given
                // or the sub ID was not found. The article is then saved through ArticleDbHelper.
                if( Settings.get(getContext()).isVoucherParsingRulesAutoLearning() ) {
                    if( !StringUtils.isNullOrBlank( mEditVoucherItem.getName() ) ) {
                        if ( !Utils.isNull(subArticleID) ) {
                            if( Utils.isNull( subArticle ) ) {
                                article.addVoucherParsingRule( mEditVoucherItem.getName() );
                            } else {
                                subArticle.addVoucherParsingRule( mEditVoucherItem.getName() );
                            }
                        } else {
                            article.addVoucherParsingRule( mEditVoucherItem.getName() );
                        }
                        ArticleDbHelper.get(getContext()).update(article);
                    }
                }

                // The transaction was saved above, so what remains is flagging the result and
                // redrawing the row and the no-article counters.
                setActivityResultOK();

                updateUI();

                break;
            // Request codes used by the picker itself. Because of the early return above, only OK
            // results reach it.
            case 500:
            case 501:
            case 502:
                if (!Utils.isNull(mSelectArticleDialogFragment)) {
                    mSelectArticleDialogFragment.onActivityResult(requestCode, resultCode, data);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Loads the transaction from the ID argument. Without arguments, mTransaction stays null and
     * updateUI draws nothing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if( !Utils.isNull( getArguments() ) ) {
            mTransactionId = (Long) getArguments().getSerializable( TRANSACTION_ID );
            mTransaction = TransactionDbHelper.get(getContext()).getTransactionById( mTransactionId );
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_voucher_content, container, false);

        resetTitleAndAddBackButton(rootView, R.id.top_toolbar);

        title_text_view = rootView.findViewById(R.id.title_text_view);

        ok_button = rootView.findViewById( R.id.ok_button );
        // Saves the transaction, including item additions, removals and rest-sum changes made only
        // in memory, then closes with an OK result.
        UIUtils.setOnClickListener( ok_button, new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if( Utils.isNull( mTransaction ) ) {
                    return;
                }
                TransactionDbHelper.get(getContext()).update(mTransaction);
                setActivityResultOKAndClose();
            }
        } );

        menu_button = rootView.findViewById( R.id.menu_button );

        voucher_number_text_view = rootView.findViewById( R.id.voucher_number_text_view );

        voucher_date_text_view = rootView.findViewById( R.id.voucher_date_text_view );

        voucher_date_edit_button = rootView.findViewById( R.id.voucher_date_edit_button );
        // The date, shop and INN editors follow one pattern: a free-text dialog prefilled with the
        // current value that, on OK, stores the text as entered, saves, redraws and flags OK. They
        // check no edit type, and updateUI shows their buttons in every mode.
        UIUtils.setOnClickListener(voucher_date_edit_button, new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if( Utils.isNull( getContext() ) ) {
                    return;
                }
                if( Utils.isNull( mTransaction ) ) {
                    return;
                }

                MessageUtils.showInputTextDialog( getContext().getString(R.string.voucher_date_title),
                        mTransaction.getVoucherDate(),
                        MessageUtils.InputTypes.TEXT,
                        getContext(),
                        R.mipmap.ic_voucher,
                        new MessageUtils.onDialogFinished() {
                            @Override
                            public void onOKPressed(String newText) {
                                mTransaction.setVoucherDate(newText);
                                TransactionDbHelper.get(getContext()).update(mTransaction);

                                updateUI();

                                setActivityResultOK();
                            }

                            @Override
                            public void onCancelPressed() {
                            }
                        });
            }
        } );

        voucher_shop_text_view = rootView.findViewById( R.id.voucher_shop_text_view );

        voucher_shop_edit_button = rootView.findViewById( R.id.voucher_shop_edit_button );
        UIUtils.setOnClickListener(voucher_shop_edit_button, new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if( Utils.isNull( getContext() ) ) {
                    return;
                }
                if( Utils.isNull( mTransaction ) ) {
                    return;
                }

                MessageUtils.showInputTextDialog( getContext().getString(R.string.voucher_shop_title),
                        mTransaction.getVoucherShop(),
                        MessageUtils.InputTypes.TEXT,
                        getContext(),
                        R.mipmap.ic_voucher,
                        new MessageUtils.onDialogFinished() {
                            @Override
                            public void onOKPressed(String newText) {
                                mTransaction.setVoucherShop(newText);
                                TransactionDbHelper.get(getContext()).update(mTransaction);

                                updateUI();

                                setActivityResultOK();
                            }

                            @Override
                            public void onCancelPressed() {
                            }
                        });
            }
        } );

        // INN editor, same pattern as the date and shop editors above.
        voucher_inn_text_view = rootView.findViewById( R.id.voucher_inn_text_view );
        voucher_inn_edit_button = rootView.findViewById( R.id.voucher_inn_edit_button );
        UIUtils.setOnClickListener(voucher_inn_edit_button, new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if( Utils.isNull( getContext() ) ) {
                    return;
                }
                if( Utils.isNull( mTransaction ) ) {
                    return;
                }

                MessageUtils.showInputTextDialog( getContext().getString(R.string.voucher_info_inn_title),
                        mTransaction.getVoucherINN(),
                        MessageUtils.InputTypes.TEXT,
                        getContext(),
                        R.mipmap.ic_voucher,
                        new MessageUtils.onDialogFinished() {
                            @Override
                            public void onOKPressed(String newText) {
                                mTransaction.setVoucherINN(newText);
                                TransactionDbHelper.get(getContext()).update(mTransaction);

                                updateUI();

                                setActivityResultOK();
                            }

                            @Override
                            public void onCancelPressed() {
                            }
                        });
            }
        } );

        voucher_positions_text_view = rootView.findViewById( R.id.voucher_positions_text_view );

        voucher_positions_no_article_title_text_view = rootView.findViewById( R.id.voucher_positions_no_article_title_text_view );

        voucher_positions_no_article_text_view = rootView.findViewById( R.id.voucher_positions_no_article_text_view );

        // Adds a blank row. updateUI shows this button only in EDIT_FULL.
        add_item_button = rootView.findViewById( R.id.add_item_button );
        UIUtils.setOnClickListener( add_item_button, new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                addVoucherItem();
            }
        } );

        voucher_total_sum_text_view = rootView.findViewById( R.id.voucher_total_sum_text_view );

        voucher_rest_sum_frame_view = rootView.findViewById( R.id.voucher_rest_sum_frame_view );

        voucher_rest_sum_title_text_view = rootView.findViewById( R.id.voucher_rest_sum_title_text_view );

        voucher_rest_sum_text_view = rootView.findViewById( R.id.voucher_rest_sum_text_view );

        // Tapping the rest sum folds the whole rest into a single item. When there are no items, a
        // new item is created. When the rest is negative, the last item with a positive amount is
        // used; otherwise the last item is used. That item gets quantity 1, its amount plus the
        // rest floored at 0, and a price equal to the new amount. Example: a rest of -300 and a
        // last positive amount of 1000 give amount and price 700; a rest of -1500 gives 0.
        View.OnClickListener addFAVoucherItemListener = listItem -> {
            long totalRestSum = Utils.coalesce(mTransaction.getVoucherTotalRestSum(), Long.valueOf(0) ); // may be positive or negative value
            VoucherItem voucherItem = null;
            if (ListUtils.isEmpty(mTransaction.getVoucherItems())) {
                voucherItem = addVoucherItem();
            } else {
                // A negative rest is subtracted, so an item with a zero or missing amount cannot
                // take it. The search walks backwards, and if no item has a positive amount
                // nothing changes and there is no vibration.
                if (totalRestSum < 0) {
                    for (VoucherItem voucherItemTemp : Reversed.reversed( mTransaction.getVoucherItems() ) ) {
                        if (Utils.isNull(voucherItemTemp)) {
                            continue;
                        }
                        if (Utils.coalesce(voucherItemTemp.getAmount(), Long.valueOf(0)) <= 0) {
                            continue;
                        }
                        voucherItem = voucherItemTemp;
                        break;
                    }
                    if (Utils.isNull(voucherItem)) {
                        return;
                    }
                } else {
                    voucherItem = ListUtils.getLast(mTransaction.getVoucherItems());
                }
            }
            if (Utils.isNull(voucherItem)) {
                return;
            }

            VibroUtils.vibroShort(getContext());

            voucherItem.setQuantity(1.0f);

            // The rest is added in stored units. A result of zero or less is stored as 0, which is
            // why the price copied from the amount on the next step is never negative either.
            long newAmount = Utils.coalesce(voucherItem.getAmount(), Long.valueOf(0)) + totalRestSum;
            if (newAmount > 0) {
                voucherItem.setAmount(newAmount);
            } else {
                voucherItem.setAmount(0L); // negative amount not allowed
            }
            voucherItem.setPrice(voucherItem.getAmount());

            // Only redraws. The change is saved later by the OK button, like other in-memory item
            // changes.
            updateUI();
        };

        // The frame and the value text share one listener, so a tap on either has the same effect.
        UIUtils.setOnClickListener( voucher_rest_sum_frame_view, addFAVoucherItemListener);

        UIUtils.setOnClickListener( voucher_rest_sum_text_view, addFAVoucherItemListener);

        // Shortcut for the split menu action. updateUI shows it only while the transaction allows
        // splitting.
        voucher_split_button = rootView.findViewById( R.id.voucher_split_button );
        voucher_split_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                splitVoucherTransaction();
            }
        });

        // The RecyclerView needs its layout manager before updateUI runs, because updateUI ends by
        // attaching the adapter.
        voucher_items_recycler_view = rootView.findViewById( R.id.voucher_items_recycler_view );
        voucher_items_recycler_view.setLayoutManager( new LinearLayoutManager( getContext() ) );

        // Drawing comes first, then the menu is set up, and its first initContextMenu call decides
        // whether the menu button is shown.
        updateUI();

        updateContextMenu();

        mDetector = new GestureDetectorCompat(this.getContext(), new GestureDetector.SimpleOnGestureListener());

        mDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });

        return rootView;
    }

    /**
     * Creates the screen for one transaction. The ID travels in the arguments, so onCreate can
     * reload it when the fragment is recreated.
     */
    public static VoucherContentListFragment newInstance(Long transactionId) {
        Bundle args = new Bundle();
        args.putSerializable( TRANSACTION_ID, transactionId );
        VoucherContentListFragment fragment = new VoucherContentListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Redraws everything from mTransaction and recomputes the edit mode each time, so a change to
     * the child flag or voucher type takes effect on the next redraw. Does nothing without a
     * transaction or context.
     */
    @Override
    public void updateUI() {
        if( Utils.isNull( mTransaction ) ) {
            return;
        }
        if( Utils.isNull( getContext() ) ) {
            return;
        }

        // A transaction counts as aggregate when its child flag equals DbSchema.HAS_CHILDS, and
        // that forces READONLY.
        setEditType( mTransaction.getVoucherType(), DbSchema.HAS_CHILDS.equals(mTransaction.getHasChilds() ) );

        UIUtils.setVisibility(ok_button, !EditTypes.READONLY.equals(getEditType()));
        UIUtils.setVisibility(add_item_button, EditTypes.EDIT_FULL.equals(getEditType()));
        UIUtils.setVisibility(voucher_date_edit_button, true );
        UIUtils.setVisibility(voucher_shop_edit_button, true );
        UIUtils.setVisibility(voucher_inn_edit_button, true);

        title_text_view.setText( getString( R.string.voucher_content_title, String.valueOf(mTransaction.getVoucherNumber()) ) );

        voucher_number_text_view.setText( String.valueOf(mTransaction.getVoucherNumber()) );
        voucher_date_text_view.setText(!Utils.isNull(mTransaction.getVoucherDate()) ? mTransaction.getVoucherDate().trim() : StringUtils.EMPTY_STRING );
        voucher_shop_text_view.setText(!Utils.isNull(mTransaction.getVoucherShop()) ? mTransaction.getVoucherShop().trim() : StringUtils.EMPTY_STRING );
        voucher_inn_text_view.setText(!Utils.isNull(mTransaction.getVoucherINN()) ? mTransaction.getVoucherINN().trim() : StringUtils.EMPTY_STRING );
        // The no-article title and value both appear only while at least one item has no article.
        voucher_positions_text_view.setText( String.valueOf(mTransaction.getVoucherItemsCount()) );
        voucher_positions_no_article_title_text_view.setVisibility( mTransaction.getVoucherItemsWithoutArticleCount() > 0 ? View.VISIBLE : View.GONE );
        voucher_positions_no_article_text_view.setVisibility( mTransaction.getVoucherItemsWithoutArticleCount() > 0 ? View.VISIBLE : View.GONE );
        UIUtils.setVisibility(voucher_split_button, mTransaction.isSplitVoucherFunctionAvailable());
        voucher_positions_no_article_text_view.setText( String.valueOf(mTransaction.getVoucherItemsWithoutArticleCount()) );

        // Totals use the same scaling as the rows. For example, a total of 4575 with a factor of
        // 100 shows 45.75.
        double totalSum = mTransaction.getVoucherTotalSum() /
                (double)CurrencyHelper.getFractionDigitsAmountByAccountID( mTransaction.getAccountID(), getContext() );
        voucher_total_sum_text_view.setText( String.format("%s",
            DecimalUtils.formatDecimal(totalSum,
                CurrencyHelper.getFractionDigitsByAccountID( mTransaction.getAccountID(), getContext()) )));

        double totalRestSum = mTransaction.getVoucherTotalRestSum() /
                (double)CurrencyHelper.getFractionDigitsAmountByAccountID( mTransaction.getAccountID(), getContext() );
        voucher_rest_sum_text_view.setText( String.format("%s",
                DecimalUtils.formatDecimal(totalRestSum,
                        CurrencyHelper.getFractionDigitsByAccountID( mTransaction.getAccountID(), getContext()) )));
        // Any non-zero rest, positive or negative, is drawn in the error colour. A zero rest hides
        // both views, so the correct colour only applies while they are hidden.
        voucher_rest_sum_title_text_view.setTextColor( ContextCompat.getColor(getContext(),
                mTransaction.getVoucherTotalRestSum() != 0 ? R.color.error : R.color.correct) );
        voucher_rest_sum_text_view.setTextColor( ContextCompat.getColor(getContext(),
                mTransaction.getVoucherTotalRestSum() != 0 ? R.color.error : R.color.correct) );
        UIUtils.setVisibility( voucher_rest_sum_title_text_view, mTransaction.getVoucherTotalRestSum() != 0 );
        UIUtils.setVisibility( voucher_rest_sum_text_view, mTransaction.getVoucherTotalRestSum() != 0 );

        // The list is refreshed last, after the edit mode is set, because bind reads getEditType
        // to decide each row's menu button.
        reloadListHolder();
    }
}
