/*
 * Loads the current stories of one user in the background and shows them in a grid; a tap opens an
 * image in Repost or a video in Single_storyshower. onCreate takes the user id and name from the
 * FeedStories entry at the position extra, reads the stored cookies and calls loadStories. There
 * an AsyncTask fetches the reel media JSON, turns each item into a StoryInfo with an age caption,
 * and fills the static stories list. onPostExecute then builds the grid through setupGrid. The
 * static list is shared state: Single_storyshower reads it by index, so it must be filled before
 * that activity opens.
 */
package caldanor.storysaver.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import caldanor.storysaver.adapters.StoryGridAdapter;
import caldanor.storysaver.session.network.ApiClient;
import caldanor.storysaver.session.network.CookieProvider;
import caldanor.storysaver.download.StoryInfo;
import caldanor.storysaver.crystalpreloaders.widgets.CrystalPreloader;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.instastor.R;
import com.imageloader.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Story_shower extends AppCompatActivity implements AdapterView.OnItemClickListener {
    GridView gridView;
    /**
     * Static so Single_storyshower can index it; loadStories replaces it with a new list on each
     * load.
     */
    static ArrayList<StoryInfo> stories;
    StoryGridAdapter gridAdapter;
    ImageLoader imageLoader;
    Toolbar toolbar;
    RelativeLayout noStoryLayout;
    /**
     * position is the FeedStories index from the intent, passed on to Repost and
     * Single_storyshower; feedType is read from the feed extra.
     */
    int position, feedType;
    private CrystalPreloader uploadProgress;
    String userId, userName;
    /**
     * Stored cookies from PREF_COOKIES, sent with the request in loadStories.
     */
    HashSet<String> cookies;
    Typeface typeface;

    private void loadStories() {
        uploadProgress.setVisibility(View.VISIBLE);
        // Single-element arrays let the anonymous task write results that onPostExecute reads,
        // since captured locals must be final.
        final String[] response = new String[1];
        // Set when the request or the parse fails, so onPostExecute can end the loading and say so.
        final boolean[] failed = new boolean[1];
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {

                    String cookie = CookieProvider.getCookie(Story_shower.this);
                    // The user id goes into the reel media path; the cookie string and the stored
                    // cookie set go along with the request.
                    response[0] = ApiClient.get(cookie, "https://i.instagram.com/api/v1/feed/user/" + userId + "/reel_media/", cookies);
                    System.out.println("story_response :" + response[0]);
                    // The new list is assigned before parsing, so a JSON failure partway leaves
                    // only the items parsed so far, and onPostExecute still builds the grid from
                    // them.
                    stories = new ArrayList<>();
                    JSONObject jsonObject = new JSONObject(response[0]);
                    JSONArray items = jsonObject.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        StoryInfo info = new StoryInfo();
                        String takenAt = items.getJSONObject(i).getString("taken_at");
                        String media_type = items.getJSONObject(i).getString("media_type");
                        // media_type 1 is an image, and its media URL becomes a single space, the
                        // marker Single_storyshower tests. Any other type also takes
                        // video_versions[0].url as its media URL.
                        if (media_type.equalsIgnoreCase("1")) {
                            JSONArray candidate = items.getJSONObject(i).getJSONObject("image_versions2").getJSONArray("candidates");
                            info.setThumbnailUrl(candidate.getJSONObject(0).getString("url"));
                            info.setMediaUrl(" ");
                            // The first candidate's height and width are stored through
                            // setMediaType and setTimestamp; they later travel as the height and
                            // widht extras.
                            info.setMediaType(candidate.getJSONObject(0).getString("height"));
                            info.setTimestamp(candidate.getJSONObject(0).getString("width"));
                        }
                        else {
                            JSONArray candidate = items.getJSONObject(i).getJSONObject("image_versions2").getJSONArray("candidates");
                            info.setThumbnailUrl(candidate.getJSONObject(0).getString("url"));
                            info.setMediaType(candidate.getJSONObject(0).getString("height"));
                            info.setTimestamp(candidate.getJSONObject(0).getString("width"));
                            System.out.println("story_response :" + response[0]);
                            JSONArray videoversion = items.getJSONObject(i).getJSONArray("video_versions");
                            info.setMediaUrl(videoversion.getJSONObject(0).getString("url"));
                        }
                        // Age is now minus taken_at, both in seconds; e.g. 9900 s gives 2.75
                        // hours, which %.0f prints as 3 Hours ago.
                        long current_time_long = System.currentTimeMillis() / 1000;
                        long story_time_long = Long.parseLong(takenAt);
                        double timediff = current_time_long - story_time_long;
                        double hours = timediff / 3600;
                        String rounded_hrs = String.format("%.0f", hours);
                        // The top-level user object's name and picture are copied onto every item.
                        info.setUserName(jsonObject.getJSONObject("user").getString("username"));
                        info.setProfilePicUrl(jsonObject.getJSONObject("user").getString("profile_pic_url"));
                        // Both hour branches write the same text, so any age over one hour reads
                        // as rounded hours; e.g. 5400 s gives 1.5, printed as 2.
                        if (hours > 2.00) {
                            info.setCaption(rounded_hrs + " Hours ago");
                        }
                        else if (hours > 1.00) {
                            info.setCaption(rounded_hrs + " Hours ago");
                        }
                        else {
                            // At one hour or less, minutes are used: 1800 s gives 30 Minutes ago,
                            // exactly 3600 s gives 60 Minutes ago, and 120 s or less gives Few
                            // moments ago.
                            double minutes = timediff / 60;
                            String mins = String.format("%.0f", minutes);
                            if (minutes > 2.00) {
                                info.setCaption(mins + " Minutes ago");
                            }
                            else {
                                info.setCaption("Few moments ago");
                            }
                        }
                        stories.add(info);
                    }
                } catch (IOException e) {
                    // On a network failure response[0] stays null, so onPostExecute skips the
                    // grid.
                    e.printStackTrace();
                    failed[0] = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    failed[0] = true;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void avoid) {
                super.onPostExecute(avoid);
                // With no response the grid is not built; a failure hides the preloader below.
                if (response[0] != null) {
                    setupGrid();
                    try
                    {
                        uploadProgress.setVisibility( View.INVISIBLE);

                    }
                    catch (IllegalArgumentException e)
                    {
                        return;
                    }
                    catch(Exception e)
                    {
                        return;
                    }
                    finally {
                        // The finally block hides the preloader even when the first call throws.
                        uploadProgress.setVisibility( View.INVISIBLE);

                    }
                }
                if (failed[0]) {
                    uploadProgress.setVisibility(View.INVISIBLE);
                    Toast.makeText(Story_shower.this, "Stories could not be loaded", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * An empty list hides the preloader and shows the no-story layout; the grid adapter is set in
     * either case.
     */
    private void setupGrid() {

        if (stories.size() < 1)
        {
          uploadProgress.setVisibility(View.INVISIBLE);
            noStoryLayout.setVisibility(View.VISIBLE);
        }
        gridAdapter = new StoryGridAdapter(Story_shower.this, stories, R.layout.populargrid_row, imageLoader);
        gridView.setAdapter(gridAdapter);
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return (ni != null && ni.isConnected());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        position = getIntent().getIntExtra("position", 0);
        feedType = getIntent().getIntExtra("feed", 0);

        // The user id comes from the caption field and the display name from the media-url field
        // of the FeedStories entry.
        userId = FeedStories.stories.get(position).getCaption();
        userName = FeedStories.stories.get(position).getMediaUrl();

        setContentView(R.layout.activity_story);
        MobileAds.initialize(Story_shower.this, "YOUR_ADMOB_APP_ID");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(userName + "'s Stories");
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        uploadProgress=(CrystalPreloader)findViewById(R.id.upload_progress);
        noStoryLayout = (RelativeLayout) findViewById(R.id.no_storyfound);
        typeface = Typeface.createFromAsset(getAssets(), "PoiretOne-Regular_0.ttf");
        gridView = (GridView) findViewById(R.id.grid);
        gridView.setOnItemClickListener(this);
        AdView mAdView = (AdView) findViewById(R.id.startAppBanner1);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("217BA88F59D13B4B0412E4F25DD22660")
                .addTestDevice("EDE8316FE3019F15FF6A56DC08BF0B28")
                .addTestDevice("67B1E14BD7895B8D8BFA12C173CE3B0F")
                .addTestDevice("4AE02C8E051CBF2BD793FFF7B2C9A490")
                .addTestDevice("BD1A2D10F55A075D2147B1C81470D124")
                .build();
        mAdView.loadAd(adRequest);
        imageLoader = new ImageLoader(Story_shower.this);
        // Cookies saved under PREF_COOKIES in the default preferences, or an empty set when none
        // exist.
        cookies = (HashSet<String>) PreferenceManager.getDefaultSharedPreferences(Story_shower.this).getStringSet("PREF_COOKIES", new HashSet<String>());
        // Runs last, after the preloader, grid and image loader it uses are bound.
        loadStories();
    }

    /**
     * Grid cell i maps to list index size-1-i, so with 5 stories the first cell opens index 4.
     * Images go to Repost and videos to Single_storyshower; nothing opens without a connection.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (isNetworkConnected()) {
            if (stories.get(stories.size() - 1 - i).getMediaUrl().equalsIgnoreCase(" ")) {
                Intent intent = new Intent(Story_shower.this, Repost.class);
                intent.putExtra("current_position", stories.size() - 1 - i);
                intent.putExtra("url", stories.get(stories.size() - 1 - i).getThumbnailUrl());
                intent.putExtra("height", stories.get(stories.size() - 1 - i).getMediaType());
                intent.putExtra("widht", stories.get(stories.size() - 1 - i).getTimestamp());
                intent.putExtra("user_image_url", stories.get(stories.size() - 1 - i).getProfilePicUrl());
                intent.putExtra("user_name", stories.get(stories.size() - 1 - i).getUserName());
                intent.putExtra("position", position);
                startActivity(intent);
            }
            else {
                Intent intent = new Intent(Story_shower.this, Single_storyshower.class);
                intent.putExtra("main_position", stories.size() - 1 - position);
                intent.putExtra("current_position", stories.size() - 1 - i);
                intent.putExtra("height", stories.get(stories.size() - 1 - i).getMediaType());
                intent.putExtra("widht", stories.get(stories.size() - 1 - i).getTimestamp());
                intent.putExtra("video", stories.get(stories.size() - 1 - i).getMediaUrl());
                intent.putExtra("position", position);
                startActivity(intent);

            }
        }
        else {
            Toast.makeText(this, "Please Connect Internet..", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow finishes the activity.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
