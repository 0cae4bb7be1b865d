package mobi.ixlarel.library.core.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTime {

    /**
     * Parses text in the given SimpleDateFormat pattern, in the default time zone.
     */
    public static Date toDate(String text, String format) throws ParseException {
        return new SimpleDateFormat(format, Locale.ENGLISH).parse(text);
    }
}
