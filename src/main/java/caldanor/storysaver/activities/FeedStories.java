/*
 * Shows a list of users whose stories can be opened. On create, a background AsyncTask loads the
 * followed-users tray using saved cookies. A search box or button replaces that list with matches
 * fetched from a search endpoint through OkHttp. Both paths build StoryData rows holding a
 * username, id and picture URL, and put them into the static stories list that backs a
 * StoryAdapter on feedList. searchPending is set by every text change and cleared when a search
 * starts, so submitting unchanged text again does nothing. Tapping a row opens Story_shower with
 * the row position, and the profile image opens a popup with a logout button.
 */
package caldanor.storysaver.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import caldanor.storysaver.apputils.CircleImageView;
import caldanor.storysaver.apputils.RatingDialog;
import caldanor.storysaver.adapters.StoryAdapter;
import caldanor.storysaver.session.SessionManager;
import caldanor.storysaver.session.network.ApiClient;
import caldanor.storysaver.session.network.CookieProvider;
import caldanor.storysaver.crystalpreloaders.widgets.CrystalPreloader;
import caldanor.storysaver.download.StoryData;

import b.c;

import com.squareup.picasso.Picasso;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.instastor.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener and row-click listener, and implements b.b_2, whose k() callback
 * is overridden further down.
 */
public class FeedStories extends AppCompatActivity implements View.OnClickListener,AdapterView.OnItemClickListener, b.b_2{
    // Loads the story tray of the followed users into the list
    public class ReelsTrayTask extends AsyncTask<Void, Integer, Void> {
        // Filled off the UI thread and handed to stories in onPostExecute, where the list view reads it
        private final ArrayList<StoryData> trayStories = new ArrayList<StoryData>();

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread, so the preloader appears before the blocking
            // network call starts.
            progress.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // This blocking request runs on the background thread and passes both the
                // CookieProvider cookie string and the cookie set read in onCreate. An IOException
                // here, or a JSONException on the next two lines, skips parsing and leaves
                // trayArray null.
                trayJson = ApiClient.get(CookieProvider.getCookie(FeedStories.this), "https://i.instagram.com/api/v1/feed/reels_tray", cookies);

                JSONObject jsonObject = new JSONObject(trayJson);
                // trayArray is an activity field rather than a local because onPostExecute reads
                // it to choose between filling the list and showing the empty view.
                trayArray = jsonObject.getJSONArray("tray");
                if (trayArray.length() > 0) {
                    for (int j = 0; j < trayArray.length(); j++) {

                        String user_NAME = trayArray.getJSONObject(j).getJSONObject("user").getString("username");
                        // Entries whose username equals "New!" (ignoring case) are skipped, and
                        // every other entry becomes a row.
                        if (!user_NAME.equalsIgnoreCase("New!")) {

                            String user_ID = trayArray.getJSONObject(j).getString("id");
                            String user_PICURL = trayArray.getJSONObject(j).getJSONObject("user").getString("profile_pic_url");

                            StoryData storyData = new StoryData();
                            // The values are stored under these setter names: a user "alice" with
                            // tray id "123" gives mediaUrl "alice", caption "123" and thumbnailUrl
                            // set to the picture URL.
                            storyData.setMediaUrl(user_NAME);
                            storyData.setCaption(user_ID);
                            storyData.setThumbnailUrl(user_PICURL);
                            trayStories.add(storyData);
                        }
                    }
                } else {
                    // Views can't be touched from doInBackground, so the empty-tray message is
                    // posted to the UI thread. onPostExecute still runs afterwards with a
                    // non-null, empty trayArray and sets an adapter with no rows, while noUserView
                    // stays visible.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FeedStories.this, "No Data Found ", Toast.LENGTH_SHORT).show();
                            progress.setVisibility(View.INVISIBLE);
                            noUserView.setVisibility(View.VISIBLE);
                        }
                    });
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void jsonString) {
            super.onPostExecute(jsonString);
            // trayArray is null here after a network or parse failure, because this task runs once
            // per activity creation and nothing else assigns the field.
            if (trayArray != null) {
                progress.setVisibility(View.INVISIBLE);
                // This appends to stories, which is static and was newly created in setupViews
                // just before the task started.
                stories.addAll(trayStories);
                adapter = new StoryAdapter(stories, FeedStories.this);
                feedList.setAdapter(adapter);
            } else {
                noUserView.setVisibility(View.VISIBLE);
                progress.setVisibility(View.INVISIBLE);
            }

        }

    }
    /**
     * Holds the saved cookie strings from default preferences under PREF_COOKIES. It is read in
     * onCreate before the tray task needs it.
     */
    HashSet<String> cookies;
    private ReelsTrayTask trayTask;
    private String searchQuery;
    private String searchTerm;
    private String searchUrl;
    String trayJson;
    JSONArray trayArray;
    StoryAdapter adapter;
    SessionManager session;
    /**
     * Becomes true on any text edit and false once a search starts, which stops resubmitting the
     * same text.
     */
    private boolean searchPending = false;
    ListView feedList;
    /**
     * Because it is static, this list outlives the activity instance. Tray rows and search rows
     * are both written here, and the adapter is built over this same list.
     */
    static ArrayList<StoryData> stories;
    private SearchView searchView;
    private ImageView searchButton;
    CrystalPreloader progress;
    private Toolbar toolbar;
    private TextView titleText;
    private String profilePicUrl;
    private CircleImageView profileImage;
    private CircleImageView dialogProfileImage;
    private RelativeLayout noUserView;
    private Typeface typeface;
    /**
     * This is assigned inside the post on profileImage, so it holds a value only after that
     * runnable has run.
     */
    private c tutorial;
    /**
     * Holds the raw text of the last search response, written on the OkHttp callback thread.
     */
    private String responseBody;

    /**
     * Needs setContentView, toolbar and titleText from onCreate first. It also creates the stories
     * list that the tray task started right after it fills.
     */
    private void setupViews() {
        session = new SessionManager(this);
        String loggedInName = session.getUsername();
        if (toolbar != null) {
            titleText.setText(loggedInName);
            titleText.setVisibility(View.VISIBLE);
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Reads the URL from the "PROFILE_PICK_URL" preferences file and gives null if it was
        // never saved.
        profilePicUrl = getSharedPreferences("PROFILE_PICK_URL", MODE_PRIVATE).getString("PROFILE_PICK_URL", null);

        stories = new ArrayList<StoryData>();
        searchView = (SearchView) findViewById(R.id.search_view);
        searchView.setFocusable(false);
        feedList = (ListView) findViewById(R.id.feedstory_list);
        feedList.setOnItemClickListener(this);
        searchButton = (ImageView) findViewById(R.id.search_button2);
        searchButton.setOnClickListener(this);
        progress = (CrystalPreloader) findViewById(R.id.upload_progress);
        profileImage = (CircleImageView) findViewById(R.id.profile);
        typeface = Typeface.createFromAsset(getAssets(), "PoiretOne-Regular_0.ttf");
        noUserView = (RelativeLayout) findViewById(R.id.no_Userfound);

        Picasso.with(this).load(profilePicUrl).into(profileImage);
        AdView startAppBanner = (AdView) findViewById(R.id.startAppBanner1);
        // The listed devices are registered as test devices before the banner request is built.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("217BA88F59D13B4B0412E4F25DD22660")
                .addTestDevice("EDE8316FE3019F15FF6A56DC08BF0B28")
                .addTestDevice("67B1E14BD7895B8D8BFA12C173CE3B0F")
                .addTestDevice("4AE02C8E051CBF2BD793FFF7B2C9A490")
                .addTestDevice("BD1A2D10F55A075D2147B1C81470D124")
                .build();

        startAppBanner.loadAd(adRequest);

        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the image with a selector background while the popup is open; k() puts the
                // plain color back.
                profileImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_selector));
                tutorial.b();
            }
        });
        // Deferred with post, so the builder receives profileImage after it is attached. The chain
        // passes the layout, the image, the decor view, true, a color and a callback that fills
        // the inflated view.
        profileImage.post(new Runnable() {
            @Override
            public void run() {
                tutorial = new c.c_2(R.layout.button_tutorial_layout, profileImage)
                        .a(getWindow().getDecorView())
                        .a(true)
                        .a(getResources().getColor(R.color.dialog_background))
                        .a(new c.b_2() {
                            @Override
                            public void a(View view) {
                                // The callback gets the inflated popup view and fills it with the
                                // stored username and the same profile picture URL.
                                String userName = getSharedPreferences("USER_NAME", MODE_PRIVATE).getString("USER_NAME", null);

                                dialogProfileImage = (CircleImageView) view.findViewById(R.id.img_dialog);
                                Picasso.with(FeedStories.this).load(profilePicUrl).into(dialogProfileImage);
                                TextView profileName = (TextView) view.findViewById(R.id.tv_nameprofile);
                                profileName.setText(userName);
                                Button logoutButton = (Button) view.findViewById(R.id.btn_logOut);
                                logoutButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        session.logout();
                                        Intent intent = new Intent(FeedStories.this, LoginActivity.class);
                                        // CLEAR_TASK combined with NEW_TASK empties the back
                                        // stack, so pressing Back on the login screen after logout
                                        // cannot return here.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                                Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    }
                                });
                            }
                        })
                        .a();
                tutorial.a(FeedStories.this);
            }
        });
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        if (searchView != null) {
            // Links the view to this activity's searchable configuration and keeps the field
            // expanded instead of showing only an icon.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setIconifiedByDefault(false);
        }

        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Any edit re-arms the search, and spaces are removed everywhere, so "john doe "
                // becomes "johndoe".
                searchPending = true;
                searchQuery = newText.trim();
                searchQuery = searchQuery.replace(" ", "");
                searchTerm = newText.trim();
                searchTerm = searchTerm.replace(" ", "");


                return false;
            }


            @Override
            public boolean onQueryTextSubmit(String query) {
                if (isNetworkAvailable()) {
                    searchView.clearFocus();
                    noUserView.setVisibility(View.INVISIBLE);
                    searchQuery = query.trim();
                    searchQuery = searchQuery.replace(" ", "");
                    searchTerm = query.trim();
                    searchTerm = searchTerm.replace(" ", "");

                    // searchTerm comes from trim() and replace(), so the length check is what
                    // rejects blank input such as "   ".
                    if (searchTerm != null) {
                        if (searchTerm.length() != 0) {
                            if (searchPending) {
                                searchPending = false;
                                progress.setVisibility(View.VISIBLE);
                                // The search term, its spaces already removed, is encoded into the
                                // query string.
                                searchUrl = "https://www.instagram.com/web/search/topsearch/?context=blended&query=" + Uri.encode(searchTerm);
                                fetchSearchResults();
                                titleText.setText(searchTerm);
                                // The term is cleared after the search starts. Pressing the search
                                // button then gives the retype toast until the text changes again.
                                searchTerm = "";

                            }
                        } else
                            Toast.makeText(FeedStories.this, "Please Retype Search User", Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(FeedStories.this, "Please Enter Search User", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(FeedStories.this, "Please Connect Internet...", Toast.LENGTH_SHORT).show();
                }
                return false;
            }

        };
        searchView.setOnQueryTextListener(queryTextListener);
    }

    /**
     * Needs searchUrl to be set by the caller, and trayTask to exist from onCreate, because it
     * cancels that task.
     */
    private void fetchSearchResults() {
        Request request;
        Request.Builder builder = new Request.Builder();
        OkHttpClient okHttpClient = new OkHttpClient();
        // A fixed desktop-browser User-Agent header is sent with the search request.
        request = builder.addHeader("User-Agent", "Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) Gecko/20100101 Firefox/4.0")
                .url(searchUrl)
                .build();
        // A tray still loading is dropped, so it cannot replace the results of this search.
        trayTask.cancel(true);
        // The callback runs on an OkHttp worker thread, not the UI thread. That is why every view
        // change and the list swap below go through runOnUiThread.
        final ArrayList<StoryData> results = new ArrayList<StoryData>();
        // enqueue returns at once. results is filled only inside onResponse and read by the
        // runnable posted at its end.
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On failure only the preloader and a toast change, and the list keeps whatever it
                // showed before.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.setVisibility(View.INVISIBLE);
                        Toast.makeText(FeedStories.this, "Please Connect Internet...", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Reads the whole response body into one string before parsing it.
                responseBody = response.body().string();
                System.out.println("jsonString :" + responseBody);
                if (responseBody != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        // getJSONArray throws JSONException when "users" is missing, which jumps
                        // to the catch and leaves results empty.
                        JSONArray jsonArray = jsonObject.getJSONArray("users");
                        if (jsonArray != null) {
                            if (jsonArray.length() > 0) {
                                for (int j = 0; j < jsonArray.length(); j++) {
                                    JSONObject userObject = jsonArray.getJSONObject(j);
                                    JSONObject user = userObject.getJSONObject("user");
                                    // The search result's pk is read as a string and stored in the
                                    // caption, like the tray id.
                                    String user_ID = user.getString("pk");
                                    String user_NAME = user.getString("username");
                                    String user_FULLNAME = user.getString("full_name");
                                    String user_PICURL = user.getString("profile_pic_url");

                                    StoryData storyData = new StoryData();
                                    storyData.setMediaUrl(user_NAME);
                                    storyData.setCaption(user_ID);
                                    storyData.setThumbnailUrl(user_PICURL);
                                    results.add(storyData);

                                    // optString returns "" when latest_reel_media is absent; the
                                    // value is only printed, not stored.
                                    String isStoryAvailable = user.optString("latest_reel_media");
                                    System.out.println("isStoryAvailable : "+isStoryAvailable);
                                    System.out.println("user_ID : "+user_ID);
                                    System.out.println("user_NAME : "+user_NAME);
                                    System.out.println("user_FULLNAME : "+user_FULLNAME);
                                    System.out.println("user_PICURL : "+user_PICURL);

                                    System.out.println("\n****************");

                                }
                            } else {
                                // This branch covers an empty "users" array. The list itself is
                                // emptied below, before showStories.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(FeedStories.this, "No Data Found ", Toast.LENGTH_SHORT).show();
                                        if (adapter != null)
                                            adapter.notifyDataSetChanged();
                                        progress.setVisibility(View.INVISIBLE);
                                        noUserView.setVisibility(View.VISIBLE);
                                    }
                                });


                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                    // showStories runs after every response, including a failed parse. With an
                    // empty list it only shows the empty view. The list is cleared before filling,
                    // so search results replace the tray entries rather than being appended to them.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (stories != null) {
                                stories.clear();
                                stories.addAll(results);
                            }
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                            showStories();

                        }
                    });

                }
        });
    }

    /**
     * Builds a new StoryAdapter over stories when it has rows; otherwise it hides the preloader
     * and shows the empty view. It never hides noUserView itself, because both search paths do
     * that before fetching.
     */
    private void showStories() {
        if (stories!=null){
            if (stories.size()>0){
                progress.setVisibility(View.INVISIBLE);
                adapter = new StoryAdapter(stories, this);
                feedList.setAdapter(adapter);
            }
            else {
                progress.setVisibility(View.INVISIBLE);
                noUserView.setVisibility(View.VISIBLE);
            }
        }
    }

    //Check For Internet
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no active network, so both null and
        // not-connected count as unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    // Restores the profile image background once the profile popup is closed
    @Override
    public void k() {
        if (profileImage != null) {
            profileImage.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        }
    }




    @Override
    public void onBackPressed() {
        // When the "locked" flag in default preferences is true, Back finishes the activity.
        // Otherwise it shows the rating dialog with 1 and does not finish here.
        boolean locked = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("locked", false);
        if(locked)
            finish();
        else
            new RatingDialog(this).showRatingDialog(1);

    }

    @Override
    public void onClick(View view) {
        // Only search_button2 is handled, and clicks on any other view id do nothing.
        switch (view.getId()) {
            case R.id.search_button2:
                if (isNetworkAvailable()) {
                    noUserView.setVisibility(View.INVISIBLE);
                    if (searchTerm != null) {
                        if (searchTerm.length() != 0) {
                            if (searchPending) {
                                // Unlike the submit path, the button hides the soft keyboard
                                // explicitly, using the decor view's window token.
                                InputMethodManager imm = (InputMethodManager) getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(
                                        (getWindow().getDecorView().getWindowToken()), 0);
                                searchView.clearFocus();
                                searchPending = false;
                                progress.setVisibility(View.VISIBLE);
                                searchUrl = "https://www.instagram.com/web/search/topsearch/?context=blended&query=" + Uri.encode(searchTerm);
                                fetchSearchResults();
                                titleText.setText(searchTerm);
                                searchTerm = "";
                            }
                        } else
                            Toast.makeText(FeedStories.this, "Please Retype Search User", Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(FeedStories.this, "Please Enter Search User", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(FeedStories.this, "Please Connect Internet..", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_stories);
        // Initializes ads before setupViews, which loads the banner.
        MobileAds.initialize(this,
                "ca-app-pub-0000000000000000/0000000000");
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleText = (TextView) findViewById(R.id.txt_toolbar);
        // The set is read with an empty default, so a first launch with no saved cookies still
        // gives a non-null set for the tray request.
        cookies = (HashSet<String>) PreferenceManager.getDefaultSharedPreferences(
                FeedStories.this).getStringSet("PREF_COOKIES",
                new HashSet<String>());
        setupViews();
        // One tray task is created per activity creation, and fetchSearchResults cancels this same
        // instance.
        trayTask = new ReelsTrayTask();
        trayTask.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (isNetworkAvailable()) {
            Intent storyIntent = new Intent(FeedStories.this, Story_shower.class);
            // Only the row position and a feed flag of 1 go into the intent; the row's data stays
            // in the static stories list.
            storyIntent.putExtra("position", position);
            storyIntent.putExtra("feed", 1);
            startActivity(storyIntent);
        } else {
            Toast.makeText(this, "Please Connect Internet..", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // The Up arrow, enabled in setupViews, finishes the activity, and the event is still
            // passed on to the superclass.
            case android.R.id.home:
                this.finish();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

}
