/*
 * Drives the main activity under Robolectric against a simulated Bluetooth stack and dongle. It
 * covers connecting, the version check, link loss and return, teardown and request answers.
 * start() resets the stack, bonds one dongle, opens the activity and presses Connect on its row.
 * await() then polls the UI while giving the connection code real time to talk to the dongle.
 * CommService and OpenHandler are reached through getInstance and are cleared on destroy, so
 * close() tears down the activity and dongle before each new start.
 */
package com.pellenex.eldupdate;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import app.comm.CommController;
import app.protocol.Packet;
import app.protocol.message.CommandMessage;
import app.protocol.message.IndexedEntriesMessage;
import app.protocol.message.RecordListMessage;
import app.protocol.message2.SequenceMessage;
import codec.ppst.PpstCodec;
import com.pellenex.eldupgrade.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import stubs.bluetooth.BluetoothStack;
import stubs.dongle.Dongle;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    private static final String ADDR = "00:11:22:33:44:55";
    private Dongle dongle;
    private ActivityController<MainActivityStoreVersion> ctl;
    private MainActivityStoreVersion act;
    private View scan;
    /**
     * Listeners and response callbacks append to this list while the test thread reads it, so it
     * is a copy-on-write list.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();

    @After
    public void close() {
        // ctl is null when a test has already destroyed the activity itself.
        if (ctl != null)
            ctl.pause().stop().destroy();
        if (dongle != null)
            dongle.goAway();
    }

    /** Opens the app with the dongle bonded and clicks Connect on it. */
    private void start(int sw, int minor, boolean inRange) {
        // Lets one test call start several times, each time with a new dongle version.
        close();
        BluetoothStack.reset();
        BluetoothAdapter.getDefaultAdapter().enable();
        // The last two values are the software major and minor versions, so 17 and 5 show as SW:
        // 17.05. The two values before them show as HW: 2.1. 0x5A17 comes back as the sequence the
        // app assigns next after connecting.
        dongle = new Dongle("EZ-ELD 7", 0x5A17, 2, 1, sw, minor);
        BluetoothStack.add(ADDR, dongle.getName(), true, dongle);
        // When the dongle is out of range, the connect attempt fails with a not-found toast.
        BluetoothStack.setInRange(ADDR, inRange);
        ctl = Robolectric.buildActivity(MainActivityStoreVersion.class).setup();
        act = ctl.get();
        shadowOf(getMainLooper()).idle();
        // Records the status title at the moment connecting starts, which must already read
        // Connecting.
        CommService.getInstance().addListener(new CommService.ConnectionListener() {
            @Override
            public void onConnecting(CommController.ConnectionType type) {
                calls.add(menu(R.id.connection_status).getTitle() + "");
            }
        });
        scan = act.findViewById(R.id.btn_scan_devices);
        ListView list = act.findViewById(R.id.lv_paired);
        // Presses Connect on the list's last row.
        list.getAdapter().getView(list.getCount() - 1, null, list).findViewById(R.id.btn_connect_bt).performClick();
        // Three seconds of looper time lets the posted connection steps run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about ten seconds. Each round idles the main looper so UI
        // updates posted from other threads are applied.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private MenuItem menu(int id) {
        return ((Toolbar) act.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private int icon() {
        // Returns the drawable resource the status icon was created from, for comparison with the
        // colour drawables.
        return shadowOf(menu(R.id.connection_icon).getIcon()).getCreatedFromResId();
    }

    private String text(int id) {
        TextView view = act.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    private String dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns an empty string when no dialog is up, so callers can test with startsWith.
        return d == null ? "" : shadowOf(d).getMessage() + "";
    }

    private OpenHandler.ResponseCallback callback(final String name) {
        return new OpenHandler.ResponseCallback() {
            public void onSuccess() { calls.add(name + " done"); }
            public void onFailure() { calls.add(name + " failed"); }
        };
    }

    private int sent() {
        // Counts packets of type 0x26, the CommandMessage type byte, among those the dongle
        // received.
        return Collections.frequency(dongle.received(), 0x26);
    }

    @Test
    public void connectReadsPinAndOpensUpdateScreen() throws Exception {
        start(18, 0, true);
        await(() -> text(R.id.button4text2).startsWith("HW"));
        assertEquals("[Connecting]", calls.toString());
        assertFalse(scan.isEnabled());
        assertEquals("Connected", menu(R.id.connection_status).getTitle());
        assertEquals(R.drawable.ic_bluetooth_green_24dp, icon());
        assertNull(act.findViewById(R.id.lv_paired));
        // Connecting sends two packets of type 0x0c and nothing else.
        assertEquals(List.of(0x0c, 0x0c), dongle.received());
        Packet next = new CommandMessage();
        OpenHandler.getInstance().send(next, null, false);
        // send stamps the packet with the next sequence, which matches the 0x5A17 given to the
        // dongle.
        assertEquals(0x5A17, next.getSequence());
    }

    @Test
    public void dongleOutOfRangeIsNotFound() throws Exception {
        start(18, 0, false);
        assertEquals("EZ-ELD 7 not founded", ShadowToast.getTextOfLatestToast());
        assertFalse(CommService.getInstance().isActive() || CommService.getInstance().isConnected());
        assertTrue(dongle.received().isEmpty());
    }

    @Test
    public void versionDecidesTheOffer() throws Exception {
        start(17, 5, true);
        // 17.05 is below 18.00, so an update is offered. Declining it leaves the upgrade button
        // usable.
        await(() -> dialog().startsWith("There is a new software version"));
        assertEquals("Device :EZ-ELD 7", text(R.id.button6text1));
        assertEquals("HW: 2.1 | SW: 17.05", text(R.id.button4text2));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(act.findViewById(R.id.start_upgrade_button).isClickable());

        start(3, 99, true);
        // Software 3.99 is reported as a test version, and the upgrade button is not clickable.
        await(() -> dialog().startsWith("A test version of the device"));
        assertFalse(act.findViewById(R.id.start_upgrade_button).isClickable());

        start(18, 0, true);
        await(() -> dialog().equals("The FW of the device is up-to-date."));
        // For an up-to-date device, the dialog's neutral button closes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(act.isFinishing());
    }

    @Test
    public void lostLinkClearsScreenAndReconnects() throws Exception {
        start(18, 0, true);
        await(() -> text(R.id.button4text2).startsWith("HW"));
        // Dropping the dongle and taking it out of range makes the app lose the link and fall back
        // to connecting.
        dongle.goAway();
        BluetoothStack.setInRange(ADDR, false);
        await(() -> text(R.id.button6text1).equals("-"));
        assertFalse(act.findViewById(R.id.start_upgrade_button).isEnabled());
        assertEquals("Connecting", menu(R.id.connection_status).getTitle());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(R.drawable.ic_bluetooth_light_gray_24dp, icon());
        BluetoothStack.setInRange(ADDR, true);
        // The old screen's answer comes in while the switch to the new screen is queued.
        for (int i = 0; i < 1000 && dongle.received().size() < 4; i++)
            Thread.sleep(10);
        // Extra real time for the late answer to arrive before the page is checked again.
        Thread.sleep(300);
        await(() -> text(R.id.button4text2).startsWith("HW"));
        assertEquals("Connected", menu(R.id.connection_status).getTitle());
        assertEquals("Device :EZ-ELD 7", text(R.id.button6text1));
        assertEquals("HW: 2.1 | SW: 18.00", text(R.id.button4text2));
        CommService.getInstance().disconnect();
        shadowOf(getMainLooper()).idle();
        assertEquals("Disconnected", menu(R.id.connection_status).getTitle());
    }

    @Test
    public void pageFollowsTheLinkAfterTheAppReturns() throws Exception {
        start(18, 0, true);
        await(() -> text(R.id.button4text2).startsWith("HW"));
        // A full background and foreground cycle happens before the link drops, so the page must
        // keep following the link across it.
        ctl.pause().stop().restart().resume();
        dongle.goAway();
        BluetoothStack.setInRange(ADDR, false);
        await(() -> text(R.id.button6text1).equals("-"));
        // The link comes back while the app is in the background with its state saved.
        ctl.pause().stop().saveInstanceState(new Bundle());
        BluetoothStack.setInRange(ADDR, true);
        // The service reconnects while the activity is stopped, and the page must show the device
        // once the activity resumes.
        await(() -> CommService.getInstance().isConnected());
        ctl.restart().resume();
        await(() -> text(R.id.button4text2).startsWith("HW"));
        assertEquals("Device :EZ-ELD 7", text(R.id.button6text1));
    }

    @Test
    public void closeReleasesConnection() throws Exception {
        start(18, 0, true);
        await(() -> CommService.getInstance().isLinked());
        CommService service = CommService.getInstance();
        OpenHandler open = OpenHandler.getInstance();
        // Taken while linked, so the same lock can be checked after destroy.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // Destroying the activity must release the wake lock, disconnect, and clear both
        // getInstance values.
        ctl.pause().stop().destroy();
        ctl = null;
        assertFalse(lock.isHeld());
        assertFalse(service.isConnected());
        assertNull(CommService.getInstance());
        assertNotSame(open, OpenHandler.getInstance());
    }

    @Test
    public void answersSettleRequests() throws Exception {
        start(18, 0, true);
        await(() -> text(R.id.button4text2).startsWith("HW"));
        calls.clear();
        OpenHandler open = OpenHandler.getInstance();
        // The dongle will not accept type 0x0f, the SequenceMessage type, so that request ends in
        // onFailure.
        dongle.refuse(0x0f);
        open.send(new CommandMessage(), callback("ok"), true);
        open.send(new SequenceMessage(0), callback("refused"), true);
        await(() -> calls.size() == 2);
        assertTrue(calls.containsAll(List.of("ok done", "refused failed")));

        // Answers are not delivered while the buffer is off, so the next requests go unanswered.
        CommService.getInstance().setBufferEnabled(false);
        // Worked count: the earlier CommandMessage was send 1, this request's first attempt is
        // send 2, and the next request's first attempt is send 3. Cancelling at once stops further
        // attempts and reports failure.
        open.cancelRequest(open.sendReliable(new CommandMessage(), callback("cancel"), true, 3, 1000));
        open.sendReliable(new CommandMessage(), callback("unanswered"), true, 2, 1000);
        await(() -> sent() == 3);
        // After one 1000 ms interval only the uncancelled request resends, making 4. After another
        // interval its two attempts are spent and it fails.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        await(() -> sent() == 4);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(List.of("cancel failed", "unanswered failed"), calls.subList(2, 4));

        open.sendReliable(new CommandMessage(), callback("resent"), true, 2, 1000);
        await(() -> sent() == 5);
        Thread.sleep(500);
        // Re-enabling the buffer before the second attempt ends lets an answer through, so this
        // request succeeds as the fifth call.
        CommService.getInstance().setBufferEnabled(true);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        await(() -> calls.size() == 5);
        assertEquals("resent done", calls.get(4));
    }

    @Test
    public void messagesReachTheirHandlers() {
        final List<Packet> got = new ArrayList<>();
        OpenHandler open = OpenHandler.getInstance();
        open.addResponseHandler(new ResponseHandler() {
            public void onResponse(RecordListMessage response) { got.add(response); }
        });
        open.addResponseHandler(new ParamReadHandler() {
            public void onParamRead(IndexedEntriesMessage response) { got.add(response); }
        });
        // Frames are fed straight into onFrame with no connection. Each message reaches the
        // handler for its type once the main looper runs.
        open.onFrame(new PpstCodec.Message(PpstCodec.MessageType.OPEN, new RecordListMessage().encode()));
        open.onFrame(new PpstCodec.Message(PpstCodec.MessageType.OPEN, new IndexedEntriesMessage().encode()));
        shadowOf(getMainLooper()).idle();
        assertEquals(2, got.size());
        assertTrue(got.get(0) instanceof RecordListMessage && got.get(1) instanceof IndexedEntriesMessage);
        open.shutdown();
    }
}
