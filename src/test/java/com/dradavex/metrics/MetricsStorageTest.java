/*
 * Checks BBBMetrics' SQLite queue in bbb_metrics.db by reading its events table directly. A sent
 * event's row is deleted, a failed send keeps the row and holds back retries for a while, and
 * without a network at most 100 rows of one event type are kept, with the oldest dropped first.
 * The storage work runs in the background, so the test waits with sleeps and a polling loop.
 */
package com.dradavex.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import com.dradavex.TestGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class MetricsStorageTest {
    /**
     * The application context is set at the start of the test and used by rows() to find the
     * database file.
     */
    private static Context context;

    // Rows of that event in the metrics table, and the lowest "n" in their data.
    private static long[] rows(String event) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("bbb_metrics.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        // substr(data, 7) skips the first six characters of the data column, and CAST reads the
        // integer that starts there. MIN over the capped rows gives the lowest n still stored.
        Cursor c = db.rawQuery("SELECT COUNT(*), MIN(CAST(substr(data, 7) AS INTEGER)) FROM events WHERE event = ?",
                new String[] {event});
        c.moveToFirst();
        long[] result = {c.getLong(0), c.getLong(1)};
        c.close();
        db.close();
        return result;
    }

    @Test
    public void eventsStayInTheTableUntilSentAndAreCappedPerType() throws Exception {
        context = RuntimeEnvironment.getApplication();
        LocalServer.start();
        BBBMetrics.init(context, "store", null);
        BBBMetrics.logEvent("first");
        assertEquals(1, TestGame.metricsEvents("first").size());
        // init got null as its third argument here, and the request carries no hash=. In
        // MetricsTest the game is started normally and the request has one.
        assertFalse(TestGame.requests("POST /metrics/store?time=").get(0).contains("hash="));
        Thread.sleep(500);
        // The row is deleted only after the send succeeds, so a short wait comes before counting.
        assertEquals(0, rows("first")[0]);

        // a failed send keeps the events and backs off
        LocalServer.stop();
        BBBMetrics.logEvent("kept");
        BBBMetrics.flush();
        // The flush fails with the server stopped, and after 2.5 s the event is still in the
        // table.
        Thread.sleep(2500);
        assertEquals(1, rows("kept")[0]);
        int sent = TestGame.requests("POST").size();
        LocalServer.start();
        Thread.sleep(2500);
        // With the server back, no POST is made during the next 2.5 s, so the retry is being held
        // back rather than sent at once.
        assertEquals(sent, TestGame.requests("POST").size());
        assertEquals(1, TestGame.metricsEvents("kept").size());
        Thread.sleep(500);
        assertEquals(0, rows("kept")[0]);

        // without a network the events wait in the table, at most 100 of a type
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        for (int n = 0; n < 102; n++) {
            BBBMetrics.logEvent("capped", "n", Integer.toString(n));
        }
        // Polls for up to 15 s (60 × 250 ms) until the oldest kept n reaches 2, because trimming
        // happens after the writes.
        for (int i = 0; i < 60 && rows("capped")[1] < 2; i++) {
            Thread.sleep(250);
        }
        assertEquals(100, rows("capped")[0]);
        // 102 events with a cap of 100 leave n = 2 to 101, so n = 0 and 1 were dropped.
        assertEquals(2, rows("capped")[1]);
    }
}
