/*
 * One static helper, so callers need not pass the mode flag each time.
 */
package playerui;

import android.text.Html;
import android.text.Spanned;

/**
 * HTML text for the player's overlays, in the compact mode of API 24 and later.
 */
public final class HtmlText {

    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT);
    }
}
