/*
 * A ListView that, when built, reads a "deletemode" int from the "Music" preferences, the scaled
 * touch slop, and half the normal item height. Its touch handlers pass every event straight to
 * ListView.
 */
package valvidor.videotomp3converter.audioconverter.extras;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

import valvidor.videotomp3converter.audioconverter.R;

public class TuchInterceptr  extends ListView {
    private int mTouchSlop;
    private final int deletemode;
    private final Rect mTouchFrame;

    private final int mItemHeightNormal;
    public TuchInterceptr(Context c, AttributeSet atts) {
        super(c, atts);
        mTouchFrame = new Rect();
        // Falls back to -1 when the key has never been stored.
        deletemode = c.getSharedPreferences("Music", Context.MODE_PRIVATE).getInt("deletemode", -1);
        final ViewConfiguration vc = ViewConfiguration.get(c);
        mTouchSlop = vc.getScaledTouchSlop();
        Resources r = getResources();
        // Halves the pixel size, so a 96 px normal height gives 48.
        mItemHeightNormal = r.getDimensionPixelSize(R.dimen.normal_height) / 2;
        r.getDimensionPixelSize(R.dimen.expanded_height);
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
           return super.onInterceptTouchEvent(ev);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }
}
