package com.bravirix.instadownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.bravirix.instadownloader.activity.HistoryActivity;
import com.bravirix.instadownloader.database.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    static List<String> shown(Activity activity, String id) {
        List<String> texts = new ArrayList<>();
        for (View view : StartApp.views(activity, id)) {
            texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    @Test
    public void listsSavedLinksNewestFirstWithTheirSite() throws Exception {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.insertData("https://www.instagram.com/p/A/", "01-01-2026 10:00:00");
        db.insertData("https://twitter.com/u/status/1", "01-01-2026 11:00:00");

        StartApp.launch();
        StartApp.step("img_history");

        Activity history = StartApp.top();
        assertTrue(history instanceof HistoryActivity);
        assertEquals(Arrays.asList("Twitter", "Instagram"), shown(history, "tv_title"));
        assertEquals(Arrays.asList("https://twitter.com/u/status/1", "https://www.instagram.com/p/A/"), shown(history, "tv_link"));
        assertEquals(Arrays.asList("01-01-2026 11:00:00", "01-01-2026 10:00:00"), shown(history, "tv_time"));
        assertEquals(0, StartApp.views(history, "txt_empty").size());
    }

    @Test
    public void showsTxtEmptyWithNoSavedLinks() throws Exception {
        StartApp.launch();
        StartApp.step("img_history");

        assertEquals(1, StartApp.views(StartApp.top(), "txt_empty").size());
        assertEquals(0, StartApp.views(StartApp.top(), "history_recyclerView").size());
    }
}
