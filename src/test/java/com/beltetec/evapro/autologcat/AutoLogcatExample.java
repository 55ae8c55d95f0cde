/*
 * Writes a config file that turns on auto start into the external cache, then lets
 * AutoLogcatHelper decide to start capture. It logs three lines, waits, stops capture and prints
 * the path and content of each file in the auto_log folder.
 */
package com.beltetec.evapro.autologcat;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The host app's part: mvn -B test -Dtest=AutoLogcatExample */
@RunWith(RobolectricTestRunner.class)
public class AutoLogcatExample {

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		try (FileWriter writer = new FileWriter(new File(context.getExternalCacheDir(), "log_config.json"))) {
			writer.write("{\"auto\": 1}");
		}
		AutoLogcatHelper.autoStart(context);
		for (int i = 1; i <= 3; i++) {
			Log.i("Example", "example line " + i);
		}
		// The pause gives capture time to take in the three lines before stop is called.
		Thread.sleep(1500);
		AutoLogcatHelper.stop();
		Thread.sleep(500);
		for (File file : new File(context.getExternalCacheDir(), "auto_log").listFiles()) {
			System.out.println(file.getAbsolutePath());
			System.out.print(AutoLogcatHelper.readFileContent(file));
		}
	}
}
