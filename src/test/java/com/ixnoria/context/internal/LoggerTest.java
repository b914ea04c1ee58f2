/*
 * Checks that Logger writes nothing until a directory name is set. After that it appends "Tag:
 * message" lines to a file named ixnoria_debug_ plus today's date, in Ixnoria/<name> under
 * external storage. tearDown closes the logs and clears the name, so later tests start with file
 * logging off.
 */
package com.ixnoria.context.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    @After
    public void tearDown() {
        Logger.closeLogs();
        Logger.setDirectoryName(null);
    }

    @Test
    public void writesDailyDebugFileOnlyOnceDirectoryIsSet() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Ixnoria/logger.test");
        // With no directory set, this line must neither create the directory nor appear in the
        // file written later.
        Logger.writeLog("Before", "not written");
        assertFalse(dir.exists());

        Logger.setDirectoryName("logger.test");
        Logger.writeLog("Tag", "hello log");
        // The expected file name is built with the same yyyy-MM-dd pattern, and Locale.US keeps
        // its digits in a fixed form.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        String text = new String(Files.readAllBytes(new File(dir, "ixnoria_debug_" + date + ".log").toPath()));
        assertTrue(text, text.contains("Tag: hello log"));
        assertFalse(text.contains("not written"));
    }
}
