/*
 * Supplies the shared widget base class with the white layout, its view ids, a key string and an
 * account-title flag, each through a one-line override. All returned values are constant resource
 * ids or strings except the flag, which comes from settings.
 */
package valnovex.personalaccounting.widget;

import android.content.Context;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;

/**
 * An widget "white" provider.
 */
public class PersonalAccountingAppWidgetWhite extends PersonalAccountingAppWidgetBase {
    /**
     * Returned by getWidgetIdKeys; it differs from the key in
     * PersonalAccountingAppWidgetWhiteSmall, so the two variants never share one.
     */
    public static final String WIDGET_IDS_KEY ="PersonalAccountingAppWidgetWhite";
    @Override
    protected String getWidgetIdKeys(){
        return WIDGET_IDS_KEY;
    }

    @Override
    protected int getWidgetLayout() { return R.layout.widget_layout_white; }

    @Override
    protected int getFrameId() {
        return R.id.all_frame_white;
    }

    @Override
    protected int getAccountFrameResId() {
        return  R.id.account_frame_white;
    }

    @Override
    protected int getStubFrameResId(){
        return  R.id.underground_inner_stub_frame_white;
    }

    @Override
    protected int getContentFrameResId(){
        return  R.id.underground_inner_content_frame_white;
    }

    @Override
    protected int getMinusButtonId(){
        return  R.id.minus_button_white;
    }

    @Override
    protected int getPlusButtonId(){
        return  R.id.plus_button_white;
    }

    @Override
    protected int getAddButtonResId() { return  R.id.add_button_white; }

    @Override
    protected int getTopSubFrameResId() {
        return R.id.top_sub_frame_white;
    }

    @Override
    protected int getBottomSubFrameResId() {
        return R.id.bottom_sub_frame_white;
    }

    /**
     * Uses the general widget setting, not the small-widget one, and reads it anew through
     * Settings.get on each call.
     */
    @Override
    protected boolean isShowAccountTitle(Context context) {
        return Settings.get(context).isWidgetShowAccountTitle();
    }
}
