/*
 * Lets callers pass a findViewById result straight in without their own null check.
 */
package uiutil;

import android.view.View;

/**
 * Sets a view's visibility; a missing view is left alone.
 */
public final class ViewVisibility {

    public static void apply(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }
}
