/*
 * Resets BluetoothStack, turns the adapter on and adds one bonded dongle in range, then starts
 * MainActivityStoreVersion under Robolectric, idles the main looper so posted work runs, and
 * prints the toolbar title, connection menu, Bluetooth switch, device rows and any showing alert
 * dialog.
 */
package stubs.start;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toolbar;

import com.pellenex.eldupdate.MainActivityStoreVersion;
import com.pellenex.eldupgrade.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.bluetooth.BluetoothStack;
import stubs.dongle.Dongle;

/**
 * The start: the app in its host. Robolectric runs the app's activity on a phone whose Bluetooth
 * is on, with the dongle bonded and in range, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        BluetoothStack.reset();
        BluetoothAdapter.getDefaultAdapter().enable();
        Dongle dongle = new Dongle("EZ-ELD 0001", 0x1234, 1, 0, 18, 0);
        BluetoothStack.add("00:11:22:33:44:55", dongle.getName(), true, dongle);

        MainActivityStoreVersion activity =
                Robolectric.buildActivity(MainActivityStoreVersion.class).setup().get();
        shadowOf(getMainLooper()).idle();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("== " + toolbar.getTitle() + " ==");
        MenuItem status = toolbar.getMenu().findItem(R.id.connection_status);
        MenuItem icon = toolbar.getMenu().findItem(R.id.connection_icon);
        System.out.println("Menu: " + status.getTitle() + " ["
                + activity.getResources().getResourceEntryName(shadowOf(icon.getIcon()).getCreatedFromResId()) + "]");
        Switch bluetooth = activity.findViewById(R.id.swt_connect);
        System.out.println("Bluetooth: " + (bluetooth.isChecked() ? "on" : "off"));
        ListView list = activity.findViewById(R.id.lv_paired);
        ListAdapter adapter = list.getAdapter();
        System.out.println("Devices:");
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            Button button = row.findViewById(R.id.btn_connect_bt);
            System.out.println("  " + ((TextView) row.findViewById(R.id.bt_device_name)).getText()
                    + "  [" + button.getText() + (button.isEnabled() ? "" : ", disabled") + "]");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getMessage());
        }
    }
}
