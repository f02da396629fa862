/*
 * Renders a month grid of 42 day cells (six rows of seven) for scheduled transactions, with a
 * title bar, a weekday header, a panel for the selected day and month totals for income, outcome
 * and balance. Nothing is drawn until a caller invokes the public updateCalendar(Date). That call
 * stores the shown month in mCurrentCalendar, relabels the header, rebuilds every cell with one
 * SchedulerTransactionDbHelper query per cell, and then reports onMonthChanged. selectDate then
 * saves the chosen date in Settings, clears the styling of lastSelectedDay, highlights the new
 * cell and reports onDateSelected with that cell's transactions. Arrow frames, cell clicks, the
 * title and the calendar button all lead into these two steps. The collapsed flag lives in
 * Settings; while it is set, the arrows move by one day instead of one month.
 */
package valnovex.personalaccounting.calendarview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.sanselan.util.Debug;

import valnovex.personalaccounting.FinanceHelper;
import valnovex.personalaccounting.R;
import valnovex.personalaccounting.Settings;
import valnovex.personalaccounting.database.DbSchema;
import valnovex.personalaccounting.database.scheduler_transactions.SchedulerTransactionDbHelper;
import valnovex.personalaccounting.model.SchedulerTransaction;
import valnovex.personalaccounting.others.CurrencyHelper;
import valnovex.personalaccounting.utils.DatePickerDialogUtils;
import valnovex.personalaccounting.utils.DateUtils;
import valnovex.personalaccounting.utils.DecimalUtils;
import valnovex.personalaccounting.utils.ListUtils;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.UIUtils;
import valnovex.personalaccounting.utils.Utils;
import valnovex.personalaccounting.utils.VibroUtils;

/**
 * Grid positions are numbered 1 to 42 from the top-left cell. The private helpers turn a date into
 * that index, then into a row id, and then into a column id inside that row.
 */
public class CalendarCustomView extends LinearLayout {
    private static final String TAG = CalendarCustomView.class.getSimpleName();

    private final Context mContext;

    private int calendarBackgroundColor;            //цвет фона календаря

    private int calendarTitleBackgroundColor;       //цвет фона заголовка календаря

    /**
     * Text color for the weekday header labels and for weekday cells of the shown month.
     */
    private int dayOfWeekTextColor;
    private int dayOfWeekTextWeekendColor;          //цвет шрифта в дне недели для выходных
    private int dayOfMonthTextColor;                //цвет шрифта в дне месяца
    /**
     * Holds a color, not a day number: markDayAsCurrentDay paints today's cell text with it.
     */
    private int currentDayOfMonth;
    private int selectedDayBackground;              //выбранная дата
    private int selectedDayTextColor;               //цвет шрифта в выбранной дате
    private int disabledDayBackgroundColor;         //день не в данном месяце
    private int disabledDayTextColor;               //цвет шрифта дня не в данном месяце
    private int weekLayoutBackgroundColor;          //цвет фона заголовка дней

    /**
     * Handles taps on cells of the shown month, so the grid needs no rebuild. It re-applies
     * today's color based on mCurrentCalendar's date, then moves the selection to the date bound
     * to the tapped cell.
     */
    private final View.OnClickListener mSameMonthDayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DayView dayView = view.findViewById(R.id.day_text_view);
            if (Utils.isNull(dayView)) {
                return;
            }
            // Passes the month calendar, not the tapped date, so this only recolors a cell when
            // mCurrentCalendar itself currently points at today.
            markDayAsCurrentDay(mCurrentCalendar);
            selectDate(dayView.getDate());
        }
    };

    /**
     * Handles taps on leading or trailing cells that belong to a neighbouring month. A tap with no
     * DayView or no bound date is ignored.
     */
    private final View.OnClickListener mAnotherMonthDayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DayView dayView = view.findViewById(R.id.day_text_view);

            if (!Utils.isNull(dayView) && !Utils.isNull(dayView.getDate())) {
                Date dateClickedOnAnotherMonth = dayView.getDate();

                // The month must be rebuilt first. Before the rebuild, selectDate would find no
                // cell for this date, because cell lookup is computed from the date's own month
                // layout.
                updateCalendar(dateClickedOnAnotherMonth);

                selectDate(dateClickedOnAnotherMonth);
            }
        }
    };

    private ViewGroup calendar_custom_layout;               //главный контейнер
    private ViewGroup calendar_body_frame_view;             //тело календаря с днями
    private ViewGroup calendar_title_frame_view;            //заголовок календаря
    private ImageView collapsed_state_image_view;    //картинка с минимизацией календаря
    private ViewGroup calendar_left_frame;                  //обработка пролистывания назад
    private ViewGroup calendar_right_frame;                 //обработка пролистывания вперед

    private ViewGroup day_of_week_frame_view;               // контейнер с днем недели и датой
    private TextView day_of_week_text_view;                 // день недели
    private TextView day_of_week_number_text_view;          // дата (число)
    private ImageButton day_of_week_calendar_button;        // календарик

    private ViewGroup total_amounts_frame;                  // контейнер с итоговыми суммами
    private TextView total_income_text_view;                // итоговая сумма прихода
    private TextView total_outcome_text_view;               // итоговая сумма расхода
    private TextView total_balance_text_view;               // итоговый баланс

    /**
     * Date whose month is shown. incrementPeriod also moves this same instance and passes it back
     * to updateCalendar, so it is shared, not copied. It is null until the first updateCalendar
     * call.
     */
    private Calendar mCurrentCalendar;
    private Typeface customTypeface;
    /**
     * Passed to every DayView.bind during a rebuild; the default is null.
     */
    private List<CalendarCustomDayDecorator> decorators = null;

    /**
     * Previous selection. selectDate reads it to undo that cell's highlight before overwriting it.
     * In collapsed mode it is also the base for day stepping.
     */
    private Date lastSelectedDay;
    /**
     * Used by every index calculation. initializeCalendar replaces this default with the value
     * from Settings.
     */
    private int firstDayOfWeek = Calendar.SUNDAY;           //первый день недели

    /**
     * When false, cells of neighbouring months have their DayView hidden. That also hides the
     * sixth row when its first cell is one of them.
     */
    private boolean isOverflowDateVisible = true;

    private OnCalendarCustomListener mCalendarListener;

    public CalendarCustomView(Context context) {
        this(context, null);
    }

    /**
     * Reads style attributes, inflates the layout and applies the saved collapsed state. No month
     * is drawn yet, so the grid stays empty until updateCalendar(Date) is called.
     */
    public CalendarCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        getAttributes(attrs);
        initializeCalendar();
    }

    /**
     * Restores the normal background and the weekday or weekend text color of a previously
     * selected cell. It then reapplies the "today" color if that date is today. A date outside the
     * shown month has no cell in the grid, which was rebuilt without its styling.
     */
    private void clearDayOfTheMonthStyle(Date date) {
        // A date in another month has no cell in the current grid; an absent previous selection or
        // an absent shown month leaves nothing to restore.
        if (Utils.isNull(date) || Utils.isNull(mCurrentCalendar) || !DateUtils.isSameMonth(date, mCurrentCalendar.getTime())) {
            return;
        }

        final Calendar lastCalendar = getTodayCalendar();
        lastCalendar.setFirstDayOfWeek(getFirstDayOfWeek());
        lastCalendar.setTime(date);

        View flatFrameViewOfLastCalendar = getDayOfMonthFrameView(lastCalendar);

        if (!Utils.isNull(flatFrameViewOfLastCalendar)) {
            flatFrameViewOfLastCalendar.setBackgroundColor(calendarBackgroundColor);
        }

        DayView dayView = getDayOfMonthText(lastCalendar);
        if (!Utils.isNull(dayView)) {
            int color = DateUtils.isWeekendDate(lastCalendar) ? dayOfWeekTextWeekendColor : dayOfWeekTextColor;
            dayView.setTextColor(color);
        }


        // Today's color must win over the plain weekday color just set, so it is applied last.
        Calendar tmpCalendar = Calendar.getInstance();
        tmpCalendar.setTime(date);
        markDayAsCurrentDay(tmpCalendar);
    }

    /**
     * Turns a stored integer amount into display text. It divides by the base-currency divisor
     * from CurrencyHelper and negates the value for OUTCOME, so with a divisor of 100, 12345
     * OUTCOME becomes -123.45 before formatting with the base currency symbol. Any exception,
     * including unboxing a null amount, is logged and yields an empty string.
     */
    private String formatAmountLongAsString(Long amount, Integer direction, boolean bShowHeadOperationPrefix) {
        String resultStr = StringUtils.EMPTY_STRING;
        try {
            double dblAmount = amount;
            dblAmount = dblAmount / CurrencyHelper.getFractionDigitsAmountBaseCurrency(getContext());
            int nSign = 1;
            if (DbSchema.OUTCOME.equals(direction)) {
                nSign = -1;
            }
            dblAmount *= nSign;
            int fractionDigits = CurrencyHelper.getFractionDigitsBaseCurrency(getContext());
            String currencySymbol = CurrencyHelper.getCurrSymbolByCurrId(CurrencyHelper.getBaseCurrID(getContext()), getContext());
            resultStr = DecimalUtils.formatIntegerOrDecimalDependsOfAmount(dblAmount, fractionDigits, currencySymbol, bShowHeadOperationPrefix, false, getContext());
        }
        catch (Exception ex) {
            Log.e(TAG, "formatAmountLongAsString: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }
        return resultStr;
    }

    /**
     * Each getColor falls back to the named color resource when the attribute is absent from the
     * XML or the style.
     */
    private void getAttributes(AttributeSet attrs) {
        // read attributes (by index in the CustomCalendarView styleable) and set defaults
        TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.CustomCalendarView, 0, 0);

        calendarBackgroundColor = typedArray.getColor(
                0,
                getResources().getColor(R.color.calendar_background));

        calendarTitleBackgroundColor = typedArray.getColor(
                9,
                getResources().getColor(R.color.calendar_background));

        dayOfWeekTextColor = typedArray.getColor(
                3,
                getResources().getColor(R.color.calendar_text));

        dayOfWeekTextWeekendColor = typedArray.getColor(
                4,
                getResources().getColor(R.color.calendar_text_weekend));

        dayOfMonthTextColor = typedArray.getColor(
                2,
                getResources().getColor(R.color.calendar_text));

        selectedDayTextColor = typedArray.getColor(
                8,
                getResources().getColor(R.color.calendar_text_selected));

        weekLayoutBackgroundColor = typedArray.getColor(
                10,
                getResources().getColor(R.color.calendar_background));

        disabledDayBackgroundColor = typedArray.getColor(
                5,
                getResources().getColor(R.color.calendar_day_disabled_background_color));

        disabledDayTextColor = typedArray.getColor(
                6,
                getResources().getColor(R.color.calendar_day_disabled_text_color));

        selectedDayBackground = typedArray.getColor(
                7,
                getResources().getColor(R.color.calendar_selected_day_background));

        currentDayOfMonth = typedArray.getColor(
                1,
                getResources().getColor(R.color.calendar_current_day_of_month));

        // After recycle the array goes back to the framework pool, so no read may follow this
        // line.
        typedArray.recycle();

    }

    /**
     * Converts a date to its 1-based grid cell: the day of month plus the number of leading cells
     * before day 1. For example, with day 1 in column 3 the offset is 2, so the 15th lands on cell
     * 17.
     */
    private int getDayIndexByDate(Calendar calendar) {
        int currentDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        int monthOffset = getMonthOffset(calendar);
        return currentDayOfMonth + monthOffset;
    }

    /**
     * Finds the cell's row by id in the shown layout, then the cell inside that row. It returns
     * null when either lookup fails, for instance when the index is out of range.
     */
    private View getDayOfMonthFrameView(Calendar calendar) {
        int dayOfMonth = getDayIndexByDate(calendar);

        View monthFrameView = calendar_custom_layout.findViewById(getWeekMonthResId(dayOfMonth));

        if (Utils.isNull(monthFrameView)) {
            return null;
        }

        // Column ids repeat in every row, so searching inside the row is what makes the cell
        // unique.
        return monthFrameView.findViewById(getDayResId(dayOfMonth));
    }

    private DayView getDayOfMonthText(Calendar calendar) {
        View flatFrameView = getDayOfMonthFrameView(calendar);

        if (Utils.isNull(flatFrameView)) {
            return null;
        }

        return flatFrameView.findViewById(R.id.day_text_view);
    }

    /**
     * Maps a grid index to its column: remainders 1 to 6 give day1 to day6 and 0 gives day7, so
     * cell 17 is day3 and cell 14 is day7. A negative index yields -1.
     */
    private Integer getDayResId(int dayIndex) {
        switch (dayIndex % 7) {
            case 1:
                return R.id.day1;
            case 2:
                return R.id.day2;
            case 3:
                return R.id.day3;
            case 4:
                return R.id.day4;
            case 5:
                return R.id.day5;
            case 6:
                return R.id.day6;
            case 0:
                return R.id.day7;
            default:
                return -1;
        }
    }

    /**
     * Number of cells before day 1 of the month: the column of the 1st minus one. It works on a
     * copy so the caller's calendar is left unchanged.
     */
    private int getMonthOffset(Calendar calendar) {
        Calendar instance = Calendar.getInstance();
        instance.setFirstDayOfWeek(getFirstDayOfWeek());
        instance.setTime(calendar.getTime());
        instance.set(Calendar.DAY_OF_MONTH, 1);
        int currentWeekDay = getWeekDayIndex(instance.get(Calendar.DAY_OF_WEEK), instance);
        return currentWeekDay - 1;
    }

    /**
     * Fresh calendar for now, in the configuration locale and with this view's first weekday.
     * Callers overwrite its time, so it mainly supplies those settings.
     */
    private Calendar getTodayCalendar() {
        Calendar today = Calendar.getInstance(mContext.getResources().getConfiguration().locale);
        today.setFirstDayOfWeek(getFirstDayOfWeek());
        return today;
    }

    /**
     * Converts a Calendar weekday constant into a 1 to 7 column relative to the calendar's first
     * weekday. With Monday first: Monday gives 8-2+2=8, wrapped to 1; Sunday gives 8-2+1=7. With
     * Sunday first, Sunday gives 8, wrapped to 1.
     */
    private int getWeekDayIndex(int weekDay, Calendar calendar) {
        int index = 7 - calendar.getFirstDayOfWeek() + 1;
        index = index + weekDay;
        if (index > 7) {
            index = index - 7;
        }
        return index;
    }

    /**
     * Rows hold seven consecutive indices: 1 to 7 is row 1, and so on up to 36 to 42 for row 6.
     * Anything else yields -1.
     */
    private Integer getWeekMonthResId(int dayIndex) {
        if (dayIndex >= 1 && dayIndex <= 7) {
            return R.id.calendar_week_1;
        } else if (dayIndex >= 8 && dayIndex <= 14) {
            return R.id.calendar_week_2;
        } else if (dayIndex >= 15 && dayIndex <= 21) {
            return R.id.calendar_week_3;
        } else if (dayIndex >= 22 && dayIndex <= 28) {
            return R.id.calendar_week_4;
        } else if (dayIndex >= 29 && dayIndex <= 35) {
            return R.id.calendar_week_5;
        } else if (dayIndex >= 36 && dayIndex <= 42) {
            return R.id.calendar_week_6;
        } else {
            return -1;
        }
    }

    /**
     * Header label id for a column from getWeekDayIndex. Values outside 1 to 7 yield -1.
     */
    private Integer getWeekTitleResId(int weekDay) {
        switch (weekDay) {
            case 1:
                return R.id.dayOfWeek1;
            case 2:
                return R.id.dayOfWeek2;
            case 3:
                return R.id.dayOfWeek3;
            case 4:
                return R.id.dayOfWeek4;
            case 5:
                return R.id.dayOfWeek5;
            case 6:
                return R.id.dayOfWeek6;
            case 7:
                return R.id.dayOfWeek7;
        }
        return -1;
    }


    /**
     * Wires all fixed views and listeners once. It ends by loading the first weekday and the
     * collapsed state from Settings.
     */
    private void initializeCalendar() {
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // With attachToRoot true, inflate returns the root, so calendar_custom_layout is this view
        // itself, now holding the inflated children.
        calendar_custom_layout = (ViewGroup) layoutInflater.inflate(R.layout.calendar_custom_layout, this, true);

        calendar_title_frame_view = calendar_custom_layout.findViewById(R.id.calendar_title_frame_view);
        collapsed_state_image_view = calendar_custom_layout.findViewById(R.id.collapsed_state_image_view);
        calendar_body_frame_view = calendar_custom_layout.findViewById(R.id.calendar_body_frame_view);

        day_of_week_frame_view = calendar_custom_layout.findViewById(R.id.day_of_week_frame_view);
        day_of_week_text_view = calendar_custom_layout.findViewById(R.id.day_of_week_text_view);
        day_of_week_number_text_view = calendar_custom_layout.findViewById(R.id.day_of_week_number_text_view);
        day_of_week_calendar_button = calendar_custom_layout.findViewById(R.id.day_of_week_calendar_button);

        total_amounts_frame = calendar_custom_layout.findViewById(R.id.total_amounts_frame);
        total_income_text_view = calendar_custom_layout.findViewById(R.id.total_income_text_view);
        total_outcome_text_view = calendar_custom_layout.findViewById(R.id.total_outcome_text_view);
        total_balance_text_view = calendar_custom_layout.findViewById(R.id.total_balance_text_view);

        day_of_week_calendar_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStandardCalendarDialog();
            }
        });

        // A long press jumps to today: it rebuilds today's month and selects today.
        day_of_week_calendar_button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                VibroUtils.vibroShort(getContext());
                Date todayDate = Calendar.getInstance().getTime();
                updateCalendar(todayDate);
                selectDate(todayDate);
                return true;
            }
        });



        calendar_left_frame = calendar_custom_layout.findViewById(R.id.calendar_left_frame);
        calendar_right_frame = calendar_custom_layout.findViewById(R.id.calendar_right_frame);

        // Arrow frames step back or forward; incrementPeriod decides whether a step is a day or a
        // month.
        calendar_left_frame.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                incrementPeriod(-1);
            }
        });

        calendar_right_frame.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                incrementPeriod(1);
            }
        });

        // Must be set before the first updateCalendar, because every index calculation reads it.
        setFirstDayOfWeek(Settings.get(getContext()).getFirstDayOfWeek());

        // Applies the persisted collapsed state so the body is hidden from the start if it was
        // collapsed.
        updateCollapsedUI();
    }

    /**
     * Rebinds all 42 cells for the month of mCurrentCalendar and recomputes the month totals.
     * Requires mCurrentCalendar to be set. Only cells of the shown month add to the totals. Cells
     * of neighbouring months are still bound and queried, but they are dimmed and their taps
     * switch months.
     */
    private void initializeDaysInCalendar() {
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.setTime(mCurrentCalendar.getTime());
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.setFirstDayOfWeek(getFirstDayOfWeek());
        int currentWeekDay = getWeekDayIndex(cal.get(Calendar.DAY_OF_WEEK), cal);
        int maxDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        Calendar clonedCalendar = (Calendar) cal.clone();
        // Step back from the 1st to the date of grid cell 1. With the 1st in column 3, this begins
        // two days before it, in the previous month.
        clonedCalendar.add(Calendar.DAY_OF_MONTH, -(currentWeekDay - 1));
        // Cells after the month's last day. For a 30-day month starting in column 1: 42-(30+0)=12,
        // which fills the whole sixth row.
        int nextMonthOverflowDays = 42 - (maxDays + currentWeekDay - 1);


        Long totalIncome = 0L;
        Long totalOutcome = 0L;
        for (int i = 1; i <= 42; i++) {
            View flatFrameView = calendar_custom_layout.findViewById(getWeekMonthResId(i));
            if (Utils.isNull(flatFrameView)) {
                continue;
            }

            ViewGroup dayFrameViewGroup = flatFrameView.findViewById(getDayResId(i));
            if (Utils.isNull(dayFrameViewGroup)) {
                continue;
            }

            DayView dayView = dayFrameViewGroup.findViewById(R.id.day_text_view);
            ViewGroup contentFrameViewGroup = dayFrameViewGroup.findViewById(R.id.day_content_frame);

            if (Utils.isNullVarArgs(dayView, contentFrameViewGroup)) {
                continue;
            }

            // One database query per cell, so each rebuild makes 42 queries.
            List<SchedulerTransaction> schedulerTransactions = SchedulerTransactionDbHelper.get(getContext()).getCalendarSchedulerTransactionsByDate(clonedCalendar.getTime());
            // Clears the previous listener first, so a cell whose lookups fail later keeps no
            // stale handler.
            dayFrameViewGroup.setOnClickListener(null);
            dayView.bind(clonedCalendar.getTime(), getDecorators(), schedulerTransactions);
            dayView.setVisibility(View.VISIBLE);

            if (getCustomTypeface() != null) {
                dayView.setTypeface(getCustomTypeface());
            }

            // Compared against cal, which stays on the 1st of the shown month, while
            // clonedCalendar walks through the grid.
            if (DateUtils.isSameMonth(cal, clonedCalendar)) {
                dayFrameViewGroup.setAlpha(1);
                dayFrameViewGroup.setOnClickListener(mSameMonthDayClickListener);
                dayFrameViewGroup.setBackgroundColor(calendarBackgroundColor);
                int dayWeekTextColor = DateUtils.isWeekendDate(clonedCalendar.getTime()) ? dayOfWeekTextWeekendColor : dayOfWeekTextColor;
                dayView.setTextColor(dayWeekTextColor);
                markDayAsCurrentDay(clonedCalendar);

                // Summed per direction across same-month cells only; the totals are Long values in
                // stored units.
                totalIncome += SchedulerTransaction.getTotalAmount(schedulerTransactions, DbSchema.INCOME);
                totalOutcome += SchedulerTransaction.getTotalAmount(schedulerTransactions, DbSchema.OUTCOME);

            } else {
                dayFrameViewGroup.setAlpha(0.3f);
                dayFrameViewGroup.setOnClickListener(mAnotherMonthDayClickListener);

                dayFrameViewGroup.setBackgroundColor(disabledDayBackgroundColor);
                dayView.setTextColor(disabledDayTextColor);
                // With overflow dates shown, only the last row is checked. If seven or more
                // trailing days belong to the next month, the whole sixth row is next-month
                // filler, so its cells are hidden.
                if (!isOverflowDateVisible()) {
                    dayView.setVisibility(View.GONE);
                } else {
                    if (i >= 36) { //последняя строка
                        // For example, 12 overflow days give 12/7≈1.71, which is at least 1, so
                        // cells 36 to 42 are hidden. With 5 overflow days (0.71), they stay
                        // visible.
                        float weeks = nextMonthOverflowDays/7f;
                        if (weeks >= 1) {
                            dayView.setVisibility(View.GONE);
                        }
                    }
                }
            }

            dayView.decorate();

            updateFlexFrameDayUI(contentFrameViewGroup, schedulerTransactions);

            clonedCalendar.add(Calendar.DATE, 1);

        }

        // The sixth row's visibility follows its first cell. If that DayView was hidden above, the
        // whole row collapses; otherwise the row is shown.
        ViewGroup monthFrameView = calendar_custom_layout.findViewById(R.id.calendar_week_6);

        ViewGroup flatFrameView = monthFrameView.findViewById(getDayResId(36)); //первая колонка последней строки
        if (!Utils.isNull(flatFrameView)) {
            DayView dayView = flatFrameView.findViewById(R.id.day_text_view);
            if (!Utils.isNull(dayView)) {
                monthFrameView.setVisibility(dayView.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
            }
        }

        // The totals frame appears when either sum is non-zero.
        UIUtils.setVisibility(total_amounts_frame, (totalIncome != 0 || totalOutcome != 0));

        String incomeText = formatAmountLongAsString(totalIncome, DbSchema.INCOME, true);
        UIUtils.setText(total_income_text_view, incomeText);
        UIUtils.setVisibility(total_income_text_view, totalIncome != 0);

        String outcomeText = formatAmountLongAsString(totalOutcome, DbSchema.OUTCOME, true);
        UIUtils.setText(total_outcome_text_view, outcomeText);
        UIUtils.setVisibility(total_outcome_text_view, totalOutcome != 0);

        // Formatted with INCOME so the sign is not flipped: income 500 minus outcome 800 shows as
        // -300, and the text turns red below.
        String balanceText = formatAmountLongAsString(totalIncome - totalOutcome, DbSchema.INCOME, false);
        UIUtils.setText(total_balance_text_view, balanceText);
        // The balance line only appears when both income and outcome are non-zero.
        UIUtils.setVisibility(total_balance_text_view, (totalIncome != 0 && totalOutcome != 0));
        // Resets to the default color first, so a red color from a previous negative month does
        // not carry over.
        UIUtils.setTextColor(total_balance_text_view, UIUtils.getDefaultTextColor(getContext()));
        if (totalIncome - totalOutcome < 0) {
            UIUtils.setTextColorRes(total_balance_text_view, R.color.outcome_red_color, getContext());
        }

    }

    /**
     * Labels the seven header columns in the order set by the first weekday of mCurrentCalendar,
     * which must already be set.
     */
    private void initializeWeekLayout() {
        View weekLayout = calendar_custom_layout.findViewById(R.id.weekLayout);
        weekLayout.setBackgroundColor(weekLayoutBackgroundColor);
        DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
        // The short-weekday array is indexed by the Calendar weekday constants, starting at 1,
        // with an empty slot at index 0. That is why the loop starts at 1.
        String[] weekDays = dfs.getShortWeekdays();
        for (int i = 1; i < weekDays.length; i++) {
            String weekDay = weekDays[i];

            // Places each weekday name in its column. With Monday first, Monday's label goes to
            // dayOfWeek1 and Sunday's to dayOfWeek7.
            Integer tv_resid = getWeekTitleResId(getWeekDayIndex(i, mCurrentCalendar));
            TextView textView = weekLayout.findViewById(tv_resid);

            if (Utils.isNull(textView)) {
                continue;
            }

            textView.setText(StringUtils.capitalize(weekDay));
            textView.setTextColor(dayOfWeekTextColor);

            if (getCustomTypeface() != null) {
                textView.setTypeface(getCustomTypeface());
            }
        }
    }

    /**
     * Shows one per-day total in its TextView, colored by direction via FinanceHelper. A zero
     * total returns early and leaves the view as the caller left it, which is hidden.
     */
    private void setSchedulerAmountTotalTextView(Long nTotalAmount, Integer direction, TextView textView) {
        if (nTotalAmount == 0 || Utils.isNull(textView)) {
            return;
        }

        UIUtils.setVisibility(textView, true);
        // Transfers are formatted without the leading operation prefix that income and outcome
        // get.
        String amountText = formatAmountLongAsString(nTotalAmount, direction, !DbSchema.TRANSFER.equals(direction));
        textView.setText(amountText);
        int amountForegroundColor = ContextCompat.getColor(getContext(),
                FinanceHelper.getAmountColorResInt(direction, nTotalAmount, null));
        textView.setTextColor(amountForegroundColor);
    }

    /**
     * Opens a date picker seeded from the saved selected date and first weekday. A picked date
     * rebuilds that month and selects it, and a null result is ignored.
     */
    private void showStandardCalendarDialog() {
        DatePickerDialogUtils.showDateDialog(Settings.get(getContext()).getCalendarSelectedDate(),
                Settings.get(getContext()).getFirstDayOfWeek(),
                getContext(), new DatePickerDialogUtils.onSelected() {
                    @Override
                    public void onSelected(Date selectedDate) {
                        if (Utils.isNull(selectedDate)) {
                            return;
                        }
                        updateCalendar(selectedDate);
                        selectDate(selectedDate);
                    }
                });
    }

    private void storeLastValues(Date lastSelectedDay) {
        this.lastSelectedDay = lastSelectedDay;
    }

    /**
     * Makes the given calendar the shown month and redraws everything that depends on it. It hides
     * the selected-day panel, so callers follow it with selectDate when a selection should appear.
     */
    private void updateCalendar(Calendar currentCalendar) {
        // Stores the caller's instance itself, so later changes to that object change the shown
        // month.
        mCurrentCalendar = currentCalendar;

        mCurrentCalendar.setFirstDayOfWeek(getFirstDayOfWeek());

        calendar_title_frame_view.setBackgroundColor(calendarTitleBackgroundColor);

        // Listeners are set again on each call, replacing the previous ones. A tap toggles the
        // collapsed state and rebuilds to the saved selected date's month if needed. It then
        // reselects that date, because the rebuild cleared the highlight.
        calendar_title_frame_view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean bIsCollapsed = isCollapsed();

                setCollapsed(!bIsCollapsed);

                Date selectedDate = Settings.get(getContext()).getCalendarSelectedDate();
                // A rebuild is only needed when the saved selection lies outside the shown month;
                // otherwise its cell already exists.
                if (Utils.isNull(mCurrentCalendar) || (!DateUtils.isSameMonth(selectedDate, mCurrentCalendar.getTime()))) {
                    updateCalendar(selectedDate);
                }

                selectDate(selectedDate);
                updateCollapsedUI();
            }
        });

        calendar_title_frame_view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showStandardCalendarDialog();
                return true;
            }
        });


        TextView title = calendar_custom_layout.findViewById(R.id.dateTitle);
        title.setText(StringUtils.capitalize(DateUtils.getMonthAndYearFormatted(mCurrentCalendar.getTime())));

        initializeWeekLayout();

        // Hidden here because the grid is rebuilt unselected; selectDate shows the panel again
        // once it finds a cell.
        UIUtils.setVisibility(day_of_week_frame_view, false);

        initializeDaysInCalendar();

        // Notified after the grid is rebuilt, so the listener sees the new month already drawn.
        if (!Utils.isNull(mCalendarListener)) {
            mCalendarListener.onMonthChanged(mCurrentCalendar.getTime());
        }
    }

    /**
     * Shows or hides the grid body from the collapsed flag in Settings; the indicator is selected
     * while expanded.
     */
    private void updateCollapsedUI() {
        if (Utils.isNull(calendar_body_frame_view)) {
            return;
        }
        calendar_body_frame_view.setVisibility(isCollapsed() ? View.GONE : View.VISIBLE);
        collapsed_state_image_view.setSelected(!isCollapsed());
    }

    /**
     * Fills a cell's income, outcome and transfer amount views from its transactions. The work is
     * posted to the cell's message queue, so it runs after the current rebuild pass finishes.
     */
    private void updateFlexFrameDayUI(final ViewGroup day_content_frame, final List<SchedulerTransaction> schedulerTransactions) {
        if (Utils.isNull(getContext()) || Utils.isNull(day_content_frame)) {
            return;
        }
        day_content_frame.post(new Runnable() {
            @Override
            public void run() {
                TextView income_amount_text_view = day_content_frame.findViewById(R.id.income_amount_text_view);
                TextView outcome_amount_text_view = day_content_frame.findViewById(R.id.outcome_amount_text_view);
                TextView transfer_amount_text_view = day_content_frame.findViewById(R.id.transfer_amount_text_view);

                // Every amount view is hidden first, so a cell reused for another date keeps no
                // amounts from before. An empty or null list stops here with all three hidden.
                UIUtils.setVisibility(income_amount_text_view, false);
                UIUtils.setVisibility(outcome_amount_text_view, false);
                UIUtils.setVisibility(transfer_amount_text_view, false);

                if (ListUtils.isEmpty(schedulerTransactions)) {
                    return;
                }

                // Keeps the cell's transactions as its tag; this only happens for a non-empty
                // list.
                day_content_frame.setTag(schedulerTransactions);

                long nTotalIncomeAmount = 0;
                long nTotalOutcomeAmount = 0;
                long nTotalTransferAmount = 0;

                // Transactions whose direction is none of the three constants are not counted.
                for (SchedulerTransaction schedulerTransaction : schedulerTransactions) {
                    if (DbSchema.INCOME.equals(schedulerTransaction.getDirection())) {
                        nTotalIncomeAmount += schedulerTransaction.getAmount();
                    } else if (DbSchema.OUTCOME.equals(schedulerTransaction.getDirection())) {
                        nTotalOutcomeAmount += schedulerTransaction.getAmount();
                    } else if (DbSchema.TRANSFER.equals(schedulerTransaction.getDirection())) {
                        nTotalTransferAmount += schedulerTransaction.getAmount();
                    }
                }

                setSchedulerAmountTotalTextView(nTotalIncomeAmount, DbSchema.INCOME, income_amount_text_view);
                setSchedulerAmountTotalTextView(nTotalOutcomeAmount, DbSchema.OUTCOME, outcome_amount_text_view);
                setSchedulerAmountTotalTextView(nTotalTransferAmount, DbSchema.TRANSFER, transfer_amount_text_view);
            }
        });
    }

    public Typeface getCustomTypeface() {
        return customTypeface;
    }

    public List<CalendarCustomDayDecorator> getDecorators() {
        return decorators;
    }

    public int getFirstDayOfWeek() {
        return firstDayOfWeek;
    }

    /**
     * While collapsed, moves the selection by value days from lastSelectedDay, rebuilding the
     * month around it. While expanded, moves the shown month by value months without selecting
     * anything.
     */
    public void incrementPeriod(int value) {
        if (isCollapsed()) {
            Calendar cal = Calendar.getInstance(Locale.getDefault());
            // Relies on lastSelectedDay having been set by an earlier selectDate.
            cal.setTime(lastSelectedDay);
            cal.add(Calendar.DATE, value);
            updateCalendar(cal);
            selectDate(cal.getTime());
        } else {
            if (Utils.isNull(mCurrentCalendar)) {
                return;
            }
            // Calendar.add clamps the day of month, so 31 January plus one month becomes the last
            // day of February. The shared instance is changed in place and passed back.
            mCurrentCalendar.add(Calendar.MONTH, value);
            updateCalendar(mCurrentCalendar);
        }
    }

    /**
     * Read from Settings each time, so the state persists and is the same for every instance.
     * Without a context it reports expanded.
     */
    public boolean isCollapsed() {
        if (Utils.isNull(getContext())) {
            return false;
        }
        return Settings.get(getContext()).isCalendarBodyCollapsed();
    }

    public boolean isOverflowDateVisible() {
        return isOverflowDateVisible;
    }

    /**
     * Recolors today's cell text and leaves other dates untouched. It must run after a cell's
     * regular color is set, or that color would replace it.
     */
    public void markDayAsCurrentDay(Calendar currentCalendar) {
        if (Utils.isNull(currentCalendar)) {
            return;
        }
        if (DateUtils.isToday(currentCalendar)) {
            DayView currentDayOfMonth = getDayOfMonthText(currentCalendar);
            currentDayOfMonth.setTextColor(this.currentDayOfMonth);
        }
    }

    /**
     * Selection is saved to Settings even when the date has no cell in the shown month. In that
     * case nothing is highlighted, the panel stays hidden and no listener call is made.
     */
    public void selectDate(Date date) {
        Settings.get(getContext()).setCalendarSelectedDate(date);

        Calendar currentCalendar = getTodayCalendar();
        currentCalendar.setFirstDayOfWeek(getFirstDayOfWeek());
        currentCalendar.setTime(date);

        // The previous cell must be cleared before storeLastValues replaces lastSelectedDay, or
        // its highlight could no longer be found.
        clearDayOfTheMonthStyle(lastSelectedDay);

        storeLastValues(date);

        View flatFrameViewOfCurrentCalendar = getDayOfMonthFrameView(currentCalendar);

        if (!Utils.isNull(flatFrameViewOfCurrentCalendar)) {
            flatFrameViewOfCurrentCalendar.setBackgroundColor(selectedDayBackground);
        }

        // Hidden up front so the panel only shows when a cell for the date exists in the grid.
        day_of_week_frame_view.setVisibility(View.GONE);

        DayView dayView = getDayOfMonthText(currentCalendar);
        if (!Utils.isNull(dayView)) {
            dayView.setTextColor(selectedDayTextColor);

            day_of_week_frame_view.setVisibility(View.VISIBLE);
            day_of_week_text_view.setText(DateUtils.getWeekDayTitle(date));
            day_of_week_number_text_view.setText(dayView.getText());

            if (!Utils.isNull(mCalendarListener)) {
                // Passes the transactions already bound to the cell, so no new query is made.
                mCalendarListener.onDateSelected(date, dayView.getSchedulerTransactions());
            }
        }
    }

    public void setCalendarListener(OnCalendarCustomListener calendarListener) {
        mCalendarListener = calendarListener;
    }

    /**
     * Only stores the flag; updateCollapsedUI must run for the body to change.
     */
    public void setCollapsed(boolean bCollapsed) {
        Settings.get(getContext()).setCalendarBodyCollapsed(bCollapsed);
    }

    public void setCustomTypeface(Typeface customTypeface) {
        this.customTypeface = customTypeface;
    }

    public void setDecorators(List<CalendarCustomDayDecorator> decorators) {
        this.decorators = decorators;
    }

    /**
     * Takes effect at the next updateCalendar, which recomputes the header and grid.
     */
    public void setFirstDayOfWeek(int firstDayOfWeek) {
        this.firstDayOfWeek = firstDayOfWeek;
    }

    /**
     * Like the decorators and typeface setters, this is only applied during the next grid rebuild.
     */
    public void setShowOverflowDate(boolean showOverflowDate) {
        isOverflowDateVisible = showOverflowDate;
    }

    /**
     * Entry point for drawing a month: wraps the date in a default-locale calendar and rebuilds
     * the grid for that date's month.
     */
    public void updateCalendar(Date date) {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTime(date);
        updateCalendar(calendar);
    }

}
