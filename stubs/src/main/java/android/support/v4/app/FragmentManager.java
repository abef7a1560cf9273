package android.support.v4.app;

/**
 * Stand-in for the Android support library: the activity's fragment manager, on the
 * platform's own.
 */
public class FragmentManager {

    private final android.app.FragmentManager manager;

    public FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    /** Starts a transaction. */
    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(manager.beginTransaction());
    }
}
