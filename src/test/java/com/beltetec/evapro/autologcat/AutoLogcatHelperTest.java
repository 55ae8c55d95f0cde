/*
 * Robolectric tests for AutoLogcatHelper that watch its logcat copy from outside, by polling its
 * files and by finding its "auto_log" thread. They cover start and restart, cleanup of earlier
 * days, and the choice between the config file and the manifest's "autoLog" value. Each test logs
 * a line with a unique text and waits for it to reach a file. After each test, the copy thread is
 * stopped and joined, so it cannot write into the next test's folders.
 */
package com.beltetec.evapro.autologcat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AutoLogcatHelperTest {

	/**
	 * 2 * 24 * 3600 * 1000L is 172,800,000 ms, so files stamped with it belong to an earlier day
	 * than today.
	 */
	private static final long TWO_DAYS_AGO = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L;
	private final Context context = RuntimeEnvironment.getApplication();
	private final File cache = context.getExternalCacheDir();
	private final File autoLog = new File(cache, "auto_log");

	/** Stops, then waits for each copy thread to end, so that no copy outlives its test. */
	@After
	public void stopAndWait() throws InterruptedException {
		AutoLogcatHelper.stop();
		// The thread is found by its name, since the helper hands back no handle, and each join
		// waits at most 5 seconds.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("auto_log")) {
				thread.join(5000);
			}
		}
	}

	@Test
	public void startCleansOlderDaysThenCapturesLaterLinesIntoOneDatedFile() throws Exception {
		File old = file(autoLog, "old.log", "old\n");
		// Backdating the file lets start's cleanup remove it, so only the new dated file should
		// remain.
		old.setLastModified(TWO_DAYS_AGO);
		File other = new File(cache, "other");
		AutoLogcatHelper.start(context);
		// The asserts below show that a second start made the other folder but put nothing in it,
		// while capture stayed in autoLog.
		AutoLogcatHelper.start(context, other);
		File log = waitForLine(autoLog, logLine());
		assertTrue(log.getName(), log.getName().matches("logcat_\\d{4}-\\d{4}-\\d{6}\\.log"));
		assertArrayEquals(new String[] {log.getName()}, autoLog.list());
		assertEquals(0, other.list().length);
	}

	@Test
	public void startCapturesIntoGivenFolderAndNullFallsBackToDefault() throws Exception {
		// A null folder falls back to autoLog.
		AutoLogcatHelper.start(context, null);
		assertTrue(autoLog.isDirectory());
		// Capture must end before it can start again in another folder.
		stopAndWait();
		File folder = new File(cache, "folder");
		AutoLogcatHelper.start(context, folder);
		waitForLine(folder, logLine());
	}

	@Test
	public void stopEndsCopyUntilStartedAgain() throws Exception {
		AutoLogcatHelper.start(context);
		File log = waitForLine(autoLog, logLine());
		stopAndWait();
		String later = logLine();
		File stray = new File(cache, "stray.log");
		// A write asked for after stop must leave no file behind.
		AutoLogcatHelper.writeLogcatToFile(stray.getPath());
		AutoLogcatHelper.start(context, new File(cache, "again"));
		waitForLine(new File(cache, "again"), logLine());
		assertFalse(AutoLogcatHelper.readFileContent(log).contains(later));
		assertFalse(stray.exists());
		// This is the copy thread started into "again", kept so that it can be checked after the
		// quick stop and restart.
		Thread copy = Thread.getAllStackTraces().keySet().stream()
				.filter(thread -> thread.getName().equals("auto_log")).findFirst().get();
		PrintStream deviceLog = ShadowLog.stream;
		// Stop and start run back to back while the stream is null, and the old thread must still
		// end within 5 seconds.
		ShadowLog.stream = null;
		AutoLogcatHelper.stop();
		AutoLogcatHelper.start(context, new File(cache, "third"));
		ShadowLog.stream = deviceLog;
		waitForLine(new File(cache, "third"), logLine());
		copy.join(5000);
		assertFalse(copy.isAlive());
	}

	@Test
	public void autoStartFollowsConfigFileThenManifest() throws Exception {
		assertTrue(autoStarts("{\"auto\": 1}", null));
		// Config auto 0 beats manifest 1, and the string "1" in the manifest does not count; only
		// the int 1 starts capture.
		assertFalse(autoStarts("{\"auto\": 0}", 1));
		assertTrue(autoStarts("{\"auto\": \"yes\"}", 1));
		assertTrue(autoStarts("{\"auto\": 2}", 1));
		assertTrue(autoStarts("", 1));
		assertFalse(autoStarts(null, "1"));
		assertTrue(autoStarts(null, 1));
		assertFalse(autoStarts(null, null));
		assertFalse(autoStarts(null, 0));
		ShadowLog.clear();
		// A null context must not start capture or throw.
		AutoLogcatHelper.autoStart(null);
		assertFalse(started());
	}

	@Test
	public void deleteFileKeepTodayDeletesEarlierDaysInNestedFolders() throws Exception {
		File old = file(cache, "old", "");
		File nestedOld = file(new File(cache, "nested"), "old", "");
		File nestedToday = file(new File(cache, "nested"), "today", "");
		old.setLastModified(TWO_DAYS_AGO);
		nestedOld.setLastModified(TWO_DAYS_AGO);
		AutoLogcatHelper.deleteFileKeepToday(cache);
		assertFalse(old.exists());
		assertFalse(nestedOld.exists());
		assertTrue(nestedToday.exists());
	}

	@Test
	public void readFileContentEndsEveryLineAndGivesEmptyForMissingFile() throws Exception {
		// A newline is added to the last line too, and a missing file gives "" instead of an
		// error.
		assertEquals("a\nb\n", AutoLogcatHelper.readFileContent(file(cache, "text", "a\nb")));
		assertEquals("", AutoLogcatHelper.readFileContent(new File(cache, "missing")));
	}

	/**
	 * Resets both sources, with a null config deleting the file and a null value leaving metadata
	 * empty. The log is cleared before autoStart, so started() sees only this call.
	 */
	private boolean autoStarts(String config, Object autoLogValue) throws Exception {
		new File(cache, "log_config.json").delete();
		if (config != null) {
			file(cache, "log_config.json", config);
		}
		Bundle metaData = new Bundle();
		if (autoLogValue instanceof Integer) {
			metaData.putInt("autoLog", (Integer) autoLogValue);
		} else if (autoLogValue != null) {
			metaData.putString("autoLog", (String) autoLogValue);
		}
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
				.applicationInfo.metaData = metaData;
		ShadowLog.clear();
		AutoLogcatHelper.autoStart(context);
		stopAndWait();
		return started();
	}

	private static boolean started() {
		// Start is detected only by the helper's own "start: logFile=" message.
		return ShadowLog.getLogsForTag("AutoLogcatHelper").stream()
				.anyMatch(item -> item.msg.startsWith("start: logFile="));
	}

	private static String logLine() {
		// nanoTime makes the text unique, so a match cannot come from a line logged earlier.
		String line = "line " + System.nanoTime();
		Log.i("Test", line);
		return line;
	}

	private static File waitForLine(File folder, String line) throws InterruptedException {
		// Polls every 50 ms for up to 5 seconds, and a missing folder gives a null list, which
		// counts as no files.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			File[] files = folder.listFiles();
			for (File f : files == null ? new File[0] : files) {
				if (AutoLogcatHelper.readFileContent(f).contains(line)) {
					return f;
				}
			}
		}
		throw new AssertionError("timed out waiting for " + line);
	}

	private static File file(File folder, String name, String content) throws IOException {
		folder.mkdirs();
		File file = new File(folder, name);
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(content);
		}
		return file;
	}
}
