package android.support.v4.content;

import android.content.Context;

/**
 * Stand-in for the Android support library: permission checks on the platform.
 */
public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
