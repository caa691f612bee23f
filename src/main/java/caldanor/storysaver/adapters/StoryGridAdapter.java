/*
 * Backs a grid of StoryInfo cells with a layout chosen by the caller, showing each story's caption
 * and its thumbnail through a shared ImageLoader. getView reads its story through getItem, so a
 * cell and a click handler that also uses getItem see the same story.
 */
package caldanor.storysaver.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.imageloader.ImageLoader;
import com.instastor.R;

import java.util.ArrayList;

import caldanor.storysaver.download.StoryInfo;

/**
 * Story_shower's grid, newest first: the stories come oldest first, so cell i shows the story at
 * size - 1 - i, as Story_shower.onItemClick reads it back.
 */
public class StoryGridAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<StoryInfo> stories;
    private final int rowLayout;
    private final ImageLoader imageLoader;

    public StoryGridAdapter(Context context, ArrayList<StoryInfo> stories, int rowLayout, ImageLoader imageLoader) {
        this.context = context;
        this.stories = stories;
        this.rowLayout = rowLayout;
        this.imageLoader = imageLoader;
    }

    @Override
    public int getCount() {
        return stories.size();
    }

    @Override
    public Object getItem(int position) {
        // With 3 stories, position 0 maps to index 2 and position 2 to index 0. An empty list
        // gives getCount 0, so this is not called.
        return stories.get(stories.size() - 1 - position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the display position, not the list index.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // rowLayout must contain grid_caption and grid_thumbnail, or the lookups below return
            // null and the calls on them throw.
            convertView = LayoutInflater.from(context).inflate(rowLayout, parent, false);
        }
        StoryInfo story = (StoryInfo) getItem(position);
        ((TextView) convertView.findViewById(R.id.grid_caption)).setText(story.getCaption());
        imageLoader.displayImage(story.getThumbnailUrl(), (ImageView) convertView.findViewById(R.id.grid_thumbnail));
        return convertView;
    }
}
