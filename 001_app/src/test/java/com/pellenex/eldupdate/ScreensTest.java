/*
 * Exercises the main activity's connection screen under Robolectric with a simulated Bluetooth
 * stack. The stack holds four devices: a bonded dongle, a bonded device with a non-dongle handler,
 * a bonded device with no name, and an unbonded dongle at address B. The tests cover startup
 * permission requests and dialogs, the Bluetooth switch, scanning, pairing, row recycling in
 * DeviceListAdapter, a missing adapter, the pairing overlay and the back key. open() builds and
 * shows a fresh activity, and answer() confirms the latest dialog.
 */
package com.pellenex.eldupdate;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.pellenex.eldupgrade.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.bluetooth.BluetoothStack;
import stubs.dongle.Dongle;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static final String B = "00:00:00:00:00:0B";
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private ActivityController<MainActivityStoreVersion> controller;
    private MainActivityStoreVersion activity;

    @Before
    public void setUp() {
        BluetoothStack.reset();
        adapter.enable();
        // Only this bonded dongle is listed at first. The headset, the nameless device and the
        // unbonded B are left out.
        BluetoothStack.add("00:00:00:00:00:0A", "EZ-ELD A", true, new Dongle("EZ-ELD A", 1, 1, 0, 18, 0));
        BluetoothStack.add("00:00:00:00:00:0C", "Headset", true, (in, out) -> { });
        BluetoothStack.add("00:00:00:00:00:0D", null, true, null);
        BluetoothStack.add(B, "EZ-ELD B", false, new Dongle("EZ-ELD B", 2, 1, 0, 18, 0));
    }

    @After
    public void tearDown() {
        // Each test sets controller, which is then destroyed here.
        controller.pause().stop().destroy();
    }

    private void open() {
        controller = Robolectric.buildActivity(MainActivityStoreVersion.class).setup();
        activity = controller.get();
        // Runs tasks already due on the main looper without advancing its clock.
        idle(0);
    }

    private void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Menu menu() {
        return activity.<Toolbar>findViewById(R.id.toolbar).getMenu();
    }

    /** Each row as "name button", the button "-" when disabled. */
    private List<String> rows() {
        ListView list = activity.findViewById(R.id.lv_paired);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            Button button = row.findViewById(R.id.btn_connect_bt);
            rows.add(((TextView) row.findViewById(R.id.bt_device_name)).getText() + " "
                    + (button.isEnabled() ? button.getText() : "-"));
        }
        return rows;
    }

    private void answer(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails unless the newest dialog contains the text, then confirms it with the positive
        // button.
        assertTrue(shadowOf(dialog).getMessage().toString().contains(message));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    private void scan() {
        activity.findViewById(R.id.btn_scan_devices).performClick();
        // Five seconds of looper time lets the scan's progress dialog close and its results be
        // listed.
        idle(5000);
    }

    @Test
    public void opensOnTheConnectionScreen() {
        controller = Robolectric.buildActivity(MainActivityStoreVersion.class).create();
        // Creating the activity requests BLUETOOTH_ADMIN. Coarse location is requested only after
        // resume.
        assertEquals(Manifest.permission.BLUETOOTH_ADMIN,
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        activity = controller.start().postCreate(null).resume().visible().get();
        idle(0);
        assertEquals("Disconnected", menu().findItem(R.id.connection_status).getTitle());
        assertEquals(R.drawable.ic_bluetooth_gray_24dp,
                shadowOf(menu().findItem(R.id.connection_icon).getIcon()).getCreatedFromResId());
        assertEquals(List.of("EZ-ELD A Connect"), rows());
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // With no driver app installed, no reminder dialog appears.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void remindsOfTheDriverAppAndClosesBelowItsVersion171() {
        PackageInfo driverApp = new PackageInfo();
        driverApp.packageName = "com.pellenex.eld";
        driverApp.versionCode = 171;
        // A driver app at version 171 triggers a reminder to close it, and the activity stays
        // open.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(driverApp);
        open();
        answer("Please be sure that the EZ ELD driver application is closed");
        assertFalse(activity.isFinishing());

        // One version lower, 170, gets a dialog saying a newer version is required, and confirming
        // it closes the activity.
        driverApp.versionCode = 170;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(driverApp);
        open();
        assertEquals(List.of("EZ-ELD A Connect"), rows()); // a second launch lists it once
        answer("This Update requires a newer version");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothSwitchTurnsTheAdapterOffAndOn() {
        open();
        View connectSwitch = activity.findViewById(R.id.swt_connect);
        View scanButton = activity.findViewById(R.id.btn_scan_devices);
        // Switching off disables the adapter, the scan button and each row's Connect button.
        connectSwitch.performClick();
        idle(0);
        assertFalse(adapter.isEnabled());
        assertFalse(scanButton.isEnabled());
        assertEquals(List.of("EZ-ELD A -"), rows());

        connectSwitch.performClick();
        idle(0);
        assertTrue(adapter.isEnabled());
        assertTrue(scanButton.isEnabled());
        assertEquals(List.of("EZ-ELD A Connect"), rows());

        // The adapter being turned off outside the app is noticed on the next resume, which asks
        // to turn it back on.
        adapter.disable();
        idle(0);
        controller.pause().resume();
        answer("The Bluetooth is off");
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void scanListsEachFoundDongle() {
        open();
        activity.findViewById(R.id.btn_scan_devices).performClick();
        idle(0);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Scanning...", shadowOf(dialog).getMessage());
        idle(5000);
        assertFalse(dialog.isShowing());
        // After scanning, the unbonded dongle B appears with a Pair button instead of Connect.
        assertEquals(List.of("EZ-ELD A Connect", "EZ-ELD B Pair"), rows());
    }

    @Test
    public void pairingThenConnectsToTheDongle() throws InterruptedException {
        open();
        scan();
        ListView list = activity.findViewById(R.id.lv_paired);
        // Row 1 is the unbonded B found by the scan. Pressing Pair shows the press-button prompt
        // and then the overlay.
        list.getAdapter().getView(1, null, list).findViewById(R.id.btn_connect_bt).performClick();
        answer("Please press the EZ-ELD button once.");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBarHolder).getVisibility());
        // Up to 200 rounds, each with 100 ms of looper time plus 10 ms of real time for the
        // pairing and connection work.
        for (int i = 0; i < 200 && !"Connected".equals(menu().findItem(R.id.connection_status).getTitle()); i++) {
            idle(100);
            Thread.sleep(10);
        }
        assertEquals("Connected", menu().findItem(R.id.connection_status).getTitle());
        // The connection is to B, the device just paired.
        assertEquals(B, CommService.getInstance().getDevice().getAddress());
    }

    @Test
    public void recycledRowFollowsItsDevice() {
        open();
        // Builds its own adapter so getView can be called with a recycled row.
        DeviceListAdapter devices = new DeviceListAdapter(activity);
        DeviceState off = new DeviceState(adapter.getRemoteDevice("00:00:00:00:00:0A"));
        off.setActive(false);
        devices.setDevices(List.of(off, new DeviceState(adapter.getRemoteDevice(B))));
        View row = devices.getView(0, null, null);
        assertFalse(row.findViewById(R.id.btn_connect_bt).isEnabled());
        // Reusing the disabled row for an active device must re-enable its button.
        assertTrue(devices.getView(1, row, null).findViewById(R.id.btn_connect_bt).isEnabled());
    }

    @Test
    public void withoutBluetoothNothingTurnsItOn() {
        // Without Bluetooth support, open shows a confirmation dialog. After confirming, pressing
        // Scan must not close the activity.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        open();
        answer("Are you sure?");
        activity.findViewById(R.id.btn_scan_devices).performClick();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pairingOverlayEndsWithTheScreen() throws InterruptedException {
        open();
        Intent acl = new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE,
                adapter.getRemoteDevice(B));
        // A pairing request, then a duplicated ACL-connected broadcast for B, brings up the
        // overlay.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST));
        activity.sendBroadcast(acl);
        activity.sendBroadcast(acl);
        idle(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBarHolder).getVisibility());
        // Leaving for the update screen must end the overlay's waiting loop.
        activity.navigateTo(R.id.nav_update);
        idle(0);
        // The overlay's loop has left the tasks' one worker free.
        CountDownLatch ran = new CountDownLatch(1);
        // execute uses AsyncTask's serial executor, so this task runs only once no earlier task is
        // still running.
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... none) {
                ran.countDown();
                return null;
            }
        }.execute();
        assertTrue(ran.await(3, TimeUnit.SECONDS));
    }

    @Test
    public void backLeavesTheActivity() {
        open();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
