package valnovex.personalaccounting.utils;

import java.text.DateFormat;
import java.util.Date;

public class DateUtils {

    public static String getShortTimeSimpleFormatted(Date date) {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
    }

}
