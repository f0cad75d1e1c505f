/*
 * Keeps user tokens and settings in a Properties object loaded through PropertiesUtil, and derives
 * time-based six-character codes from them. Tokens live in the tokens map and are written back as
 * "token_key_N" entries of the form name@key after every change. Settings such as the period under
 * "slot", the offset under "piancha" and the selected user are read from prefs on each call, so
 * saved changes take effect at once. failCount acts as a step shift: each allowed attempt moves
 * the generated code and the remaining-seconds countdown one step ahead, and resetAttempts moves
 * them back.
 */
package com.daldatec.zhaotoken;

import android.util.Log;

import com.daldatec.zhaotoken.util.CommonUtil;
import com.daldatec.zhaotoken.util.PropertiesUtil;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

public class TokenManager {

    String selectedUser = null;
    int period = 4;
    HashMap<String, String> tokens = new HashMap<String, String>();
    int timeOffset = 0;
    int failCount = 0;

    static TokenManager instance;

    /**
     * Needs RApplication.onCreate to have run first, since it reads the config through
     * RApplication.getContext().
     */
    TokenManager() {
        prefs = PropertiesUtil.loadConfig(RApplication.getContext());
        loadTokens();
    }

    public static TokenManager getInstance() {
        if (instance == null)
            instance = new TokenManager();
        return instance;
    }

    private int readPeriod() {
        // "slot" holds steps per minute; without it the field keeps its previous value, 4 by
        // default.
        if (prefs.get("slot") != null) {
            period = Integer.valueOf(prefs.get("slot").toString());
        }
        return period;
    }

    public void renameToken(String oldName, String givenName) {
        String oldValue = tokens.get(oldName);
        tokens.remove(oldName);
        // The key is re-added under the new name with the same value, then all entries are
        // rewritten.
        tokens.put(givenName, oldValue);
        saveTokens();
    }

    public String[] getUserNames() {
        return tokens.keySet().toArray(new String[] {});
    }

    public String getLoginPassword() {
        if (prefs.get("loginPassword") != null)
            return prefs.get("loginPassword").toString();
        else
            return null;
    }

    public int getTimeOffset() {
        if (prefs.get("piancha") != null) {
            timeOffset = Integer.valueOf(prefs.get("piancha").toString());
        } else
            timeOffset = 0;
        return timeOffset;
    }

    public int getStepSeconds() {
        // Turns steps per minute into seconds per step: 4 per minute gives 15 seconds.
        return 60 / readPeriod();
    }

    public String getSelectedUser() {
        if (prefs.get("user_sel") != null && !prefs.get("user_sel").toString().isEmpty())
            selectedUser = prefs.get("user_sel").toString();
        else
            selectedUser = null;
        return selectedUser;
    }

    public int getSelectedUserIndex() {
        String[] all = getUserNames();
        String selected = getSelectedUser();
        for (int i = 0; i < all.length; i++) {
            if (all[i].equals(selected)) {
                return i;
            }
        }
        // Returns 0 both when the selected user is missing and when nothing is selected, and the
        // index follows the map's key order.
        return 0;
    }

    public void putToken(String userName, String dynamicKey) {
        tokens.put(userName, dynamicKey);
        saveTokens();
    }

    public boolean hasTokenValue(String token) {
        return tokens.containsValue(token);
    }

    public boolean hasUser(String userName) {
        return tokens.containsKey(userName);
    }

    public boolean allowAttempt() {
        // failCount goes 0 to 1 and 1 to 2 returning true, then 2 to 3 returning false; at 3 it
        // stops increasing and every call returns false until resetAttempts or undoAttempt lowers
        // it.
        if (failCount < 3) {
            failCount++;
            if (failCount == 3) {
                return false;
            }
            return true;
        }
        return false;
    }

    public void loadTokens() {
        //load all
        Object value = null;
        // Only slots 0 to 7 are read, each split at the first "@" into user name and key; empty
        // slots are skipped.
        for (int i = 0; i < 8; i++) {
            value = prefs.get("token_key_" + i);
            if (value != null) {
                String userAndKey = value.toString();
                if (userAndKey.isEmpty())
                    continue;
                int idx = userAndKey.indexOf("@");
                String uName = userAndKey.substring(0, idx);
                String uKey = userAndKey.substring(idx + 1);
                tokens.put(uName, uKey);
            }
        }

    }

    public String getRemainingSeconds() {
        int step = getStepSeconds();
        long curr = CommonUtil.getCurrentTime() / 1000;
        // Seconds left in the current step, plus one full step per fail count. With a 15-second
        // step at second 7 of it, failCount 0 gives 8 and failCount 1 gives 23.
        return String.valueOf((failCount + 1) * step - (curr % step));
    }

    public String generateCode(boolean next) {

        int stepsPerMinute = readPeriod();
        int timeOffset = getTimeOffset();
        // Example: 4 steps per minute gives 15000 ms per step.
        int stepMillis = 60 / stepsPerMinute * 1000;
        long curTimeMillis = CommonUtil.getCurrentTime();
        // The "piancha" value is treated as minutes and shifts the clock before rounding.
        curTimeMillis =  curTimeMillis + timeOffset * 60 * 1000;
        // get current time & calculate the last time millis of the period
        long lastTimeMillis = curTimeMillis - (curTimeMillis % (stepMillis)) + stepMillis * failCount;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date(lastTimeMillis);
        // The timestamp is formatted in UTC, so the code does not depend on the device time zone.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String preTime = sdf.format(date);

        String code = "000000";
        try {
            String userName = getSelectedUser();
            String raw = tokens.get(userName);
            String h1 = CommonUtil.md5(raw);
            // The uppercased hash of the key and the timestamp each go through toUtf8 before being
            // joined and hashed again.
            String h2 = CommonUtil.md5(toUtf8(h1.toUpperCase()) + toUtf8(preTime));
            h2 = h2.substring(0, 6);//取前六位
            // Each letter in the first six characters is replaced by a digit in groups of two or
            // three along the alphabet, so letters become digits 0 to 9.
            h2 = h2.replaceAll("a", "1");
            h2 = h2.replaceAll("b", "1");
            h2 = h2.replaceAll("c", "2");
            h2 = h2.replaceAll("d", "2");
            h2 = h2.replaceAll("e", "3");
            h2 = h2.replaceAll("f", "3");
            h2 = h2.replaceAll("g", "4");
            h2 = h2.replaceAll("h", "4");
            h2 = h2.replaceAll("i", "4");
            h2 = h2.replaceAll("j", "5");
            h2 = h2.replaceAll("k", "5");
            h2 = h2.replaceAll("l", "5");
            h2 = h2.replaceAll("m", "6");
            h2 = h2.replaceAll("n", "6");
            h2 = h2.replaceAll("o", "6");
            h2 = h2.replaceAll("p", "7");
            h2 = h2.replaceAll("q", "7");
            h2 = h2.replaceAll("r", "7");
            h2 = h2.replaceAll("s", "8");
            h2 = h2.replaceAll("t", "8");
            h2 = h2.replaceAll("u", "8");
            h2 = h2.replaceAll("v", "9");
            h2 = h2.replaceAll("w", "9");
            h2 = h2.replaceAll("x", "9");
            h2 = h2.replaceAll("y", "0");
            h2 = h2.replaceAll("z", "0");
            code = h2;
        } catch (Exception e) {

        }

        return code;
    }

    public void undoAttempt() {
        if (failCount > 0)
            failCount--;
    }

    public void removeToken(String userName) {
        tokens.remove(userName);
        saveTokens();
    }

    public void resetAttempts() {
        failCount = 0;
    }

    public void setLoginPassword(String passwordMd5) {
        prefs.put("loginPassword", passwordMd5);
        PropertiesUtil.saveConfig(RApplication.getContext(), prefs);
    }

    public void setTimeOffset(String newOffset) {
        prefs.put("piancha", newOffset);
        PropertiesUtil.saveConfig(RApplication.getContext(), prefs);
    }

    public void setPeriod(String value) {
        prefs.put("slot", value);
        PropertiesUtil.saveConfig(RApplication.getContext(), prefs);
    }

    public void saveTokens() {

        int idx = 0;
        for (Map.Entry<String, String> user : tokens.entrySet()) {
            // Entries are renumbered from 0 in map order each time, so slot numbers are not tied
            // to a user.
            prefs.put("token_key_" + idx, user.getKey() + "@" + user.getValue());
            idx++;
        }
        // 删除已移除用户留下的条目
        while (prefs.remove("token_key_" + idx) != null) {
            idx++;
        }
        PropertiesUtil.saveConfig(RApplication.getContext(), prefs);
    }

    public void setSelectedUser(String selectedUser) {
        prefs.put("user_sel", selectedUser);
        PropertiesUtil.saveConfig(RApplication.getContext(), prefs);
        Log.e("0802", selectedUser+"...");
    }

    /**
     * Holds the loaded config; every setter changes it and saves the whole set at once.
     */
    Properties prefs;
   
    String toUtf8(String origin) {
        String fromCharset = "UTF-16LE";
        String toCharset = "UTF-8";
        String retvalue = null;
        try {
            // Reads the string's UTF-16LE bytes as UTF-8, so for ASCII input each character is
            // followed by a NUL character in the result; it returns null if either charset is
            // unsupported.
            byte[] bytes = origin.getBytes(fromCharset);
            retvalue = new String(bytes, toCharset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return retvalue;
    }
}
