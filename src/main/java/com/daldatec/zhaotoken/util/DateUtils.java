/*
 * Gives the current moment, in the device's default time zone and locale, as minute-precision
 * text.
 */
package com.daldatec.zhaotoken.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    /**
     * 当前日期时间，如 2020-08-02 14:05
     */
    public static String formatNow() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }
}
