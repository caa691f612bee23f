/*
 * Adapts a list of StoryData to ListView rows. A feed_row layout is inflated only when no recycled
 * view is passed, and its name and picture are then filled for the row's position. The list is
 * kept by reference, so edits by the owner show after it calls notifyDataSetChanged.
 */
package caldanor.storysaver.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.instastor.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import caldanor.storysaver.download.StoryData;

/**
 * FeedStories' rows: FeedStories keeps the user name in the media-URL slot and the profile
 * picture in the thumbnail slot.
 */
public class StoryAdapter extends BaseAdapter {

    private final ArrayList<StoryData> stories;
    private final Context context;

    public StoryAdapter(ArrayList<StoryData> stories, Context context) {
        this.stories = stories;
        this.context = context;
    }

    @Override
    public int getCount() {
        return stories.size();
    }

    @Override
    public Object getItem(int position) {
        return stories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; both views are set again below, so no earlier row's
        // text stays.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.feed_row, parent, false);
        }
        StoryData story = stories.get(position);
        ((TextView) convertView.findViewById(R.id.row_name)).setText(story.getMediaUrl());
        // Picasso loads the picture asynchronously, so the row is returned before the image
        // arrives.
        Picasso.with(context).load(story.getThumbnailUrl()).into((ImageView) convertView.findViewById(R.id.row_picture));
        return convertView;
    }
}
