/*
 * Shows the platform date picker preset to a given date and hands the picked day back through a
 * callback. The returned Date keeps the time of day at which the user confirms, with only year,
 * month and day taken from the picker.
 */
package valnovex.personalaccounting.utils;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

import valnovex.personalaccounting.utils.Utils;

public class DatePickerDialogUtils {

    /**
     * Passes a null first day, so the calendar keeps the locale's week start.
     */
    public static void show(final Date date, final Context context, final onSelected callback) {
        showDateDialog(date, null, context, callback);
    }

    /**
     * As show, with the calendar's weeks starting on firstDayOfWeek (a Calendar day, 1 = Sunday;
     * null keeps the locale's).
     */
    public static void showDateDialog(final Date date, final Integer firstDayOfWeek, final Context context, final onSelected callback) {
        final Calendar c = Calendar.getInstance();
        // date must not be null: Calendar.setTime reads it at once.
        c.setTime(date);

        DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // A fresh calendar keeps the current time of day. For example, picking 10 March at
                // 14:30 gives 10 March 14:30, with month value 2 since months count from 0.
                Calendar date = Calendar.getInstance();
                date.set(Calendar.YEAR, year);
                date.set(Calendar.MONTH, monthOfYear);
                date.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // Without a callback the dialog closes and the pick is dropped.
                if (!Utils.isNull(callback)) {
                    callback.onSelected(date.getTime());
                }
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        if (!Utils.isNull(firstDayOfWeek))
            datePickerDialog.getDatePicker().setFirstDayOfWeek(firstDayOfWeek);
        datePickerDialog.show();
    }

    public interface onSelected {
        void onSelected(Date date);
    }

}
