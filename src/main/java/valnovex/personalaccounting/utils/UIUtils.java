/*
 * Null-tolerant helpers for views, dialogs, text views and preferences: the setters return without
 * effect when their target is null, so callers can pass views that may not exist. Enabling pairs
 * the enabled flag with an alpha level so disabled controls look dimmed. Taps can be routed
 * through a gesture detector, and fragment lookup reports whether a tagged fragment is visible.
 */
package valnovex.personalaccounting.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.method.MovementMethod;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;

public class UIUtils {

    /**
     * Alpha given to enabled views by the two-argument setEnabled; 1.0 is fully opaque.
     */
    public static final float ALPHA_LEVEL_ENABLED_DEFAULT = 1.0f;
    /**
     * Alpha for disabled views: 0.4 leaves them at 40% opacity.
     */
    public static final float ALPHA_LEVEL_DISABLED_DEFAULT = 0.4f;

    public static void setVisibility(View view, boolean visible) {
        if (Utils.isNull(view))
            return;
        // Hidden views use GONE, not INVISIBLE, so they give up their layout space too.
        view.setVisibility( (visible ? View.VISIBLE : View.GONE) );
    }

    /**
     * Colours the progress part of the bar.
     */
    public static void setProgressTintList(ProgressBar progressBar, int color) {
        if (Utils.isNull(progressBar))
            return;
        // The tint applies to the progress drawable, not to the bar's background track.
        progressBar.setProgressTintList(ColorStateList.valueOf(color));
    }

    public static void setEnabled(View view, boolean enabled) {
        setEnabled(view, enabled, ALPHA_LEVEL_ENABLED_DEFAULT, ALPHA_LEVEL_DISABLED_DEFAULT);
    }

    public static void setEnabled(View view, boolean enabled, float alphaLevelEnabled, float alphaLevelDisabled) {
        if (Utils.isNull(view))
            return;
        view.setEnabled(enabled);
        // With the default levels, disabling sets alpha 0.4 and enabling restores 1.0.
        view.setAlpha( (enabled? alphaLevelEnabled : alphaLevelDisabled) );
    }

    public static void setOnClickListener(View view, View.OnClickListener listener) {
        if (Utils.isNull(view))
            return;
        view.setOnClickListener(listener);
    }

    /**
     * A tap on the view reaches the listener once, when the tap is confirmed as single (a double
     * tap does not), so a text that can be selected by a long press or a double tap still takes taps.
     */
    public static void setOnClickGestureDetectorListener(View view, Context context, View.OnClickListener listener) {
        if (Utils.isNullVarArgs(view, context))
            return;
        // onSingleTapConfirmed fires only once the double-tap timeout passes without a second tap,
        // so the click comes slightly late but never for a double tap.
        GestureDetector detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                listener.onClick(view);
                return true;
            }
        });
        // Clickable makes the view's own touch handling claim the gesture, so the later events of
        // a tap also arrive and the detector sees the whole tap.
        view.setClickable(true);
        // Every touch goes through the detector; when it returns false the view's own handling,
        // such as text selection, still runs.
        view.setOnTouchListener((touchedView, event) -> detector.onTouchEvent(event));
    }

    public static void setOnLongClickListener(View view, View.OnLongClickListener listener) {
        if (Utils.isNull(view))
            return;
        view.setOnLongClickListener(listener);
    }

    /**
     * Shows the dialog; a dialog whose window is already gone is left alone.
     */
    public static void showDialog(Dialog dialog) {
        if (Utils.isNull(dialog))
            return;
        // Any exception from show() is dropped, so the caller carries on as if the dialog had not
        // been shown.
        try {
            dialog.show();
        } catch (Exception ignored) {
            // the activity behind the dialog has finished
        }
    }

    public static void setDialogBackground(Dialog dialog, int colorResId) {
        // The window is checked too because getWindow() can return null.
        if (Utils.isNull(dialog) || Utils.isNull(dialog.getWindow()))
            return;
        // The colour resource is resolved with the dialog's own context, so its theme applies.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(dialog.getContext(), colorResId)));
    }

    public static void setTextIsSelectable(TextView textView, boolean selectable) {
        if (Utils.isNull(textView))
            return;
        textView.setTextIsSelectable(selectable);
    }

    public static void setMovementMethod(TextView textView, MovementMethod movementMethod) {
        if (Utils.isNull(textView))
            return;
        textView.setMovementMethod(movementMethod);
    }

    /**
     * Gives the view the focus once it is laid out.
     */
    public static void requestFocusDelayed(View view) {
        if (Utils.isNull(view))
            return;
        // Posted with a 200 ms delay on the view's queue, so the request runs after the current
        // layout pass.
        view.postDelayed(view::requestFocus, 200);
    }

    /**
     * The primary text colour of the context's theme.
     */
    public static int getDefaultTextColor(Context context) {
        // Black is returned when the theme does not define the attribute; recycle() must follow
        // the read.
        TypedArray attributes = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = attributes.getColor(0, Color.BLACK);
        attributes.recycle();
        return color;
    }

    /**
     * The view's top on the screen, in pixels.
     */
    public static int getViewYPos(View view) {
        int[] location = new int[2];
        // Index 0 is x and index 1 is y in screen pixels; unlike the setters, a null view throws
        // here.
        view.getLocationOnScreen(location);
        return location[1];
    }

    public static void bringToFront(View view) {
        if (Utils.isNull(view))
            return;
        view.bringToFront();
    }

    public static void setImageResource(ImageView imageView, Integer resId) {
        // The resource id is boxed so a null id is skipped rather than unboxed into an exception.
        if (Utils.isNullVarArgs(imageView, resId))
            return;
        imageView.setImageResource(resId);
    }

    public static void setText(TextView textView, CharSequence text) {
        if (Utils.isNull(textView))
            return;
        textView.setText(text);
    }

    public static void setText(TextView textView, Integer resId) {
        // Integer keeps this overload apart from the CharSequence one and lets a null id be
        // skipped.
        if (Utils.isNullVarArgs(textView, resId))
            return;
        textView.setText(resId);
    }

    public static void setOnPreferenceChangeListener(Preference preference, Preference.OnPreferenceChangeListener listener) {
        if (Utils.isNull(preference))
            return;
        preference.setOnPreferenceChangeListener(listener);
    }

    public static void setOnPreferenceClickListener(Preference preference, Preference.OnPreferenceClickListener listener) {
        if (Utils.isNull(preference))
            return;
        preference.setOnPreferenceClickListener(listener);
    }

    public static void setPreferenceEnabled(Preference preference, boolean enabled) {
        // Preferences only get the enabled flag; no alpha change is applied.
        setEnabled(preference, enabled);
    }

    public static void setEnabled(Preference preference, boolean enabled) {
        if (Utils.isNull(preference))
            return;
        preference.setEnabled(enabled);
    }

    /**
     * True when a fragment with that tag is in the manager and shown.
     */
    public static boolean isAlreadyShown(String tag, FragmentManager fragmentManager) {
        if (Utils.isNull(fragmentManager))
            return false;
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        // A fragment that is removed or hidden reports false even when the tag matches.
        return !Utils.isNull(fragment) && fragment.isAdded() && !fragment.isHidden();
    }

}
