/*
 * Collects a receipt's date, time, amount and three text fields, turns them into a query string
 * and passes it to FNSHelper to load the voucher. On success, the query string is returned to the
 * host activity and the screen closes. The date and time live in mCurrentDate, which changes only
 * through setDate, called by the date picker, the long click, the time picker and updateUI.
 * findVoucher checks the fields in order, saves them to Settings, builds the string and starts the
 * load. Because the values are saved before the load, updateUI can refill the form with the last
 * search the next time the view is created.
 */
package valnovex.personalaccounting.fragment;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.sanselan.util.Debug;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.fns.FNSHelper;
import valnovex.personalaccounting.model.Transaction;
import valnovex.personalaccounting.others.CurrencyHelper;
import valnovex.personalaccounting.utils.ActivityEnabledListener;
import valnovex.personalaccounting.utils.BaseFragment;
import valnovex.personalaccounting.utils.DatePickerDialogUtils;
import valnovex.personalaccounting.utils.DateUtils;
import valnovex.personalaccounting.utils.DecimalUtils;
import valnovex.personalaccounting.utils.EditTextHelper;
import valnovex.personalaccounting.utils.MessageUtils;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.TextViewHelperUIUtils;
import valnovex.personalaccounting.utils.Utils;
import valnovex.personalaccounting.utils.VibroUtils;

public class VoucherFindFragment extends BaseFragment {

    private static final String TAG = "VoucherFindFragment";
    /**
     * Key under which onTaskCompleted puts the query string into the result intent; it is prefixed
     * with TAG.
     */
    public static final String EXTRA_QR_BARCODE_DATA = TAG + ".EXTRA_QR_BARCODE_DATA";
    private ImageButton find_button;
    private ViewGroup date_frame_view;
    private ViewGroup find_frame_view;
    private TextView date_text_view;
    private TextView time_text_view;
    private EditText amount_edit_text;
    private EditText fn_edit_text;
    private EditText fd_edit_text;
    private EditText fp_edit_text;

    private VoucherFindFragment mThisForCallback = this;

	private Double mAmount;

    /**
     * Receipt date and time together; setDate is the only method that assigns it, and onCreateView
     * sets it before any picker can read it.
     */
    private Date mCurrentDate;

    public VoucherFindFragment() {
    }

    /**
     * The arguments bundle is empty; the fragment takes its starting values from Settings, not
     * from arguments.
     */
    public static VoucherFindFragment newInstance() {
        Bundle args = new Bundle();

        VoucherFindFragment fragment = new VoucherFindFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stops at the first field that fails and blinks only that field. Returns false only when a
     * check fails; it returns true even if the query string cannot be built or the later load
     * fails, because the load runs asynchronously. Both click listeners ignore the result.
     */
    private boolean findVoucher() {
        if (!checkAmountValue())
            return false;

        if (!checkEditTextValue(fn_edit_text))
            return false;

        if (!checkEditTextValue(fd_edit_text))
            return false;

        if (!checkEditTextValue(fp_edit_text))
            return false;

        // Values are saved before the request, so they are kept whether the load succeeds or
        // fails.
        Settings.get(getContext()).setFindVoucherDate(mCurrentDate);

        // The helper's value is used as a scale factor, so the amount is stored as a whole number
        // of minor units: with a factor of 100, an entry of 12.5 becomes 1250 and 99.999 rounds to
        // 10000.
        double fractionDigits = CurrencyHelper.getFractionDigitsAmountBaseCurrency(getContext());
        double amount = DecimalUtils.parseDouble(amount_edit_text.getText().toString());
        long amountRounded = Math.round(amount * fractionDigits);
        Settings.get(getContext()).setFindVoucherAmount(amountRounded);
        Settings.get(getContext()).setFindVoucherFN(fn_edit_text.getText().toString());
        Settings.get(getContext()).setFindVoucherFD(fd_edit_text.getText().toString());
        Settings.get(getContext()).setFindVoucherFP(fp_edit_text.getText().toString());

        // May be null when building fails; tryToLoadVoucherFromFNS then returns without doing
        // anything. A new, empty Transaction is passed along with it.
        String qrBarcodeData = generateQRBarcodeData();
        Transaction transaction = new Transaction();
        tryToLoadVoucherFromFNS(qrBarcodeData, transaction);

        return true;
    }

    /**
     * Builds "t=<yyyyMMdd>T<HHmm>00&s=<amount>&fn=..&i=..&fp=..&n=1". Seconds are always written
     * as 00, whatever mCurrentDate holds. The amount is rounded to the same scale as the saved
     * value and divided back, so the string matches what was stored. The fd field is sent under
     * the key "i", and n is fixed at 1.
     */
    private String generateQRBarcodeData() {
        try
        {
            StringBuilder qrData = new StringBuilder();
            qrData.append("t=")
                .append(new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(mCurrentDate))
                .append("T")
                .append(new SimpleDateFormat("HHmm", Locale.getDefault()).format(mCurrentDate)).append("00");
            qrData.append("&s=");
            double fractionDigits = CurrencyHelper.getFractionDigitsAmountBaseCurrency(getContext());
            double amount = DecimalUtils.parseDouble(amount_edit_text.getText().toString());
            long amountRounded = Math.round(amount * fractionDigits);
            // The locale's decimal separator is replaced with '.', so a device that formats the
            // amount with a comma still produces a dot in the string.
            qrData.append(DecimalUtils.getDecimalFormatWithoutGrouping()
                                        .format(amountRounded/fractionDigits)
                                        .replace(DecimalUtils.getDecimalSeparatorSymbolDefault(),'.'));
            qrData.append("&fn=").append(fn_edit_text.getText().toString());
            qrData.append("&i=").append(fd_edit_text.getText().toString());
            qrData.append("&fp=").append(fp_edit_text.getText().toString());
            qrData.append("&n=1");

            return qrData.toString();
        } catch (Exception e) {
            String errMsg = e.getMessage() + "\n" + Debug.getStackTrace(e);
            Log.e(TAG, errMsg);
            MessageUtils.showMessageBox(
                    getString(R.string.barcode_app_error_title),
                    errMsg,
                    R.mipmap.ic_error,
                    false,
                    getContext());
            return null;
        }
    }

    /**
     * After each edit, the watcher reapplies the decimal key listener and stores the parsed value
     * in mAmount; findVoucher parses the text again itself.
     */
    private TextWatcher mAmountTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            EditTextHelper.setKeyDecimalListener(amount_edit_text);
            mAmount = DecimalUtils.parseDouble(editable.toString());
        }
    };

    /**
     * Rejects NaN, infinite, zero and negative amounts, and highlights the field in red.
     */
    private boolean checkAmountValue() {
        double amount = DecimalUtils.parseDouble(amount_edit_text.getText().toString());
        if(Double.isNaN(amount) || Double.isInfinite(amount) || amount <= 0) {
            TextViewHelperUIUtils.blinkRedColor(amount_edit_text, getContext());
            return false;
        } else
            return true;
    }

    /**
     * Fails when StringUtils.isNullOrBlank flags the text, and highlights the field in red.
     */
    private boolean checkEditTextValue(EditText editText) {
        if (StringUtils.isNullOrBlank(editText.getText().toString())) {
            TextViewHelperUIUtils.blinkRedColor(editText, getContext());
            return false;
        }

        return true;
    }

    // region Lifecycle
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Order matters here: setDate writes to date_text_view and time_text_view, so it runs only
        // after both are found. updateUI fills every edit text, so it runs last.
        View v = inflater.inflate(R.layout.fragment_voucher_find, container, false);

        // The cast requires the host to be an AppCompatActivity; the title is set empty.
        Toolbar toolbar = v.findViewById(R.id.top_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(StringUtils.EMPTY_STRING);

        // The up arrow finishes the host activity once getAvailableActivity provides one.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        if (!Utils.isNull(activity))
                            activity.finish();
                    }
                });
            }
        });

        find_button = v.findViewById(R.id.find_button);
        find_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findVoucher();
            }
        });

        date_text_view = v.findViewById(R.id.date_text_view);
        date_frame_view = v.findViewById(R.id.date_frame_view);
        date_frame_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker supplies only year, month and day; the hour and minute are copied
                // from mCurrentDate. For example, if the current time is 14:30 and another day is
                // picked, the result is that day at 14:30.
                DatePickerDialogUtils.showDateDialog(mCurrentDate, Settings.get(getContext()).getFirstDayOfWeek(),
                        getContext(), new DatePickerDialogUtils.onSelected () {
                            @Override
                            public void onSelected(Date date) {
                                Calendar selectedDate = Calendar.getInstance();
                                selectedDate.setTime(date);
                                Calendar newDate = Calendar.getInstance();
                                newDate.setTime(mCurrentDate);
                                newDate.set(Calendar.YEAR, selectedDate.get(Calendar.YEAR));
                                newDate.set(Calendar.MONTH, selectedDate.get(Calendar.MONTH));
                                newDate.set(Calendar.DAY_OF_MONTH, selectedDate.get(Calendar.DAY_OF_MONTH));
                                setDate(newDate.getTime());
                            }
                        });
            }
        });
        // A long press resets to the present moment, including the current time; the initial value
        // is the start of today instead.
        date_frame_view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                setDate(Calendar.getInstance().getTime());
                return true;
            }
        });

        time_text_view = v.findViewById(R.id.time_text_view);
        time_text_view.setOnClickListener(new View.OnClickListener() {//dialog time
            @Override
            public void onClick(View view) {
                Calendar c = Calendar.getInstance();
                c.setTime(mCurrentDate);
                // The 24-hour picker opens at the current hour and minute. onTimeSet keeps the
                // date and sets only the hour and minute; the query string drops the seconds in
                // any case.
                TimePickerDialog dialog = new TimePickerDialog(
                        getContext(),
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {

                                Calendar c = Calendar.getInstance();
                                c.setTime(mCurrentDate);
                                c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                c.set(Calendar.MINUTE, minute);
                                setDate(c.getTime());
                            }
                        },
                        c.get(Calendar.HOUR_OF_DAY),
                        c.get(Calendar.MINUTE),
                        true);
                dialog.show();
            }
        });

        // Start of today, used until updateUI replaces it with the saved search date.
        Date currentDate = DateUtils.resetTimeToDateStart(Calendar.getInstance().getTime());
        setDate(currentDate);

        amount_edit_text = v.findViewById(R.id.amount_edit_text);
        amount_edit_text.addTextChangedListener(mAmountTextWatcher);
        fn_edit_text = v.findViewById(R.id.fn_edit_text);
        fd_edit_text = v.findViewById(R.id.fd_edit_text);
        fp_edit_text = v.findViewById(R.id.fp_edit_text);

        // Tapping this frame starts the same search as find_button.
        find_frame_view = v.findViewById(R.id.find_frame_view);
        find_frame_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findVoucher();
            }
        });

        updateUI();

        return v;
    }

    /**
     * Refills the form from Settings. The stored minor units are divided by the scale, so 1250
     * with a factor of 100 shows as 12.5.
     */
    @Override
    public void updateUI() {
        setDate(Settings.get(getContext()).getFindVoucherDate());
        long amount = Settings.get(getContext()).getFindVoucherAmount();
        double amountDecimal = amount / (double)CurrencyHelper.getFractionDigitsAmountBaseCurrency(getContext());
        // Only a positive amount is written, so a stored 0 leaves the field unchanged. The watcher
        // is detached while the text is set, so this programmatic fill does not trigger it.
        if (amountDecimal > 0) {
            amount_edit_text.removeTextChangedListener(mAmountTextWatcher);
            amount_edit_text.setText(DecimalUtils.getDecimalFormatWithoutGrouping().format(amountDecimal));
            amount_edit_text.addTextChangedListener(mAmountTextWatcher);
        }
        fn_edit_text.setText(Settings.get(getContext()).getFindVoucherFN());
        fd_edit_text.setText(Settings.get(getContext()).getFindVoucherFD());
        fp_edit_text.setText(Settings.get(getContext()).getFindVoucherFP());
    }

    /**
     * Updates the field and both labels together, keeping the labels in step with mCurrentDate;
     * call it only after the views are found.
     */
    private void setDate(Date date) {
        mCurrentDate = date;

        date_text_view.setText(DateUtils.getDateWithDayOfWeekFormatted(mCurrentDate));
        time_text_view.setText(DateUtils.getShortTimeSimpleFormatted(mCurrentDate));
    }

    /**
     * Skips a null or blank string and waits for an attached activity before calling FNSHelper.
     */
    private void tryToLoadVoucherFromFNS(String qrBarcodeData, Transaction transaction) {

        if (StringUtils.isNullOrBlank(qrBarcodeData))
            return;

        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(final FragmentActivity activity) {

                if (Utils.isNull(transaction))
                    return;

                // On success, the query string goes back to the caller as an OK result and the
                // screen closes. On failure, the only feedback is a short vibration; the form
                // stays open with its values already saved.
                FNSHelper.loadVoucherFromFNS(qrBarcodeData, transaction, false,
                        activity, new FNSHelper.OnCompleted() {
                            @Override
                            public void onTaskCompleted() {
                                Bundle bundle = new Bundle();
                                bundle.putSerializable(EXTRA_QR_BARCODE_DATA, qrBarcodeData);

                                Intent intent = new Intent().putExtras(bundle);
                                setActivityResultOKAndClose(intent);
                            }

                            @Override
                            public void onTaskFailed(String errMsg) {
                                VibroUtils.vibroShort(getContext());
                            }
                        });

            }
        });
    }

    // endregion

}
