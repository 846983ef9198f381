/*
 * Opens MultipleInstaActivity on three served pictures, toggles rows by tapping, and checks that
 * Download hands over only the picture left selected.
 */
package com.bravirix.instadownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.bravirix.instadownloader.activity.MultipleInstaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MultipleInstaActivityTest {

    @Test
    public void togglesSelectionAndDownloadsJustTheSelected() throws Exception {
        try (Sites sites = new Sites()) {
            ArrayList<InstaModel> list = new ArrayList<>();
            for (String name : new String[]{"one", "two", "three"}) {
                // Every model starts unselected with "0".
                list.add(new InstaModel(sites.file("/media/" + name + ".png", Sites.PNG), "0"));
            }
            Activity viewer = YouExoActivityTest.open(MultipleInstaActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), MultipleInstaActivity.class).putParcelableArrayListExtra("list", list));

            // Each row's image is found by id; its parent is the row view that holds the click
            // listener.
            List<View> pictures = StartApp.views(viewer, "img_insta");
            assertEquals(3, pictures.size());
            assertNotNull(((ImageView) pictures.get(2)).getDrawable());
            ((View) pictures.get(0).getParent()).performClick();
            ((View) pictures.get(2).getParent()).performClick();
            ((View) pictures.get(2).getParent()).performClick();
            // The first row was tapped once and the third twice, so only the first stays marked
            // and one tv_selected is shown.
            assertEquals(1, StartApp.views(viewer, "tv_selected").size());

            viewer.findViewById(R.id.btn_download).performClick();
            // downloads() gives each download as "source -> destination". Removing one.png's
            // Downloads path leaves just its URL and the arrow, so no other download was started.
            assertEquals(sites.url("/media/one.png") + " -> ", YouExoActivityTest.downloads().replaceAll("/[^ ]*/Download/one.png\n", ""));
        }
    }
}
