/*
 * Draws a filled circle in the view's current color, centred and sized to the smaller side, then
 * paints a HamburgerArrowDrawable over the whole view. onSizeChanged caches the size and sets the
 * icon's bounds, and onDraw then relies on both. The icon's redraw requests reach this view
 * because it is the icon's callback and verifyDrawable accepts it.
 */
package valvidor.videotomp3converter.audioconverter.extras;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Property;
import android.widget.FrameLayout;

import app.ui.HamburgerArrowDrawable;

public class PlayPauseView extends FrameLayout {

    /**
     * Color property for animation. set stores the value and invalidates, so the next onDraw fills
     * the circle with the new color.
     */
    private static final Property<PlayPauseView, Integer> COLOR = new Property<PlayPauseView, Integer>(Integer.class, "color") {
        @Override
        public Integer get(PlayPauseView object) {
            return object.color;
        }

        @Override
        public void set(PlayPauseView object, Integer value) {
            object.color = value;
            object.invalidate();
        }
    };

    public final Paint paint = new Paint();
    public int width;
    public int height;
    public int color;
    public final HamburgerArrowDrawable icon;

    public PlayPauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        color = Color.RED;
        // FrameLayout skips onDraw by default, so without this call neither the circle nor the
        // icon would ever be painted.
        setWillNotDraw(false);

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        icon = new HamburgerArrowDrawable(context);
        // With this view as its callback, the icon's invalidateSelf asks this view to redraw,
        // which verifyDrawable below allows.
        icon.setCallback(this);
    }
    @Override public final boolean verifyDrawable(Drawable who) {
        return who == icon || super.verifyDrawable(who);
    }



    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        icon.setBounds(0, 0, w, h);
        width = w;
        height = h;
    }


    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(color);

        // For example, a 200×120 view gives a circle of radius 60 centred at (100, 60).
        float radius = Math.min(width, height) / 2f;
        canvas.drawCircle(width / 2f, height / 2f, radius, paint);

        icon.draw(canvas);
    }

}
