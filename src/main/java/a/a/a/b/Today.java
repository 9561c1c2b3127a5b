package a.a.a.b;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Today's date, the value that lets the SDK info request run once a day.
 */
public class Today {

    public static String date() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }
}
