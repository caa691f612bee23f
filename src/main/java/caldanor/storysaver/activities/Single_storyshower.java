/*
 * Shows one story from the static list Story_shower.stories and offers download, share and repost
 * on it, plus a cancel icon that returns the position to the caller. onCreate hands off to
 * initViews, which reads current_position, builds the pager and the ads, and wires the taps to
 * onClick. For each action, onClick checks connectivity and pauses any playing video. On API 23
 * and up it then asks for storage permission with a request code that onRequestPermissionsResult
 * maps back to the same action. Share and repost derive a local file name from the story URL, use
 * the file directly when it already exists under the app's folder, and otherwise hand the URL to
 * MediaDownloader or the Repost activity. The fields mediaType, fileExtension and fileName are
 * shared state that shareStory and repostStory overwrite before use.
 */
package caldanor.storysaver.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import caldanor.storysaver.adapters.StoryPagerAdapter;
import caldanor.storysaver.session.SessionManager;
import caldanor.storysaver.download.MediaDownloader;
import caldanor.storysaver.crystalpreloaders.widgets.CrystalPreloader;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.instastor.R;
import com.imageloader.ImageLoader;

import java.io.File;
import java.util.Random;

public class Single_storyshower extends AppCompatActivity implements View.OnClickListener {


    /**
     * Index into Story_shower.stories of the shown story, read from the current_position extra;
     * every action and the cancel result use it.
     */
    private int currentPosition;
    private ViewPager pager;
    /**
     * File name without extension, derived from the story URL by shareStory and repostStory; the
     * save dialog also passes it to MediaDownloader.
     */
    private String fileName;
    private TextView userNameView;
    private ImageView cancelView;
    /**
     * Either image or video, set by shareStory and repostStory; shareFile uses it as the MIME
     * prefix.
     */
    private String mediaType;
    private StoryPagerAdapter adapter;
    private AlertDialog.Builder dialogBuilder;
    /**
     * Either .jpg or .mp4; openInInstagram picks its MIME type from whether it contains .jpg.
     */
    private String fileExtension;
    private RelativeLayout downloadButton ,shareButton, repostButton;
    private RelativeLayout mainLayout;
    private String filePath;
    CrystalPreloader bufferProgress;
    SessionManager session;
    /**
     * Loaded in initViews and passed to every MediaDownloader this activity creates; closing it
     * finishes the activity.
     */
    private InterstitialAd interstitialAd;
    /**
     * Public and static; repostStory sets it to "com.testads" and shareStory to "share", so it
     * holds the last of those two actions.
     */
    public static String lastAction;
    /**
     * Read from the Instagram_Preferences file in initViews; null when no access_token is stored.
     */
    private String accessToken = null;
    private int position;

    /**
     * Reposts the story at currentPosition. A file that is already saved goes straight to
     * openInInstagram. Otherwise an image opens the Repost activity with its URL and user details,
     * and a video is fetched by MediaDownloader, which receives from as its last argument.
     */
    private void repostStory(int currentPosition,String from ) {

lastAction="com.testads";



        // the file name is the URL's last path segment, cut after its final 'n'
        if (Story_shower.stories.get(currentPosition).getMediaUrl().equalsIgnoreCase(" ")) {
            // A media URL of a single space marks an image; Story_shower stores it that way for
            // media_type 1.
            mediaType = "image";
            fileExtension = ".jpg";
            String url = Story_shower.stories.get(currentPosition).getThumbnailUrl();
            // Example: a thumbnail path ending in /t51/123_n.jpg is cut to .../123_n, giving
            // fileName 123_n. An 'n' in a query string after the name would move the cut there
            // instead.
            url=url.substring(0,url.lastIndexOf("n")+1);
            fileName = url.substring(url.lastIndexOf("/") + 1);
            System.out.println("savefileName :" + fileName);
        }
        else
        {
            mediaType = "video";
            fileExtension = ".mp4";
            String url = Story_shower.stories.get(currentPosition).getMediaUrl();
            String trimmedURL = url.substring(0,url.lastIndexOf("n")+1);
            fileName = trimmedURL.substring(trimmedURL.lastIndexOf("/") + 1);
            System.out.println("nURL1 ----:" + url);
            System.out.println("savefileName :" + fileName);
        }


        // Passed to MediaDownloader.execute for videos; [0] is filled with the URL in the branch
        // below.
        String[] strings = new String[3];

        strings[1] = fileName;
        strings[2] = "type";

        // The name plus extension is looked up in the Insta Story Downloader folder at the root of
        // external storage, the same path shareStory checks, so a file saved by either action is
        // reused.
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + "Insta Story Downloader" + File.separator + fileName + fileExtension);
        System.out.println("file :" + file.toString());
        filePath = file.toString();
        if (file.exists()) {
            openInInstagram(file);
        } else {
            if (mediaType.equalsIgnoreCase("image")) {

                strings[0] = Story_shower.stories.get(currentPosition).getThumbnailUrl();
                System.out.println("Url is :" + strings[0]);

                Intent intent = new Intent(Single_storyshower.this, Repost.class);
                intent.putExtra("url", Story_shower.stories.get(currentPosition).getThumbnailUrl());
                // The height and widht extras carry getMediaType and getTimestamp, which
                // Story_shower fills from the first image candidate's height and width.
                intent.putExtra("height", Story_shower.stories.get(currentPosition).getMediaType());
                intent.putExtra("widht", Story_shower.stories.get(currentPosition).getTimestamp());
                intent.putExtra("user_image_url", Story_shower.stories.get(currentPosition).getProfilePicUrl());
                intent.putExtra("user_name", Story_shower.stories.get(currentPosition).getUserName());

                startActivity(intent);
            } else {
                strings[0] = Story_shower.stories.get(currentPosition).getMediaUrl();
                // The caption text is "@", then the app name, then "_app"; from is "forrepost" for
                // every call in this class.
                MediaDownloader asyncTask = new MediaDownloader(Single_storyshower.this, fileName, "@" + getResources().getString(R.string.app_name) + "_app", Single_storyshower.this.interstitialAd, from);
                asyncTask.execute(strings);
                System.out.println("Url is :" + strings[0]);
            }
        }
    }

    private void shareFile(File file) {

        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        share.setType(mediaType + "/*");
        startActivity(share);
    }

    /**
     * Shares the story at the currentPosition field, which every lookup here reads. A saved file
     * goes to shareFile. Otherwise an image is fetched through ImageLoader, inserted into the
     * MediaStore and sent via a chooser. A video, or an image the MediaStore rejects, is passed to
     * MediaDownloader.
     */
    private void shareStory(int currentPosition ) {

        if (Story_shower.stories.get(Single_storyshower.this.currentPosition).getMediaUrl().equalsIgnoreCase(" ")) {
            mediaType = "image";
            fileExtension = ".jpg";
            String url =  Story_shower.stories.get(Single_storyshower.this.currentPosition).getThumbnailUrl();
            url=url.substring(0,url.lastIndexOf("n")+1);
            fileName = url.substring(url.lastIndexOf("/") + 1);
            System.out.println("savefileName :" + fileName);
        }
        else
        {
            mediaType = "video";
            fileExtension = ".mp4";
            String url =  Story_shower.stories.get(Single_storyshower.this.currentPosition).getMediaUrl();
            url=url.substring(0,url.lastIndexOf("n")+1);
            fileName = url.substring(url.lastIndexOf("/") + 1);
            System.out.println("savefileName :" + fileName);
        }

        String[] strings = new String[3];
        lastAction = "share";
        // [0] media url, [1] file name, [2] media type
        strings[1] = fileName;

        strings[2] = mediaType;

        File file = new File(Environment.getExternalStorageDirectory() + "/Insta Story Downloader" + File.separator + fileName + fileExtension );
        if (file.exists()) {
            shareFile(file);
        } else {
            ImageLoader loader = new ImageLoader(this);
            if (mediaType.equalsIgnoreCase("image")) {
                strings[0] = Story_shower.stories.get(Single_storyshower.this.currentPosition).getThumbnailUrl();
                System.out.println("Url is :" + strings[0]);



                // insertImage returns the new content URI as a string, or null when the insert
                // fails; the bitmap comes from ImageLoader.getBitmap on the thumbnail URL.
                String path = MediaStore.Images.Media.insertImage(getContentResolver(), loader.getBitmap(Story_shower.stories.get(Single_storyshower.this.currentPosition).getThumbnailUrl()),null, null);
                if (path != null) {
                    Uri imageUri = Uri.parse(path);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/jpg");
                    intent.putExtra(Intent.EXTRA_TEXT, "@" + getResources().getString(R.string.app_name) + "_app");
                    intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    startActivity(Intent.createChooser(intent, "Share Image"));
                } else {
                    // When the insert fails, the image takes the same download path a video takes,
                    // with an empty from argument.
                    MediaDownloader asyncTask = new MediaDownloader(Single_storyshower.this, fileName, "@" + getResources().getString(R.string.app_name) + "_app", Single_storyshower.this.interstitialAd, "");
                    asyncTask.execute(strings);
                }
            } else {
                strings[0] = Story_shower.stories.get(Single_storyshower.this.currentPosition).getMediaUrl();
                System.out.println("Url is :" + strings[0]);
                MediaDownloader asyncTask = new MediaDownloader(Single_storyshower.this, fileName, "@" + getResources().getString(R.string.app_name) + "_app", Single_storyshower.this.interstitialAd, "");
                asyncTask.execute(strings);
            }
        }
    }

    /**
     * Sends the file to the Instagram app when getLaunchIntentForPackage finds it installed. When
     * the app is missing or file is null, it opens the app's store page instead, in a new task.
     */
    private void openInInstagram(File file) {
        PackageManager packageManager = getPackageManager();
        Intent isAppInstalled = packageManager.getLaunchIntentForPackage("com.instagram.android");
        if (isAppInstalled != null && file != null) {
            Intent share = new Intent(Intent.ACTION_SEND);
            // fileExtension here comes from the last repostStory call, the only caller.
            if (fileExtension.contains(".jpg")) {
                share.setType("image/*");
            } else {
                share.setType("video/*");
            }
            share.setPackage("com.instagram.android");
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            startActivity(share);
        } else {
            Intent toInstaMarket = new Intent(Intent.ACTION_VIEW);
            toInstaMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            toInstaMarket.setData(Uri.parse("market://details?id=com.instagram.android"));
            startActivity(toInstaMarket);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_storyshower);
        position= getIntent().getIntExtra("position",0);

        // Initializes the ads SDK before initViews loads the interstitial and the banner.
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");


        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        initViews();
    }


    private void initViews() {

        // The interstitial starts loading here, before any action can hand it to MediaDownloader.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        interstitialAd.loadAd(new AdRequest.Builder().build());
        // When the interstitial is closed, the activity closes with the same result the cancel icon
        // gives.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                Intent intent = new Intent();
                intent.putExtra("current_pos", currentPosition);
                setResult(100, intent);
                finish();
            }
        });
        session = new SessionManager(this);
        SharedPreferences sharedPreferences = getSharedPreferences("Instagram_Preferences", MODE_PRIVATE);
        accessToken = sharedPreferences.getString("access_token", null);

        mainLayout = (RelativeLayout) findViewById(R.id.rl_main);

        // Defaults to 0 when the extra is missing; Story_shower sends size-1-i for the tapped
        // video cell.
        currentPosition = getIntent().getIntExtra("current_position", 0 );

        pager = (ViewPager) findViewById(R.id.pager);
        // The adapter receives only the single StoryInfo at currentPosition.
        adapter = new StoryPagerAdapter(Single_storyshower.this, Story_shower.stories.get(currentPosition));
        userNameView = (TextView) findViewById(R.id.tv_single_user);
        cancelView = (ImageView) findViewById(R.id.iv_cancel);
        bufferProgress = (CrystalPreloader)findViewById(R.id.buffer_progress);
        cancelView.setOnClickListener(this);
        userNameView.setOnClickListener(this);

        final AdView mAdView = (AdView) findViewById(R.id.startAppBanner1);

        // The listed test devices receive test ads for this banner; Story_shower builds the same
        // request.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("217BA88F59D13B4B0412E4F25DD22660")
                .addTestDevice("EDE8316FE3019F15FF6A56DC08BF0B28")
                .addTestDevice("67B1E14BD7895B8D8BFA12C173CE3B0F")
                .addTestDevice("4AE02C8E051CBF2BD793FFF7B2C9A490")
                .addTestDevice("BD1A2D10F55A075D2147B1C81470D124")
                .build();
        mAdView.loadAd(adRequest);


        setUserName();

        pager.setAdapter(adapter);
        pager.setCurrentItem(currentPosition, true);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }
        });

        downloadButton = (RelativeLayout ) findViewById(R.id.download);
        shareButton = (RelativeLayout) findViewById(R.id.share);
        repostButton = (RelativeLayout) findViewById(R.id.repost);

        downloadButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        repostButton.setOnClickListener(this);


    }

    private void setUserName() {

        userNameView.setText(Story_shower.stories.get(currentPosition).getUserName());
    }

    /**
     * Asks for a file name, prefilled with the owner's name, an underscore and a random two-digit
     * number. On Save it starts MediaDownloader with the video URL or, for images, the thumbnail
     * URL.
     */
    private void showSaveDialog() {
        View dialogueView = View.inflate(Single_storyshower.this, R.layout.alert_dialog_layout, null);
        dialogBuilder = new AlertDialog.Builder(Single_storyshower.this);
        dialogBuilder.setView(dialogueView);
        final EditText nameField = (EditText) dialogueView.findViewById(R.id.et_name);
        final TextView cancelButton = (TextView) dialogueView.findViewById(R.id.cancel);
        final TextView saveButton = (TextView) dialogueView.findViewById(R.id.save);

        Random rand = new Random();
        // nextInt(90) gives 0 to 89, so the suffix runs from 10 to 99; a user named someone would
        // get, say, someone_57.
        int randomNumber = 10 + rand.nextInt(90);

        nameField.setText(Story_shower.stories.get(currentPosition).getUserName() + "_" + randomNumber);// generate name;
        // Puts the cursor after the prefilled text.
        nameField.setSelection(nameField.length());
        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String mediaType = "image";

                if (Story_shower.stories.get(currentPosition).getMediaUrl().equalsIgnoreCase(" ")) {
                    mediaType = "image";

                } else {
                    mediaType = "video";
                }

                String[] strings = new String[3];
                // strings[1] carries the typed name and strings[2] the literal download.
                strings[1] = nameField.getText().toString();
                strings[2] = "download";
                if (mediaType.equalsIgnoreCase("video")) {
                    strings[0] = Story_shower.stories.get(currentPosition).getMediaUrl();
                    System.out.println("Url is :" + strings[0]);
                    // The constructor receives the fileName field, which only an earlier share or
                    // repost sets, and a single space as the caption.
                    MediaDownloader asyncTask = new MediaDownloader(Single_storyshower.this, fileName, " ", interstitialAd, "");
                    asyncTask.execute(strings);
                } else {
                    strings[0] = Story_shower.stories.get(currentPosition).getThumbnailUrl();
                    System.out.println("Url is :" + strings[0]);
                    MediaDownloader asyncTask =
                            new MediaDownloader(Single_storyshower.this, fileName, " ", interstitialAd, "");
                    asyncTask.execute(strings);
                }
                // The dialog closes as soon as the download is started.
                dialog.cancel();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
    }

    /**
     * A null active network info, as when no network is up, counts as offline.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }

    @Override
    public void onClick(View v1) {
        // Download, share and repost follow one pattern: require a connection, pause the adapter's
        // player, then on API 23 and up request storage permission with codes 1, 2 and 3.
        switch (v1.getId()) {

            case R.id.download:
                if (isNetworkConnected()) {
                    if (adapter.getPlayer() != null) {
                        adapter.getPlayer().pause();
                    }
                    // LOLLIPOP_MR1 is API 22, so this branch runs on API 23 and above, where
                    // storage permission is granted at runtime.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            }
                            // The action does not run here; it waits for
                            // onRequestPermissionsResult.
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

                        } else {
                            showSaveDialog();
                        }
                    } else {
                        showSaveDialog();
                    }
                } else {
                    Toast.makeText(this, "Please Connect Internet..", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.share:

                if (isNetworkConnected()) {
                    if (adapter.getPlayer() != null) {
                        adapter.getPlayer().pause();
                    }
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            }
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);

                        } else {
                            shareStory(currentPosition);
                        }
                    } else {
                        shareStory(currentPosition);
                    }

                } else {
                    Toast.makeText(this, "Please Connect Internet..", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.repost:

                if (isNetworkConnected()) {
                    if (adapter.getPlayer() != null) {
                        adapter.getPlayer().pause();
                    }
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            }
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                        } else {
                            repostStory(currentPosition,"forrepost");
                        }
                    } else {
                        repostStory(currentPosition,"forrepost");
                    }

                } else {
                    Toast.makeText(this, "Please Connect Internet..", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.iv_cancel:
                // Returns currentPosition to the caller as current_pos with result code 100.
                Intent intent = new Intent();
                intent.putExtra("current_pos", currentPosition);
                setResult(100, intent);
                finish();
                break;
        }
    }

    // Runs the action whose tap asked for the permission, once it is granted
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial does nothing, and so does an empty result array, as when the request is
        // interrupted.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 1) {
                showSaveDialog();
            } else if (requestCode == 2) {
                shareStory(currentPosition);
            } else if (requestCode == 3) {
                repostStory(currentPosition, "forrepost");
            }
        }
    }

    /**
     * On return from another activity, the adapter's preloader is shown again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(adapter!=null) {
            CrystalPreloader preloader = adapter.getPreloader();
            if(preloader!=null)
                preloader.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Restarts the adapter's video view, if there is one, each time the activity comes to the
     * foreground, including the first resume after onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(adapter!=null){
            VideoView videoView = adapter.getVideoView();
            if(videoView!=null){
                videoView.start();
            }
        }
    }
}
