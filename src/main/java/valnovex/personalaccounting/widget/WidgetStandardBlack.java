/*
 * Black-themed standard widget that extends WidgetBase directly. Unlike the small variants, it
 * reads the account-title flag from the general widget setting, does not override the totals
 * update hook, and returns real top and bottom sub-frame ids. Everything else is the black
 * standard layout's ids, white text and the black income colour.
 */
package valnovex.personalaccounting.widget;

import android.content.Context;

import androidx.core.content.ContextCompat;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;

public class WidgetStandardBlack extends WidgetBase {

    /**
     * Returned by getWidgetIdKeys; it differs from the small black key, so the two sizes keep
     * separate id lists.
     */
    public static final String WIDGET_IDS_KEY = "PersonalAccountingAppWidgetBlack";

    @Override
    protected String getWidgetIdKeys() {
        return WIDGET_IDS_KEY;
    }

    /**
     * Uses the general widget setting, whereas the small variants read the small-widget one.
     */
    @Override
    protected boolean isShowAccountTitle(Context context) {
        return Settings.get(context).isWidgetShowAccountTitle();
    }

    @Override
    protected int getWidgetLayout() {
        return R.layout.widget_standard_black;
    }

    @Override
    protected int getDefaultTextColor(Context context) {
        // Fixed white text colour, as in the small black variant.
        return ContextCompat.getColor(context, R.color.md_white_1000);
    }

    @Override
    protected int getIncomeTextColor(Context context) {
        return ContextCompat.getColor(context, R.color.widget_income_black);
    }

    @Override
    protected int getFrameId() {
        return R.id.all_frame_black;
    }

    @Override
    protected int getPlusButtonId() {
        return R.id.plus_button_black;
    }

    @Override
    protected int getMinusButtonId() {
        return R.id.minus_button_black;
    }

    @Override
    protected int getAddButtonResId() {
        return R.id.add_button_black;
    }

    @Override
    protected int getAccountFrameResId() {
        return R.id.account_frame_black;
    }

    @Override
    protected int getTopSubFrameResId() {
        // Standard layouts return real ids here, where the small variants return 0.
        return R.id.top_sub_frame_black;
    }

    @Override
    protected int getBottomSubFrameResId() {
        return R.id.bottom_sub_frame_black;
    }

    @Override
    protected int getContentFrameResId() {
        return R.id.underground_inner_content_frame_black;
    }

	@Override
	protected int getStubFrameResId() {
		return R.id.underground_inner_stub_frame_black;
	}

}
