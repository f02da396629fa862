/*
 * Lists the transactions that match a set of optional filters and lets the user edit a transaction
 * or change its tags. newInstance puts the filters into the arguments as Serializable values, with
 * null standing for no filter. onCreate reads them back into fields, and each updateUI passes all
 * of them to getTransactionsByFilter. The adapter is created on the first load and given the new
 * list on later ones. Tag changes go through SelectTagDialogCheckListFragment with this fragment
 * as its target, and mTagsTransaction remembers the row until the result arrives; edits go through
 * InputValueActivity, started from the host activity.
 */
package valnovex.personalaccounting.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.activity.InputValueActivity;
import valnovex.personalaccounting.database.accounts.AccountDbHelper;
import valnovex.personalaccounting.database.transactions.TransactionDbHelper;
import valnovex.personalaccounting.model.Account;
import valnovex.personalaccounting.model.ArticleSubArticleFilter;
import valnovex.personalaccounting.model.PageItemContent;
import valnovex.personalaccounting.model.TagsSupportingBase;
import valnovex.personalaccounting.model.Transaction;
import valnovex.personalaccounting.others.transactionlist.TransactionListAdapter;
import valnovex.personalaccounting.utils.ActivityEnabledListener;
import valnovex.personalaccounting.utils.BaseFragment;
import valnovex.personalaccounting.utils.UIUtils;
import valnovex.personalaccounting.utils.Utils;

/**
 * The transactions that pass the filters it is given (see TransactionDbHelper.getTransactionsByFilter),
 * the newest first. A tap opens the transaction for editing; the list is read again on return.
 */
public class TransactionListFragment extends BaseFragment {

    /**
     * Argument keys; each value is stored with putSerializable, so a null filter goes in and comes
     * back out as null.
     */
    private static final String ARG_PAGE_ITEM = "PageItem";
    private static final String ARG_ACCOUNT_ID = "AccountID";
    private static final String ARG_ARTICLE_ID = "ArticleID";
    private static final String ARG_SUB_ARTICLE_ID = "SubArticleID";
    private static final String ARG_ARTICLE_FILTERS = "ArticleFilters";
    private static final String ARG_DIRECTION = "Direction";
    private static final String ARG_ACCOUNT_IDS = "AccountIDs";
    private static final String ARG_SCHEDULER_ID = "SchedulerID";
    private static final String ARG_SMS_RULE_ID = "SmsRuleID";
    private static final String ARG_TRANSACTION_ID = "TransactionID";
    private static final String ARG_TAGS = "Tags";

    /**
     * The edit screen is started by the host activity with this code, not by the fragment itself.
     */
    public static final int REQUEST_EDIT = 1;
    /**
     * Passed to the tag dialog as its target request code; the dialog calls this fragment's
     * onActivityResult with it directly.
     */
    private static final int REQUEST_TAGS = 2;

    private PageItemContent mPageItem;
    private Integer mAccountId;
    private Integer mArticleId;
    private Integer mSubArticleId;
    private List<ArticleSubArticleFilter> mArticleFilters;
    private Integer mDirection;
    private List<Integer> mAccountIds;
    private Integer mSchedulerId;
    private Long mSmsRuleId;
    /**
     * Used only by scrollToTransaction and never passed to the query.
     */
    private Long mTransactionId;
    private List<Long> mTags;

    private RecyclerView transaction_recycler_view;
    private TextView empty_text_view;
    private TransactionListAdapter mListAdapter;
    /**
     * The row whose tags are being chosen.
     */
    private Transaction mTagsTransaction;

    /**
     * Every argument may be null (no such filter). transactionId does not filter: the list
     * opens scrolled to that transaction.
     */
    @SuppressWarnings("unchecked")
    public static TransactionListFragment newInstance(PageItemContent pageItem, Integer accountId, Integer articleId, Integer subArticleId,
                                                      ArrayList<ArticleSubArticleFilter> articleFilters, Integer direction,
                                                      ArrayList<Integer> accountIds, Integer schedulerId, Long smsRuleId,
                                                      Long transactionId, ArrayList<Long> tags) {
        Bundle args = new Bundle();
        // putSerializable takes null, so onCreate reads back null for every filter that was not
        // given.
        args.putSerializable(ARG_PAGE_ITEM, pageItem);
        args.putSerializable(ARG_ACCOUNT_ID, accountId);
        args.putSerializable(ARG_ARTICLE_ID, articleId);
        args.putSerializable(ARG_SUB_ARTICLE_ID, subArticleId);
        args.putSerializable(ARG_ARTICLE_FILTERS, articleFilters);
        args.putSerializable(ARG_DIRECTION, direction);
        args.putSerializable(ARG_ACCOUNT_IDS, accountIds);
        args.putSerializable(ARG_SCHEDULER_ID, schedulerId);
        args.putSerializable(ARG_SMS_RULE_ID, smsRuleId);
        args.putSerializable(ARG_TRANSACTION_ID, transactionId);
        args.putSerializable(ARG_TAGS, tags);
        TransactionListFragment fragment = new TransactionListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = requireArguments();
        mPageItem = (PageItemContent) args.getSerializable(ARG_PAGE_ITEM);
        mAccountId = (Integer) args.getSerializable(ARG_ACCOUNT_ID);
        mArticleId = (Integer) args.getSerializable(ARG_ARTICLE_ID);
        mSubArticleId = (Integer) args.getSerializable(ARG_SUB_ARTICLE_ID);
        mArticleFilters = (List<ArticleSubArticleFilter>) args.getSerializable(ARG_ARTICLE_FILTERS);
        mDirection = (Integer) args.getSerializable(ARG_DIRECTION);
        mAccountIds = (List<Integer>) args.getSerializable(ARG_ACCOUNT_IDS);
        mSchedulerId = (Integer) args.getSerializable(ARG_SCHEDULER_ID);
        mSmsRuleId = (Long) args.getSerializable(ARG_SMS_RULE_ID);
        mTransactionId = (Long) args.getSerializable(ARG_TRANSACTION_ID);
        mTags = (List<Long>) args.getSerializable(ARG_TAGS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_transaction_list, container, false);

        resetTitleAndAddBackButton(v, R.id.top_toolbar);
        // A null ID or the all-accounts ID means there is no single account, and the generic list
        // title is shown.
        Account account = Utils.isNull(mAccountId) || Account.ALL_ACCOUNTS_ID.equals(mAccountId) ? null
                : AccountDbHelper.get(getContext()).getAccountById(mAccountId);
        UIUtils.setText((TextView) v.findViewById(R.id.title_text_view),
                Utils.isNull(account) ? getString(R.string.transaction_list_title) : account.getName());
        // Without a page item the period text is set to null.
        UIUtils.setText((TextView) v.findViewById(R.id.period_text_view), Utils.isNull(mPageItem) ? null : mPageItem.getPeriodTitle());

        empty_text_view = v.findViewById(R.id.empty_text_view);
        transaction_recycler_view = v.findViewById(R.id.transaction_recycler_view);
        transaction_recycler_view.setLayoutManager(new LinearLayoutManager(getContext()));

        // updateUI must run first, because scrollToTransaction needs the adapter that it creates.
        updateUI();
        scrollToTransaction();

        return v;
    }

    @Override
    public void updateUI() {
        super.updateUI();
        // The filters are read from the fields on every call, so each refresh runs the same query
        // again.
        List<Transaction> transactions = TransactionDbHelper.get(getContext()).getTransactionsByFilter(mPageItem, mAccountId,
                mArticleId, mSubArticleId, mArticleFilters, mDirection, mAccountIds, mSchedulerId, mSmsRuleId, mTags);
        // A null result keeps the rows and the empty-state view as they were.
        if (Utils.isNull(transactions))
            return;
        if (Utils.isNull(mListAdapter)) {
            mListAdapter = new TransactionListAdapter(transactions, getContext(), new TransactionListAdapter.onCallback() {
                @Override
                public void onTransactionSelected(long transactionId) {
                    editTransaction(transactionId);
                }

                @Override
                public void onTagsSelected(Transaction transaction) {
                    mTagsTransaction = transaction;
                    // The transaction's current tags become the dialog's starting checks, capped
                    // at TAGS_COUNT.
                    SelectTagDialogCheckListFragment.show(TransactionListFragment.this, REQUEST_TAGS, transaction.tags2LongList(), TagsSupportingBase.TAGS_COUNT);
                }
            });
            transaction_recycler_view.setAdapter(mListAdapter);
        } else {
            mListAdapter.setTransactions(transactions);
            mListAdapter.notifyDataSetChanged();
        }
        UIUtils.setVisibility(empty_text_view, transactions.isEmpty());
    }

    private void scrollToTransaction() {
        // Does nothing when no transaction was asked for or when no adapter exists because the
        // first load returned null.
        if (Utils.isNullVarArgs(mTransactionId, mListAdapter))
            return;
        List<Transaction> transactions = mListAdapter.getTransactions();
        // Scrolls to the first row whose ID matches; when none matches, the list stays at its top.
        for (int i = 0; i < transactions.size(); i++) {
            if (mTransactionId.equals(transactions.get(i).getID())) {
                transaction_recycler_view.scrollToPosition(i);
                return;
            }
        }
    }

    private void editTransaction(final long transactionId) {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                // Only the transaction ID is set, so the input screen opens that transaction, in
                // calculator mode.
                Intent intent = InputValueActivity.newIntent(null, null, null, null, null, null, transactionId,
                        InputValueFragment.InputModes.CALCULATOR, getContext());
                // Since the activity starts it, the result goes to the activity's onActivityResult
                // under REQUEST_EDIT.
                activity.startActivityForResult(intent, REQUEST_EDIT);
            }
        });
    }

    /**
     * An edited or tagged transaction shows at once, and the screen that opened the list
     * refreshes too.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The tag dialog's result is handled only while the transaction it was opened for is still
        // known.
        if (requestCode == REQUEST_TAGS && resultCode == Activity.RESULT_OK && !Utils.isNull(mTagsTransaction)) {
            // getTagIDs gives null when nothing was checked, and that null is passed to setTags as
            // it is.
            mTagsTransaction.setTags(SelectTagDialogCheckListFragment.getTagIDs(data));
            TransactionDbHelper.get(getContext()).update(mTagsTransaction);
            updateUI();
            setActivityResultOK();
            return;
        }
        // Results with other request codes, and edits that did not end with OK, go to the base
        // class without a refresh.
        if (requestCode != REQUEST_EDIT || resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        updateUI();
        setActivityResultOK();
    }
}
