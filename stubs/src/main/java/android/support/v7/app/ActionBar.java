package android.support.v7.app;

/**
 * Stand-in for the Android support library: the activity's action bar, on the
 * platform's own.
 */
public class ActionBar {

    private final android.app.ActionBar bar;

    public ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** The title. */
    public CharSequence getTitle() {
        return bar.getTitle();
    }

    /** Sets the title. */
    public void setTitle(CharSequence title) {
        bar.setTitle(title);
    }
}
