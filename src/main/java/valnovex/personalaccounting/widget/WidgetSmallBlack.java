/*
 * Black-themed small widget that inherits its behaviour from WidgetSmallBase and only supplies the
 * black small layout, its view ids, a white default text colour and its own widget-id key.
 */
package valnovex.personalaccounting.widget;

import android.content.Context;

import androidx.core.content.ContextCompat;

import valnovex.personalaccounting.R;

public class WidgetSmallBlack extends WidgetSmallBase {

	/**
	 * Returned by getWidgetIdKeys; each variant shown here uses a different string.
	 */
	public static final String WIDGET_IDS_KEY = "PersonalAccountingAppWidgetBlackSmall";

	@Override
	protected String getWidgetIdKeys() {
		return WIDGET_IDS_KEY;
	}

	@Override
	protected int getWidgetLayout() {
		return R.layout.widget_small_black;
	}

	/**
	 * Fixed white text colour, whatever the context's theme, unlike the white variants.
	 */
	@Override
	protected int getDefaultTextColor(Context context) {
		return ContextCompat.getColor(context, R.color.md_white_1000);
	}

	@Override
	protected int getIncomeTextColor(Context context) {
		return ContextCompat.getColor(context, R.color.widget_income_black);
	}

	@Override
	protected int getFrameId() {
		return R.id.all_frame_black_small;
	}

	@Override
	protected int getPlusButtonId() {
		return R.id.plus_button_black_small;
	}

	@Override
	protected int getMinusButtonId() {
		return R.id.minus_button_black_small;
	}

	@Override
	protected int getAddButtonResId() {
		return R.id.add_button_black_small;
	}

	@Override
	protected int getAccountFrameResId() {
		return R.id.account_frame_black_small;
	}

	/**
	 * 0 is never a valid Android resource id, so the small black layout names no top or bottom sub
	 * frame.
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
	protected int getContentFrameResId() {
		return R.id.underground_inner_content_frame_black_small;
	}

	@Override
	protected int getStubFrameResId() {
		return R.id.underground_inner_stub_frame_black_small;
	}

}
