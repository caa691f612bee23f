/*
 * Draws a 270-degree arc in the primary colour and advances its start angle by 10 degrees per
 * frame. Each draw asks for the next one 20 ms later, so the ring keeps turning for as long as the
 * view is drawn.
 */
package caldanor.storysaver.crystalpreloaders.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.instastor.R;

/**
 * A loading indicator: an open ring that turns while the view is visible.
 */
public class CrystalPreloader extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float angle;

    public CrystalPreloader(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // 4 dp in pixels, for example 12 px at density 3.
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setColor(getResources().getColor(R.color.colorPrimary));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = paint.getStrokeWidth();
        // The arc is inset by the full stroke width; the stroke is centred on the arc, so this
        // keeps it inside the view.
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, angle, 270, false, paint);
        // Wraps within 0 to 350: 350 + 10 gives 0.
        angle = (angle + 10) % 360;
        postInvalidateDelayed(20);
    }
}
