/*
 * Supplies the shared widget base class with the small white layout and its view ids, reports no
 * top or bottom sub-frame, and rewrites the balance text after each totals update. Both the
 * account-title flag and the choice of balance text come from small-widget settings read through
 * Settings.get.
 */
package valnovex.personalaccounting.widget;

import android.content.Context;
import android.widget.RemoteViews;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.others.TotalsHelper;

/**
 * An widget "white small" provider.
 */
public class PersonalAccountingAppWidgetWhiteSmall extends PersonalAccountingAppWidgetBase {
    public static final String WIDGET_IDS_KEY ="PersonalAccountingAppWidgetWhiteSmall";
    @Override
    protected String getWidgetIdKeys(){
        return WIDGET_IDS_KEY;
    }

    @Override
    protected int getWidgetLayout() {
        return R.layout.widget_layout_white_small;
    }

    @Override
    protected int getFrameId() {
        return R.id.all_frame_white_small;
    }

    @Override
    protected int getAccountFrameResId() {
        return  R.id.account_frame_white_small;
    }

    @Override
    protected int getStubFrameResId(){
        return  R.id.underground_inner_stub_frame_white_small;
    }

    @Override
    protected int getContentFrameResId(){return  R.id.underground_inner_content_frame_white_small;    }

    @Override
    protected int getMinusButtonId(){
        return  R.id.minus_button_white_small;
    }

    @Override
    protected int getPlusButtonId(){
        return  R.id.plus_button_white_small;
    }

    @Override
    protected int getAddButtonResId() {
        return  R.id.add_button_white_small;
    }

    /**
     * 0 is not a valid Android resource id, so this layout names no top sub-frame; the bottom
     * sub-frame below is handled the same way.
     */
    @Override
    protected int getTopSubFrameResId() {
        return 0;
    }

    @Override
    protected int getBottomSubFrameResId() {
        return 0;
    }

    @Override
    protected void onAfterUpdateTotalsWidgetUI(RemoteViews views, TotalsHelper.TotalsDataFormatted totalsFormatted, Context context) {
        // The base update runs first, so the balance text set below is written after anything the
        // parent writes in this call.
        super.onAfterUpdateTotalsWidgetUI(views, totalsFormatted, context);

        // When this flag is on, the rounded out-of-stock amount is shown in place of the plain
        // balance.
        if (Settings.get(context).isSmallWidgetShowTotalBalance()) {
            views.setTextViewText(R.id.balance_text_view, totalsFormatted.getOutStockAmountRounded() );
        } else {
            views.setTextViewText(R.id.balance_text_view, totalsFormatted.getBalance());
        }
    }

    @Override
    protected boolean isShowAccountTitle(Context context) {
        return Settings.get(context).isSmallWidgetShowAccountTitle();
    }
}
