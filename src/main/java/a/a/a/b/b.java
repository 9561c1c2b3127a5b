package a.a.a.b;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Today's date, the value that lets the SDK info request run once a day.
 */
public class b {

    public static String a() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }
}
