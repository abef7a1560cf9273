package android.support.v4.app;

/**
 * Stand-in for the Android support library: a fragment on the platform's own.
 */
public class Fragment extends android.app.Fragment {
}
