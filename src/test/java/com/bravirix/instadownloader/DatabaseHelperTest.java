/*
 * Checks DatabaseHelper's row order and its update, delete and delete-by-time calls, reading the
 * table back through rows(), which HomeJobsTest.savedLinks also uses.
 */
package com.bravirix.instadownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.bravirix.instadownloader.database.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /**
     * Reads getData's cursor in its own order as "link@time" from columns 1 and 2; the try block
     * closes the cursor before the list is returned.
     */
    static List<String> rows(DatabaseHelper db) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = db.getData()) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(1) + "@" + cursor.getString(2));
            }
        }
        return rows;
    }

    @Test
    public void keepsRowsNewestFirstThroughUpdatesAndDeletes() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        long first = db.insertData("a", "t1");
        long second = db.insertData("b", "t2");
        db.insertData("c", "t2");
        // c and b share the time t2, yet c comes first, so the order follows insertion rather than
        // the time text.
        assertEquals(Arrays.asList("c@t2", "b@t2", "a@t1"), rows(db));

        assertTrue(db.updateData(String.valueOf(first), "a2", "t3"));
        assertEquals(1, (int) db.deleteData(String.valueOf(second)));
        // After b was deleted by id, only c still carries t2, so deleting by that exact time
        // removes one row.
        assertEquals(1, (int) db.deleteByDate("t2"));
        assertEquals(Arrays.asList("a2@t3"), rows(db));

        // A deleted id is not reused, so a later insert still comes first.
        db.insertData("d", "t4");
        assertEquals(Arrays.asList("d@t4", "a2@t3"), rows(db));
    }
}
