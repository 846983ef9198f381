/*
 * Exercises the home screen: filling the link from the clipboard, refusing bad input, the network
 * and storage permission checks, and turning each supported site's link into the viewer that
 * opens. Setup serves a picture file from a local Sites server, grants storage permission and
 * launches home. Each test writes the pages its links lead to. next(), assertViewer(), pictures(),
 * savedLinks() and dialogMessage() are also used by HistoryActivityTest.
 */
package com.bravirix.instadownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravirix.instadownloader.activity.HomeActivity;
import com.bravirix.instadownloader.activity.MultipleInstaActivity;
import com.bravirix.instadownloader.activity.YouExoActivity;
import com.bravirix.instadownloader.database.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    private Sites sites;

    @Before
    public void serve() throws Exception {
        sites = new Sites();
        // Picture links point here so that a single-picture viewer has a real file to load; the
        // Instagram test then checks that its ImageView has a drawable.
        sites.file("/media/pic.png", Sites.PNG);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StartApp.launch();
    }

    @After
    public void stop() {
        sites.close();
    }

    /** Types the link on the home screen, taps Next and gives the screen that comes up. */
    static Activity next(String link) throws Exception {
        // The et_link= step types the link and settles before img_next is tapped.
        StartApp.step("et_link=" + link);
        StartApp.step("img_next");
        return StartApp.top();
    }

    /**
     * Checks that the screen is YouExoActivity and reads is_video and link from the intent that
     * started it, not from what it displays.
     */
    static void assertViewer(Activity viewer, String isVideo, String link) {
        assertTrue(viewer instanceof YouExoActivity);
        assertEquals(isVideo, viewer.getIntent().getStringExtra("is_video"));
        assertEquals(link, viewer.getIntent().getStringExtra("link"));
    }

    /**
     * Asserts that the screen is MultipleInstaActivity, then gives the image URLs of its "list"
     * extra in list order.
     */
    static List<String> pictures(Activity viewer) {
        assertTrue(viewer instanceof MultipleInstaActivity);
        List<String> urls = new ArrayList<>();
        for (InstaModel model : viewer.getIntent().<InstaModel>getParcelableArrayListExtra("list")) {
            urls.add(model.getImg_url());
        }
        return urls;
    }

    /**
     * Cuts each row at its last '@', since rows() joins link and time with '@' and a link may
     * contain one itself; the order stays newest first.
     */
    static List<String> savedLinks() {
        List<String> links = new ArrayList<>();
        for (String row : DatabaseHelperTest.rows(new DatabaseHelper(RuntimeEnvironment.getApplication()))) {
            links.add(row.substring(0, row.lastIndexOf('@')));
        }
        return links;
    }

    /** Taps Next on the link and checks that home stays with a new "Slow Internet Connection". */
    static void assertFails(String link) throws Exception {
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Home staying in front means no viewer was started.
        assertTrue(next(link) instanceof HomeActivity);
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertEquals("Slow Internet Connection", dialogMessage());
    }

    /**
     * Gives the message text of the most recently shown dialog, whichever dialog that was.
     */
    static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void clipboardFillsTheLinkAndShowsTheSiteLogo() throws Exception {
        // Each case is the clipboard text, the link expected in et_link and the expected logo. The
        // query is cut off and text before the link is dropped. A clip with no link leaves the
        // previous link and logo unchanged.
        String[][] cases = {
                {"http://h/instagram.com/p/A/?igshid=1", "http://h/instagram.com/p/A/", "" + R.drawable.instagram_history},
                {"Look at this musical.ly:http://h/musical.ly/v/1/?u=2", "http://h/musical.ly/v/1/", "" + R.drawable.musically},
                {"http://h/twitter.com/u/status/3", "http://h/twitter.com/u/status/3", "" + R.drawable.twitter},
                {"http://h/bigo.tv/4", "http://h/bigo.tv/4", "" + R.drawable.bingolive},
                {"no link here", "http://h/bigo.tv/4", "" + R.drawable.bingolive},
        };
        for (String[] clip : cases) {
            // The clip step sets the clipboard and then takes home through pause, stop, restart
            // and resume, so home must read the clip on coming back.
            StartApp.step("clip=" + clip[0]);
            assertEquals(clip[1], ((TextView) StartApp.top().findViewById(R.id.et_link)).getText().toString());
            ImageView logo = StartApp.top().findViewById(R.id.img_logo);
            assertEquals(clip[2], "" + shadowOf(logo.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void badInputIsRefusedAndNoNetworkIsReported() throws Exception {
        // An empty link and a link without any site marker both get the Invalid Link toast.
        for (String link : new String[]{"", "http://example.org/p/1"}) {
            next(link);
            assertEquals("Invalid Link", ShadowToast.getTextOfLatestToast());
        }
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the check fails at once: a dialog appears, no viewer opens and
        // nothing is saved.
        shadowOf(manager).setActiveNetworkInfo(null);
        next(sites.url("/instagram.com/p/A/"));
        assertEquals("No Internet Connection", dialogMessage());
        assertTrue(StartApp.top() instanceof HomeActivity);
        assertEquals(0, savedLinks().size());
    }

    @Test
    public void storagePermissionIsAskedForAndADenialLeadsToSettings() throws Exception {
        // This replaces the grant from setup, so Next must ask for storage permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity home = next(sites.url("/bigo.tv/1/"));
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions));
        // An interrupted request answers with empty arrays: a cancellation.
        home.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        // A real denial shows setting_alert. Its OK starts the details settings page for this
        // package outside the app and finishes home, still saving nothing.
        StartApp.step("deny");
        assertEquals(home.getString(R.string.setting_alert), dialogMessage());
        StartApp.step("ok");
        Intent settings = StartApp.outside.get(StartApp.outside.size() - 1);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + home.getPackageName(), settings.getDataString());
        assertTrue(home.isFinishing());
        assertEquals(0, savedLinks().size());
    }

    @Test
    public void instagramOpensVideoPictureOrCarouselAndReportsAFailedRequest() throws Exception {
        // The post JSON decides the viewer: is_video true opens video_url, false opens
        // display_url, and edge_sidecar_to_children opens one picture per edge.
        String video = sites.page("/instagram.com/p/V/", "{\"graphql\":{\"shortcode_media\":{\"is_video\":true,\"video_url\":\"" + sites.url("/v.mp4") + "\"}}}");
        String picture = sites.page("/instagram.com/p/P/", "{\"graphql\":{\"shortcode_media\":{\"is_video\":false,\"display_url\":\"" + sites.url("/media/pic.png") + "\"}}}");
        String carousel = sites.page("/instagram.com/p/C/", "{\"graphql\":{\"shortcode_media\":{\"is_video\":false,\"edge_sidecar_to_children\":{\"edges\":["
                + "{\"node\":{\"display_url\":\"" + sites.url("/1.png") + "\"}},{\"node\":{\"display_url\":\"" + sites.url("/2.png") + "\"}}]}}}}");

        assertViewer(next(video), "true", sites.url("/v.mp4"));
        StartApp.step("back");
        Activity viewer = next(picture);
        assertViewer(viewer, "false", sites.url("/media/pic.png"));
        assertNotNull(((ImageView) viewer.findViewById(R.id.img_view)).getDrawable());
        StartApp.step("back");
        assertEquals(Arrays.asList(sites.url("/1.png"), sites.url("/2.png")), pictures(next(carousel)));
        StartApp.step("back");

        // Sites answers this unregistered path with 404.
        assertFails(sites.url("/instagram.com/p/missing/"));
        // A body that isn't the post's JSON, such as a login page, is recorded and reported too.
        String login = sites.page("/instagram.com/p/L/", "<html>Log in</html>");
        assertFails(login);
        // The list is newest first and leaves out the 404 link, so that failed request leaves no
        // row, while the login page leaves one.
        assertEquals(Arrays.asList(login, carousel, picture, video), savedLinks());
    }

    @Test
    public void musicallyOpensThePagesVideo() throws Exception {
        String link = sites.page("/musical.ly/v/1/", "<meta property=\"og:video:url\" content=\"" + sites.url("/m.mp4").substring(5) + "\">");

        assertViewer(next(link), "true", sites.url("/m.mp4"));
        assertEquals(Arrays.asList(link), savedLinks());
    }

    @Test
    public void bigoLiveOpensThePagesFirstVideo() throws Exception {
        // Of the two video tags, only the first one's src is opened.
        String link = sites.page("/bigo.tv/1/", "<video src=\"" + sites.url("/b1.mp4") + "\"></video><video src=\"" + sites.url("/b2.mp4") + "\"></video>");

        assertViewer(next(link), "true", sites.url("/b1.mp4"));
        StartApp.step("back");
        assertFails(sites.page("/bigo.tv/2/", "<p>This live has ended</p>"));
        // The ended live is not saved, so only the first link remains.
        assertEquals(Arrays.asList(link), savedLinks());
    }

    @Test
    public void twitterOpensPicturesOrTheLastSsstwitterDownloadLink() throws Exception {
        // The middle og:image holds "true" and is absent from the expected list, which keeps only
        // the two URLs.
        String pictures = sites.page("/twitter.com/u/status/1", "<meta property=\"og:image\" content=\"" + sites.url("/1.png") + "\">"
                + "<meta property=\"og:image\" content=\"true\"><meta property=\"og:image\" content=\"" + sites.url("/2.png") + "\">");
        String one = sites.page("/twitter.com/u/status/2", "<meta property=\"og:image\" content=\"" + sites.url("/media/pic.png") + "\">");
        String video = sites.page("/twitter.com/u/status/3", "<meta property=\"og:video:url\" content=\"https://twitter.com/i/videos/3\">");
        // There are two download_link anchors; the expected video is the later, absolute high.mp4,
        // not the relative /low.mp4 before it.
        sites.page("/ssstwitter.com/u/status/3", "<a class=\"download_link\" href=\"/low.mp4\">low</a><a class=\"download_link\" href=\"" + sites.url("/high.mp4") + "\">high</a>");

        assertEquals(Arrays.asList(sites.url("/1.png"), sites.url("/2.png")), pictures(next(pictures)));
        StartApp.step("back");
        assertViewer(next(one), "false", sites.url("/media/pic.png"));
        StartApp.step("back");
        // The pictures' list from before must not open again for the video post.
        assertViewer(next(video), "true", sites.url("/high.mp4"));
        StartApp.step("back");
        assertTrue(StartApp.top() instanceof HomeActivity);
        // Each of the three tweets leaves a row, newest first.
        assertEquals(Arrays.asList(video, one, pictures), savedLinks());
    }
}
