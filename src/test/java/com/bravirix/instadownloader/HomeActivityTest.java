/*
 * Launches the app the way a launcher does and checks that HomeActivity comes up with each listed
 * view shown exactly once and its rl_main background animation running.
 */
package com.bravirix.instadownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;

import com.bravirix.instadownloader.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void launcherOpensHomeWithItsViewsAndAnimatedBackground() throws Exception {
        Activity home = StartApp.launch();

        assertTrue(home instanceof HomeActivity);
        // views() counts only shown views, so each id must be visible, not merely present in the
        // layout.
        for (String id : new String[]{"et_link", "img_logo", "img_history", "img_next", "adView3", "native_ad_container"}) {
            assertEquals(id, 1, StartApp.views(home, id).size());
        }
        assertTrue(((AnimationDrawable) StartApp.views(home, "rl_main").get(0).getBackground()).isRunning());
    }
}
