package valnovex.personalaccounting.others;

import android.content.Context;

import androidx.core.content.ContextCompat;

import valnovex.personalaccounting.R;

/**
 * The colours of a budget's progress.
 */
public class BudgetHelperUI {

    /**
     * The level from which a budget is nearly spent.
     */
    private static final long WARNING_PERCENT = 80;

    /**
     * Normal up to WARNING_PERCENT, a warning up to 100%, over budget above it.
     */
    public static int getBudgetColorByPercent(long percent, Context context) {
        int colorResId = percent > 100 ? R.color.budget_over_color
                : percent >= WARNING_PERCENT ? R.color.budget_warning_color : R.color.budget_normal_color;
        return ContextCompat.getColor(context, colorResId);
    }
}
