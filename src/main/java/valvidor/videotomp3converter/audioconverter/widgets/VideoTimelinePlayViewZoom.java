/*
 * setVideoPath resets the selection and starts a background thread that pulls eight evenly spaced
 * frames of the window, handing each to the main thread with post. On ACTION_DOWN a touch picks
 * the nearer handle or the cursor, then ACTION_MOVE moves it within the limits the other two set,
 * and each change goes to delegate. onDraw paints frames, dimming, handles, cursor and label from
 * the same fields. toX and toProgress convert between fractions and pixels, leaving a handle's
 * width free at each side.
 */
package valvidor.videotomp3converter.audioconverter.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * The trim timeline: a strip of frames of the visible window (startOffset, visibleDuration long,
 * in milliseconds), the two trim handles (leftProgress, rightProgress) and the play cursor
 * (playProgress) with its time, all as fractions of the window. Drags go to the delegate.
 */
public class VideoTimelinePlayViewZoom extends View {
    public interface TimelineDelegate {
        void onLeftProgressChanged(float progress);

        void onRightProgressChanged(float progress);

        /** The cursor was let go at progress. */
        void onPlayProgressChanged(float progress, int playState);

        /** The cursor is being dragged. */
        void onPlayProgressDragged(float progress);

        /** A drag begins: 0 the left handle, 1 the right handle, 2 the cursor. */
        void onDragStateChanged(int state);
    }

    public static final int DRAG_LEFT = 0, DRAG_RIGHT = 1, DRAG_CURSOR = 2;
    /**
     * The strip always has eight equal slots that frames fill in arrival order, so a frame that
     * comes back null leaves the last slot empty rather than its own.
     */
    private static final int FRAMES = 8;
    public TimelineDelegate delegate;
    public float leftProgress = 0f;
    public float rightProgress = 1f;
    public float playProgress = 0f;
    public long startOffset;
    public long visibleDuration;
    private String progressText = "";
    /**
     * It holds -1 when no drag is under way, so an ACTION_MOVE without a preceding ACTION_DOWN
     * moves nothing.
     */
    private int dragging = -1;
    private final ArrayList<Bitmap> frames = new ArrayList<>();
    private Thread frameLoader;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public VideoTimelinePlayViewZoom(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    /** Shows duration milliseconds from startOffset on, with the whole window selected. */
    public void setVideoPath(final String path, long duration, long startOffset) {
        this.visibleDuration = duration;
        this.startOffset = startOffset;
        leftProgress = 0f;
        rightProgress = 1f;
        playProgress = 0f;
        // The previous loader is interrupted before the new one starts, and the frames shown so
        // far are dropped.
        destroy();
        final long from = startOffset;
        frameLoader = new Thread(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                // The interrupt flag is checked only between frames, so an interrupted loader
                // still finishes the frame it is fetching.
                for (int i = 0; i < FRAMES && !Thread.currentThread().isInterrupted(); i++) {
                    // Milliseconds are scaled to the microseconds getFrameAtTime takes; with
                    // startOffset 2000 and duration 8000, frames come from 2000, 3000 and so on up
                    // to 9000 ms.
                    Bitmap frame = retriever.getFrameAtTime((from + duration * i / FRAMES) * 1000);
                    if (frame != null) {
                        // Adding through post runs on the main thread, where onDraw reads the
                        // list.
                        post(() -> {
                            frames.add(frame);
                            invalidate();
                        });
                    }
                }
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        frameLoader.start();
        invalidate();
    }

    /**
     * text is drawn above the cursor as given, and progress is not clamped here as it is during a
     * drag.
     */
    public void setProgress(String text, float progress) {
        progressText = text;
        playProgress = progress;
        invalidate();
    }

    public void setLeftProgress(float progress) {
        leftProgress = progress;
        invalidate();
    }

    public void setRightProgress(float progress) {
        rightProgress = progress;
        invalidate();
    }

    /** Stops loading frames and drops them. */
    public void destroy() {
        if (frameLoader != null) {
            frameLoader.interrupt();
        }
        frames.clear();
    }

    private float handleWidth() {
        // This is 12 dp, for example 24 px at density 2, reserved at each end for a handle.
        return 12 * getResources().getDisplayMetrics().density;
    }

    private float toProgress(float x) {
        float width = getWidth() - 2 * handleWidth();
        // Example: a width of 248 px at density 2 leaves 200 px between the margins, and x 124
        // gives (124 - 24) / 200 = 0.5. An x outside the strip clamps to 0 or 1, and a view with
        // no room gives 0.
        return width <= 0 ? 0 : Math.max(0f, Math.min(1f, (x - handleWidth()) / width));
    }

    private float toX(float progress) {
        // toX(0) is the inner edge of the left margin and toX(1) the inner edge of the right one,
        // the inverse of toProgress.
        return handleWidth() + progress * (getWidth() - 2 * handleWidth());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // A handle is within reach up to two handle widths from its position, for example
                // 48 px at density 2.
                float slop = 2 * handleWidth();
                // The nearer handle within reach, else the cursor.
                float toLeft = Math.abs(x - toX(leftProgress)), toRight = Math.abs(x - toX(rightProgress));
                // On a tie the left handle wins, which decides the case where both handles sit on
                // the same x.
                dragging = Math.min(toLeft, toRight) > slop ? DRAG_CURSOR : toLeft <= toRight ? DRAG_LEFT : DRAG_RIGHT;
                // This stops a scrolling parent from taking the gesture mid-drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (delegate != null) {
                    delegate.onDragStateChanged(dragging);
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                float progress = toProgress(x);
                if (dragging == DRAG_LEFT) {
                    // Each handle is held on its own side of the other, and the cursor between
                    // them.
                    leftProgress = Math.min(progress, rightProgress);
                    if (delegate != null) {
                        delegate.onLeftProgressChanged(leftProgress);
                    }
                } else if (dragging == DRAG_RIGHT) {
                    rightProgress = Math.max(progress, leftProgress);
                    if (delegate != null) {
                        delegate.onRightProgressChanged(rightProgress);
                    }
                } else if (dragging == DRAG_CURSOR) {
                    playProgress = Math.max(leftProgress, Math.min(progress, rightProgress));
                    if (delegate != null) {
                        delegate.onPlayProgressDragged(playProgress);
                    }
                }
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a cursor drag reports on release, passing DRAG_CURSOR as playState; handle
                // moves were already reported on every move.
                if (dragging == DRAG_CURSOR && delegate != null) {
                    delegate.onPlayProgressChanged(playProgress, dragging);
                }
                dragging = -1;
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The strip starts below a band one text line tall, where the time label sits.
        float top = paint.getTextSize() + 4, bottom = getHeight();
        float left = handleWidth(), right = getWidth() - handleWidth();
        paint.setColor(Color.DKGRAY);
        canvas.drawRect(left, top, right, bottom, paint);
        // Each slot is one eighth of the strip whether or not all frames have loaded.
        float frameWidth = (right - left) / FRAMES;
        for (int i = 0; i < frames.size(); i++) {
            canvas.drawBitmap(frames.get(i), null, new RectF(left + i * frameWidth, top, left + (i + 1) * frameWidth, bottom), null);
        }
        // Outside the selection the strip is dimmed; the handles are solid bars.
        paint.setColor(0x99000000);
        canvas.drawRect(left, top, toX(leftProgress), bottom, paint);
        canvas.drawRect(toX(rightProgress), top, right, bottom, paint);
        paint.setColor(Color.rgb(255, 152, 0));
        // The left bar sits just left of its handle position and the right bar just right of its
        // own, so the bars never cover selected frames.
        canvas.drawRect(toX(leftProgress) - handleWidth(), top, toX(leftProgress), bottom, paint);
        canvas.drawRect(toX(rightProgress), top, toX(rightProgress) + handleWidth(), bottom, paint);
        paint.setColor(Color.WHITE);
        float cursor = toX(playProgress);
        canvas.drawRect(cursor - 2, top, cursor + 2, bottom, paint);
        paint.setColor(Color.BLACK);
        // The label is centred on the cursor but kept inside the view: with width 300, text 60 px
        // and the cursor at 290, the start of 260 is clamped to 240. Its baseline is the text
        // size, inside the top band.
        canvas.drawText(progressText, Math.max(0, Math.min(cursor - paint.measureText(progressText) / 2,
                getWidth() - paint.measureText(progressText))), paint.getTextSize(), paint);
    }
}
