/*
 * Static helpers: dp-to-pixel conversion using a display density that is read once and then
 * cached, the wall-clock time in milliseconds, and a lowercase hex MD5 digest of a string.
 */
package com.daldatec.zhaotoken.util;

import android.content.Context;

import com.daldatec.zhaotoken.RApplication;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CommonUtil {

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to nearest, e.g. 10 dp at density 2.625 gives
        // 26.25 + 0.5 = 26.75, cast to 26.
        return (int) (dp * getDensity() + 0.5f);
    }

    // Cached screen density, 0 until first read
    private static float density;

    public static float getDensity() {
        // Zero means not yet read, because a real display density is positive.
        if (density != 0) {
            return density;
        }
        density = RApplication.getContext().getResources().getDisplayMetrics().density;
        return density;
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public static String md5(String s) {
        if (s == null || s.length() == 0) {
            throw new IllegalArgumentException(
                    "String to encript cannot be null or zero length");
        }
        StringBuffer hexString = new StringBuffer();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the digest depends on that encoding
            // for non-ASCII input.
            md.update(s.getBytes());
            byte[] hash = md.digest();
            for (int i = 0; i < hash.length; i++) {
                // Bytes below 0x10 give one hex digit, so a leading zero keeps every byte at two
                // characters and a 16-byte digest at 32.
                if ((0xff & hash[i]) < 0x10) {
                    hexString.append("0"
                            + Integer.toHexString((0xFF & hash[i])));
                } else {
                    hexString.append(Integer.toHexString(0xFF & hash[i]));
                }
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hexString.toString();
    }
}
