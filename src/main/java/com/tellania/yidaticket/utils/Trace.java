/*
 * Debug logger that writes each message to logcat and appends it, with a timestamp and thread id,
 * to a text file at the root of external storage. All three levels pass through one lock and the
 * LOG_LEVEL_DEBUG switch, so file records from different threads do not interleave.
 */
package com.tellania.yidaticket.utils;

import android.os.Environment;
import android.util.Log;

import java.io.FileWriter;
import java.text.DateFormat;
import java.util.Date;

public class Trace {
    public static final String TAG = "  YiDaTicket: ";
    /**
     * Computed once when the class is initialized.
     */
    public static final String PATH = Environment.getExternalStorageDirectory().getPath() + "/YiDaTicket.txt";
    
    /**
     * Public and mutable; setting it to false silences both logcat and the file.
     */
    public static boolean LOG_LEVEL_DEBUG = true;
    
    public static Object sLock = null;

    /**
     * Created lazily under the class monitor, so every caller gets the same lock object.
     */
    public static synchronized Object getLock()
    {
        if (sLock == null)
        {
            sLock = new Object();
        }

        return sLock;
    }    

    public static void i(String message) {
        synchronized (getLock()) {
            if (LOG_LEVEL_DEBUG) {
                Log.i(TAG, message);
                print(message);
            }
        }
    }
    
    public static void e(String message) {
        synchronized (getLock()) {
            if (LOG_LEVEL_DEBUG) {
                Log.e(TAG, message);
                print(message);
            }
        }
    }
    
    public static void d(String message) {
        synchronized (getLock()) {
            if (LOG_LEVEL_DEBUG) {
                Log.d(TAG, message);
                print(message);
            }
        }
    }
    
    private static void print(String message) {
        try (FileWriter fw = new FileWriter(PATH, true)) {
            fw.write(DateFormat.getDateTimeInstance().format(new Date()));
            fw.write(TAG);
            fw.write("Thread " + Thread.currentThread().getId() + ": ");
            fw.write(message);
            // Each record ends with "\n\r".
            fw.write("\n\r");
            fw.flush();
        } catch (Exception e) {
            // Write failures go to logcat only and never reach the caller.
            Log.e(TAG, "write " + PATH + " failed", e);
        }
    }
}
