/*
 * Checks the history screen: what the rows show and in which order, the empty state, re-resolving
 * a tapped row by its site, and deleting a row. Rows are saved either by opening links from home
 * or by inserting them straight into DatabaseHelper. A local Sites server answers each link, so
 * every lookup runs against pages the test wrote. Storage permission is granted before each test
 * so that opening a link is not held up by the permission request.
 */
package com.bravirix.instadownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravirix.instadownloader.activity.HistoryActivity;
import com.bravirix.instadownloader.activity.YouExoActivity;
import com.bravirix.instadownloader.database.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    private Sites sites;

    @Before
    public void serve() throws Exception {
        sites = new Sites();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stop() {
        sites.close();
    }

    /**
     * Gives each shown view with that id name, in layout order. A text view gives its text; an
     * image gives the drawable resource id it was created from, as a string, so logos compare with
     * R.drawable values.
     */
    static List<String> shown(Activity activity, String id) {
        List<String> texts = new ArrayList<>();
        for (View view : StartApp.views(activity, id)) {
            texts.add(view instanceof TextView ? ((TextView) view).getText().toString()
                    : "" + shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId());
        }
        return texts;
    }

    /** The screen in front, as "YouExoActivity true LINK" or "MultipleInstaActivity [LINKS]". */
    static String viewer() {
        Activity top = StartApp.top();
        // Any other screen goes to HomeJobsTest.pictures, which asserts MultipleInstaActivity, so
        // calling this while the history list is in front fails.
        return top.getClass().getSimpleName() + " " + (top instanceof YouExoActivity
                ? top.getIntent().getStringExtra("is_video") + " " + top.getIntent().getStringExtra("link")
                : HomeJobsTest.pictures(top));
    }

    @Test
    public void listsTriedLinksNewestFirstWithTheirSiteLogoAndTitle() throws Exception {
        String bigo = sites.page("/bigo.tv/1/", "<video src=\"" + sites.url("/b.mp4") + "\"></video>");
        String musically = sites.page("/musical.ly/v/1/", "<meta property=\"og:video:url\" content=\"//h/m.mp4\">");
        StartApp.launch();
        // Bigo is opened first and musical.ly second, so the newest-first list has musical.ly on
        // top.
        HomeJobsTest.next(bigo);
        StartApp.step("back");
        HomeJobsTest.next(musically);
        StartApp.step("back");
        StartApp.step("img_history");

        Activity history = StartApp.top();
        assertTrue(history instanceof HistoryActivity);
        assertEquals(Arrays.asList("Musical.ly", "BigoLive"), shown(history, "tv_title"));
        assertEquals(Arrays.asList(musically, bigo), shown(history, "tv_link"));
        assertEquals(Arrays.asList("" + R.drawable.musically, "" + R.drawable.bingolive), shown(history, "img_logo"));
        assertEquals(0, StartApp.views(history, "txt_empty").size());
    }

    @Test
    public void showsTxtEmptyWithNoSavedLinks() throws Exception {
        StartApp.launch();
        StartApp.step("img_history");

        // views() returns only shown views, so this proves that the empty message is visible and
        // the list is hidden.
        assertEquals(1, StartApp.views(StartApp.top(), "txt_empty").size());
        assertEquals(0, StartApp.views(StartApp.top(), "history_recyclerView").size());
    }

    /**
     * The tall screen is meant to keep all ten rows shown, since views() finds only shown views
     * and the loop taps up to card_item_view#10.
     */
    @Test
    @Config(qualifiers = "h1600dp")
    public void aTappedRowResolvesItsLinkAgainBySiteWithoutANewRow() throws Exception {
        // Each pair is a saved link and what tapping its row must bring up: either the viewer with
        // its extras as viewer() prints them, or HistoryActivity when the lookup fails, as for the
        // 404 path, the login page and the ended live.
        String[][] rows = {
                {sites.page("/instagram.com/p/V/", "{\"graphql\":{\"shortcode_media\":{\"is_video\":true,\"video_url\":\"" + sites.url("/v.mp4") + "\"}}}"),
                        "YouExoActivity true " + sites.url("/v.mp4")},
                {sites.page("/instagram.com/p/P/", "{\"graphql\":{\"shortcode_media\":{\"is_video\":false,\"display_url\":\"" + sites.url("/p.png") + "\"}}}"),
                        "YouExoActivity false " + sites.url("/p.png")},
                {sites.page("/instagram.com/p/C/", "{\"graphql\":{\"shortcode_media\":{\"is_video\":false,\"edge_sidecar_to_children\":{\"edges\":"
                        + "[{\"node\":{\"display_url\":\"" + sites.url("/1.png") + "\"}}]}}}}"), "MultipleInstaActivity [" + sites.url("/1.png") + "]"},
                {sites.page("/musical.ly/v/1/", "<meta property=\"og:video:url\" content=\"//h/m.mp4\">"), "YouExoActivity true http://h/m.mp4"},
                {sites.page("/bigo.tv/1/", "<video src=\"" + sites.url("/b.mp4") + "\"></video>"), "YouExoActivity true " + sites.url("/b.mp4")},
                {sites.page("/twitter.com/u/status/1", "<meta property=\"og:image\" content=\"" + sites.url("/1.png") + "\"><meta property=\"og:image\" content=\""
                        + sites.url("/2.png") + "\">"), "MultipleInstaActivity [" + sites.url("/1.png") + ", " + sites.url("/2.png") + "]"},
                {sites.page("/twitter.com/u/status/2", "<meta property=\"og:video:url\" content=\"x\">"), "YouExoActivity true " + sites.url("/t.mp4")},
                {sites.url("/instagram.com/p/missing/"), "HistoryActivity"},
                {sites.page("/instagram.com/p/L/", "<html>Log in</html>"), "HistoryActivity"},
                {sites.page("/bigo.tv/2/", "<p>This live has ended</p>"), "HistoryActivity"},
        };
        // Served only for the second tweet: its page has og:video:url, and the video then comes
        // from the download_link on the ssstwitter page with the same path.
        sites.page("/ssstwitter.com/u/status/2", "<a class=\"download_link\" href=\"" + sites.url("/t.mp4") + "\">");
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // Rows are inserted from the last back, with times ending in 9 down to 0. Row 0 is
        // therefore the newest and becomes card_item_view#1, and row i becomes #(i+1).
        for (int i = rows.length - 1; i >= 0; i--) {
            db.insertData(rows[i][0], "01-01-2026 10:00:0" + i);
        }
        // Taken before any tap and compared at the end, because re-opening a row from the history
        // must not add rows.
        List<String> saved = HomeJobsTest.savedLinks();
        StartApp.launch();
        StartApp.step("img_history");

        for (int i = 0; i < rows.length; i++) {
            // Counted before each tap so that a failing row is known to have shown a new dialog,
            // not one left from an earlier row.
            int dialogs = ShadowDialog.getShownDialogs().size();
            StartApp.step("card_item_view#" + (i + 1));
            if (rows[i][1].equals("HistoryActivity")) {
                // A failed lookup stays on the list and says so.
                assertTrue(StartApp.top() instanceof HistoryActivity);
                assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
                assertEquals("Slow Internet Connection", HomeJobsTest.dialogMessage());
            } else {
                assertEquals(rows[i][1], viewer());
                StartApp.step("back");
            }
        }
        assertEquals(saved, HomeJobsTest.savedLinks());
    }

    @Test
    public void aClickOnARowsSwipeLayoutDeletesItAndReloadsTheList() throws Exception {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.insertData("http://h/bigo.tv/1/", "t1");
        db.insertData("http://h/musical.ly/v/2/", "t2");
        StartApp.launch();
        StartApp.step("img_history");

        // Bigo was inserted first, so it is the second row. Clicking that row's swipe view deletes
        // it, and both the reloaded list and the table keep only musical.ly.
        StartApp.step("swipe#2");
        assertEquals(Arrays.asList("http://h/musical.ly/v/2/"), shown(StartApp.top(), "tv_link"));
        assertEquals(Arrays.asList("http://h/musical.ly/v/2/"), HomeJobsTest.savedLinks());
        StartApp.step("swipe#1");
        // Deleting the last row empties the table, and the screen swaps the list for txt_empty.
        assertEquals(0, HomeJobsTest.savedLinks().size());
        assertEquals(1, StartApp.views(StartApp.top(), "txt_empty").size());
        assertEquals(0, StartApp.views(StartApp.top(), "history_recyclerView").size());
    }
}
