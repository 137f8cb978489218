/*
 * Stand-in for the ijkplayer engine's render view (render.*): a plain view with no picture that
 * sizes itself from the video size by the aspect mode it is given: 0 fit, 1 fill, 2 original
 * size, 3 stretch to the parent, 4 16:9 and 5 4:3 fitted into the parent.
 */
package render;

import android.content.Context;
import android.view.View;

public class VideoRenderView extends View {
    public int aspectRatio;
    private int videoWidth, videoHeight;

    public VideoRenderView(Context context) {
        super(context);
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        requestLayout();
    }

    public void setAspectRatio(int mode) {
        aspectRatio = mode;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec), height = MeasureSpec.getSize(heightSpec);
        if (videoWidth > 0 && videoHeight > 0 && aspectRatio != 3) {
            if (aspectRatio == 2) {
                width = Math.min(width, videoWidth);
                height = Math.min(height, videoHeight);
            } else {
                // Only the width and height set the picture's ratio here; ijkplayer also scales it
                // by the sample aspect ratio.
                float video = aspectRatio == 4 ? 16f / 9 : aspectRatio == 5 ? 4f / 3 : (float) videoWidth / videoHeight;
                boolean wider = video > (float) width / height;
                // Fit keeps the whole picture inside; fill covers the parent.
                if (wider == (aspectRatio != 1)) {
                    height = (int) (width / video);
                } else {
                    width = (int) (height * video);
                }
            }
        }
        setMeasuredDimension(width, height);
    }
}
