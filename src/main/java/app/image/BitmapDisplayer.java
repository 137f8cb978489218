package app.image;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * An implementation decides how a loaded bitmap appears in its target view.
 */
public interface BitmapDisplayer {

    /**
     * Displays the result image.
     *
     * @param bitmap    Displayed {@link Bitmap}
     * @param imageAware {@link ImageAware} view container which should display result bitmap
     */
    void display(Bitmap bitmap, ImageAware imageAware);
}
