/*
 * Robolectric tests for the media viewer activity. Each test builds an intent with an is_video
 * flag and a link, starts the activity through open, and checks which of the image and video views
 * is shown. Tests that click the download button read what it queued in the system DownloadManager
 * through downloads, which turns every queued request into one comparable string.
 */
package com.bravirix.instadownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.bravirix.instadownloader.activity.YouExoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class YouExoActivityTest {

    /**
     * setup() takes the activity through create, start and resume, and StartApp.settle runs after
     * that, so tests read the views only once both have finished.
     */
    static Activity open(Class<? extends Activity> type, Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        StartApp.settle();
        return activity;
    }

    /**
     * is_video is put as the string "true" or "false", not as a boolean extra.
     */
    static Intent viewer(String isVideo, String link) {
        return new Intent(RuntimeEnvironment.getApplication(), YouExoActivity.class)
                .putExtra("is_video", isVideo).putExtra("link", link);
    }

    /** The requests that the DownloadManager was given, as "link -> destination". */
    static String downloads() {
        ShadowDownloadManager manager = shadowOf((DownloadManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DOWNLOAD_SERVICE));
        StringBuilder requests = new StringBuilder();
        // Request ids are read from 0 up to getRequestCount, giving one line per request, each
        // ending in a newline, so no requests yields "".
        for (int id = 0; id < manager.getRequestCount(); id++) {
            DownloadManager.Request request = manager.getRequest(id);
            requests.append(shadowOf(request).getUri()).append(" -> ").append(shadowOf(request).getDestination().getPath()).append("\n");
        }
        return requests.toString();
    }

    @Test
    public void showsThePictureAndDownloadsIt() throws Exception {
        try (Sites sites = new Sites()) {
            String link = sites.file("/media/pic.png", Sites.PNG);
            Activity viewer = open(YouExoActivity.class, viewer("false", link));

            ImageView picture = viewer.findViewById(R.id.img_view);
            assertNotNull(picture.getDrawable());
            assertEquals(View.GONE, viewer.findViewById(R.id.video_view).getVisibility());

            viewer.findViewById(R.id.btn_download).performClick();
            // The pattern matches exactly one request, whose destination ends in /Download/ plus
            // the link's file name: /media/pic.png gives pic.png.
            assertTrue(downloads().matches(link + " -> /.*/Download/pic.png\n"));
        }
    }

    @Test
    public void playsTheVideo() throws Exception {
        // No server is started here, so the test checks only the URI handed to the VideoView and
        // that playback was started.
        Activity viewer = open(YouExoActivity.class, viewer("true", "http://127.0.0.1:1/v/clip.mp4"));

        ShadowVideoView video = shadowOf((VideoView) viewer.findViewById(R.id.video_view));
        assertEquals("http://127.0.0.1:1/v/clip.mp4", video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(View.GONE, viewer.findViewById(R.id.img_view).getVisibility());
    }

    @Test
    public void aNullLinkOpensEmptyAndDownloadsNothing() throws Exception {
        // A null link is tried as both video and picture, and the toast is checked after each
        // click. The final empty downloads string covers both runs.
        for (String isVideo : new String[]{"true", "false"}) {
            Activity viewer = open(YouExoActivity.class, viewer(isVideo, null));
            viewer.findViewById(R.id.btn_download).performClick();
            assertEquals("Nothing to download", ShadowToast.getTextOfLatestToast());
        }
        assertEquals("", downloads());
    }
}
