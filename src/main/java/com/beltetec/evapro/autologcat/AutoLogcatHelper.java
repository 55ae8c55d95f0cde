/*
 * Copies the device's logcat output into a timestamped file under a cache directory, doing the
 * copying on one background HandlerThread. autoStart first decides whether logging should run. It
 * checks log_config.json first and the manifest meta-data second, and then calls start. start
 * prepares the directory and thread, names the file, and hands it to writeLogcatToFile, which
 * posts the copy loop. The static thread, handler and isRunning flag are shared by start, stop and
 * the loop, and the loop checks the thread and flag after every chunk it writes.
 */
package com.beltetec.evapro.autologcat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoLogcatHelper {

	private static final String TAG = AutoLogcatHelper.class.getSimpleName();
	/**
	 * The copy loop compares this field with Thread.currentThread(), so setting it to null in stop
	 * makes an older loop exit.
	 */
	private static volatile HandlerThread mLogcatThread;
	private static Handler mHandler;
	private static final String CACHE_PATH = "auto_log";
	private static volatile boolean isRunning = false;

	public static void start(Context context) {
		start(context, new File(context.getExternalCacheDir(), CACHE_PATH));
	}

	public static void start(Context context, File cachePath) {

		Log.d(TAG, "start: cachePath=" + cachePath);
		// A null path falls back to the same default directory that the one-argument overload
		// uses.
		if (cachePath == null) {
			cachePath = new File(context.getExternalCacheDir(), CACHE_PATH);
			Log.d(TAG, "start: cachePath=" + cachePath);
		}
		if (!cachePath.exists()) {
			cachePath.mkdirs();
		}
		// The thread is created only once and reused by later start calls until stop clears it.
		if (mLogcatThread == null) {
			mLogcatThread = new HandlerThread(CACHE_PATH);
			mLogcatThread.start();
			mHandler = new Handler(mLogcatThread.getLooper());
		}

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MMdd-HHmmss", Locale.getDefault());
		String time = formatter.format(new Date());
		File logFile = new File(cachePath, "logcat_" + time + ".log");
		Log.d(TAG, "start: logFile=" + logFile.getName());
		// The name is built before this check, so a second start while running only logs an error
		// and starts no second copy.
		if (isRunning) {
			Log.e(TAG, "start: logcat is running.");
			return;
		}
		isRunning = true;
		writeLogcatToFile(logFile.getAbsolutePath());
	}

	public static void autoStart(Context context) {
		Log.d(TAG, "autoStart: ");

		if (context == null) {
			Log.d(TAG, "autoStart: context is null.");
			return;
		}
		// Returns false on a 0 in the config file, or when the config is unusable and the manifest
		// gives no 1.
		if (!readConfigFile(context)) {
			Log.e(TAG, "start: read config file not start.");
			return;
		}
		start(context);
	}

	// The "auto" flag in log_config.json decides first; the manifest meta-data is the fallback.
	private static boolean readConfigFile(Context context) {
		File cacheDir = context.getExternalCacheDir();
		File configFile = new File(cacheDir, "log_config.json");
		if (!configFile.exists()) {
			Log.e(TAG, "start: log_config.json not exist.");
			return readConfigManifest(context);
		}

		String jsonContent = readFileContent(configFile);
		Log.d(TAG, "readConfigFile: jsonContent=" + jsonContent);
		if (TextUtils.isEmpty(jsonContent)) {
			return readConfigManifest(context);
		}
		try {
			JSONObject config = new JSONObject(jsonContent);
			// getInt throws JSONException when "auto" is missing or not numeric. Any value other
			// than 0 or 1, such as 2, also falls through to the manifest check.
			int auto = config.getInt("auto");
			Log.d(TAG, "readConfigFile: auto = " + auto);
			if (auto == 1) {
				Log.d(TAG, "readConfigFile: auto can start.");
				return true;
			} else if (auto == 0) {
				Log.d(TAG, "readConfigFile: auto not start.");
				return false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return readConfigManifest(context);
	}

	private static boolean readConfigManifest(Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = ai.metaData;
			if (metaData == null) {
				Log.d(TAG, "readConfigManifest: metaData is null.");
				return false;
			}
			// If the meta-data value is not an Integer, the cast throws ClassCastException, which
			// the catch below turns into false.
			Integer val = (Integer) metaData.get("autoLog");
			if (val == null) {
				Log.d(TAG, "readConfigManifest: key auto_log is null.");
				return false;
			}
			Log.d(TAG, "readConfigSharePrefs: auto_log = " + val);
			return val == 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d(TAG, "readConfigSharePrefs: error .");
		return false;
	}

	public static void stop() {
		Log.d(TAG, "stop: ");
		// The flag is cleared first because the loop only notices it after its current read
		// returns.
		isRunning = false;
		if (mLogcatThread != null) {
			mLogcatThread.interrupt();
			mLogcatThread.quitSafely();
			mLogcatThread = null;

			// Drops any copy tasks that were posted but have not started yet.
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
	}

	public static void writeLogcatToFile(String filePath) {
		Log.d(TAG, "writeLogcatToFile: start ");
		if (mHandler == null) {
			Log.e(TAG,"writeLogcatToFile: mHandler is null");
			return;
		}

		// Runs on the handler thread, so start returns without waiting for logcat.
		mHandler.post(() -> {
			// Runs before the new file is opened, so only earlier files are judged, and logs from
			// earlier today survive.
			deleteFileKeepToday(new File(filePath).getParentFile());
			Process logcat = null;
			InputStream logIs = null;
			FileOutputStream os = null;
			try {
				logcat = runtimeExec("logcat");
				logIs = logcat.getInputStream();
				os = new FileOutputStream(filePath);
				int len = 0;
				byte[] buf = new byte[1024];
				// Copy logcat output until the stream ends, stop() is called or a restart replaces
				// this thread
				while (-1 != (len = logIs.read(buf))) {
					os.write(buf, 0, len);
					// Flushing each chunk keeps the file complete up to the latest read.
					os.flush();

					// The thread differs once stop has cleared the field or a later start has made
					// a new thread.
					if (!isRunning || mLogcatThread != Thread.currentThread()) {
						break;
					}
				}
				Log.d(TAG, "writeLogcatToFile: end");
			} catch (Exception e) {
				Log.d(TAG, "read logcat process failed. message: " + e.getMessage());
			} finally {
				try {
					if (os != null) {
						os.close();
					}
					if (logIs != null) {
						logIs.close();
					}
					if (logcat != null) {
						logcat.destroy();
					}
					Log.d(TAG, "writeLogcatToFile: release ");
				} catch (IOException e) {
				}
			}
		});
	}


	/**
	 * Recurses into subdirectories and deletes every plain file not last modified today.
	 * Directories themselves are kept.
	 */
	public static void deleteFileKeepToday(File file) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					deleteFileKeepToday(f);
				}
			}
		} else {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MMdd", Locale.getDefault());
			String todayTime = formatter.format(new Date());
			if (isModifiedToday(file, todayTime)) {
				Log.d(TAG, "deleteFileKeepToday:  " + file.getName() + " , today not  delete");
				return;
			}
			file.delete();
			Log.d(TAG, "deleteFileKeepToday: delete file " + file.getName());
		}
	}

	private static boolean isModifiedToday(File file, String today) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MMdd", Locale.getDefault());
		// Both dates are formatted with the same "yyyy-MMdd" pattern and default time zone, so the
		// comparison is by calendar day only.
		String fileDate = dateFormat.format(new Date(file.lastModified()));
		return today.equals(fileDate);
	}

	private static Process runtimeExec(String command) throws IOException {
		return Runtime.getRuntime().exec(command);
	}

	/**
	 * Each line gets a trailing "\n". On an IOException it returns whatever was read so far,
	 * possibly empty, which readConfigFile treats as no config.
	 */
	public static String readFileContent(File file) {
		StringBuilder content = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
			String line;
			while ((line = reader.readLine()) != null) {
				content.append(line).append("\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return content.toString();
	}

}
