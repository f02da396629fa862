package valnovex.personalaccounting.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One period (page) of the start screen and the widgets: from the start of its first day to the
 * end of its last day, with a title to show.
 */
public class PageItemContent implements Serializable {

    public PageItemContent(Date dateFrom, Date dateTo, String periodTitle) {
        mDateFrom = dateFrom;
        mDateTo = dateTo;
        mPeriodTitle = periodTitle;
    }

    private final Date mDateFrom;
    private final Date mDateTo;
    private String mPeriodTitle;

    public Date getDateFrom() {
        return mDateFrom;
    }
    public Date getDateTo() {
        return mDateTo;
    }
    public String getPeriodTitle() {
        return mPeriodTitle;
    }
    public void setPeriodTitle(String periodTitle) {
        mPeriodTitle = periodTitle;
    }
}
