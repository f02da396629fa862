/*
 * Small black widget variant. It supplies its own layout and ids and follows the small-widget
 * account-title setting. After the base fill, it rewrites the balance text according to a
 * small-widget balance setting. It has no top or bottom sub-frame ids.
 */
package valnovex.personalaccounting.widget;

import android.content.Context;
import android.widget.RemoteViews;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.others.TotalsHelper;

/**
 * Implementation of App Widget functionality.
 */
public class PersonalAccountingAppWidgetBlackSmall extends PersonalAccountingAppWidgetBase {

    /**
     * Name of the refresh extra and URI scheme, unique to this variant, so refresh broadcasts and
     * PendingIntents for it stay separate.
     */
    public static final String WIDGET_IDS_KEY = "PersonalAccountingAppWidgetBlackSmall";

    @Override
    protected int getAccountFrameResId() {return R.id.account_frame_black_small; }
    @Override
    protected int getAddButtonResId() {return R.id.add_button_black_small; }
    /**
     * Returns 0, not a layout id. The base class still passes this value to setViewVisibility when
     * toggling balances.
     */
    @Override
    protected int getBottomSubFrameResId() {return 0; }
    @Override
    protected int getContentFrameResId() {return R.id.underground_inner_content_frame_black_small; }
    @Override
    protected int getFrameId() {return R.id.all_frame_black_small; }
    @Override
    protected int getMinusButtonId() {return R.id.minus_button_black_small; }
    @Override
    protected int getPlusButtonId() {return R.id.plus_button_black_small; }
    @Override
    protected int getStubFrameResId() {return R.id.underground_inner_stub_frame_black_small; }
    /**
     * Returns 0 for the same reason as the bottom sub-frame.
     */
    @Override
    protected int getTopSubFrameResId() {return 0; }
    @Override
    protected String getWidgetIdKeys() {
        return WIDGET_IDS_KEY;
    }

    @Override
    protected boolean isShowAccountTitle(Context context) {
        return Settings.get(context).isSmallWidgetShowAccountTitle();
    }

    @Override
    protected int getWidgetLayout() {
        return R.layout.widget_layout_black_small;
    }

    @Override
    protected void onAfterUpdateTotalsWidgetUI(RemoteViews views, TotalsHelper.TotalsDataFormatted totals, Context context) {
        super.onAfterUpdateTotalsWidgetUI(views, totals, context);
        if( Settings.get(context).isSmallWidgetShowTotalBalance() ) { // small widgets hack - show out stock balance instead in stock balance
            views.setTextViewText(R.id.balance_text_view,  totals.getOutStockAmountRounded());
        } else {
            views.setTextViewText(R.id.balance_text_view,  totals.getBalance());
        }
    }
}
