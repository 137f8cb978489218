/*
 * Paints two filled white shapes whose form follows progress: at 0 they are two upright bars
 * separated by a gap, and at 1 they merge into one triangle turned a quarter turn clockwise so its
 * tip points right. onBoundsChange derives every size from the bounds, and draw rebuilds both
 * paths from those sizes and progress on each frame.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Property;


public final class HamburgerArrowDrawable extends Drawable {
    public float barHeight;
    public final RectF bounds;
    public final Path bottomPath;
    public float height;
    public float offsetX;
    public final Paint paint;
    public float progress;
    public float startOffset;
    public final Path topPath;
    public float width;

    static {
        // Property for animators: setting it stores progress and calls invalidateSelf so the
        // drawable is redrawn.
        new Property(Float.class, "progress") {
            @Override
            public final Object get(Object target) {
                return ((HamburgerArrowDrawable) target).progress;
            }

            @Override
            public final void set(Object target, Object value) {
                HamburgerArrowDrawable drawable = (HamburgerArrowDrawable) target;
                drawable.progress = (Float) value;
                drawable.invalidateSelf();
            }
        };
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT, because the bars leave the rest of the bounds uncovered.
        return PixelFormat.TRANSLUCENT;
    }

    public HamburgerArrowDrawable(Context context) {
        this.topPath = new Path();
        this.bottomPath = new Path();
        this.paint = new Paint();
        this.bounds = new RectF();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
    }

    @Override
    public final void draw(Canvas canvas) {
        this.topPath.rewind();
        this.bottomPath.rewind();
        // Both bar shapes are morphed by the current progress before being rotated into place.
        float start = this.startOffset;
        float fraction = this.progress;
        // Each of these is a linear blend from its progress-0 to its progress-1 value: the gap
        // left goes from startOffset to 0, barWidth from offsetX to barHeight/2, and the top bar's
        // upper-left corner topTipX from 0 to barWidth.
        float left = (0.0f - start) * fraction + start;
        float offset = this.offsetX;
        float barWidth = (((this.barHeight / 2.0f) - offset) * fraction) + offset;
        float topTipX = (barWidth - 0.0f) * fraction + 0.0f;
        float rightEdge = (barWidth * 2.0f) + left;
        float middle = left + barWidth;
        // Both paths span y from -barHeight to 0; top covers x 0 to barWidth and bottom covers
        // middle to rightEdge, so at progress 1 the two right triangles meet at barWidth and form
        // one triangle whose base, 2 × barWidth, equals barHeight.
        this.topPath.moveTo(0.0f, 0.0f);
        this.topPath.lineTo(topTipX, -this.barHeight);
        this.topPath.lineTo(barWidth, -this.barHeight);
        this.topPath.lineTo(barWidth, 0.0f);
        this.topPath.close();
        this.bottomPath.moveTo(middle, 0.0f);
        this.bottomPath.lineTo(middle, -this.barHeight);
        this.bottomPath.lineTo(((middle - rightEdge) * fraction) + rightEdge, -this.barHeight);
        this.bottomPath.lineTo(rightEdge, 0.0f);
        this.bottomPath.close();
        canvas.save();
        float barHeight = this.barHeight;
        // Nudges right by barHeight/8 at full progress, rotates up to 90 degrees about the centre,
        // then centres the shape; e.g. 100 × 100 bounds at progress 0 put the bars at x
        // 33.75–43.75 and 56.25–66.25, y 27.5–72.5.
        canvas.translate((((barHeight / 8.0f) - 0.0f) * this.progress) + 0.0f, 0.0f);
        canvas.rotate((this.progress * 90.0f) + 0.0f, this.width / 2.0f, this.height / 2.0f);
        canvas.translate((this.width / 2.0f) - (rightEdge / 2.0f), (this.height / 2.0f) + (barHeight / 2.0f));
        canvas.drawPath(this.topPath, this.paint);
        canvas.drawPath(this.bottomPath, this.paint);
        canvas.restore();
    }

    @Override
    public final void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    /**
     * Sizes come only from here, so draw works with zero sizes before the first bounds are set;
     * 100 × 100 bounds give offsetX 10, barHeight 45 and startOffset 12.5.
     */
    @Override
    public final void onBoundsChange(Rect rect) {
        super.onBoundsChange(rect);
        this.bounds.set(rect);
        this.width = this.bounds.width();
        this.height = this.bounds.height();
        this.offsetX = this.width / 10.0f;
        this.barHeight = this.height * 0.45f;
        this.startOffset = this.width / 8.0f;
    }
}
