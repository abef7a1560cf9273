package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the Android support library's shrunk build (one-letter member names): a fragment on
 * the platform's own. d(), e() and r() follow onStart(), onStop() and onResume(), so a fragment may
 * override either name.
 */
public class Fragment extends android.app.Fragment {

    /** The activity this fragment is attached to. */
    public final Activity k() {
        return getActivity();
    }

    @Override
    public void onStart() {
        super.onStart();
        d();
    }

    @Override
    public void onStop() {
        super.onStop();
        e();
    }

    @Override
    public void onResume() {
        super.onResume();
        r();
    }

    public void d() {
    }

    public void e() {
    }

    public void r() {
    }
}
