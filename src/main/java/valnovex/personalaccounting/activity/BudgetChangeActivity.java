/*
 * Opens the budget editor with the budget's id as the only extra; createFragment reads it back and
 * hands it to the editor fragment.
 */
package valnovex.personalaccounting.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import valnovex.personalaccounting.activity.secured.SecuredSingleFragmentActivity;
import valnovex.personalaccounting.fragment.BudgetChangeFragment;
import valnovex.personalaccounting.model.Budget;
import valnovex.personalaccounting.utils.Utils;

/**
 * Hosts the budget editor.
 */
public class BudgetChangeActivity extends SecuredSingleFragmentActivity {

    private static final String EXTRA_BUDGET_ID = "BudgetID";

    /**
     * A null budget adds a new one.
     */
    public static Intent newIntent(Budget budget, Context context) {
        // Only the id is sent, not the Budget object. A null budget puts a null id, which the
        // editor takes as a new budget.
        return new Intent(context, BudgetChangeActivity.class)
                .putExtra(EXTRA_BUDGET_ID, Utils.isNull(budget) ? null : budget.getID());
    }

    @Override
    protected Fragment createFragment() {
        // The cast expects the Integer that newIntent stored; an absent or null extra yields null.
        return BudgetChangeFragment.newInstance((Integer) getIntent().getSerializableExtra(EXTRA_BUDGET_ID));
    }

}
