/*
 * Takes a post link, either typed or copied from the clipboard, and sends it to one of several
 * fetch paths depending on which Constant URL marker it contains. Each path scrapes the page with
 * Jsoup or reads JSON through Volley, then writes the link and a timestamp to DatabaseHelper. It
 * then opens YouExoActivity for a single image or video, or MultipleInstaActivity for a list of
 * images. The fetch tasks reread et_link whenever they need the link, and they share the avi
 * spinner and the instaList field with call_insta. onResume starts the background animation,
 * requests the banner, interstitial and native ads, and fills et_link from the clipboard; the next
 * button checks the network and the storage permission before dispatching.
 */
package com.bravirix.instadownloader.activity;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.bravirix.instadownloader.InstaModel;
import com.bravirix.instadownloader.R;
import com.bravirix.instadownloader.database.DatabaseHelper;
import com.bravirix.instadownloader.extra.Constant;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HomeActivity extends AppCompatActivity {
    private static final String TAG = ">>>" + HomeActivity.class.getSimpleName();
    /**
     * et_link holds the only copy of the link: handlers read it again in doInBackground and in
     * onPostExecute instead of capturing it, so an edit made while a task runs changes what is
     * fetched or stored.
     */
    EditText et_link;
    ImageView img_history, img_logo, img_next;
    /**
     * Comes from rl_main's background in onCreate, so the layout must give rl_main an
     * AnimationDrawable background or the cast throws; onResume starts it.
     */
    private AnimationDrawable animationDrawable;
    private ClipboardManager clipboard;
    private AVLoadingIndicatorView avi;
    private DatabaseHelper databaseHelper;
    /**
     * Filled by call_insta and by Twitter with one InstaModel per image and passed as a parcelable
     * list to MultipleInstaActivity; Twitter clears it to null so that its own null check means
     * "images were found on this run".
     */
    private ArrayList<InstaModel> instaList;
    private AdView mAdView3;
    /**
     * Rebuilt and reloaded in every onResume, so a fresh interstitial is requested each time the
     * screen returns to the front.
     */
    private com.google.android.gms.ads.InterstitialAd mInterstitialAd;

    /**
     * Shows the interstitial only if it has finished loading, so a tap that comes early simply
     * skips the ad; it relies on onResume having created mInterstitialAd, which holds for taps
     * because they arrive after onResume.
     */
    private void showInterstitial() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    RelativeLayout rl_main;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // permitAll turns off every StrictMode check for the main thread, including disk and
        // network access on that thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        et_link = findViewById(R.id.et_link);
        img_history = findViewById(R.id.img_history);
        img_logo = findViewById(R.id.img_logo);
        img_next = findViewById(R.id.img_next);

        avi = findViewById(R.id.avi);
        rl_main = findViewById(R.id.rl_main);
        // Enter and exit fade durations are in milliseconds and shape the crossfade between the
        // frames of the background animation.
        animationDrawable = (AnimationDrawable) rl_main.getBackground();
        // setting enter fade animation duration to 3 seconds
        animationDrawable.setEnterFadeDuration(3000);
        // setting exit fade animation duration to 2 seconds
        animationDrawable.setExitFadeDuration(2000);

        mAdView3 = findViewById(R.id.adView3);

        // The interstitial is shown and HistoryActivity is started in the same tap, without
        // waiting for the ad to close.
        img_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInterstitial();
                Intent i = new Intent(HomeActivity.this, HistoryActivity.class);
                startActivity(i);
            }
        });
        databaseHelper = new DatabaseHelper(this);
        img_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without a connection only the error dialog appears; no link check or permission
                // request happens.
                if (Constant.isNetworkAvailable(HomeActivity.this)) {

                    // && binds tighter than ||, so the link is rejected when it is empty or
                    // contains none of the four markers; for example, "" is rejected, and any text
                    // holding URL_Twitter passes.
                    if (et_link.getText().toString().isEmpty() || !et_link.getText().toString().contains(Constant.URL_Instagram_History) && !et_link.getText().toString().contains(Constant.URL_Musically) && !et_link.getText().toString().contains(Constant.URL_Twitter) && !et_link.getText().toString().contains(Constant.URL_BigoLive)) {
                        Toast.makeText(HomeActivity.this, "Invalid Link", Toast.LENGTH_LONG).show();
                    } else {


                        // The four marker checks are separate ifs rather than else-ifs, so a link
                        // that holds two markers starts two handlers. Each handler first needs
                        // WRITE_EXTERNAL_STORAGE; when it is missing, only the request with code 1
                        // is made and the user must tap again once it is granted.
                        if (et_link.getText().toString().contains(Constant.URL_Instagram_History)) {
                            String[] PERMISSIONS = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE,};
                            if (!hasPermissions(HomeActivity.this, PERMISSIONS)) {
                                ActivityCompat.requestPermissions(HomeActivity.this, PERMISSIONS, 1);
                            } else {
                                showInterstitial();
                                // The Insta link goes straight to call_insta's JSON request; the
                                // Insta AsyncTask is not involved on this path.
                                accessInstaActivity();
                                Toast.makeText(HomeActivity.this, "Please wait", Toast.LENGTH_SHORT).show();

                            }
                        }
                        if (et_link.getText().toString().contains(Constant.URL_Musically)) {
                            String[] PERMISSIONS = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE,};
                            if (!hasPermissions(HomeActivity.this, PERMISSIONS)) {
                                ActivityCompat.requestPermissions(HomeActivity.this, PERMISSIONS, 1);
                            } else {
                                showInterstitial();
                                // Musical and the other tasks are new instances on each tap,
                                // because an AsyncTask can be executed only once.
                                new Musical().execute();

                            }
                        }
                        if (et_link.getText().toString().contains(Constant.URL_BigoLive)) {
                            String[] PERMISSIONS = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE,};
                            if (!hasPermissions(HomeActivity.this, PERMISSIONS)) {
                                ActivityCompat.requestPermissions(HomeActivity.this, PERMISSIONS, 1);
                            } else {
                                showInterstitial();
                                new BigoLive().execute();
                            }
                        }
                        if (et_link.getText().toString().contains(Constant.URL_Twitter)) {
                            String[] PERMISSIONS = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE,};
                            if (!hasPermissions(HomeActivity.this, PERMISSIONS)) {
                                ActivityCompat.requestPermissions(HomeActivity.this, PERMISSIONS, 1);
                            } else {
                                Log.e(TAG, "Twitter: " + et_link.getText().toString().trim());
                                showInterstitial();
                                // Twitter decides from the fetched page whether it holds images or
                                // a video; for a video it chains into TwitterNewVideo.
                                new Twitter().execute();

                            }
                        }
                    }
                } else {
                    // The message text is shown through Constant.error_dialog, and the tap ends
                    // here.
                    Constant.error_dialog(HomeActivity.this, "No Internet Connection");
                }
            }
        });
    }


    /**
     * Trims surrounding whitespace from et_link so that the "?__a=1" that call_insta appends
     * follows the path directly.
     */
    private void accessInstaActivity() {
        call_insta(et_link.getText().toString().trim());

    }


    /**
     * Replaced by each fb_ad call; its listener shows the ad as soon as it loads, so an ad may
     * appear on every resume and after a back press without any tap.
     */
    private InterstitialAd mFBInterstitialAd;

    @Override
    protected void onResume() {
        super.onResume();
        // The animation starts again on each return to the front; the fade durations set once in
        // onCreate still apply.
        animationDrawable.start();
        // Both calls build new ad objects on every resume; the previous ones are dropped.
        fb_ad();
        nativead();
        // The banner request marks the listed devices as test devices; the interstitial request
        // below marks only one of them.
        AdRequest request3 = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("E8FE73313B92F6D93FA52FA164EE268F")
                .build();
        mAdView3.loadAd(request3);
        mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("E8FE73313B92F6D93FA52FA164EE268F").build();
        mInterstitialAd.loadAd(adRequest);

        // Fills et_link from the clipboard on every resume, so copying a link in another app and
        // coming back is enough to prepare it.
        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // getPrimaryClip is null when the clipboard is empty; getItemAt(0) then assumes the clip
        // holds at least one item.
        ClipData clip = clipboard.getPrimaryClip();

        // non-text clips (e.g. images) have no text to inspect
        if (clip != null && clip.getItemAt(0).getText() != null) {
            String clipData = clip.getItemAt(0).getText().toString();
            Log.e(TAG, "clipData: " + clipData);
            // Only text holding one of the four markers is copied into et_link; other clipboard
            // text leaves the field unchanged.
            if (clipData.contains(Constant.URL_Instagram_History) || clipData.contains(Constant.URL_Musically)
                    || clipData.contains(Constant.URL_Twitter) || clipData.contains(Constant.URL_BigoLive)) {
                et_link.setText(clipData);

                if (clipData.contains(Constant.URL_Instagram_History)) {
                    try {
                        // The regex needs the escaped question mark; values[0] is the text before
                        // the first '?', for example "a/p/xyz/?x=1" gives "a/p/xyz/", and text
                        // without '?' comes back whole.
                        String[] values = clipData.split("\\?");
                        et_link.setText(values[0]);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // img_logo changes only when a marker matches, so it keeps whatever logo the
                    // last matching clip set.
                    img_logo.setImageResource(R.drawable.instagram_history);
                }
                if (clipData.contains(Constant.URL_Musically)) {
                    String result = clipData.split(":", 2)[1];
                    String[] values = result.split("\\?");


                    Log.e(TAG, "final_string: " + values[0]);
                    et_link.setText(values[0]);

                    img_logo.setImageResource(R.drawable.musically);
                }
                if (clipData.contains(Constant.URL_Twitter)) {
                    img_logo.setImageResource(R.drawable.twitter);
                }
                if (clipData.contains(Constant.URL_BigoLive)) {
                    img_logo.setImageResource(R.drawable.bingolive);

                }
                // Puts the cursor after the filled-in text.
                et_link.setSelection(et_link.getText().length());

            }

        }


    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed runs first, so by default the activity is already finishing when
        // fb_ad starts a load that may still show an ad.
        super.onBackPressed();

        fb_ad();


    }

    /**
     * Below API 23 (M), or when context or permissions is null, the loop is skipped and true comes
     * back, because older systems grant permissions at install time. Otherwise the first
     * permission not granted returns false; an empty list returns true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Acts only on request code 1 with exactly one result that is not granted; a grant falls
     * through with nothing to do, and the user taps next again.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 1) {
            if (grantResults.length == 1 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // shouldShowRequestPermissionRationale is false after the user has refused
                    // permanently, so the only remaining path is the settings dialog.
                    if (!shouldShowRequestPermissionRationale(permissions[0])) {
                        settingsAlert();
                    } else {
                        // The new request uses code 1 again, so its answer comes back to this
                        // method.
                        ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.CAMERA}, 1);
                    }

                } else {
                    ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.CAMERA}, 1);
                }
            }
        }
    }

    /**
     * The dialog cannot be cancelled and offers no other button, so leaving it means going to this
     * app's system settings page.
     */
    public void settingsAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
        builder.setCancelable(false);
        builder.setTitle("Downloader");


        builder.setMessage(getResources().getString(R.string.setting_alert));
        builder.setPositiveButton("Setting", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The "package:" scheme names this app, so the settings screen opens on its detail
                // page.
                intent.setData(Uri.parse("package:" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
                // Closes this screen as the settings page opens.
                finish();
            }
        });

        builder.show();
    }

    /**
     * Fetches the post page, reads the content of the al:android:url meta tag and passes it to
     * call_insta. post_url is empty when the tag is absent and stays null when the fetch throws
     * IOException.
     */
    private class Insta extends AsyncTask<Void, Void, Void> {

        String post_url;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            avi.setVisibility(View.VISIBLE);
            avi.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                // Jsoup's get blocks until the page is downloaded and parsed, which is why it runs
                // in doInBackground on the worker thread.
                Document doc = Jsoup.connect(et_link.getText().toString().trim()).get();
                post_url = doc.select("meta[property=al:android:url]").attr("content");

            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            avi.setVisibility(View.GONE);
            avi.hide();
            Log.e(TAG, "onPostExecute: " + post_url);
            call_insta(post_url);


        }
    }

    /**
     * Scrapes the page for the og:video:url meta tag and plays that video after recording the link
     * in the history.
     */
    private class Musical extends AsyncTask<Void, Void, Void> {

        String video_url;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            avi.setVisibility(View.VISIBLE);
            avi.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                Document doc = Jsoup.connect(et_link.getText().toString().trim()).get();
                // Jsoup returns an empty string from attr when the selection matched nothing,
                // which the isEmpty check in onPostExecute catches.
                video_url = doc.select("meta[property=og:video:url]").attr("content");


            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // video_url is null when the fetch failed and empty when the page has no video: then
            // no history row is written and no player is started.
            avi.setVisibility(View.GONE);
            avi.hide();
            Log.e(TAG, "onPostExecute: " + video_url);
            if (TextUtils.isEmpty(video_url)) {
                Constant.error_dialog(HomeActivity.this, "Slow Internet Connection");
                return;
            }

            Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
            calendar.setTimeInMillis(System.currentTimeMillis());
            // HH is the hour on a 24-hour clock.
            String date = DateFormat.format("dd-MM-yyyy HH:mm:ss", calendar).toString();
            // The history stores the page link from et_link, not the video URL.
            databaseHelper.insertData(et_link.getText().toString().trim(), date);

            Intent intent = new Intent(HomeActivity.this, YouExoActivity.class);
            intent.putExtra("is_video", "true");
            intent.putExtra("link", "http:" + video_url);
            startActivity(intent);

        }
    }

    /**
     * Takes the src of the first video element on the page; video_url stays null when there is
     * none or the fetch fails, and onPostExecute then shows the error dialog.
     */
    private class BigoLive extends AsyncTask<Void, Void, Void> {

        String video_url;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            avi.setVisibility(View.VISIBLE);
            avi.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                Document doc = Jsoup.connect(et_link.getText().toString().trim()).get();
                Element video = doc.select("video").first();
                if (video != null) {
                    video_url = video.attr("src");
                }


            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            avi.setVisibility(View.GONE);
            avi.hide();
            Log.e(TAG, "onPostExecute: " + video_url);
            if (TextUtils.isEmpty(video_url)) {
                Constant.error_dialog(HomeActivity.this, "Slow Internet Connection");
                return;
            }


            Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
            calendar.setTimeInMillis(System.currentTimeMillis());
            String date = DateFormat.format("dd-MM-yyyy HH:mm:ss", calendar).toString();
            databaseHelper.insertData(et_link.getText().toString().trim(), date);

            Intent intent = new Intent(HomeActivity.this, YouExoActivity.class);
            intent.putExtra("is_video", "true");
            // The src is passed as written on the page, with no scheme prefix, unlike Musical.
            intent.putExtra("link", video_url);
            startActivity(intent);

        }
    }


    /**
     * Reads og:video:url first. If that is empty, it collects every og:image content into
     * instaList for the image viewers; if a video was found, it hands over to TwitterNewVideo.
     */
    private class Twitter extends AsyncTask<Void, Void, Void> {

        /**
         * Starts as "" so the equals checks work even when no video tag is found or the fetch
         * fails.
         */
        String videoSource = "";


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // instaList is shared with the other handlers: a list from an earlier post must not be
            // opened again for this one.
            instaList = null;
            avi.setVisibility(View.VISIBLE);
            avi.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                Document doc = Jsoup.connect(et_link.getText().toString().trim()).get();

                Element videoTag = doc.select("meta[property=og:video:url]").first();
                if (videoTag != null) {
                    videoSource = videoTag.attr("content");
                }

                // instaList is created only on the image branch, so a page with a video leaves it
                // null, and so does an IOException thrown before this point.
                if (videoSource.equals("")) {
                    Elements imageList = doc.select("meta[property=og:image]");
                    instaList = new ArrayList<>();
                    for (int i = 0; i < imageList.size(); i++) {
                        String imageSource = imageList.get(i).attr("content");
                        // Image tags whose content is the literal text "true" are skipped and
                        // never become entries.
                        if (!imageSource.equals("true")) {
                            Log.e(TAG, "imageSource: " + imageSource);
                            instaList.add(new InstaModel(imageSource, "0"));
                        }

                    }
                } else {

                    Log.e(TAG, "videoSource: " + videoSource);

                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            avi.setVisibility(View.GONE);
            avi.hide();

            // A non-null list that is empty (no og:image tags) still takes the else branch and
            // opens MultipleInstaActivity with zero items. When the fetch failed, both checks fail
            // and nothing opens, with no dialog.
            if (instaList != null) {

                Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
                calendar.setTimeInMillis(System.currentTimeMillis());
                String date = DateFormat.format("dd-MM-yyyy HH:mm:ss", calendar).toString();
                databaseHelper.insertData(et_link.getText().toString().trim(), date);


                // Exactly one image opens the single viewer with is_video "false"; two or more go
                // to the list screen.
                if (instaList.size() == 1) {
                    Intent intent = new Intent(HomeActivity.this, YouExoActivity.class);
                    intent.putExtra("is_video", "false");
                    intent.putExtra("link", instaList.get(0).getImg_url());
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(HomeActivity.this, MultipleInstaActivity.class);
                    intent.putParcelableArrayListExtra("list", instaList);
                    startActivity(intent);
                }
            } else if (!videoSource.equals("")) {
                // No history row is written here; TwitterNewVideo writes it after it finds a
                // download link.
                new TwitterNewVideo(et_link.getText().toString().trim()).execute();
            }
        }
    }

    /**
     * Loads the given page and parses the data-config attribute of the first div with id
     * playerContainer as JSON, reading video_url from it. Only IOException and JSONException are
     * caught.
     */
    private class TwitterForVideo extends AsyncTask<Void, Void, Void> {

        String videoSource;
        private String video_url;

        public TwitterForVideo(String videoSource) {
            this.videoSource = videoSource;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            avi.setVisibility(View.VISIBLE);
            avi.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                // Connects to the URL passed to the constructor, not to et_link; et_link is read
                // only when writing the history.
                Document doc = Jsoup.connect(videoSource).get();
                Elements playerContainers = doc.select("div[id=playerContainer]");
                Element playerContainer = playerContainers.first();
                String videoURL = playerContainer.attr("data-config");

                Log.e(TAG, "Twitter videoURL: " + videoURL);

                // The attribute value is itself a JSON object string, so a missing "video_url" key
                // raises JSONException and leaves video_url null.
                JSONObject jsonObject = new JSONObject(videoURL);
                video_url = jsonObject.getString("video_url");

            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            avi.setVisibility(View.GONE);
            avi.hide();

            Log.e(TAG, "onPostExecute: " + video_url);

            Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
            calendar.setTimeInMillis(System.currentTimeMillis());
            String date = DateFormat.format("dd-MM-yyyy HH:mm:ss", calendar).toString();
            databaseHelper.insertData(et_link.getText().toString().trim(), date);

            Intent intent = new Intent(HomeActivity.this, YouExoActivity.class);
            intent.putExtra("is_video", "true");
            intent.putExtra("link", video_url);
            startActivity(intent);
        }
    }

    /**
     * Builds a new Volley queue for each call and stops it in both the success and the error
     * listener. Listeners run on the main thread, so they can touch views and start activities
     * directly.
     */
    private void call_insta(final String link) {
        avi.setVisibility(View.VISIBLE);
        avi.show();
        // The query is appended as is, so link must carry no '?' of its own. For example,
        // "a/p/xyz/" becomes "a/p/xyz/?__a=1". Links filled in from the clipboard in onResume
        // arrive with their query already cut off.
        String uri = link + "?__a=1";


        // The queue is final so that both anonymous listeners can capture it and stop it when the
        // single request ends.
        final RequestQueue queue = Volley.newRequestQueue(HomeActivity.this);
        StringRequest sr = new StringRequest(Request.Method.GET, uri, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                queue.stop();
                try {
                    Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    String date = DateFormat.format("dd-MM-yyyy HH:mm:ss", calendar).toString();
                    // The history row is written before the JSON is parsed, so it is kept even
                    // when parsing then fails and the error dialog shows.
                    databaseHelper.insertData(link, date);

                    Log.i(TAG, "onResponse: " + response);
                    JSONObject jsonObject = new JSONObject(response);
                    // The expected shape is graphql.shortcode_media with is_video, then video_url,
                    // display_url or edge_sidecar_to_children.edges[].node.display_url. Any
                    // missing key throws JSONException: every navigation below is skipped and the
                    // error dialog shows.
                    JSONObject graphql = jsonObject.getJSONObject("graphql");
                    JSONObject shortcode_media = graphql.getJSONObject("shortcode_media");

                    boolean is_video = shortcode_media.getBoolean("is_video");

                    avi.hide();
                    avi.setVisibility(View.GONE);

                    if (is_video) {
                        String video_url = shortcode_media.getString("video_url");
                        Log.e(TAG, "video_url: " + video_url);
                        Intent intent = new Intent(HomeActivity.this, YouExoActivity.class);
                        intent.putExtra("is_video", "true");
                        intent.putExtra("link", video_url);
                        startActivity(intent);
                    } else {
                        // A post with several items carries edge_sidecar_to_children; each edge's
                        // node.display_url becomes one InstaModel with "0" as its second argument.
                        if (shortcode_media.has("edge_sidecar_to_children")) {


                            instaList = new ArrayList<>();
                            JSONObject edge_sidecar_to_children = shortcode_media.getJSONObject("edge_sidecar_to_children");
                            JSONArray urls = edge_sidecar_to_children.getJSONArray("edges");


                            // An empty edges array still opens MultipleInstaActivity, with an
                            // empty list.
                            for (int i = 0; i < urls.length(); i++) {
                                JSONObject child = urls.getJSONObject(i);
                                JSONObject node = child.getJSONObject("node");
                                String img_url = node.getString("display_url");
                                Log.e(TAG, "img_url: " + i + " : " + img_url);
                                instaList.add(new InstaModel(img_url, "0"));


                            }

                            Intent intent = new Intent(HomeActivity.this, MultipleInstaActivity.class);
                            intent.putParcelableArrayListExtra("list", instaList);
                            startActivity(intent);


                        } else {
                            // A single image with no children takes display_url and opens the
                            // single viewer with is_video "false".
                            String img_url = shortcode_media.getString("display_url");
                            Log.e(TAG, "img_url: " + img_url);
                            Intent intent = new Intent(HomeActivity.this, YouExoActivity.class);
                            intent.putExtra("is_video", "false");
                            intent.putExtra("link", img_url);
                            startActivity(intent);

                        }


                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    avi.hide();
                    avi.setVisibility(View.GONE);
                    Constant.error_dialog(HomeActivity.this, "Slow Internet Connection");
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any network or HTTP failure ends here with the same message as a parse failure.
                queue.stop();
                avi.hide();
                avi.setVisibility(View.GONE);
                Constant.error_dialog(HomeActivity.this, "Slow Internet Connection");
            }
        }) {

            // Volley uses getParams only for POST and PUT bodies, so for this GET the empty map
            // adds nothing.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return new HashMap<>();
            }
        };
        // Adding the request starts it; the result arrives later in one of the two listeners
        // above.
        queue.add(sr);

    }

    /**
     * Rewrites the link with String.replace and scrapes the resulting page for elements of class
     * download_link, then plays the href that was picked.
     */
    private class TwitterNewVideo extends AsyncTask<Void, Void, Void> {

        private String video_url;

        String videoSource;

        public TwitterNewVideo(String link) {
            // replace changes every occurrence of the lowercase text "twitter", in the host or the
            // path, so a handle that contains it is rewritten as well.
            videoSource = link.replace("twitter", "ssstwitter");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            avi.setVisibility(View.VISIBLE);
            avi.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                Document doc = Jsoup.connect(videoSource).get();
                Elements elements = doc.getElementsByClass("download_link");
                // Each match overwrites video_url, so the last download_link on the page wins. It
                // stays null when there is none or the fetch fails, and then nothing opens.
                for (int i = 0; i < elements.size(); i++) {
                    video_url = elements.get(i).attr("href");
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            avi.setVisibility(View.GONE);
            avi.hide();
            Log.e(TAG, "onPostExecute: " + video_url);
            if (TextUtils.isEmpty(video_url)) {
                Constant.error_dialog(HomeActivity.this, "Slow Internet Connection");
                return;
            }
            Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
            calendar.setTimeInMillis(System.currentTimeMillis());
            String date = DateFormat.format("dd-MM-yyyy HH:mm:ss", calendar).toString();
            // The history stores the original link from et_link, not the rewritten page or the
            // download URL.
            databaseHelper.insertData(et_link.getText().toString().trim(), date);
            Intent intent = new Intent(HomeActivity.this, YouExoActivity.class);
            intent.putExtra("is_video", "true");
            intent.putExtra("link", video_url);
            startActivity(intent);
        }
    }

    /**
     * nativeAdContainer and adView are looked up or inflated again on each ad load; nativeAd is
     * replaced on each nativead call.
     */
    private LinearLayout nativeAdContainer;
    private LinearLayout adView;
    private NativeAd nativeAd;

    /**
     * Requests a native ad for Constant.fb_Native. When it loads, a native_ad layout is inflated
     * into native_ad_container, filled from the ad's fields, and its views are registered for
     * clicks. Errors are ignored, so the container keeps whatever it showed before.
     */
    public void nativead() {
        nativeAd = new NativeAd(this, Constant.fb_Native);

        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Unregister last ad
                nativeAd.unregisterView();

                nativeAdContainer = findViewById(R.id.native_ad_container);
                // Add the Ad view into the ad container.
                LayoutInflater inflater = LayoutInflater.from(HomeActivity.this);
                // Inflate the Ad view.
                adView = (LinearLayout) inflater.inflate(R.layout.native_ad, nativeAdContainer, false);
                // Clearing the container first keeps repeated loads from each resume from stacking
                // ad views.
                nativeAdContainer.removeAllViews();
                nativeAdContainer.addView(adView);

                // Create native UI using the ad metadata.
                LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
                AdChoicesView adChoicesView = new AdChoicesView(HomeActivity.this, nativeAd, true);
                // Index 0 places the choices view ahead of any children already in that container.
                adChoicesContainer.addView(adChoicesView, 0);
                AdIconView nativeAdIcon = adView.findViewById(R.id.native_ad_icon);
                TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
                MediaView nativeAdMedia = adView.findViewById(R.id.native_ad_media);
                TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
                TextView nativeAdBody = adView.findViewById(R.id.native_ad_body);
                TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
                Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

                // Set the Text.
                nativeAdTitle.setText(nativeAd.getAdvertiserName());
                nativeAdBody.setText(nativeAd.getAdBodyText());
                nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
                // INVISIBLE rather than GONE keeps the button's space in the layout when the ad
                // has no call to action.
                nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
                nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
                sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

                // Create a list of clickable views
                List<View> clickableViews = new ArrayList<>();
                clickableViews.add(nativeAdTitle);
                clickableViews.add(nativeAdCallToAction);

                // Register the Title and CTA button to listen for clicks.
                nativeAd.registerViewForInteraction(
                        adView,
                        nativeAdMedia,
                        nativeAdIcon,
                        clickableViews);
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });

        // Request an ad
        nativeAd.loadAd();
    }


    /**
     * Creates a new interstitial for Constant.fb_Interstitial on every call, and the listener
     * shows it the moment it loads, so no user action is needed for the ad to appear.
     */
    public void fb_ad() {
        mFBInterstitialAd = new InterstitialAd(this, Constant.fb_Interstitial);

        InterstitialAdListener adListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial ad displayed callback
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
                // Show the ad
                if (mFBInterstitialAd.isAdLoaded() && mFBInterstitialAd != null) {
                    mFBInterstitialAd.show();
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        };
        mFBInterstitialAd.setAdListener(adListener);

        mFBInterstitialAd.loadAd();
    }

}
