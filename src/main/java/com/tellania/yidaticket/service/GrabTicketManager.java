/*
 * Keeps grab tasks keyed by task id and runs them one after another on a single background thread,
 * passing each task, the current handler and an attempt count to the ticket manager that
 * MyClassLoader supplies. startGrabTicket adds a task and starts the thread when none is alive.
 * stopByTaskId and stopAll remove tasks, and the thread ends once none are left. A volatile pause
 * flag makes the loop skip attempts while it keeps cycling. haveTicketNotification works apart
 * from this: it plays a sound copied from the assets and/or vibrates, as the stored preferences
 * say.
 */
package com.tellania.yidaticket.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;
import android.util.SparseArray;

import com.tellania.yidaticket.core.ITicketManager;
import com.tellania.yidaticket.data.MySharedPreferences;
import com.tellania.yidaticket.model.TaskObject;
import com.tellania.yidaticket.ui.MyApplication;
import com.tellania.yidaticket.utils.Constants;
import com.tellania.yidaticket.utils.MyClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 抢票服务：由一个线程轮流执行各任务的抢票
 * 
 */
public class GrabTicketManager {
	// 按任务ID保存的抢票任务
	public static SparseArray<GrabTicketRunable> taskRunable = new SparseArray<GrabTicketRunable>();

	/**
	 * Shared by all callers and replaced only when it is null or has finished, so at most one live
	 * loop is started from here.
	 */
	private static GrabTicketThread grabTicketThread;

	private Handler mHandler;

	private static GrabTicketManager instance;
	private static final Object syncObj = new Object();
	
	// 公布给外界修改此变量
	private volatile boolean pause = false;
	
	private GrabTicketManager() {
		
	}

	public static GrabTicketManager getInstance() {
		if (instance == null) {
			synchronized (syncObj) {
				instance = new GrabTicketManager();
			}
		}
		return instance;
	}
	

	/**
	 * 设置接收抢票结果的Handler
	 * 
	 * @param handler
	 */
	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	public void startGrabTicket(TaskObject taskObject) {
		// Starting an id that is already present keeps its existing runnable, so its count is not
		// reset. The grab thread reads taskRunable too, so every change holds its lock.
		synchronized (taskRunable) {
			if (taskRunable.get(taskObject.getTaskId()) == null) {
				GrabTicketRunable gtTask = new GrabTicketRunable(taskObject);
				taskRunable.put(taskObject.getTaskId(), gtTask);
			}
		}
		// A thread that ended because every task was removed is not reused; a live thread picks up
		// the new entry when its index reaches it or wraps.
		if (grabTicketThread == null || !grabTicketThread.isAlive()) {
			grabTicketThread = new GrabTicketThread();
			grabTicketThread.start();
		}
	}

	public void stopAll() {
		synchronized (taskRunable) {
			while (taskRunable.size() != 0) {
				taskRunable.clear();
			}
		}
	}

	public void stopByTaskId(int taskid) {
		synchronized (taskRunable) {
			if (taskRunable.size() > 0) {
				GrabTicketRunable task = taskRunable.get(taskid);
				if (task != null)
					taskRunable.remove(taskid);
			}
		}
	}

	class GrabTicketRunable implements Runnable {
		private TaskObject taskObject;
		/**
		 * Starts at 1 and rises after each attempt, so the third run of a task passes 3 to the
		 * manager.
		 */
		private int count = 1;
		
		public GrabTicketRunable(TaskObject taskObject) {
			this.taskObject = taskObject;
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		public void run() {
			// The manager instance is looked up again on every attempt; mHandler is read at call
			// time, so a handler set later applies to later attempts.
			ITicketManager manager = MyClassLoader.getClassInstance(Constants.CLASS_TICKETMANAGER);
			manager.exectGrabTicket(taskObject, mHandler, count);
			count ++;
		}
	}

	class GrabTicketThread extends Thread {
		// size() may compact the array, so it is read under the lock too
		private int size() {
			synchronized (taskRunable) {
				return taskRunable.size();
			}
		}

		@Override
		public void run() {
			int i = 0;
			// The loop ends only when no task is left: with every id removed, i wraps to 0 and 0 <
			// 0 fails.
			while (i < size()) {
				// While paused, i still advances and wraps, so the thread keeps looping without
				// running tasks.
				if(pause == false){
					GrabTicketRunable runnable;
					synchronized (taskRunable) {
						// SparseArray keeps keys sorted, so tasks run in ascending id order: with
						// ids 7 and 3 stored, 3 runs, then 7, then 3 again.
						runnable = i < taskRunable.size() ? taskRunable.valueAt(i) : null;
					}
					// Runs outside the lock, so starting or stopping tasks from other threads does
					// not wait for an attempt to finish.
					if (runnable != null)
						runnable.run();
				}
				i++;
				// A task stopped meanwhile may leave i past the end; it wraps then too.
				if (i >= size()) {
					i = 0;
				}
			}
		}
	}
	
	public void haveTicketNotification() {
		Context context = MyApplication.getApplication().getApplicationContext();
		MySharedPreferences preferences = MySharedPreferences.getInstance(context);
		boolean isRing = preferences.isNeedNoticRing();
		boolean isVibrate = preferences.isNeedNoticVibrate();
		if (isRing) {
			InputStream is = null;
			FileOutputStream fos = null;
			MediaPlayer mediaPlayer = null;
			try {
				String path = context.getFilesDir() + "/train.mp3";
				File file = new File(path);
				// The asset is copied to app storage only once; later calls play the existing
				// file.
				if (!file.exists()) {
					is = context.getAssets().open("train.mp3");// 得到数据流
					fos = new FileOutputStream(file);
					byte[] buffer = new byte[10240];
					int len = 0;
					while ((len = is.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
					}
					fos.flush();
				}
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(path);
				mediaPlayer.prepare();
				mediaPlayer.start();
				// The player is released when playback ends, so each call's player frees itself.
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				// A non-null player means the file was complete, so only the player is released; a
				// non-null stream with no player means the copy failed part-way.
				if (mediaPlayer != null) {
					mediaPlayer.release();
				} else if (fos != null) {
					// A copy cut short is removed, so the next call copies the asset again.
					new File(context.getFilesDir() + "/train.mp3").delete();
				}
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (isVibrate) {
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			// Wait 500 ms, vibrate 500 ms, twice, about two seconds in all.
			long[] pattern = { 500, 500, 500, 500 }; // OFF/ON/OFF/ON...
			vibrator.vibrate(pattern, -1); // 不重复
		}
	}
	
    /**
     * 是否暂停抢票，如果暂停则不继续往后执行
     * @param pause
     */
    public void setGrabPause(boolean pause){
    	// Volatile, so the grab thread sees the new value on its next check without a lock.
    	this.pause = pause;
    }
}
