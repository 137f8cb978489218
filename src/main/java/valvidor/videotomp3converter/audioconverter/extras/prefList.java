/*
 * A ListPreference whose summary always shows the label of the selected entry, refreshed each time
 * its dialog closes.
 */
package valvidor.videotomp3converter.audioconverter.extras;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class prefList extends ListPreference {
    public prefList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final CharSequence getSummary() {
        return getEntry();
    }

    @Override
    public final void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Makes the preference rebind, so the summary from getSummary shows the new choice.
        notifyChanged();
    }
}
