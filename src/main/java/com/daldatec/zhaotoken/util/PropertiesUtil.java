/*
 * Reads and writes a Java Properties config file in the app's files directory. loadConfig and
 * saveConfig both use the same fixed path, and loadProperties falls back to built-in defaults when
 * the file is missing. The defaults are only returned, not written, so they reach disk only when a
 * caller passes them to saveConfig.
 */
package com.daldatec.zhaotoken.util;

import android.content.Context;
import android.util.Log;

import com.daldatec.zhaotoken.RApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Properties;

public class PropertiesUtil {

    /**
     * Built when the class first loads, so RApplication's context must already be available by
     * then.
     */
    private static String confPath = RApplication.getContext().getFilesDir().getPath() + "/zhaotoken.conf";

    public static Properties loadConfig(Context context) {
        return loadProperties(context, confPath);
    }

    public static Properties loadProperties(Context context, String path) {
        Properties properties = new Properties();
        try (FileInputStream s = new FileInputStream(path)) {
            properties.load(s);
        } catch (FileNotFoundException fnfe) {
            // No config file yet: fall back to default values
            Log.e("PropertiesUtil", "File not found :" + path + " , will create by default!");
            // The default login password is kept as the MD5 hex of the literal, matching what
            // CommonUtil.md5 produces for entered passwords.
            properties.setProperty("slot", "4");
            properties.setProperty("company_name", "");
            properties.setProperty("loginPassword", CommonUtil.md5("123456"));
            properties.setProperty("piancha", "0");
            fnfe.printStackTrace();
        } catch (Exception e) {
            // Any other read error is only logged, and the returned Properties holds whatever was
            // loaded before the failure, possibly nothing.
            e.printStackTrace();
        }
        return properties;
    }


    public static void saveProperties(Context context, String confPath, Properties properties) {
        try {
            File file = new File(confPath);
            if (!file.exists()) {
                file.createNewFile();
            }
            // Append is false, so each save replaces the whole file with the current properties.
            try (FileOutputStream out = new FileOutputStream(file, false)) {
                properties.store(out, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveConfig(Context context, Properties properties) {
        saveProperties(context, confPath, properties);
    }

}
