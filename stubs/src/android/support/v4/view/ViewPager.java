// Stand-in for the support library's ViewPager: shows the adapter's current page, without
// swiping.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ViewPager extends FrameLayout {

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private PagerAdapter adapter;
    private int currentItem;
    private OnPageChangeListener listener;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
        currentItem = 0;
        showPage();
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        int page = Math.max(0, Math.min(item, adapter.getCount() - 1));
        if (page != currentItem) {
            currentItem = page;
            showPage();
            if (listener != null) {
                listener.onPageSelected(page);
            }
        }
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Only the current page is built, and old ones are simply removed, unlike the library's
     * ViewPager, which also builds neighbouring pages and calls destroyItem.
     */
    private void showPage() {
        removeAllViews();
        if (adapter.getCount() > 0) {
            adapter.instantiateItem(this, currentItem);
        }
    }
}
