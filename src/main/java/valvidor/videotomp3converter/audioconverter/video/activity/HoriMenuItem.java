/*
 * Immutable horizontal-menu entry; showHorizontalMenu sets its id on the item view so onClick can
 * dispatch on it.
 */
package valvidor.videotomp3converter.audioconverter.video.activity;

public final class HoriMenuItem {

    public HoriMenuItem(int id, String title, int iconRes) {
        this.id = id;
        this.title = title;
        this.iconRes = iconRes;
    }

    public final int id;
    public final String title;
    public final int iconRes;
}
