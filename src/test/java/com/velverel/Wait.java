package com.velverel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLog;

/**
 * For work that the code under test does on its own threads: runs the main looper until the
 * condition holds, or fails after ten seconds.
 */
public class Wait {
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // 500 tries with a 20 ms sleep make the ten seconds. Idling the main looper each time lets
        // posted results run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checked once more, so a condition met on the last try still passes.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The log lines of this test under the tag that start with the prefix.
     */
    public static int logs(String tag, String prefix) {
        int n = 0;
        // Counts cover everything logged earlier in the same test, so callers compare running
        // totals.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(prefix)) {
                n++;
            }
        }
        return n;
    }
}
