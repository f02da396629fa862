/*
 * Full-size transparent widget variant. It points each base-class hook at the transparent layout
 * and its view ids, and takes the account title from the general widget setting. The base class
 * does all rendering and click wiring.
 */
package valnovex.personalaccounting.widget;

import android.content.Context;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;

/**
 * Implementation of App Widget functionality.
 */
public class PersonalAccountingAppWidgetTransparent extends PersonalAccountingAppWidgetBase {

    /**
     * Name of the refresh extra and scheme of the click-intent URIs. A value unique to this
     * variant keeps its refresh broadcasts and PendingIntents from colliding with the other widget
     * types.
     */
    public static final String WIDGET_IDS_KEY = "PersonalAccountingAppWidgetTransparent";

    protected int getAccountFrameResId() {return R.id.account_frame_transparent; }
    @Override
    protected int getAddButtonResId() {return R.id.add_button_transparent; }
    @Override
    protected int getBottomSubFrameResId() {return R.id.bottom_sub_frame_transparent; }
    @Override
    protected int getContentFrameResId() {return R.id.underground_inner_content_frame_transparent; }
    @Override
    protected int getFrameId() {return R.id.all_frame_transparent; }
    @Override
    protected int getMinusButtonId() {return R.id.minus_button_transparent; }
    @Override
    protected int getPlusButtonId() {return R.id.plus_button_transparent; }
    @Override
    protected int getStubFrameResId() {return R.id.underground_inner_stub_frame_transparent; }
    @Override
    protected int getTopSubFrameResId() {return R.id.top_sub_frame_transparent; }
    @Override
    protected String getWidgetIdKeys() {
        return WIDGET_IDS_KEY;
    }

    @Override
    protected boolean isShowAccountTitle(Context context) {
        // Same setting as the black full-size variant, so both variants change together.
        return Settings.get(context).isWidgetShowAccountTitle();
    }

    @Override
    protected int getWidgetLayout() {
        return R.layout.widget_layout_transparent;
    }
}
