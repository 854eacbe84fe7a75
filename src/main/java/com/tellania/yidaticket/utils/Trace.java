package com.tellania.yidaticket.utils;

import android.os.Environment;
import android.util.Log;

import java.io.FileWriter;
import java.text.DateFormat;
import java.util.Date;

public class Trace {
    public static final String TAG = "  YiDaTicket: ";
    public static final String PATH = Environment.getExternalStorageDirectory().getPath() + "/YiDaTicket.txt";
    
    public static boolean LOG_LEVEL_DEBUG = true;
    
    public static Object synObj = null;

    public static synchronized Object getLock()
    {
        if (synObj == null)
        {
            synObj = new Object();
        }

        return synObj;
    }    

    public static void i(String args) {
        synchronized (getLock()) {
            if (LOG_LEVEL_DEBUG) {
                Log.i(TAG, args);
                print(args);
            }
        }
    }
    
    public static void e(String args) {
        synchronized (getLock()) {
            if (LOG_LEVEL_DEBUG) {
                Log.e(TAG, args);
                print(args);
            }
        }
    }
    
    public static void d(String args) {
        synchronized (getLock()) {
            if (LOG_LEVEL_DEBUG) {
                Log.d(TAG, args);
                print(args);
            }
        }
    }
    
    private static void print(String args) {
        try (FileWriter fw = new FileWriter(PATH, true)) {
            fw.write(DateFormat.getDateTimeInstance().format(new Date()));
            fw.write(TAG);
            fw.write("Thread " + Thread.currentThread().getId() + ": ");
            fw.write(args);
            fw.write("\n\r");
            fw.flush();
        } catch (Exception e) {
            Log.e(TAG, "write " + PATH + " failed", e);
        }
    }
}
