/*
 * Base for the small widget variants. It reads the account-title flag from the small-widget
 * setting. After the inherited totals update, it sets balance_text_view to the out-stock value
 * when the total-balance setting is on, or to the balance otherwise, and uses the rounded string
 * when integer rounding is enabled.
 */
package valnovex.personalaccounting.widget;

import android.content.Context;
import android.widget.RemoteViews;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.others.TotalsHelper;

public abstract class WidgetSmallBase extends WidgetBase {

	@Override
	protected boolean isShowAccountTitle(Context context) {
		return Settings.get(context).isSmallWidgetShowAccountTitle();
	}

	@Override
	protected void onAfterUpdateTotalsWidgetUI(RemoteViews remoteViews, TotalsHelper.TotalsDataFormatted totals, Context context) {
		// Called first, so whatever the base writes to balance_text_view is replaced below.
		super.onAfterUpdateTotalsWidgetUI(remoteViews, totals, context);

		boolean singleColumn = Settings.get(context).isSmallWidgetShowTotalBalance();
		if (singleColumn) {
			remoteViews.setTextViewText(R.id.balance_text_view,
					Settings.get(context).isWidgetRoundToIntegerValues() ? totals.getOutStockRounded() : totals.getOutStock());
			// Only amounts below zero get the outcome colour, so 0.0 keeps the default text
			// colour.
			remoteViews.setTextColor(R.id.balance_text_view, totals.getOutStockAmount() < 0.0D ? WIDGET_OUTCOME_TEXT_COLOR : getDefaultTextColor(context));
		} else {
			remoteViews.setTextViewText(R.id.balance_text_view,
					Settings.get(context).isWidgetRoundToIntegerValues() ? totals.getBalanceRounded() : totals.getBalance());
			remoteViews.setTextColor(R.id.balance_text_view, totals.getBalanceAmount() < 0.0D ? WIDGET_OUTCOME_TEXT_COLOR : getDefaultTextColor(context));
		}
	}

}
