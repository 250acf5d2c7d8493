/*
 * Checks the rules that decide whether a user matches a campaign's filters, as EligibilityChecker
 * evaluates them against the events and attributes stored in Room, and Room's upgrade of an old
 * schema. Most tests seed a fixed history relative to now, write conditions in a compact text
 * form, turn them into JSON with eligible(), parse them with Condition.parseConditions and
 * evaluate them on CoreTest's background thread. The last test writes a version 1 database by hand
 * and opens it through the SDK so the migrations run.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;

import so.plotline.insights.Database.AttributeEntity;
import so.plotline.insights.Database.EligibilityChecker;
import so.plotline.insights.Database.EventEntity;
import so.plotline.insights.Database.UserDatabase;
import so.plotline.insights.Models.Condition;

// The user filter rules behind every campaign, and the database they read (its migrations from version 1).
public class EligibilityTest extends PlotlineTestBase {
    /**
     * Captured once per test before seeding, so every relative time in openDb and in the TIMESTAMP
     * checks shares one origin.
     */
    public long now;

    @Before
    public void setUp() throws Exception {
        now = System.currentTimeMillis();
    }

    public void openDb() throws Exception {
        // The database is opened first. The inserts then go through CoreTest.db so they run off
        // the main thread.
        Plotline.getInstance().initializeDb(RuntimeEnvironment.getApplication());
        UserDatabase db = Plotline.getInstance().getDb();
        CoreTest.db(() -> {
            // Open: 3 times, 50 s, 20 s and 1 s ago; Ref last used 30 s ago
            db.eventDao().insert(event("Open", now - 50000, now - 1000, now - 50000, now - 20000, now - 1000), event("Ref", now - 30000, now - 30000, now - 30000));
            // age is stored as the text "10", yet the numeric comparisons below still compare it
            // as a number.
            db.attributeDao().insert(attr("plan", "premium"), attr("age", "10"));
            return null;
        });
    }

    /**
     * The row's count is the number of timestamps given. first and last are set separately, so
     * each caller has to keep them consistent with times.
     */
    public static EventEntity event(String name, long first, long last, Long... times) {
        EventEntity e = new EventEntity();
        e.eventName = name;
        e.count = times.length;
        e.firstUsed = first;
        e.lastUsed = last;
        // Timestamps are stored as a JSON array string, the same form CoreTest parses back.
        e.timestamps = new JSONArray(java.util.Arrays.asList(times)).toString();
        return e;
    }

    public static AttributeEntity attr(String name, String value) {
        AttributeEntity a = new AttributeEntity();
        a.name = name;
        a.value = value;
        return a;
    }

    // conditions as the server writes them: "TYPE name PROPERTY COMPARISON value" or "OPERATOR AND", ; between
    public static boolean eligible(String filter) throws Exception {
        JSONArray json = new JSONArray();
        // Each part separated by ; is one condition. For example, "EVENT Open COUNT EQUALS 2
        // duration=25000" becomes type EVENT, name Open, property COUNT, comparison EQUALS, value
        // 2, plus a duration field of 25000.
        for (String part : filter.split(";")) {
            String[] w = part.trim().split(" ");
            if (w[0].equals("OPERATOR")) {
                json.put(new org.json.JSONObject().put("type", "OPERATOR").put("operator", w[1]));
            } else if (w[0].equals("TIMESTAMP")) {
                json.put(new org.json.JSONObject().put("type", w[0]).put("comparison", w[1]).put("value", w[2]));
            } else {
                org.json.JSONObject c = new org.json.JSONObject().put("type", w[0]).put("name", w[1]);
                int i = 2;
                // Only EVENT conditions carry a property, so for them the comparison moves one
                // word to the right.
                if (w[0].equals("EVENT")) c.put("property", w[i++]);
                c.put("comparison", w[i++]);
                // A comparison such as EXISTS has no value word after it, so no value key is
                // written.
                if (i < w.length) c.put("value", w[i++]);
                // Every remaining key=value word becomes an extra field, such as duration or
                // referenceEvent, stored as a string.
                for (; i < w.length; i++) c.put(w[i].split("=")[0], w[i].split("=")[1]);
                json.put(c);
            }
        }
        // Parsing returns null for a condition without a type, and evaluating null gives false, as
        // the operator test checks.
        List<Condition> conditions = Condition.parseConditions(json);
        return CoreTest.db(() -> EligibilityChecker.evaluateFilters(conditions));
    }

    @Test
    public void eventConditionsCompareCountsAndTimes() throws Exception {
        openDb();
        // Open was stored with three timestamps, so its count is 3: EQUALS 3 holds, GREATER_THAN 3
        // fails and LESS_THAN_OR_EQUALS 2 fails.
        assertTrue(eligible("EVENT Open COUNT EQUALS 3"));
        assertTrue(eligible("EVENT Open COUNT GREATER_THAN 2"));
        assertFalse(eligible("EVENT Open COUNT GREATER_THAN 3"));
        assertTrue(eligible("EVENT Open COUNT GREATER_THAN_OR_EQUALS 3"));
        assertTrue(eligible("EVENT Open COUNT LESS_THAN 4"));
        assertFalse(eligible("EVENT Open COUNT LESS_THAN_OR_EQUALS 2"));
        // an event never seen counts 0 and has no first/last use
        assertTrue(eligible("EVENT Never COUNT EQUALS 0"));
        assertFalse(eligible("EVENT Never LAST_USED GREATER_THAN_OR_EQUALS 0"));
        // LAST_USED and FIRST_USED compare how long ago the event happened, in ms. Open was last
        // used 1000 ms ago, which is under 5000, and first used 50000 ms ago, which is over 40000.
        assertTrue(eligible("EVENT Open LAST_USED LESS_THAN 5000"));
        assertTrue(eligible("EVENT Open FIRST_USED GREATER_THAN 40000"));
        assertFalse(eligible("EVENT Open FIRST_USED LESS_THAN 40000"));
    }

    @Test
    public void timeWindowsCountOnlyTheirEvents() throws Exception {
        // Open's timestamps are 50000, 20000 and 1000 ms ago, and Ref's last use is 30000 ms ago.
        // A 25000 ms window back from now keeps 20000 and 1000. The window from Ref to now keeps
        // the same two. Going 25000 ms forward from Ref ends 5000 ms ago, so only 20000 falls
        // inside. Going 40000 ms forward from Ref would end 10000 ms in the future, so even a
        // count of at least 0 is not met.
        openDb();
        // the last 25 s: two of the three
        assertTrue(eligible("EVENT Open COUNT EQUALS 2 duration=25000"));
        // since Ref was last used (30 s ago): two
        assertTrue(eligible("EVENT Open COUNT EQUALS 2 referenceEvent=Ref"));
        // 25 s from Ref (30 s ago to 5 s ago): one
        assertTrue(eligible("EVENT Open COUNT EQUALS 1 referenceEvent=Ref duration=25000"));
        // a window not yet over, or a reference never used, is never met
        assertFalse(eligible("EVENT Open COUNT GREATER_THAN_OR_EQUALS 0 referenceEvent=Ref duration=40000"));
        // Never has no row, so there is no reference time to count from.
        assertFalse(eligible("EVENT Open COUNT GREATER_THAN_OR_EQUALS 0 referenceEvent=Never"));
    }

    @Test
    public void attributeAndTimestampConditions() throws Exception {
        openDb();
        assertTrue(eligible("ATTRIBUTE plan EXISTS"));
        assertFalse(eligible("ATTRIBUTE city EXISTS"));
        assertTrue(eligible("ATTRIBUTE plan EQUALS premium"));
        assertTrue(eligible("ATTRIBUTE plan NOT_EQUALS basic"));
        assertFalse(eligible("ATTRIBUTE city NOT_EQUALS basic"));
        // numbers compare as numbers (10 > 9), text as text
        assertTrue(eligible("ATTRIBUTE age GREATER_THAN 9"));
        assertTrue(eligible("ATTRIBUTE age GREATER_THAN_OR_EQUALS 10"));
        assertFalse(eligible("ATTRIBUTE age LESS_THAN 9"));
        // As text, premium sorts before r, so LESS_THAN_OR_EQUALS r holds.
        assertTrue(eligible("ATTRIBUTE plan LESS_THAN_OR_EQUALS r"));
        assertTrue(eligible("ATTRIBUTE plan CONTAINS emi"));
        assertFalse(eligible("ATTRIBUTE plan DOES_NOT_CONTAIN emi"));
        // The current time is later than now minus 1000, so GREATER_THAN holds and
        // LESS_THAN_OR_EQUALS fails.
        assertTrue(eligible("TIMESTAMP GREATER_THAN " + (now - 1000)));
        assertFalse(eligible("TIMESTAMP LESS_THAN_OR_EQUALS " + (now - 1000)));
    }

    @Test
    public void operatorsJoinConditionsAndBrokenFiltersAreNeverMet() throws Exception {
        openDb();
        String yes = "ATTRIBUTE plan EXISTS", no = "ATTRIBUTE city EXISTS";
        // AND needs both sides to be met.
        assertFalse(eligible(yes + "; OPERATOR AND; " + no));
        // OR needs only one side. With three parts, yes OR (no AND no) is true. Read left to
        // right, (yes OR no) AND no would be false, which is what the next assert rules out.
        assertTrue(eligible(yes + "; OPERATOR OR; " + no));
        // AND binds before OR
        assertTrue(eligible(yes + "; OPERATOR OR; " + no + "; OPERATOR AND; " + no));
        // An unknown operator makes the whole filter false even though both sides are met.
        assertFalse(eligible(yes + "; OPERATOR XOR; " + yes));
        // An empty list of conditions is met, but null is not.
        assertTrue(CoreTest.db(() -> EligibilityChecker.evaluateFilters(new ArrayList<>())));
        assertFalse(CoreTest.db(() -> EligibilityChecker.evaluateFilters(null)));
        // An unknown comparison makes the condition false instead of throwing, for events and
        // attributes alike.
        assertFalse(eligible("EVENT Open COUNT SOMETIMES 3"));
        assertFalse(eligible("ATTRIBUTE plan SOMETIMES x"));
        // a condition without its type does not parse
        assertNull(Condition.parseConditions(new JSONArray("[{\"name\":\"Open\"}]")));
    }

    @Test
    public void migratesAVersionOneDatabase() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Creates the database file by hand under the name event-db-4 that the SDK opens, with the
        // version 1 tables and no timestamps column.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("event-db-4"), null);
        old.execSQL("CREATE TABLE events (eventName TEXT NOT NULL PRIMARY KEY, count INTEGER, first_used INTEGER, last_used INTEGER)");
        old.execSQL("CREATE TABLE attributes (name TEXT NOT NULL PRIMARY KEY, value TEXT)");
        old.execSQL("INSERT INTO events VALUES ('Open', 4, 1, 2)");
        // Version 1 makes Room run the migrations from 1 up to 4 when the SDK opens the file.
        old.setVersion(1);
        old.close();

        Plotline.getInstance().initializeDb(context);
        UserDatabase db = Plotline.getInstance().getDb();
        // Room checks the migrated tables against its entities when it opens them
        EventEntity open = CoreTest.db(() -> db.eventDao().getEvent("Open"));
        assertEquals(4, (int) open.count);
        // The existing row keeps its count of 4, and the timestamps column added by the migration
        // is null.
        assertNull(open.timestamps);
        List<String> tables = CoreTest.db(() -> {
            List<String> names = new ArrayList<>();
            Cursor c = db.getOpenHelper().getReadableDatabase().query("SELECT name FROM sqlite_master WHERE type='table' ORDER BY name");
            while (c.moveToNext()) names.add(c.getString(0));
            c.close();
            return names;
        });
        // containsAll lets other tables appear beside these five.
        assertTrue(tables.containsAll(java.util.Arrays.asList("attributes", "events", "init_data", "storyview", "widget_data")));
        assertEquals(4, CoreTest.db(() -> db.getOpenHelper().getReadableDatabase().getVersion()).intValue());
    }
}
