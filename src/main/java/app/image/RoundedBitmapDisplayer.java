/*
 * Draws a bitmap inside rounded corners instead of setting it on the view directly. The display
 * method wraps the bitmap in RoundedDrawable and hands it to the view container. RoundedDrawable
 * keeps an anti-aliased paint whose shader samples the bitmap. Each bounds change rebuilds the
 * shader matrix, so the bitmap is stretched to fill the rounded rectangle that draw paints.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

/**
 * Displays bitmap with rounded corners.
 */
public final class RoundedBitmapDisplayer implements BitmapDisplayer {

    /**
     * Stays empty until the first bounds change, so drawing before any bounds are set paints
     * nothing.
     */
    public static final class RoundedDrawable extends Drawable {

        public final float cornerRadius;
        public final int   inset;

        public final BitmapShader shader;
        public final RectF        imageRect;

        public final RectF  innerRect;
        public final Paint  paint;

        public RoundedDrawable(Bitmap bitmap, int cornerRadius, int inset) {

            this.innerRect = new RectF();

            this.cornerRadius = cornerRadius;
            this.inset        = inset;

            this.shader  = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // Pixels within inset of the bitmap's edges are left out of the source area, so they
            // are cropped rather than drawn.
            this.imageRect = new RectF(inset, inset, bitmap.getWidth() - inset, bitmap.getHeight() - inset);

            this.paint = new Paint();
            this.paint.setAntiAlias(true);
            this.paint.setShader(this.shader);
        }

        //////////////////////////////////////////FUNCTIONS////////////////////////////////////////////////

        @Override
        public void draw(Canvas canvas) {
            // Oversized radii are scaled down by the canvas until they fit the rectangle. With
            // 200x100 bounds and radius 1000 the corners become radius 50, so the shorter side
            // ends in full semicircles.
            canvas.drawRoundRect(this.innerRect, this.cornerRadius, this.cornerRadius, this.paint);
        }

        /**
         * Translucent because the pixels outside the rounded corners stay transparent.
         */
        @Override
        public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }

        @Override
        public void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            // The rectangle starts at the inset, not at bounds.left, so it is sized from the
            // bounds' width and height only.
            this.innerRect.set(this.inset, this.inset, bounds.width() - this.inset, bounds.height() - this.inset);

            final Matrix matrix = new Matrix();
            // FILL scales each axis on its own, so aspect ratio is not kept. For example, a
            // 400x300 bitmap with no inset in 200x200 bounds is scaled by 0.5 horizontally and by
            // about 0.67 vertically.
            matrix.setRectToRect(this.imageRect, this.innerRect, Matrix.ScaleToFit.FILL);
            this.shader.setLocalMatrix(matrix);
        }

        @Override
        public void setAlpha(int alpha) {
            this.paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            this.paint.setColorFilter(cf);
        }
    }

    ////////////////////////////////////////FUNCTIONS////////////////////////////////////////////////

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware) {
        // Rejects any container that does not wrap an ImageView, throwing before anything is set.
        if (!(imageAware instanceof ImageViewAware )) {
            throw new IllegalArgumentException("ImageAware should wrap ImageView. ImageViewAware is expected.");
        }
        // Uses a radius of 1000 with no inset, so the shorter side of the view is always fully
        // rounded.
        imageAware.setImageDrawable(new RoundedDrawable(bitmap, 1000, 0));
    }
}
