/*
 * Lists saved download links read through DatabaseHelper and, when a row is tapped, turns the link
 * into a media URL and opens a viewer. onResume rebuilds the list from the database each time, so
 * coming back to the screen or deleting a row refreshes it. A tap picks its path from which
 * Constant URL substring the link contains: the Volley JSON request in call_insta, or one of the
 * Jsoup AsyncTasks Musical, Twitter and BigoLive, where Twitter may hand off to TwitterNewVideo.
 * Each path shows the row's loading indicator and hides it when done. On success it starts
 * YouExoActivity with "is_video" and "link" extras, or MultipleInstaActivity with a parcelable
 * "list". Failures in call_insta, Musical, BigoLive and TwitterNewVideo show
 * Constant.error_dialog.
 */
package com.bravirix.instadownloader.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.daimajia.swipe.SwipeLayout;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.bravirix.instadownloader.HistoryModel;
import com.bravirix.instadownloader.InstaModel;
import com.bravirix.instadownloader.R;
import com.bravirix.instadownloader.database.DatabaseHelper;
import com.bravirix.instadownloader.extra.Constant;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HistoryActivity extends AppCompatActivity {

    /**
     * Rows in cursor order; each onResume that finds data replaces this with a new list, and the
     * adapter holds the same list by reference.
     */
    private ArrayList<HistoryModel> arrayItems;
    private TextView txt_empty;
    private RecyclerView history_recyclerView;
    private InstaAdapter adapter;
    private String[] date;

    /**
     * Background animation of rl_main, set up in onCreate and started in onResume.
     */
    private AnimationDrawable animationDrawable;

    private RelativeLayout rl_main;

    /**
     * Replaced by a new instance and a new load request on every onResume.
     */
    private InterstitialAd mInterstitialAd;

    /**
     * Shows the ad only if it has already finished loading; otherwise it does nothing, so a row
     * tap never waits on the ad.
     */
    private void showInterstitial() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_history);

        rl_main = findViewById(R.id.rl_main);
        // The cast needs rl_main's background to be an AnimationDrawable, or a ClassCastException
        // is thrown at startup. The fade durations are in milliseconds: 3000 to fade in and 2000
        // to fade out.
        animationDrawable = (AnimationDrawable) rl_main.getBackground();
        animationDrawable.setEnterFadeDuration(3000);
        animationDrawable.setExitFadeDuration(2000);

        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The back arrow acts like the system back button.
                HistoryActivity.this.onBackPressed();
            }
        });

        this.history_recyclerView = findViewById(R.id.history_recyclerView);
        this.history_recyclerView.setLayoutManager(new LinearLayoutManager(this));

        this.txt_empty = findViewById(R.id.txt_empty);
    }

    @Override
    protected void onResume() {
        super.onResume();

        animationDrawable.start();

        // This runs on every resume, including the direct onResume call after a delete, so each of
        // those builds and loads a fresh interstitial.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("E8FE73313B92F6D93FA52FA164EE268F")
                .build();
        mInterstitialAd.loadAd(adRequest);

        // Rereads every history row on each resume. Columns are read by index (0 id, 1 link, 2
        // time), so the column order of getData must match.
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        Cursor data = databaseHelper.getData();
        // With an empty table only txt_empty shows; any adapter attached earlier stays on the
        // hidden list.
        if (data.getCount() > 0) {
            this.txt_empty.setVisibility(View.GONE);
            this.history_recyclerView.setVisibility(View.VISIBLE);
            this.arrayItems = new ArrayList<>();
            // Sized to the row count, so i stays in bounds while moveToNext advances one row at a
            // time.
            this.date = new String[data.getCount()];
            int i = 0;
            while (data.moveToNext()) {
                int id = data.getInt(0);
                String link = data.getString(1);
                String time = data.getString(2);
                date[i] = time;
                i += 1;

                this.arrayItems.add(new HistoryModel(id, link, time));

            }
            if (arrayItems.size() != 0) {
                // A new adapter is built on each resume that has data, which resets lastPosition
                // to -1, so the slide-in animation plays again for each row bound.
                this.adapter = new InstaAdapter(this, this.arrayItems);
                this.history_recyclerView.setAdapter(this.adapter);
            }

        } else {
            this.txt_empty.setVisibility(View.VISIBLE);
            this.history_recyclerView.setVisibility(View.GONE);
        }
        // Both the cursor and this helper are closed here; the adapter keeps its own
        // DatabaseHelper for deletes.
        data.close();
        databaseHelper.close();
    }

    private void call_insta(String link, final AVLoadingIndicatorView avi) {

        avi.setVisibility(View.VISIBLE);
        avi.show();

        String uri = link + "?__a=1";
        // A new RequestQueue is made for each call, and both listeners stop it after their one
        // response.
        final RequestQueue queue = Volley.newRequestQueue(this);
        queue.add(new StringRequest(Request.Method.GET, uri, new Response.Listener<String>() {
            // Built only on the carousel branch, then put into the Intent extras as a parcelable
            // list.
            public ArrayList<InstaModel> instaList;

            @Override
            public void onResponse(String response) {
                queue.stop();
                try {
                    // A missing key here or below throws JSONException, and the error dialog shows.
                    JSONObject shortcode_media = new JSONObject(response).getJSONObject("graphql").getJSONObject("shortcode_media");
                    boolean is_video = shortcode_media.getBoolean("is_video");
                    avi.hide();
                    avi.setVisibility(View.GONE);
                    // The checks run in this order: is_video first, then a carousel
                    // (edge_sidecar_to_children), then a single display_url.
                    if (is_video) {
                        String video_url = shortcode_media.getString("video_url");
                        Intent intent = new Intent(HistoryActivity.this, YouExoActivity.class);
                        intent.putExtra("is_video", "true");
                        intent.putExtra("link", video_url);
                        HistoryActivity.this.startActivity(intent);
                    } else if (shortcode_media.has("edge_sidecar_to_children")) {
                        instaList = new ArrayList<>();
                        JSONArray edges = shortcode_media.getJSONObject("edge_sidecar_to_children").getJSONArray("edges");
                        // Each carousel child becomes one InstaModel with selection "0". Only
                        // display_url is read from each child node.
                        for (int i = 0; i < edges.length(); i++) {
                            String display_url = edges.getJSONObject(i).getJSONObject("node").getString("display_url");
                            instaList.add(new InstaModel(display_url, "0"));
                        }
                        Intent intent = new Intent(HistoryActivity.this, MultipleInstaActivity.class);
                        intent.putParcelableArrayListExtra("list", instaList);
                        HistoryActivity.this.startActivity(intent);
                    } else {
                        String display_url = shortcode_media.getString("display_url");
                        Intent intent = new Intent(HistoryActivity.this, YouExoActivity.class);
                        intent.putExtra("is_video", "false");
                        intent.putExtra("link", display_url);
                        HistoryActivity.this.startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    avi.hide();
                    avi.setVisibility(View.GONE);
                    Constant.error_dialog(HistoryActivity.this, "Slow Internet Connection");
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                avi.hide();
                avi.setVisibility(View.GONE);
                Constant.error_dialog(HistoryActivity.this, "Slow Internet Connection");
            }
        }) {
            // Returns no form parameters; Volley sends getParams only as a request body, and a GET
            // request has none.
            protected Map<String, String> getParams() {
                return new HashMap<>();
            }
        });
    }

    /**
     * Binds HistoryModel rows to child_history cards. Tapping a card fetches and opens the link's
     * media; tapping the swipe layout deletes the row.
     */
    public class InstaAdapter extends RecyclerView.Adapter<InstaAdapter.MyViewHolder> {
        Activity context;
        ArrayList<HistoryModel> arrayItems;
        private final DatabaseHelper databaseHelper;
        /**
         * Highest position animated so far. It starts at -1 so that position 0 animates, and rows
         * scrolled back into view do not animate again.
         */
        private int lastPosition;

        public class MyViewHolder extends RecyclerView.ViewHolder {
            AVLoadingIndicatorView avi;
            ImageView img_logo;
            SwipeLayout layout;
            CardView card_item_view;
            TextView tv_title;
            TextView tv_time;
            TextView tv_link;

            public MyViewHolder(View view) {
                super(view);

                img_logo = view.findViewById(R.id.img_logo);

                avi = view.findViewById(R.id.avi);

                card_item_view = view.findViewById(R.id.card_item_view);

                this.tv_title = view.findViewById(R.id.tv_title);

                this.tv_time = view.findViewById(R.id.tv_time);

                this.tv_link = view.findViewById(R.id.tv_link);

                // Swiping from the right edge reveals R.id.LR_delete; in LayDown mode that view
                // stays in place under the sliding card.
                this.layout = view.findViewById(R.id.swipe);
                this.layout.setShowMode(SwipeLayout.ShowMode.LayDown);
                this.layout.addDrag(SwipeLayout.DragEdge.Right, view.findViewById(R.id.LR_delete));
            }
        }

        public InstaAdapter(Activity context, ArrayList<HistoryModel> arrayList) {
            this.lastPosition = -1;
            this.context = context;
            this.arrayItems = arrayList;
            this.databaseHelper = new DatabaseHelper(context);
        }

        public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new MyViewHolder(LayoutInflater.from(viewGroup.getContext()).
                    inflate(R.layout.child_history, viewGroup, false));
        }

        public void onBindViewHolder(final MyViewHolder holder, final int position) {

            // The link text decides both the icon and title here and, on tap, which fetch runs.
            final String text = this.arrayItems.get(position).getLink();

            // These are separate ifs, not else-if. A link that matches several constants gets the
            // icon and title of the last match, and a tap starts every matching fetch. A link that
            // matches none keeps whatever icon and title the holder already had.
            if (text.contains(Constant.URL_Instagram_History)) {
                holder.img_logo.setImageResource(R.drawable.instagram_history);
                holder.tv_title.setText("Instagram");
            }

            if (text.contains(Constant.URL_Musically)) {
                holder.img_logo.setImageResource(R.drawable.musically);
                holder.tv_title.setText("Musical.ly");
            }

            if (text.contains(Constant.URL_Twitter)) {
                holder.img_logo.setImageResource(R.drawable.twitter);
                holder.tv_title.setText("Twitter");
            }

            if (text.contains(Constant.URL_BigoLive)) {
                holder.img_logo.setImageResource(R.drawable.bingolive);
                holder.tv_title.setText("BigoLive");
            }

            holder.tv_link.setText(text);

            holder.tv_time.setText(arrayItems.get(position).getTime());

            holder.card_item_view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    // The indicator is shown before the fetch starts; each fetch path hides it
                    // when it finishes.
                    holder.avi.setVisibility(View.VISIBLE);
                    holder.avi.show();

                    // Shows the interstitial only if it is already loaded; the fetch below starts
                    // either way.
                    showInterstitial();

                    //Insta
                    if (text.contains(Constant.URL_Instagram_History)) {
                        call_insta(text, holder.avi);
                    }

                    //Musically
                    if (text.contains(Constant.URL_Musically)) {
                        new Musical(text, holder.avi).execute();
                    }

                    //Twitter
                    if (text.contains(Constant.URL_Twitter)){
                        new Twitter(text, holder.avi).execute();
                    }

                    //BigoLive
                    if(text.contains(Constant.URL_BigoLive)){
                        new BigoLive(text, holder.avi).execute();
                    }

                }
            });

            holder.layout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Deletes the row by its database id, then calls onResume directly to requery
                    // the table and attach a fresh adapter.
                    InstaAdapter.this.databaseHelper.deleteData(String.valueOf(InstaAdapter.this.arrayItems.get(position).getId()));
                    adapter.notifyDataSetChanged();
                    HistoryActivity.this.onResume();
                }
            });

            setAnimation(holder.itemView, position);
        }

        /**
         * Slides a row in from the left only the first time a position above lastPosition is
         * bound. For example, binding 0, 1 and 2 animates all three, but scrolling back to 1 does
         * not.
         */
        private void setAnimation(View view, int i) {
            if (i > this.lastPosition) {
                view.startAnimation(AnimationUtils.loadAnimation(this.context, android.R.anim.slide_in_left));
                this.lastPosition = i;
            }
        }

        public int getItemCount() {
            return this.arrayItems.size();
        }
    }

    //Musical.ly Download
    private class Musical extends AsyncTask<Void, Void, Void> {
        String video_url, link;
        AVLoadingIndicatorView avi;

        protected void onPreExecute() {
            super.onPreExecute();
            avi.setVisibility(View.VISIBLE);
            avi.show();
        }

        /**
         * Holds the row's indicator; onPreExecute shows it and onPostExecute hides it, both on the
         * UI thread.
         */
        public Musical(String link, AVLoadingIndicatorView avi) {
            this.link = link;
            this.avi = avi;
        }

        protected Void doInBackground(Void... voids) {
            try {
                // Takes the content of the og:video:url meta tag. If the fetch throws IOException,
                // video_url stays null, and onPostExecute opens nothing.
                video_url = Jsoup.connect(link).get().select("meta[property=og:video:url]").attr("content");
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void aVoid) {

            avi.setVisibility(View.GONE);
            avi.hide();
            // TextUtils.isEmpty catches both null, when the fetch failed, and "", which Jsoup's
            // attr returns when no meta tag matched.
            if (TextUtils.isEmpty(video_url)) {
                Constant.error_dialog(HistoryActivity.this, "Slow Internet Connection");
                return;
            }

            Intent intent = new Intent(HistoryActivity.this, YouExoActivity.class);
            intent.putExtra("is_video", "true");
            intent.putExtra("link", "http:" + video_url);
            HistoryActivity.this.startActivity(intent);
        }
    }

    //Twitter Download
    private class Twitter extends AsyncTask<Void, Void, Void> {
        private ArrayList<InstaModel> instaList;
        /**
         * Starts as "", so equals("") means no og:video:url tag was found; the checks in
         * doInBackground and onPostExecute depend on this.
         */
        String videoSource = "";
        String link;
        AVLoadingIndicatorView avi;

        protected void onPreExecute() {
            super.onPreExecute();
            avi.setVisibility(View.VISIBLE);
            avi.show();
        }

        public Twitter(String link, AVLoadingIndicatorView avi) {
            this.link = link;
            this.avi = avi;
        }

        protected Void doInBackground(Void... voids) {
            Document docs;
            try {
                docs = Jsoup.connect(link).get();
                // Only the first og:video:url tag is used.
                Element videoTag = docs.select("meta[property=og:video:url]").first();
                if (videoTag != null) {
                    this.videoSource = videoTag.attr("content");
                }
                if (this.videoSource.equals("")) {
                    Elements images = docs.select("meta[property=og:image]");
                    // instaList is created only on this branch. On the video path onPostExecute
                    // starts TwitterNewVideo; after an IOException it opens nothing.
                    this.instaList = new ArrayList<>();
                    for (int i = 0; i < images.size(); i++) {
                        String url = images.get(i).attr("content");
                        // Skips og:image tags whose content is the literal string "true".
                        if (!url.equals("true")) {
                            this.instaList.add(new InstaModel(url, "0"));
                        }
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void aVoid) {
            avi.setVisibility(View.GONE);
            avi.hide();
            if (instaList != null) {
                // Exactly one image goes to the single viewer; any other count goes to
                // MultipleInstaActivity.
                if (instaList.size() == 1) {
                    Intent intent = new Intent(HistoryActivity.this, YouExoActivity.class);
                    intent.putExtra("is_video", "false");
                    intent.putExtra("link", instaList.get(0).getImg_url());
                    HistoryActivity.this.startActivity(intent);
                } else {
                    Intent intent = new Intent(HistoryActivity.this, MultipleInstaActivity.class);
                    intent.putParcelableArrayListExtra("list", instaList);
                    startActivity(intent);
                }
            } else if (!videoSource.equals("")) {
                // Reached when a video tag was found. TwitterNewVideo fetches a rewritten link and
                // keeps using the same indicator.
                new TwitterNewVideo(link, avi).execute();
            }
        }
    }

    //Twitter video download
    private class TwitterNewVideo extends AsyncTask<Void, Void, Void> {
        String videoSource;
        private String video_url;
        AVLoadingIndicatorView avi;

        protected void onPreExecute() {
            super.onPreExecute();
            avi.setVisibility(View.VISIBLE);
            avi.show();
        }

        public TwitterNewVideo(String link, AVLoadingIndicatorView avi) {
            // String.replace changes every occurrence of "twitter" in the link, not just the one
            // in the host name, to build the page URL that is fetched.
            videoSource = link.replace("twitter", "ssstwitter");
            this.avi = avi;
        }

        protected Void doInBackground(Void... voids) {
            Document docs;
            try {
                docs = Jsoup.connect(videoSource).get();
                Elements downloadLinks = docs.getElementsByClass("download_link");
                for (int i = 0; i < downloadLinks.size(); i++) {
                    // Each pass overwrites video_url, so the href of the last download_link
                    // element is kept. For example, with three matches the third one's href is
                    // used.
                    video_url = downloadLinks.get(i).attr("href");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }


            return null;
        }

        /**
         * video_url is null if the fetch failed or no download_link element was found, and then
         * nothing opens.
         */
        protected void onPostExecute(Void aVoid) {
            avi.setVisibility(View.GONE);
            avi.hide();
            if (TextUtils.isEmpty(video_url)) {
                Constant.error_dialog(HistoryActivity.this, "Slow Internet Connection");
                return;
            }
            Intent intent = new Intent(HistoryActivity.this, YouExoActivity.class);
            intent.putExtra("is_video", "true");
            intent.putExtra("link", video_url);
            HistoryActivity.this.startActivity(intent);
        }
    }

    //BigoLive
    private class BigoLive extends AsyncTask<Void, Void, Void> {
        String video_url, link;
        AVLoadingIndicatorView avi;

        protected void onPreExecute() {
            super.onPreExecute();
            avi.setVisibility(View.VISIBLE);
            avi.show();
        }

        public BigoLive(String link, AVLoadingIndicatorView avi) {
            this.link = link;
            this.avi = avi;
        }

        protected Void doInBackground(Void... voids) {
            try {
                // Uses the src of the first video element on the page, if there is one.
                Element video = Jsoup.connect(link).get().select("video").first();
                if (video != null) {
                    // An empty src attribute gives "", which the isEmpty check in onPostExecute
                    // also treats as failure.
                    video_url = video.attr("src");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void aVoid) {

            avi.setVisibility(View.GONE);
            avi.hide();
            // A null video_url, from an IOException or from a page with no video element, leads to
            // the error dialog.
            if (TextUtils.isEmpty(video_url)) {
                Constant.error_dialog(HistoryActivity.this, "Slow Internet Connection");
                return;
            }

            Intent intent = new Intent(HistoryActivity.this, YouExoActivity.class);
            intent.putExtra("is_video", "true");
            intent.putExtra("link", video_url);
            HistoryActivity.this.startActivity(intent);
        }
    }
}
