package app.ui2;

/**
 * One choice of a format or bit-rate spinner: the text it shows.
 */
public final class SpinnerItem {
    public final String label;

    public SpinnerItem(String label) {
        this.label = label;
    }
}
