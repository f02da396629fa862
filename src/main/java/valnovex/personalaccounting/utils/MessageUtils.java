/*
 * Builds and shows the app's AlertDialog-based prompts: text and number input, message boxes with
 * one or two buttons, a web page box, a box with a checkbox option, a number picker and a spinner
 * progress dialog. The public overloads look up string resources and fill in defaults, then hand
 * off to one full implementation per dialog kind. Apart from the picker and the progress dialog,
 * those implementations show nothing and return null unless the context is an Activity that is not
 * finishing. Every implementation except the progress dialog first dismisses the dialogs held in a
 * static list and then adds its own new dialog to it, so at most one listed dialog stays open at a
 * time. Results reach the caller through small callback interfaces called from the button
 * listeners.
 */
package valnovex.personalaccounting.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.method.DigitsKeyListener;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import java.lang.ref.WeakReference;
import java.util.Vector;

import org.apache.sanselan.util.Debug;

import valnovex.personalaccounting.R;

/**
 * Static-only helper; all state is the shared dialog list below, so calls from anywhere in the app
 * affect each other's dialogs.
 */
public class MessageUtils {
    /**
     * Log tag used by the catch blocks that log and swallow exceptions.
     */
    private static final String TAG = "MessageUtils";
    /**
     * Sentinel resource id meaning "leave this out"; showMessageBoxWithOption turns it into a null
     * label, and a null label drops the negative or neutral button or keeps the checkbox's layout
     * text.
     */
    public static final int EMPTY_RESOURCE_ID = 0;
    /**
     * Every dialog shown here except the progress dialog is added to this list; the next dialog's
     * clearDialogCache dismisses it. Vector's built-in synchronization guards add and clear, but
     * the iteration in clearDialogCache is not locked as a whole.
     */
    private static final Vector<AlertDialog> mDialogsCache = new Vector<>();

    /**
     * Called as the last step of each show method, after the dialog is visible, so the next show
     * call can close it.
     */
    private static void addDialogCache(AlertDialog dialog) {
        mDialogsCache.add(dialog);
    }

    /**
     * Runs at the start of each show method: dismisses any listed dialog that is still showing,
     * skipping null entries and already closed ones, then empties the list so it never grows past
     * the dialogs opened since the last call.
     */
    private static void clearDialogCache() {
        for (AlertDialog dialog : mDialogsCache) {
            // Null entries are skipped instead of failing the whole sweep.
            if (Utils.isNull(dialog))
                continue;

            // Dialogs the user already closed are left alone; only open ones are dismissed.
            if (dialog.isShowing())
                dialog.dismiss();
        }
        mDialogsCache.clear();
    }

    /**
     * Maps the enum to Android InputType bit flags for the edit field. TEXT and any unmatched
     * value get multi-line text; PASSWORD gets masked text.
     */
    private static int getInputTypeByEnum(InputTypes type) {
        int retVal;
        switch (type) {
            case PASSWORD:
                retVal = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                break;
            case DECIMAL:
                retVal = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                break;
            // INTEGER uses the same number-with-decimal flags as DECIMAL; the caller limits entry
            // to digits with a DigitsKeyListener in showInputTextDialog.
            case INTEGER:
                retVal = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                break;
            case TEXT:
            default:
                retVal = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                break;
        }
        return retVal;
    }

    /**
     * Gate used before building most dialogs: true only when the context is itself an Activity
     * that is not finishing. Null, an application context or a wrapper around an Activity give
     * false, and the caller returns null without showing anything.
     */
    private static boolean isValidContextActivity(Context context) {
        if (Utils.isNull(context))
            return false;

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing();
        }

        return false;
    }

    /**
     * Callback for showMessageBoxWithOption; each method receives whether the checkbox was ticked
     * when that button was pressed.
     */
    public interface onDialogFinishedWithOption {
        void onPositivePressed(boolean optionChecked);
        void onNegativePressed(boolean optionChecked);
        void onNeutralPressed(boolean optionChecked);
    }

    /**
     * Kind of input the text dialog accepts; getInputTypeByEnum turns it into keyboard flags.
     */
    public enum InputTypes {
        TEXT, PASSWORD, DECIMAL, INTEGER
    }

    /**
     * Callback for input and message dialogs. onOKPressed gets the typed text from input dialogs
     * and an empty string from message boxes; onCancelPressed covers the cancel or neutral button
     * and, for input dialogs, a back press or outside tap.
     */
    public interface onDialogFinished {
        void onOKPressed(String text);
        void onCancelPressed();
    }

    /**
     * Callback for the number picker; onOKPressed gets the picker's integer value, not its
     * displayed string.
     */
    public interface onDialogPickerFinished {
        void onOKPressed(Integer value);
        void onCancelPressed();
    }

    /**
     * Decimal-number prompt whose title comes from a string resource; it has no hint, length limit
     * or drop-down.
     */
    public static AlertDialog showInputDecimalDialog(@StringRes int resPromtId, String value, Context context,
                                                     Integer icon_id, onDialogFinished callback) {
        final String title = context.getString(resPromtId);
        return showInputTextDialog(title, value, null, InputTypes.DECIMAL, null, icon_id, null, false, context, callback);
    }

    public static AlertDialog showInputDecimalDialog(String title, String value, Context context,
                                                     Integer icon_id, onDialogFinished callback) {
        return showInputTextDialog(title, value, null, InputTypes.DECIMAL, null, icon_id, null,false, context, callback);
    }

    /**
     * Digit-only prompt; max_length null or 0 means no limit, and selectAll makes the initial
     * value selected so typing replaces it.
     */
    public static AlertDialog showInputIntegerDialog(@StringRes int resPromtId, String value,
                                                     Integer max_length, boolean selectAll,
                                                     Context context, Integer icon_id, onDialogFinished callback) {
        final String title = context.getString(resPromtId);
        return showInputTextDialog(title, value, null, InputTypes.INTEGER, max_length, icon_id, null, selectAll, context, callback);
    }

    /**
     * Password prompt that always starts empty with masked input and no icon.
     */
    public static AlertDialog showInputPasswordTextDialog(@StringRes int resId, Context context, onDialogFinished callback) {
        final String title = context.getResources().getString(resId);
        return showInputTextDialog(title, StringUtils.EMPTY_STRING, null, InputTypes.PASSWORD, null, null, null,false, context, callback);
    }

    /**
     * The following overloads differ only in which of title, hint, length limit, icon, input type
     * and drop-down items they pass; anything omitted becomes null or TEXT.
     */
    public static AlertDialog showInputTextDialog(@StringRes int resId, String value, Context context, onDialogFinished callback) {
        final String title = context.getResources().getString(resId);
        return showInputTextDialog(title, value, null, InputTypes.TEXT, null, null, null,false, context, callback);
    }

    public static AlertDialog showInputTextDialog(@StringRes int resId, String value, Integer max_length,
                                                  Context context, Integer icon_id, onDialogFinished callback) {
        final String title = context.getResources().getString(resId);
        return showInputTextDialog(title, value, null, InputTypes.TEXT, max_length, icon_id, null,false, context, callback);
    }

    public static AlertDialog showInputTextDialog(@StringRes int resId, String value, Integer max_length,
                                                  Context context, onDialogFinished callback) {
        final String title = context.getResources().getString(resId);
        return showInputTextDialog(title, value, null, InputTypes.TEXT, max_length, null, null,false, context, callback);
    }

    public static AlertDialog showInputTextDialog(@StringRes int resId, String value, String hint, Integer max_length,
                                                  Context context, Integer icon_id, onDialogFinished callback) {
        final String title = context.getResources().getString(resId);
        return showInputTextDialog(title, value, hint, InputTypes.TEXT, max_length, icon_id, null,false, context, callback);
    }

    public static AlertDialog showInputTextDialog(@StringRes int resId, String value, InputTypes input_type,
                                                  Context context, onDialogFinished callback) {
        final String title = context.getResources().getString(resId);
        return showInputTextDialog(title, value, null, input_type, null, null, null,false, context, callback);
    }

    public static AlertDialog showInputTextDialog(String title, String value, Context context, onDialogFinished callback) {
        return showInputTextDialog(title, value, null, InputTypes.TEXT, null, null, null,false, context, callback);
    }

    public static AlertDialog showInputTextDialog(String title, String value, Integer max_length,
                                                  Context context, onDialogFinished callback) {
        return showInputTextDialog(title, value, null, InputTypes.TEXT, max_length, null, null,false, context, callback);
    }

    /**
     * The only overload that passes drop_down_items, which turns the field into an autocomplete
     * list.
     */
    public static AlertDialog showInputTextDialog(String title, String value, String hint, Integer icon_id,
                                                  String[] drop_down_items, Context context, onDialogFinished callback) {
        return showInputTextDialog(title, value, hint, InputTypes.TEXT, null, icon_id, drop_down_items,false, context, callback);
    }

    /**
     * Full input dialog. It inflates the input_text_dialog layout, configures its
     * AutoCompleteTextView, wires the OK, Cancel and cancel callbacks, shows the dialog and then
     * adjusts drop-down sizing. Any exception is logged and null is returned, so callers must
     * handle null as well as an invalid context.
     */
    private static AlertDialog showInputTextDialog(String title,
                                                   String value,
                                                   String hint,
                                                   InputTypes input_type,
                                                   Integer max_length,
                                                   Integer icon_id,
                                                   String[] drop_down_items,
                                                   boolean selectAll,
                                                   Context context,
                                                   onDialogFinished callback) {
        try {
            if (!isValidContextActivity(context))
                return null;

            // Closes the dialogs opened earlier through this class before this one is built.
            clearDialogCache();

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setTitle(title);

            View dlgView = LayoutInflater.from(context).inflate(R.layout.input_text_dialog, null);

            final AutoCompleteTextView input_text = dlgView.findViewById(R.id.input_text);
            // Raw input type sets the keyboard kind without changing how the existing text is
            // shown.
            input_text.setRawInputType(getInputTypeByEnum(input_type));
            // Because INTEGER shares the decimal flags, this listener is what stops '.' and other
            // non-digits being typed.
            if (InputTypes.INTEGER.equals(input_type))
                input_text.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
            // Posting defers selectAll until after setText below has filled the field; selecting
            // right away would select an empty field.
            if (selectAll)
                input_text.post(input_text::selectAll);

            input_text.setText(value);

            if (!StringUtils.isNullOrBlank(hint))
                input_text.setHint(hint);

            // A null or non-positive max_length leaves the field unlimited; for example 4 lets at
            // most four characters be entered.
            if (!Utils.isNull(max_length) && (max_length > 0))
                input_text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max_length)});

            // Without items the field behaves as a plain edit text with no suggestions.
            if (!Utils.isNull(drop_down_items)) {
                ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.autocomplete_dropdown_item, drop_down_items);
                input_text.setAdapter(adapter);
            }

            // show the soft keyboard once the input gets focus
            input_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Posting lets the focus change settle before the keyboard is requested;
                    // SHOW_IMPLICIT asks for it without forcing it, and a null manager is skipped.
                    input_text.post(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager imm =
                                    (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (!Utils.isNull(imm))
                                imm.showSoftInput(input_text, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });
                }
            });

            // On API 30 and later focus is requested with a delay through UIUtils and the caret is
            // moved to the end of the preset text; older versions request focus at once. Either
            // way the focus listener above then asks for the keyboard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                UIUtils.requestFocusDelayed(input_text);
                input_text.setSelection(input_text.getText().length());
            } else
                input_text.requestFocus();

            dialogBuilder.setView(dlgView);

            if (!Utils.isNull(icon_id))
                dialogBuilder.setIcon(icon_id);

            // The builder's buttons close the dialog on their own; OK reports the field's current
            // text, e.g. "12.5" for a decimal prompt.
            dialogBuilder.setPositiveButton(R.string.dialog_button_ok, (dialogInterface, which) -> {
                if (Utils.isNull(callback))
                    return;

                callback.onOKPressed(input_text.getText().toString());
            });

            // dismiss() does not fire the OnCancelListener below, so Cancel reports
            // onCancelPressed once, not twice.
            dialogBuilder.setNegativeButton(R.string.dialog_button_cancel, (dialogInterface, which) -> {
                dialogInterface.dismiss();

                if (Utils.isNull(callback))
                    return;

                callback.onCancelPressed();
            });

            // Covers closing by back press or outside tap, which skip the button listeners.
            dialogBuilder.setOnCancelListener(dialogInt -> {
                if (Utils.isNull(callback))
                    return;

                callback.onCancelPressed();
            });

            AlertDialog dialog = dialogBuilder.create();
            // Shown before the drop-down setup below, which then attaches to the dialog's view and
            // window.
            UIUtils.showDialog(dialog);

            if (!Utils.isNull(drop_down_items)) {
                // On API 31 and later the drop-down height is recalculated on every layout pass
                // and whenever the adapter's data changes; older versions make the dialog window
                // resize for the soft keyboard instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // keep the drop down list above the soft keyboard
                    dlgView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            updateDropDownHeight(input_text, dlgView);
                        }
                    });

                    input_text.getAdapter().registerDataSetObserver(new DataSetObserver() {
                        @Override
                        public void onChanged() {
                            super.onChanged();

                            updateDropDownHeight(input_text, dlgView);
                        }
                    });
                } else
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }

            // Background is applied after showing the dialog.
            UIUtils.setDialogBackground(dialog, R.color.dialog_background);

            // Recorded so the next dialog from this class dismisses this one.
            addDialogCache(dialog);

            return dialog;
        } catch (Exception ex) {
            Log.e(TAG, "showInputTextDialog: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            return null;
        }
    }

    /**
     * Public entry point for a caller-chosen input type and icon, without hint, length limit or
     * drop-down.
     */
    public static AlertDialog showInputTextDialog(String title,
                                                  String value,
                                                  InputTypes input_type,
                                                  Context context,
                                                  Integer icon_id,
                                                  onDialogFinished callback) {
        return showInputTextDialog(title, value, null, input_type, null, icon_id, null, false, context, callback);
    }

    /**
     * Single-button message box from resources, no icon; links in the message are made clickable.
     */
    public static AlertDialog showMessageBox(@StringRes int resTitleId,
                                             @StringRes int resMsgId,
                                             Context context) {
        final String title = context.getResources().getString(resTitleId);
        final String msg = context.getResources().getString(resMsgId);

        return showMessageBox(title, msg, null, context);
    }

    /**
     * Two-button box: the resIdNegative label goes on the neutral button, which reports
     * onCancelPressed, while the positive button reports onOKPressed with an empty string.
     */
    public static AlertDialog showMessageBox(@StringRes int resTitleId,
                                             @StringRes int resMsgId,
                                             @StringRes int resIdPositive,
                                             @StringRes int resIdNegative,
                                             Context context,
                                             onDialogFinished callback) {
        final String title = context.getResources().getString(resTitleId);
        final String msg = context.getResources().getString(resMsgId);
        final String positive = context.getResources().getString(resIdPositive);
        final String neutral = context.getResources().getString(resIdNegative);

        return showMessageBox(title, msg, positive, neutral, null, context, callback);
    }

    public static AlertDialog showMessageBox(@StringRes int resTitleId,
                                             @StringRes int resMsgId,
                                             @StringRes int resIdPositive,
                                             @StringRes int resIdNegative,
                                             Integer icon_id,
                                             Context context,
                                             onDialogFinished callback) {
        final String title = context.getResources().getString(resTitleId);
        final String msg = context.getResources().getString(resMsgId);
        final String positive = context.getResources().getString(resIdPositive);
        final String neutral = context.getResources().getString(resIdNegative);

        return showMessageBox(title, msg, positive, neutral, icon_id, context, callback);
    }

    /**
     * Resource version of the single-button box with an optional icon.
     */
    public static AlertDialog showMessageBox(@StringRes int resTitleId,
                                             @StringRes int resMsgId,
                                             Integer icon_id,
                                             Context context) {
        final String title = context.getResources().getString(resTitleId);
        final String msg = context.getResources().getString(resMsgId);

        return showMessageBox(title, msg, icon_id, context);
    }

    /**
     * Two-button box with literal title and message but resource button labels.
     */
    public static AlertDialog showMessageBox(String title,
                                             String msg,
                                             @StringRes int resIdPositive,
                                             @StringRes int resIdNegative,
                                             Context context,
                                             onDialogFinished callback) {
        final String positive = context.getResources().getString(resIdPositive);
        final String neutral = context.getResources().getString(resIdNegative);

        return showMessageBox(title, msg, positive, neutral, null, context, callback);
    }

    /**
     * Literal single-button box without icon.
     */
    public static AlertDialog showMessageBox(String title,
                                             String msg,
                                             Context context) {
        return showMessageBox(title, msg, null, context);
    }

    /**
     * Two-button box whose buttons are always the app's OK and Cancel strings.
     */
    public static AlertDialog showMessageBox(@StringRes int resTitleId,
                                             @StringRes int resMsgId,
                                             Context context,
                                             onDialogFinished callback) {
        final String title = context.getResources().getString(resTitleId);
        final String msg = context.getResources().getString(resMsgId);

        final String positive = context.getResources().getString(R.string.ok);
        final String neutral = context.getResources().getString(R.string.dialog_button_cancel);

        return showMessageBox(title, msg, positive, neutral, null, context, callback);
    }

    /**
     * Same as the previous overload plus an optional icon.
     */
    public static AlertDialog showMessageBox(@StringRes int resTitleId,
                                             @StringRes int resMsgId,
                                             Integer icon_id,
                                             Context context,
                                             onDialogFinished callback) {
        final String title = context.getResources().getString(resTitleId);
        final String msg = context.getResources().getString(resMsgId);

        final String positive = context.getResources().getString(R.string.ok);
        final String neutral = context.getResources().getString(R.string.dialog_button_cancel);

        return showMessageBox(title, msg, positive, neutral, icon_id, context, callback);
    }

    /**
     * Resource title and button labels with a literal message, e.g. one built at runtime.
     */
    public static AlertDialog showMessageBox(@StringRes int resTitleId,
                                             String msg,
                                             @StringRes int resIdPositive,
                                             @StringRes int resIdNegative,
                                             Integer icon_id,
                                             Context context,
                                             onDialogFinished callback) {
        final String title = context.getResources().getString(resTitleId);
        final String positive = context.getResources().getString(resIdPositive);
        final String neutral = context.getResources().getString(resIdNegative);

        return showMessageBox(title, msg, positive, neutral, icon_id, context, callback);
    }

    /**
     * Single-button box with message links turned on.
     */
    public static AlertDialog showMessageBox(String title,
                                             String msg,
                                             Integer icon_id,
                                             Context context) {
        return showMessageBox(title, msg, icon_id, true, context);
    }

    /**
     * Single-button informational box: shows the message, optionally with clickable links, and one
     * OK button whose empty listener just lets the dialog close. Exceptions are logged and turn
     * into a null return.
     */
    public static AlertDialog showMessageBox(String title,
                                             String msg,
                                             Integer icon_id,
                                             boolean enableMessageLinks,
                                             Context context) {
        try {
            if (!isValidContextActivity(context))
                return null;

            clearDialogCache();

            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(title);

            // Linkify.ALL marks web addresses, email addresses, phone numbers and map addresses in
            // the message as spans.
            if (enableMessageLinks) {
                SpannableString spannableMsg = new SpannableString(msg);
                Linkify.addLinks(spannableMsg, Linkify.ALL);
                alertDialog.setMessage(spannableMsg);
            } else {
                alertDialog.setMessage(msg);
            }

            if (!Utils.isNull(icon_id))
                alertDialog.setIcon(icon_id);

            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                    context.getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            UIUtils.showDialog(alertDialog);

            UIUtils.setDialogBackground(alertDialog, R.color.dialog_background);

            // The message TextView is only found after the dialog is shown, since AlertDialog
            // builds its content then; looking it up earlier would give null.
            TextView tv = alertDialog.findViewById(android.R.id.message);
            UIUtils.setTextIsSelectable(tv, true);
            // Without LinkMovementMethod the link spans would be drawn but not respond to taps.
            if (enableMessageLinks)
                UIUtils.setMovementMethod(tv, LinkMovementMethod.getInstance());

            addDialogCache(alertDialog);

            return alertDialog;
        } catch (Exception ex) {
            Log.e(TAG, "showMessageBox: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            return null;
        }
    }

    /**
     * Two-button box with literal labels: positive reports onOKPressed with an empty string and
     * the neutral button reports onCancelPressed. There is no cancel listener, so a back press or
     * outside tap reports nothing, and there is no try/catch, so exceptions reach the caller.
     */
    public static AlertDialog showMessageBox(String title,
                                             String msg,
                                             String positive,
                                             String neutral,
                                             Integer icon_id,
                                             Context context,
                                             onDialogFinished callback) {
        if (!isValidContextActivity(context))
            return null;

        clearDialogCache();

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);

        if (!Utils.isNull(icon_id))
            alertDialog.setIcon(icon_id);

        // The label passed as neutral sits on the neutral button.
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, neutral, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (Utils.isNull(callback))
                    return;

                callback.onCancelPressed();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, positive, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (Utils.isNull(callback))
                    return;

                callback.onOKPressed(StringUtils.EMPTY_STRING);
            }
        });
        UIUtils.showDialog(alertDialog);

        UIUtils.setDialogBackground(alertDialog, R.color.dialog_background);

        addDialogCache(alertDialog);

        return alertDialog;
    }

    /**
     * Variant that returns nothing and takes an Activity. The cast to Context makes the call
     * resolve to the four-argument Context overload; without it the call would resolve to this
     * method again and recurse.
     */
    public static void showMessageBox(String title,
                                      String msg,
                                      Integer icon_id,
                                      Activity activity) {
        if (Utils.isNull(activity) || activity.isFinishing())
            return;

        showMessageBox(title, msg, icon_id, (Context)activity);
    }

    /**
     * Web box from resources: resUrlId must hold the URL to load, and no scale or custom
     * background is set.
     */
    public static AlertDialog showMessageBoxWeb(@StringRes int resTitleId,
                                                @StringRes int resUrlId,
                                                @StringRes int resIdPositive,
                                                @StringRes int resIdNegative,
                                                Context context,
                                                onDialogFinished callback) {
        final String title = context.getResources().getString(resTitleId);
        final String msg = context.getResources().getString(resUrlId);
        final String positive = context.getResources().getString(resIdPositive);
        final String neutral = context.getResources().getString(resIdNegative);

        return showMessageBoxWeb(title, msg, positive, neutral, null, null, context, callback);
    }

    /**
     * Same as the previous overload but passes initial_scale and background_id through; null keeps
     * WebView's default scale and the standard dialog background.
     */
    public static AlertDialog showMessageBoxWeb(@StringRes int resTitleId,
                                                @StringRes int resUrlId,
                                                @StringRes int resIdPositive,
                                                @StringRes int resIdNegative,
                                                Integer initial_scale,
                                                Integer background_id,
                                                Context context,
                                                onDialogFinished callback) {
        final String title = context.getResources().getString(resTitleId);
        final String msg = context.getResources().getString(resUrlId);
        final String positive = context.getResources().getString(resIdPositive);
        final String neutral = context.getResources().getString(resIdNegative);

        return showMessageBoxWeb(title, msg, positive, neutral, initial_scale, background_id, context, callback);
    }

    /**
     * Web page dialog: inflates dialog_webview, loads the URL with a loading frame over the page,
     * adds positive and neutral buttons and shows the dialog. Returns null for an invalid context
     * or when no inflater is found.
     */
    public static AlertDialog showMessageBoxWeb(String title,
                                                String url,
                                                String positive,
                                                String neutral,
                                                Integer initial_scale,
                                                Integer background_id,
                                                Context context,
                                                onDialogFinished callback) {
        if (!isValidContextActivity(context))
            return null;

        // Closes earlier listed dialogs before the inflater check, so those are closed even when
        // this call then returns null.
        clearDialogCache();

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);

        LayoutInflater inflater = LayoutInflater.from(context);
        if (Utils.isNull(inflater))
            return null;

        View dialog_layout = inflater.inflate(R.layout.dialog_webview, null);

        final WebView web_view = dialog_layout.findViewById(R.id.web_view_frame);
        final ViewGroup loading_frame = dialog_layout.findViewById(R.id.loading_frame);

        // The loading frame stays visible until the first page finishes, then is removed from
        // layout.
        web_view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                loading_frame.setVisibility(View.GONE);
            }
        });

        web_view.loadUrl(url);


        // Scale is a percentage; for example 100 shows the page at 100% zoom.
        if (!Utils.isNull(initial_scale))
            web_view.setInitialScale(initial_scale);

        // Dark rendering is forced only when WebView supports it and the app is in dark theme;
        // otherwise the page keeps its own colors.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            if (ThemeHelper.isDarkThemeOn(context))
                WebSettingsCompat.setForceDark(web_view.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
        }

        alertDialog.setView(dialog_layout);

        // Neutral reports onCancelPressed and positive reports onOKPressed with an empty string; a
        // back press reports nothing.
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, neutral, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (Utils.isNull(callback))
                    return;

                callback.onCancelPressed();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, positive, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (Utils.isNull(callback))
                    return;

                callback.onOKPressed(StringUtils.EMPTY_STRING);
            }
        });
        UIUtils.showDialog(alertDialog);

        // A null background_id falls back to the standard dialog background color.
        UIUtils.setDialogBackground(alertDialog, Utils.isNull(background_id) ? R.color.dialog_background : background_id);

        addDialogCache(alertDialog);

        return alertDialog;
    }

    /**
     * Resource front end for the checkbox dialog. The positive label is required; the negative,
     * neutral and option ids may be EMPTY_RESOURCE_ID, which becomes a null label. The context
     * check happens before the resource lookups.
     */
    public static AlertDialog showMessageBoxWithOption(@StringRes int resTitleId,
                                                       @StringRes int resMsgId,
                                                       @StringRes int resIdPositive,
                                                       @StringRes int resIdNegative,
                                                       @StringRes int resIdNeutral,
                                                       @StringRes int resOptionId,
                                                       Integer icon_id,
                                                       Context context,
                                                       onDialogFinishedWithOption callback) {

        if (!isValidContextActivity(context))
            return null;

        final String title = context.getResources().getString(resTitleId);
        final String msg = context.getResources().getString(resMsgId);

        final String positive = context.getResources().getString(resIdPositive);

        final String neutral = (resIdNeutral == EMPTY_RESOURCE_ID) ? null : context.getResources().getString(resIdNeutral);
        final String negative = (resIdNegative == EMPTY_RESOURCE_ID) ? null : context.getResources().getString(resIdNegative);
        final String option = (resOptionId == EMPTY_RESOURCE_ID) ? null : context.getResources().getString(resOptionId);

        return showMessageBoxWithOption(title, msg, positive, negative, neutral, option, icon_id, context, callback);
    }


    /**
     * Message dialog built from the dialog_with_dont_ask layout: a message TextView above a
     * CheckBox, with a positive button always present and negative and neutral buttons only when
     * their labels are not null or blank. Each button passes the checkbox's state at click time to
     * the matching callback method.
     */
    public static AlertDialog showMessageBoxWithOption(String title,
                                                       String msg,
                                                       String positive,
                                                       String negative,
                                                       String neutral,
                                                       String option,
                                                       Integer icon_id,
                                                       Context context,
                                                       onDialogFinishedWithOption callback) {
        if (!isValidContextActivity(context))
            return null;

        clearDialogCache();

        LayoutInflater inflater = LayoutInflater.from(context);
        if (Utils.isNull(inflater))
            return null;

        final View dialog_layout = inflater.inflate(R.layout.dialog_with_dont_ask, null);
        final TextView text_view = dialog_layout.findViewById(R.id.message_text_view);
        text_view.setText(msg);

        final CheckBox userCheck = dialog_layout.findViewById(R.id.option_check_box);
        // A null option leaves whatever text the layout gives the checkbox.
        if (!Utils.isNull(option))
            userCheck.setText(option);

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setView(dialog_layout);

        if (!Utils.isNull(icon_id))
            alertDialog.setIcon(icon_id);

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(
                    DialogInterface dialog, int which) {
                if (Utils.isNull(callback))
                    return;

                callback.onPositivePressed(userCheck.isChecked());
            }
        });

        // A null or blank label drops the button entirely, so that callback method can never be
        // called.
        if (!StringUtils.isNullOrBlank(negative)) {
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(
                        DialogInterface dialog, int which) {
                    if (Utils.isNull(callback))
                        return;

                    callback.onNegativePressed(userCheck.isChecked());
                }
            });
        }

        if (!StringUtils.isNullOrBlank(neutral)) {
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, neutral, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (Utils.isNull(callback))
                        return;

                    callback.onNeutralPressed(userCheck.isChecked());
                }
            });
        }

        UIUtils.showDialog(alertDialog);

        UIUtils.setDialogBackground(alertDialog, R.color.dialog_background);

        addDialogCache(alertDialog);

        return alertDialog;
    }

    /**
     * Resource front end for the picker dialog; all other arguments pass through unchanged.
     */
    public static AlertDialog showPickerTextDialog(@StringRes int resTitleId,
                                                   @StringRes int resMsgId,
                                                   Integer min_value,
                                                   Integer max_value,
                                                   Integer current_value,
                                                   String[] displayed_values,
                                                   Integer icon_id,
                                                   boolean wrap_selector,
                                                   Context context,
                                                   onDialogPickerFinished callback) {
        final String title = context.getResources().getString(resTitleId);
        final String msg = context.getResources().getString(resMsgId);

        return showPickerTextDialog(title, msg, min_value, max_value, current_value, displayed_values, icon_id, wrap_selector, context, callback);
    }

    /**
     * Number picker dialog. min, max and current values must be non-null since they are unboxed;
     * it does not check the context, and the dialog is shown with show() directly. OK reports the
     * picker's integer value and Cancel reports onCancelPressed.
     */
    public static AlertDialog showPickerTextDialog(String title,
                                                   String msg,
                                                   Integer min_value,
                                                   Integer max_value,
                                                   Integer current_value,
                                                   String[] displayed_values,
                                                   Integer icon_id,
                                                   boolean wrap_selector,
                                                   Context context,
                                                   onDialogPickerFinished callback) {
        clearDialogCache();

        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);

        View view = LayoutInflater.from(context).inflate(R.layout.number_picker_dialog, null);

        dlgAlert.setTitle(title);
        dlgAlert.setMessage(msg);
        dlgAlert.setView(view);

        if (!Utils.isNull(icon_id))
            dlgAlert.setIcon(icon_id);

        // block descendant focus so the soft keyboard does not pop up
        final NumberPicker numberPicker = view.findViewById(R.id.dialog_number_picker);
        // Range is set before the value because NumberPicker clamps the value to the current
        // range; setting it first would clamp it against the old range.
        numberPicker.setMinValue(min_value);
        numberPicker.setMaxValue(max_value);
        numberPicker.setValue(current_value);
        // displayed_values needs at least max - min + 1 entries, or NumberPicker throws; for
        // example min 0 and max 11 need 12 labels, and value 3 shows the fourth label.
        if (!Utils.isNull(displayed_values))
            numberPicker.setDisplayedValues(displayed_values);
        // With wrapping on, scrolling past max continues at min.
        numberPicker.setWrapSelectorWheel(wrap_selector);
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPicker.setVerticalScrollBarEnabled(false);

        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // do nothing at this momnet
            }
        });

        dlgAlert.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (Utils.isNull(callback))
                    return;

                callback.onOKPressed(numberPicker.getValue());
            }
        });

        dlgAlert.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (Utils.isNull(callback))
                    return;

                callback.onCancelPressed();
            }
        });


        // Created and shown here; it is added to the list only afterwards.
        AlertDialog dialog = dlgAlert.create();
        dialog.show();

        UIUtils.setDialogBackground(dialog, R.color.dialog_background);

        addDialogCache(dialog);

        return dialog;

    }

    /**
     * Resource front end for the progress dialog.
     */
    @Deprecated
    public static Handler showProgressDialog(@StringRes int resTitleId,
                                             @StringRes int resMsgId,
                                             Context context) {
        final String title = context.getResources().getString(resTitleId);
        final String msg = context.getResources().getString(resMsgId);

        return showProgressDialog(title, msg, context);
    }

    /**
     * Shows a non-cancelable spinner dialog and returns a Handler. Sending that Handler any
     * message dismisses the dialog, and since the dialog cannot be canceled this is its only way
     * to close. It is not added to the dialog list, so later dialogs from this class do not close
     * it. Must be called on a thread with a Looper, since the Handler binds to the calling
     * thread's Looper.
     */
    @Deprecated
    public static Handler showProgressDialog(String title,
                                             String msg,
                                             Context context) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(title);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        UIUtils.showDialog(progressDialog);
        UIUtils.setDialogBackground(progressDialog, R.color.dialog_background);

        // dismisses the progress dialog when any message arrives
        class ProgressHandler extends Handler{
            /**
             * Weak reference so the pending Handler does not keep the dialog alive; if it was
             * collected, a message just does nothing.
             */
            private final WeakReference<ProgressDialog> mWeakProgressDialog;

            ProgressHandler(ProgressDialog progressDialog) {
                mWeakProgressDialog = new WeakReference<>(progressDialog);
            }

            @Override
            public void handleMessage(Message message){
                // Any message, whatever its what code, dismisses the dialog.
                ProgressDialog progressDialog = this.mWeakProgressDialog.get();
                if(!Utils.isNull(progressDialog))
                    progressDialog.dismiss();
                super.handleMessage(message);
            }
        }

        return new ProgressHandler(progressDialog);

    }

    /**
     * Sizes the autocomplete list for API 31 and later. With more than 5 suggestions the height is
     * the root view's y position plus half of (root height minus dialog height), minus 12 dp in
     * pixels. With 5 or fewer the list wraps its content. For example, y 300, root 2000 and dialog
     * 800 give 300 + 600 = 900, less the 12 dp margin. Exceptions are logged and the height is
     * left as it was.
     */
    private static void updateDropDownHeight(final AutoCompleteTextView input_text, final View dlgView) {
        try {
            // Returns early when either view is null.
            if (Utils.isNullVarArgs(input_text, dlgView))
                return;

            int location = UIUtils.getViewYPos(dlgView.getRootView());
            int anchorPos = dlgView.getHeight();
            int screenHeight = dlgView.getRootView().getHeight();
            int dropDownHeight;
            // The count comes from the adapter set in showInputTextDialog, which is why this is
            // only wired when drop-down items were given.
            if (input_text.getAdapter().getCount() > 5)
                dropDownHeight = location + (screenHeight - anchorPos) / 2 - DisplayMetricsUtils.convertDpToPixel(12);
            else
                dropDownHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
            input_text.setDropDownHeight(dropDownHeight);
        } catch (Exception ex) {
            Log.e(TAG, "updateDropDownHeight: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }
    }

}
