package valnovex.personalaccounting.calendarview;

/**
 * Callback that adjusts how a single calendar DayView is shown.
 */
public interface CalendarCustomDayDecorator {

    /**
     * Decorate a day view.
     * @param dv will be the {@link DayView} to be decorated
     */
    void decorate(DayView dv);

}
