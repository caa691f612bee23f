// Stand-in for an obfuscated tooltip-popup library: a PopupWindow holding an inflated layout,
// shown below its anchor view.
package b;

import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class c {

    /** Told the popup's content view once it is inflated. */
    public interface b_2 {
        void a(View view);
    }

    private final PopupWindow popup;
    private final View anchor;

    c(PopupWindow popup, View anchor) {
        this.popup = popup;
        this.anchor = anchor;
    }

    /** Sets who is told when the popup closes. */
    public void a(final b.b_2 listener) {
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                listener.k();
            }
        });
    }

    /** Shows the popup below its anchor. */
    public void b() {
        popup.showAsDropDown(anchor);
    }

    public static class c_2 {

        private final int layoutId;
        private final View anchor;
        private View root;
        private boolean dismissOnTouchOutside;
        private int backgroundColor;
        private b_2 onInflated;

        public c_2(int layoutId, View anchor) {
            this.layoutId = layoutId;
            this.anchor = anchor;
        }

        /** The window's root view, parent of the inflated layout. */
        public c_2 a(View root) {
            this.root = root;
            return this;
        }

        public c_2 a(boolean dismissOnTouchOutside) {
            this.dismissOnTouchOutside = dismissOnTouchOutside;
            return this;
        }

        public c_2 a(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public c_2 a(b_2 onInflated) {
            this.onInflated = onInflated;
            return this;
        }

        /** Builds the popup. */
        public c a() {
            View content = LayoutInflater.from(anchor.getContext()).inflate(layoutId, (ViewGroup) root, false);
            onInflated.a(content);
            PopupWindow popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, dismissOnTouchOutside);
            popup.setOutsideTouchable(dismissOnTouchOutside);
            popup.setBackgroundDrawable(new ColorDrawable(backgroundColor));
            return new c(popup, anchor);
        }
    }
}
