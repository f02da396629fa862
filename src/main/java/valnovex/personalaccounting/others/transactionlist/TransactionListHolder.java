/*
 * Fills one transaction row of the list and turns taps on it into callbacks or a screen start. The
 * constructor looks up every child view once, hides the transfer and photo views, and registers
 * listeners that read mTransaction only when tapped. bind is then called for each row shown, and
 * again when the holder is reused for another row. It stores the transaction, reads the article
 * and account by ID through their database helpers, and sets every text, icon, colour and
 * visibility. Because views are reused, each state bind sets, such as strike-through, visibility
 * or selection, is also reset on the other branch.
 */
package valnovex.personalaccounting.others.transactionlist;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.activity.VoucherContentListActivity;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.accounts.AccountDbHelper;
import valnovex.personalaccounting.database.articles.ArticleDbHelper;
import valnovex.personalaccounting.fragment.TransactionListFragment;
import valnovex.personalaccounting.model.Account;
import valnovex.personalaccounting.model.Article;
import valnovex.personalaccounting.model.ArticleSub;
import valnovex.personalaccounting.model.Transaction;
import valnovex.personalaccounting.others.AttachmentsHelper;
import valnovex.personalaccounting.others.CurrencyHelper;
import valnovex.personalaccounting.others.TagHelperUI;
import valnovex.personalaccounting.simpletooltip.SimpleTooltipUtils;
import valnovex.personalaccounting.utils.DateUtils;
import valnovex.personalaccounting.utils.DecimalUtils;
import valnovex.personalaccounting.utils.ImageResourceUtils;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.Utils;

public class TransactionListHolder extends RecyclerView.ViewHolder {
    /**
     * Set only by bind. The click listeners registered in the constructor read it when tapped, so
     * they always act on the row currently shown.
     */
    private Transaction mTransaction;
    /**
     * Used for resources, database helpers and date and currency formats. For the receipt buttons
     * it is cast to Activity.
     */
    private Context mContext;

    private ViewGroup mLeftChildFrame;
    private ImageView mArticleImageView;
    private TextView mPostingDateTextView;
    private ImageView list_item_scheduler_created_image_view;
    private ImageView list_item_sms_created_image_view;
    private TextView mArticleTextView;
    private ViewGroup mSubArticleFrameView;
    private ImageView mSubArticleImageView;
    private TextView mSubArticleTextView;

    private ViewGroup mAccountFrame;
    private ImageView mAccountImageView;
    private TextView mAccountTextView;
    private ImageView mTransferImageView;
    private ImageView mAccountToImageView;
    private TextView mAccountToTextView;

    private ImageButton add_tag_button;
    private ViewGroup tags_frame_view;
    private ViewGroup tag1_frame_view;
    private TextView tag1_text_view;
    private ViewGroup tag2_frame_view;
    private TextView tag2_text_view;
    private ViewGroup tag3_frame_view;
    private TextView tag3_text_view;
    private ViewGroup tag4_frame_view;
    private TextView tag4_text_view;
    private ViewGroup tag5_frame_view;
    private TextView tag5_text_view;

    private TextView mCommentTextView;

    private TextView mCurrIdTextView;
    private TextView mAmountTextView;
    private ImageButton mMenuButton;
    private TextView mOriginalAmountTextView;
    private ViewGroup mVoucherFrameView;
    private ImageButton mVoucherButton;
    private ImageButton mVoucherOnlineButton;
    private ViewGroup mExpandChildsFrame;
    private ImageView mExpandChildsButton;

    private ViewGroup photo_frame_view;
    private TextView photo_counter_textview;
    private ImageView photo_image_view;
    private ViewGroup photo_loading_frame;

    private ViewGroup mVoucherInfoFrameView;
    private TextView mVoucherInfoTextView;

    private Context getContext() {
        return mContext;
    }

    /**
     * Runs once per holder, not once per row. All per-row state belongs in bind.
     */
    public TransactionListHolder(final View itemView, Context context, final TransactionListAdapter.onCallback callback) {
        super(itemView);

        mContext = context;

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports only the ID. A tap that arrives before the first bind would find
                // mTransaction unset.
                callback.onTransactionSelected(mTransaction.getID());
            }
        });

        mLeftChildFrame = itemView.findViewById(R.id.left_child_frame);
        mArticleImageView = itemView.findViewById(R.id.list_item_article_image_view);
        mPostingDateTextView = itemView.findViewById(R.id.list_item_posting_date_text_view);
        list_item_scheduler_created_image_view = itemView.findViewById(R.id.list_item_scheduler_created_image_view);
        list_item_sms_created_image_view = itemView.findViewById(R.id.list_item_sms_created_image_view);
        mArticleTextView = itemView.findViewById(R.id.list_item_article_text_view);
        mSubArticleFrameView = itemView.findViewById(R.id.sub_article_frame);
        mSubArticleImageView = itemView.findViewById(R.id.list_item_sub_article_image_view);
        mSubArticleTextView = itemView.findViewById(R.id.list_item_sub_article_text_view);

        mAccountFrame = itemView.findViewById(R.id.account_frame);
        mAccountImageView = itemView.findViewById(R.id.list_item_account_image_view);
        mAccountTextView = itemView.findViewById(R.id.list_item_account_text_view);
        mTransferImageView = itemView.findViewById(R.id.list_item_transfer_image_view);
        // The transfer arrow and the target account views are hidden here, and bind never shows
        // them again.
        mTransferImageView.setVisibility(View.GONE);
        mAccountToImageView = itemView.findViewById(R.id.list_item_account_to_image_view);
        mAccountToImageView.setVisibility(View.GONE);
        mAccountToTextView = itemView.findViewById(R.id.list_item_account_to_text_view);
        mAccountToTextView.setVisibility(View.GONE);

        add_tag_button = itemView.findViewById(R.id.add_tag_button);
        tags_frame_view = itemView.findViewById(R.id.tags_frame_view);
        // The add button and the tags both open the row's tags.
        add_tag_button.setOnClickListener(view -> callback.onTagsSelected(mTransaction));
        tags_frame_view.setOnClickListener(view -> callback.onTagsSelected(mTransaction));
        tag1_frame_view = itemView.findViewById(R.id.tag1_frame_view);
        tag1_text_view = itemView.findViewById(R.id.tag1_text_view);
        tag2_frame_view = itemView.findViewById(R.id.tag2_frame_view);
        tag2_text_view = itemView.findViewById(R.id.tag2_text_view);
        tag3_frame_view = itemView.findViewById(R.id.tag3_frame_view);
        tag3_text_view = itemView.findViewById(R.id.tag3_text_view);
        tag4_frame_view = itemView.findViewById(R.id.tag4_frame_view);
        tag4_text_view = itemView.findViewById(R.id.tag4_text_view);
        tag5_frame_view = itemView.findViewById(R.id.tag5_frame_view);
        tag5_text_view = itemView.findViewById(R.id.tag5_text_view);

        mCommentTextView = itemView.findViewById(R.id.list_item_comment_text_view);

        mCurrIdTextView = itemView.findViewById(R.id.list_item_curr_id_text_view);
        mOriginalAmountTextView = itemView.findViewById(R.id.list_item_original_amount_text_view);
        mVoucherFrameView = itemView.findViewById(R.id.list_item_voucher_frame);
        mVoucherButton = itemView.findViewById(R.id.list_item_voucher_button);
        mVoucherOnlineButton = itemView.findViewById(R.id.list_item_voucher_online);
        // Both receipt icons open the receipt screen of the row; the list refreshes on return.
        View.OnClickListener openVoucher = v -> ((Activity) getContext()).startActivityForResult(
                VoucherContentListActivity.newIntent(mTransaction.getID(), getContext()), TransactionListFragment.REQUEST_EDIT);
        mVoucherButton.setOnClickListener(openVoucher);
        mVoucherOnlineButton.setOnClickListener(openVoucher);
        mExpandChildsFrame = itemView.findViewById(R.id.list_item_expand_childs_frame);
        mExpandChildsButton = itemView.findViewById(R.id.list_item_expand_childs_button);

        photo_frame_view = itemView.findViewById(R.id.photo_frame_view);
        // Stays hidden until AttachmentsHelper.updatePhotoUI decides otherwise during bind.
        photo_frame_view.setVisibility(View.GONE);
        photo_counter_textview = itemView.findViewById(R.id.photo_counter_textview);
        photo_image_view = itemView.findViewById(R.id.photo_image_view);
        photo_loading_frame = itemView.findViewById(R.id.photo_loading_frame);

        mVoucherInfoFrameView = itemView.findViewById(R.id.list_item_voucher_info_frame);
        mVoucherInfoTextView = itemView.findViewById(R.id.list_item_voucher_info_text_view);

        mAmountTextView = itemView.findViewById(R.id.list_item_amount_text_view);
        mMenuButton = itemView.findViewById(R.id.list_item_menu_button);
    }

    /**
     * A null transaction returns at once and leaves the previous row's content and mTransaction in
     * place. listAdapter is accepted but not read here.
     */
    public void bind(Transaction transaction, TransactionListAdapter listAdapter) {
        if (Utils.isNull(transaction))
            return;
        mTransaction = transaction;

        // Looked up by ID on every bind. A missing article gives the default image and no name.
        Article article = ArticleDbHelper.get(getContext()).getArticleById(mTransaction.getArticleID());
        mArticleImageView.setImageResource(Utils.isNull(article) ? ImageResourceUtils.getImageDefaultResourceId() :
                ImageResourceUtils.getImageResourceId(article.getImageResourceId(), getContext()));

        if (!Utils.isNull(article))
            mArticleTextView.setText(article.getName());
        else
            mArticleTextView.setText(StringUtils.EMPTY_STRING);

        // The sub-article frame is shown only when the ID is set and not 0, the article was found,
        // and the article contains that sub-article. Every other case hides the frame, so a reused
        // row never shows a stale sub-article.
        Integer sub_article_id = mTransaction.getSubArticleID();
        if (Utils.isNull(sub_article_id) || sub_article_id.equals(0) ) {
            mSubArticleFrameView.setVisibility(View.GONE);
        } else {
            ArticleSub articleSub = Utils.isNull(article) ? null : article.getSubArticleById(sub_article_id);
            if (!Utils.isNull(articleSub)) {
                mSubArticleFrameView.setVisibility(View.VISIBLE);
                mSubArticleImageView.setImageResource(
                        ImageResourceUtils.getImageResourceId(articleSub.getImageResourceId(), getContext()));
                // The else branch clears the strike-through flag, because the same TextView may
                // have been struck through for a previous row. Without that reset, a live
                // sub-article would show as deleted.
                mSubArticleTextView.setText(articleSub.getName());

                // deleted sub-articles are shown struck through
                if (!Utils.isNull(articleSub.getDeleted()) && articleSub.getDeleted().equals(DbSchema.DELETED))
                    mSubArticleTextView.setPaintFlags(mSubArticleTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                else
                    mSubArticleTextView.setPaintFlags(mSubArticleTextView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            } else {
                mSubArticleFrameView.setVisibility(View.GONE);
            }
        }

        // If the account lookup fails, the image and text keep the previous row's content, but the
        // visibility lines below hide them.
        Account account = AccountDbHelper.get(getContext()).getAccountById(mTransaction.getAccountID());
        if (!Utils.isNull(account)) {
            mAccountImageView.setImageResource(ImageResourceUtils.getImageResourceId(account.getImageResourceId(), getContext()));
            mAccountTextView.setText(account.getName());

            // As with the sub-article, the flag is set or cleared on every bind so that
            // strike-through does not carry over to a reused row.
            if (account.getDeleted() == DbSchema.DELETED)
                mAccountTextView.setPaintFlags(mAccountTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            else
                mAccountTextView.setPaintFlags(mAccountTextView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        }
        // When the account is not found, its image and text are hidden.
        mAccountImageView.setVisibility(Utils.isNull(account) ? View.GONE : View.VISIBLE);
        mAccountTextView.setVisibility(Utils.isNull(account) ? View.GONE : View.VISIBLE);


        // Tags are redrawn after the article and account, from the five tag IDs held by
        // mTransaction.
        updateTagsUI();

        mCommentTextView.setText(mTransaction.getComment());
        // The text is always set, but the view is hidden when the comment is null or blank, so the
        // row takes no space for it.
        mCommentTextView.setVisibility(StringUtils.isNullOrBlank(mTransaction.getComment()) ? View.GONE : View.VISIBLE);

        mPostingDateTextView.setText(DateUtils.getShortDateFormatted(mTransaction.getPostingDate()));

        // Both source icons are reset before any test, because bind only shows the SMS one. The
        // scheduler icon stays hidden for every row.
        list_item_scheduler_created_image_view.setVisibility(View.GONE);
        list_item_sms_created_image_view.setVisibility(View.GONE);

        // Shown only for a positive SMS rule ID. A null ID or 0 leaves the icon hidden.
        if (!Utils.isNull(mTransaction.getSmsRuleID()) && mTransaction.getSmsRuleID() > 0) {
            list_item_sms_created_image_view.setVisibility(View.VISIBLE);
            // The listener is reassigned on every bind. While the icon is hidden, an old listener
            // has no effect.
            list_item_sms_created_image_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The tooltip hides itself after a time. A tap inside it triggers nothing
                    // more.
                    SimpleTooltipUtils.showAutoHide(R.string.sms_created_tooltip, v, getContext(), new SimpleTooltipUtils.OnTooltipCallback() {
                        @Override
                        public void onClickedInside() {
                        }
                    });
                }
            });

        }

        mCurrIdTextView.setText(mTransaction.getCurrID());
        // Bold means getAmount is positive and is the value shown. Italic means the amount below
        // fell back to getAmountSrc.
        mCurrIdTextView.setTypeface(null, mTransaction.getAmount() > 0 ? Typeface.BOLD : Typeface.ITALIC);

        // Picks getAmount when positive, else getAmountSrc, and a null becomes 0. The stored
        // integer is divided by the base currency divisor and formatted to its digits. For
        // example, amount 0 and amountSrc 12345 with a divisor of 100 give 123.45, shown as
        // "-123.45" for an outcome.
        Long transaction_amount = Utils.coalesce((mTransaction.getAmount() > 0) ? mTransaction.getAmount() : mTransaction.getAmountSrc(), 0L);
        // The sign comes only from the direction. DbSchema.INCOME gives "+" and any other
        // direction gives "-".
        mAmountTextView.setText(String.format("%s%s",
                (mTransaction.getDirection() == DbSchema.INCOME) ? "+" : "-",
                DecimalUtils.formatDecimal((double)transaction_amount / CurrencyHelper.getFractionDigitsAmountBaseCurrency(getContext()), CurrencyHelper.getFractionDigitsBaseCurrency(getContext()))));
        mAmountTextView.setTextColor(ContextCompat.getColor(getContext(),
                (mTransaction.getDirection() == DbSchema.INCOME) ? R.color.income_color : R.color.outcome_color));
        mAmountTextView.setTypeface(null, mTransaction.getAmount() > 0 ? Typeface.BOLD : Typeface.ITALIC);

        // Same choice as above, between getAmountOriginal and getAmountOriginalSrc. The divisor
        // and digits come from the currency of the transaction's account, not the base currency.
        Long transaction_amount_original = Utils.coalesce((mTransaction.getAmountOriginal() > 0) ? mTransaction.getAmountOriginal() : mTransaction.getAmountOriginalSrc(), 0L);
        mOriginalAmountTextView.setText(String.format("%s%s",
                (mTransaction.getDirection() == DbSchema.INCOME) ? "+" : "-",
                DecimalUtils.formatDecimal((double)transaction_amount_original / CurrencyHelper.getFractionDigitsAmountByAccountID(mTransaction.getAccountID(), getContext()),
                        CurrencyHelper.getFractionDigitsByAccountID(mTransaction.getAccountID(), getContext()))));
        mOriginalAmountTextView.setTextColor(ContextCompat.getColor(getContext(),
                (mTransaction.getDirection() == DbSchema.INCOME) ? R.color.income_color : R.color.outcome_color));
        // The style follows getAmount, not the original amount, so both amount texts always share
        // one style.
        mOriginalAmountTextView.setTypeface(null, mTransaction.getAmount() > 0 ? Typeface.BOLD : Typeface.ITALIC);


        // The receipt frame appears only when QR barcode data is present. The online button inside
        // it depends only on isVoucherExists.
        mVoucherFrameView.setVisibility(!StringUtils.isNullOrBlank(mTransaction.getQRBarcodeData()) ? View.VISIBLE : View.GONE);
        mVoucherOnlineButton.setVisibility(mTransaction.isVoucherExists() ? View.VISIBLE : View.GONE);
        // Shown when the transaction has child rows. setSelected(false) clears any expanded look
        // left on the reused button.
        mExpandChildsButton.setVisibility(mTransaction.getHasChilds() > 0 ? View.VISIBLE : View.GONE);
        mExpandChildsButton.setSelected(false);

        // The info line is built even when the frame is hidden. A null shop becomes an empty
        // string, and otherwise the shop is trimmed and followed by one space.
        mVoucherInfoFrameView.setVisibility(mTransaction.isVoucherExists() ? View.VISIBLE : View.GONE);
        mVoucherInfoTextView.setText(
            getContext().getString(R.string.voucher_info_format,
            mTransaction.getVoucherNumber(),
            mTransaction.getVoucherDate(),
            Utils.isNull(mTransaction.getVoucherShop()) ? StringUtils.EMPTY_STRING : mTransaction.getVoucherShop().trim() + StringUtils.ONE_SPACE_STRING,
            mTransaction.getVoucherINN()));


        // These three settings do not depend on the transaction: the left child frame and menu
        // button are hidden and the account frame is shown on every row.
        mLeftChildFrame.setVisibility(View.GONE);

        // show Account
        mAccountFrame.setVisibility(View.VISIBLE);

        // Runs last, after mTransaction is set, since AttachmentsHelper reads the transaction to
        // fill the photo views.
        updatePhotoUI();

        mMenuButton.setVisibility(View.GONE);
    }


    /**
     * Exactly one of the add button and the tags frame is visible, chosen by isTagFilled. Each of
     * the five slots is then updated by TagHelperUI from its own tag ID, with the frame and text
     * views of that slot.
     */
    private void updateTagsUI() {
        if (Utils.isNull(mTransaction))
            return;

        add_tag_button.setVisibility((mTransaction.isTagFilled() ? View.GONE : View.VISIBLE));
        tags_frame_view.setVisibility((mTransaction.isTagFilled() ? View.VISIBLE : View.GONE));

        TagHelperUI.updateTagUI(mTransaction.getTag1ID(), tag1_frame_view, tag1_text_view, getContext());
        TagHelperUI.updateTagUI(mTransaction.getTag2ID(), tag2_frame_view, tag2_text_view, getContext());
        TagHelperUI.updateTagUI(mTransaction.getTag3ID(), tag3_frame_view, tag3_text_view, getContext());
        TagHelperUI.updateTagUI(mTransaction.getTag4ID(), tag4_frame_view, tag4_text_view, getContext());
        TagHelperUI.updateTagUI(mTransaction.getTag5ID(), tag5_frame_view, tag5_text_view, getContext());
    }

    /**
     * The null check repeats bind's guard so the helper is never handed an unset transaction.
     */
    private void updatePhotoUI() {
        if (Utils.isNull(mTransaction))
            return;

        AttachmentsHelper.updatePhotoUI(mTransaction, photo_image_view, photo_counter_textview, photo_frame_view, photo_loading_frame, getContext());
    }

}
