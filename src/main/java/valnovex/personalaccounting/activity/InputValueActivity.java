/*
 * Opens the input of one income or expense, or of an existing transaction for editing. newIntent
 * packs the input type, the defaults and the transaction id as extras. createFragment reads each
 * one back with its own type and passes them in the same order to the input fragment.
 */
package valnovex.personalaccounting.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.util.Date;

import valnovex.personalaccounting.activity.secured.SecuredSingleFragmentActivity;
import valnovex.personalaccounting.fragment.InputValueFragment;

/**
 * Hosts the input of one income or expense.
 */
public class InputValueActivity extends SecuredSingleFragmentActivity {

    /**
     * Each key pairs one putExtra in newIntent with one read in createFragment; renaming a key on
     * only one side silently turns that value into null.
     */
    private static final String EXTRA_INPUT_TYPE = "InputType";
    private static final String EXTRA_ACCOUNT_ID = "AccountID";
    private static final String EXTRA_DATE = "Date";
    private static final String EXTRA_ARTICLE_ID = "ArticleID";
    private static final String EXTRA_SUB_ARTICLE_ID = "SubArticleID";
    private static final String EXTRA_COMMENT = "Comment";
    private static final String EXTRA_TRANSACTION_ID = "TransactionID";

    /**
     * A new row of the input type with the given defaults (each may be null), or, with a
     * transaction id, that row for editing. CALCULATOR is the only input mode.
     */
    public static Intent newIntent(InputValueFragment.InputType inputType, Integer accountId, Date date, Integer articleId,
                                   Integer subArticleId, String comment, Long transactionId,
                                   InputValueFragment.InputModes inputMode, Context context) {
        // The enum, the Date and the boxed Integer and Long ids are all stored as Serializable
        // extras, so each null default stays null.
        return new Intent(context, InputValueActivity.class)
                .putExtra(EXTRA_INPUT_TYPE, inputType)
                .putExtra(EXTRA_ACCOUNT_ID, accountId)
                .putExtra(EXTRA_DATE, date)
                .putExtra(EXTRA_ARTICLE_ID, articleId)
                .putExtra(EXTRA_SUB_ARTICLE_ID, subArticleId)
                .putExtra(EXTRA_COMMENT, comment)
                .putExtra(EXTRA_TRANSACTION_ID, transactionId);
    }

    @Override
    protected Fragment createFragment() {
        Intent intent = getIntent();
        // Each extra is cast back to the type it was stored with; a missing or null extra gives
        // null. For example, newIntent(OUTCOME, 3, null, ...) reaches the fragment as account 3
        // with a null date.
        return InputValueFragment.newInstance((InputValueFragment.InputType) intent.getSerializableExtra(EXTRA_INPUT_TYPE),
                (Integer) intent.getSerializableExtra(EXTRA_ACCOUNT_ID),
                (Date) intent.getSerializableExtra(EXTRA_DATE),
                (Integer) intent.getSerializableExtra(EXTRA_ARTICLE_ID),
                (Integer) intent.getSerializableExtra(EXTRA_SUB_ARTICLE_ID),
                intent.getStringExtra(EXTRA_COMMENT),
                (Long) intent.getSerializableExtra(EXTRA_TRANSACTION_ID));
    }

}
