package caldanor.storysaver.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import caldanor.storysaver.download.MediaDownloader;

import com.imageloader.ImageLoader;
import com.instastor.R;

/**
 * One image story, opened with the extras Story_shower and Single_storyshower send. Repost saves
 * it and hands it to Instagram through MediaDownloader.
 */
public class Repost extends AppCompatActivity implements View.OnClickListener {

    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repost);
        url = getIntent().getStringExtra("url");
        ImageLoader imageLoader = new ImageLoader(this);
        imageLoader.displayImage(url, (ImageView) findViewById(R.id.repost_image));
        imageLoader.displayImage(getIntent().getStringExtra("user_image_url"), (ImageView) findViewById(R.id.repost_user_picture));
        ((TextView) findViewById(R.id.repost_user_name)).setText(getIntent().getStringExtra("user_name"));
        findViewById(R.id.repost).setOnClickListener(this);
    }

    /** Storage permission is asked with code 3, as Single_storyshower asks it for repost. */
    @Override
    public void onClick(View view) {
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
        } else {
            // The file is named as Single_storyshower names it: the URL's last segment, cut after
            // its final 'n'. The name is also the save mode, so MediaDownloader reposts it.
            String trimmedURL = url.substring(0, url.lastIndexOf("n") + 1);
            String fileName = trimmedURL.substring(trimmedURL.lastIndexOf("/") + 1);
            new MediaDownloader(this, fileName, "@" + getResources().getString(R.string.app_name) + "_app", null, "forrepost")
                    .execute(url, fileName, "image");
        }
    }

    // Reposts once the permission asked for by the tap is granted
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 3 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onClick(findViewById(R.id.repost));
        }
    }
}
