/*
 * Transparent-themed standard widget that extends WidgetBase directly. It takes the account-title
 * flag from the general widget setting and keeps the inherited totals update unchanged. It
 * supplies the transparent standard layout, its view ids including top and bottom sub frames,
 * white text and the transparent income colour.
 */
package valnovex.personalaccounting.widget;

import android.content.Context;

import androidx.core.content.ContextCompat;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;

public class WidgetStandardTransparent extends WidgetBase {

    /**
     * Returned by getWidgetIdKeys; distinct from the small transparent key and from every other
     * variant shown.
     */
    public static final String WIDGET_IDS_KEY = "PersonalAccountingAppWidgetTransparent";

    @Override
    protected String getWidgetIdKeys() {
        return WIDGET_IDS_KEY;
    }

    /**
     * The general widget setting, not the small-widget one used by WidgetSmallBase.
     */
    @Override
    protected boolean isShowAccountTitle(Context context) {
        return Settings.get(context).isWidgetShowAccountTitle();
    }

    @Override
    protected int getWidgetLayout() {
        return R.layout.widget_standard_transparent;
    }

    @Override
    protected int getDefaultTextColor(Context context) {
        // Fixed white text colour, shared with the black variants.
        return ContextCompat.getColor(context, R.color.md_white_1000);
    }

    @Override
    protected int getIncomeTextColor(Context context) {
        // Same income colour resource as the small transparent variant.
        return  ContextCompat.getColor(context, R.color.widget_income_transparent);
    }

    @Override
    protected int getFrameId() {
        return R.id.all_frame_transparent;
    }

    @Override
    protected int getPlusButtonId() {
        return R.id.plus_button_transparent;
    }

    @Override
    protected int getMinusButtonId() {
        return R.id.minus_button_transparent;
    }

    @Override
    protected int getAddButtonResId() {
        return R.id.add_button_transparent;
    }

    @Override
    protected int getAccountFrameResId() {
        return R.id.account_frame_transparent;
    }

    @Override
    protected int getTopSubFrameResId() {
        // A real id here, where the small variants return 0.
        return R.id.top_sub_frame_transparent;
    }

    @Override
    protected int getBottomSubFrameResId() {
        return R.id.bottom_sub_frame_transparent;
    }

    @Override
    protected int getContentFrameResId() {
        return R.id.underground_inner_content_frame_transparent;
    }

	@Override
	protected int getStubFrameResId() {
		return R.id.underground_inner_stub_frame_transparent;
	}

}
