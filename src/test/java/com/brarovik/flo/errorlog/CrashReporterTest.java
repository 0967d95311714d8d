/*
 * Checks that reportAsync adds records to error.txt in the app's files folder without losing
 * earlier ones. Because writing happens on another thread, each report is followed by polling
 * loadErrors until the expected count appears. The test then asserts that the file exists and
 * holds exactly two records.
 */
package com.brarovik.flo.errorlog;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    /** Job 19: each report is appended to error.txt on its own thread; earlier entries stay. */
    @Test
    public void reportAsyncAppendsToTheErrorFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CrashReporter reporter = new CrashReporter();
        reporter.reportAsync(context, new Exception("first", new IllegalStateException("cause")), "one");
        waitForRecords(reporter, context, 1);
        reporter.reportAsync(context, new Exception("second"), "two");
        waitForRecords(reporter, context, 2);
        assertTrue(new File(context.getFilesDir(), "error.txt").exists());
        assertEquals(2, reporter.loadErrors(context, "error.txt").size());
    }

    /**
     * Polls up to 100 times at 50 ms intervals, about 5 s in all, and returns as soon as at least
     * count records are read. A null list counts as not yet written. On timeout it returns
     * quietly, so the assertions that follow report the failure.
     */
    private static void waitForRecords(CrashReporter reporter, Context context, int count) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            java.util.ArrayList<ErrorRecord> records = reporter.loadErrors(context, "error.txt");
            if (records != null && records.size() >= count)
                return;
            Thread.sleep(50);
        }
    }
}
