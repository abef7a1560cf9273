package android.support.v4.app;

/**
 * Stand-in for the Android support library: a fragment transaction, on the
 * platform's own.
 */
public class FragmentTransaction {

    private final android.app.FragmentTransaction transaction;

    public FragmentTransaction(android.app.FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    /** Replaces whatever fragment is in the container with this one. */
    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        transaction.replace(containerViewId, fragment);
        return this;
    }

    /** Commits the transaction. */
    public int commit() {
        return transaction.commit();
    }
}
