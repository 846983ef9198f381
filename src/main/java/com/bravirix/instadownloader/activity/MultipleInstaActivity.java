/*
 * Shows every picture of the "list" extra as a row that taps mark or unmark, and downloads the
 * marked ones. Each row is inflated from child_insta and filled through YouExoActivity.loadImage.
 * A tap flips that model's is_selected and the row's tv_selected marker together. The Download
 * button walks the same model objects the rows captured, so it sees exactly the flags the taps
 * left, and hands each marked image URL to YouExoActivity.download in list order.
 */
package com.bravirix.instadownloader.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bravirix.instadownloader.InstaModel;
import com.bravirix.instadownloader.R;

import java.util.ArrayList;

/**
 * Viewer for several pictures: extra "list" of InstaModel. A tap on a picture toggles its
 * is_selected between "0" and "1"; Download saves each selected one.
 */
public class MultipleInstaActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_insta);

        final ArrayList<InstaModel> list = getIntent().getParcelableArrayListExtra("list");
        LinearLayout insta_list = findViewById(R.id.insta_list);
        for (final InstaModel model : list) {
            final View item = LayoutInflater.from(this).inflate(R.layout.child_insta, insta_list, false);
            YouExoActivity.loadImage((ImageView) item.findViewById(R.id.img_insta), model.getImg_url());
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Anything but "1", including null, counts as unselected, so the first tap on
                    // such a row sets "1" and shows the marker.
                    boolean selected = !"1".equals(model.getIs_selected());
                    model.setIs_selected(selected ? "1" : "0");
                    item.findViewById(R.id.tv_selected).setVisibility(selected ? View.VISIBLE : View.GONE);
                }
            });
            insta_list.addView(item);
        }

        findViewById(R.id.btn_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (InstaModel model : list) {
                    if ("1".equals(model.getIs_selected())) {
                        YouExoActivity.download(MultipleInstaActivity.this, model.getImg_url());
                    }
                }
            }
        });
    }
}
