/*
 * Keeps one process-wide wake lock in a static field shared by the receiver, the service and the
 * controller. acquire drops any lock still held and takes a new one that turns the screen on;
 * release frees it and clears the field; decodeString maps stored strings back to text.
 */
package com.apptracker.android.re;

import android.content.Context;
import android.os.PowerManager;

import com.apptracker.android.util.AppLog;
import com.apptracker.android.util.Triple;

public abstract class AppWakeLock {
    /**
     * Static, so only one lock exists at a time and the most recent acquire replaces any earlier
     * one.
     */
    private static PowerManager.WakeLock wakeLock;

    /**
     * A null field is skipped, and the field is cleared even when release throws, so the next call
     * does not retry the same lock.
     */
    public static void release() {
        AppLog.d("", Triple.decodeString(""));
        try {
            if (wakeLock != null)
                wakeLock.release();

            wakeLock = null;
        } catch (Exception e) {
            AppLog.e("", decodeString("") + e.getMessage());
            AppLog.printStackTrace("", e);
            wakeLock = null;
        }
    }

    public static void acquire(Context context) {
        AppLog.d("", decodeString(""));
        // Releasing the previous lock first keeps it from being leaked when the field is
        // overwritten below.
        if (wakeLock != null)
            wakeLock.release();
        try {
            AppLog.d("", Triple.decodeString(""));
            PowerManager pm = (PowerManager) context.getSystemService(decodeString(""));
            // The flags keep the screen and keyboard fully on, turn the screen on at acquire, and
            // leave it on briefly after release.
            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE, Triple.decodeString(""));
            // Acquired without a timeout, so it is held until release is called.
            wakeLock.acquire();
        } catch (Exception e) {
            AppLog.e("", decodeString("") + e.getMessage());
            AppLog.printStackTrace("", e);
        }
    }
    
    /**
     * Output has the same length as the input. A character at an even distance from the end uses
     * the first key and one at an odd distance uses the second; since XOR undoes itself, applying
     * the function twice returns the input.
     */
    public static String decodeString(String s) {
        int dk1 = 0x53;
        int dk2 = 0x1f;

        // Walks backwards, alternating the two XOR keys starting from the last character
        char[] chars = new char[s.length()];
        int i = chars.length - 1;
        while (i >= 0) {
            chars[i] = (char) (s.charAt(i) ^ dk1);
            i--;
            if (i < 0)
                break;

            chars[i] = (char) (s.charAt(i) ^ dk2);
            i--;
        }
        
        return new String(chars);
    }
}
