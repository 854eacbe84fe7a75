/*
 * Process-wide crash logger. init stores the context and the previous default handler, then
 * installs this singleton as the default, so it must run before the crashes it should catch. On an
 * uncaught exception it writes the thread name and stack trace to a timestamped file under
 * files/crash, then passes the exception on to the saved handler.
 */
package com.tellania.yidaticket.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.Thread.UncaughtExceptionHandler;

/**
 * 程序崩溃时把异常堆栈写入应用目录下的crash文件夹，再交给系统默认处理
 */
public class CrashHandler implements UncaughtExceptionHandler {

	private static CrashHandler instance;

	private Context mContext;
	private UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	public void init(Context context) {
		mContext = context;
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Any error while writing is swallowed, so the saved handler still runs.
		try {
			File dir = new File(mContext.getFilesDir(), "crash");
			dir.mkdirs();
			PrintWriter pw = new PrintWriter(new FileWriter(new File(dir, "crash-" + System.currentTimeMillis() + ".log")));
			pw.println("Thread " + thread.getName());
			ex.printStackTrace(pw);
			pw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This is null when no default handler existed before init, and then the exception goes no
		// further.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
