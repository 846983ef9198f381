package com.bravirix.instadownloader.activity;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.bravirix.instadownloader.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Viewer for one item: extra "is_video" ("true" or "false") and "link". Plays the video or shows
 * the picture, and its Download control saves the link's file to the public Downloads folder.
 */
public class YouExoActivity extends AppCompatActivity {
    private static final String TAG = ">>>" + YouExoActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_you_exo);

        final String link = getIntent().getStringExtra("link");
        if ("true".equals(getIntent().getStringExtra("is_video"))) {
            VideoView video_view = findViewById(R.id.video_view);
            video_view.setVisibility(View.VISIBLE);
            MediaController controller = new MediaController(this);
            controller.setAnchorView(video_view);
            video_view.setMediaController(controller);
            if (link != null) {
                video_view.setVideoURI(Uri.parse(link));
                video_view.start();
            }
        } else {
            ImageView img_view = findViewById(R.id.img_view);
            img_view.setVisibility(View.VISIBLE);
            loadImage(img_view, link);
        }

        findViewById(R.id.btn_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                download(YouExoActivity.this, link);
            }
        });
    }

    /**
     * Reads the picture off the main thread and shows it once it has arrived. A null or unreadable
     * link leaves the view empty.
     */
    static void loadImage(final ImageView view, final String link) {
        if (link == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(link).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            view.setImageBitmap(bitmap);
                        }
                    });
                } catch (IOException e) {
                    Log.e(TAG, "loadImage: " + link, e);
                }
            }
        }).start();
    }

    /**
     * Hands the link to DownloadManager, which saves it in Downloads under the link's last path
     * segment.
     */
    static void download(Context context, String link) {
        if (link == null) {
            Toast.makeText(context, "Nothing to download", Toast.LENGTH_SHORT).show();
            return;
        }
        Uri uri = Uri.parse(link);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
        ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        Toast.makeText(context, "Downloading " + uri.getLastPathSegment(), Toast.LENGTH_SHORT).show();
    }
}
