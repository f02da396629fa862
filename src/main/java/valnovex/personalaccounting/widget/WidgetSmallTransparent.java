/*
 * Transparent-themed small widget. It inherits its totals and balance handling from
 * WidgetSmallBase and only plugs in the transparent small layout, its view ids, white text, a
 * transparent-theme income colour and a separate widget-id key.
 */
package valnovex.personalaccounting.widget;

import android.content.Context;

import androidx.core.content.ContextCompat;

import valnovex.personalaccounting.R;

public class WidgetSmallTransparent extends WidgetSmallBase {

	/**
	 * Returned by getWidgetIdKeys; the string differs from every other variant's key shown here.
	 */
	public static final String WIDGET_IDS_KEY = "PersonalAccountingAppWidgetTransparentSmall";

	@Override
	protected String getWidgetIdKeys() {
		return WIDGET_IDS_KEY;
	}

	@Override
	protected int getWidgetLayout() {
		return R.layout.widget_small_transparent;
	}

	@Override
	protected int getDefaultTextColor(Context context) {
		// Fixed white text colour, the same as the black variants.
		return ContextCompat.getColor(context, R.color.md_white_1000);
	}

	@Override
	protected int getIncomeTextColor(Context context) {
		return ContextCompat.getColor(context, R.color.widget_income_transparent);
	}

	@Override
	protected int getFrameId() {
		return R.id.all_frame_transparent_small;
	}

	@Override
	protected int getPlusButtonId() {
		return R.id.plus_button_transparent_small;
	}

	@Override
	protected int getMinusButtonId() {
		return R.id.minus_button_transparent_small;
	}

	@Override
	protected int getAddButtonResId() {
		return R.id.add_button_transparent_small;
	}

	@Override
	protected int getAccountFrameResId() {
		return R.id.account_frame_transparent_small;
	}

	@Override
	protected int getTopSubFrameResId() {
		// 0 is never a valid Android resource id, so no top or bottom sub frame is named for the
		// small transparent layout.
		return 0;
	}

	@Override
	protected int getBottomSubFrameResId() {
		return 0;
	}

	@Override
	protected int getContentFrameResId() {
		return R.id.underground_inner_content_frame_transparent_small;
	}

	@Override
	protected int getStubFrameResId() {
		return R.id.underground_inner_stub_frame_transparent_small;
	}

}
