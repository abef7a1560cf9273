/*
 * Drives MainActivityStoreVersion under Robolectric against a Dongle reached through
 * BluetoothStack, and checks the software upgrade the app offers after it reads the dongle's
 * version. Setup connects from the paired list, waits for the offer dialog and records every text
 * of the status view, marked by whether Upgrade is clickable at that moment. A log hook holds
 * whichever thread logs a ": Send " line on a semaphore. await gives one permit per pass, only
 * after idling the main looper, so each status posted before a send is recorded before the next
 * packet leaves. Tests compare the recorded statuses and the packet types the Dongle received.
 */
package com.pellenex.eldupdate;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pellenex.eldupgrade.R;

import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.bluetooth.BluetoothStack;
import stubs.dongle.Dongle;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    /**
     * By the Dongle constructor, this is PIN 7, hardware version 2.0 and software version 17.50.
     */
    private final Dongle dongle = new Dongle("EZ-ELD 5", 7, 2, 0, 17, 50);
    private ActivityController<MainActivityStoreVersion> ctl;
    /** Each status shown, marked "off" while Upgrade can't be clicked. */
    private final List<String> seen = new ArrayList<>();
    /** Holds the page at each "Send ..." log, after it posted a status and before it sends on. */
    private final Semaphore step = new Semaphore(0);

    /** Connects to the dongle, whose version 17.50 brings the offer, and watches the status. */
    @Before
    public void connect() throws Exception {
        // ShadowLog writes each log line here. Any line holding ": Send " makes its calling thread
        // wait for a permit, which only await (one per pass) or close hands out.
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                // Uninterruptible, so the hold can end only through a release and not through an
                // interrupt of the held thread.
                if (line.contains(": Send "))
                    step.acquireUninterruptibly();
            }
        };
        BluetoothStack.reset();
        BluetoothAdapter.getDefaultAdapter().enable();
        BluetoothStack.add("00:11:22:33:44:66", dongle.getName(), true, dongle);
        ctl = Robolectric.buildActivity(MainActivityStoreVersion.class).setup();
        shadowOf(getMainLooper()).idle();
        ListView list = ctl.get().findViewById(R.id.lv_paired);
        // Clicks the last row of the list. A null convertView makes the adapter build a fresh row,
        // whose button still starts the connect.
        list.getAdapter().getView(list.getCount() - 1, null, list).findViewById(R.id.btn_connect_bt).performClick();
        // Advances the main looper clock by three seconds, so posts delayed within that span run
        // before the dialog is awaited.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(() -> dialog().startsWith("There is a new software version"));
        ((TextView) ctl.get().findViewById(R.id.button5text2)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            // A status shown while Upgrade is not clickable gets " off", e.g. "Check code OK off".
            public void afterTextChanged(Editable s) { seen.add(s + (upgrade().isClickable() ? "" : " off")); }
        });
    }

    @After
    public void close() {
        // Once the stream is gone, no new thread waits. The 99 permits then let any held sender go
        // on before the activity is destroyed.
        ShadowLog.stream = null;
        step.release(99);
        ctl.pause().stop().destroy();
        // Ends the Dongle's answering thread, whose loop stops once its thread field no longer
        // points at it.
        dongle.goAway();
    }

    /**
     * Runs up to 500 passes of roughly 10 ms each, about five seconds plus looper time, then fails
     * if the condition is still false.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            // Read before idling, so only a sender that was already waiting gets a permit, and
            // only after the looper has run the status it posted before logging; the statuses thus
            // reach seen in order.
            boolean held = step.hasQueuedThreads();
            shadowOf(getMainLooper()).idle();
            if (held)
                step.release();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private String dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // An empty string means no dialog. Appending "" turns the message into a String, and a
        // null message into "null".
        return d == null ? "" : shadowOf(d).getMessage() + "";
    }

    private void yes() {
        // Idling after the click runs what the positive button posted to the main thread.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private View upgrade() {
        return ctl.get().findViewById(R.id.start_upgrade_button);
    }

    @Test
    public void upgradesFromOfferAndFromButton() throws Exception {
        yes();
        // Accepting the offer disables Upgrade at once, before any status arrives.
        assertFalse(upgrade().isClickable());
        await(() -> seen.size() == 7);
        // Each run gives seven statuses: clear, four download steps of 25% each, check, then this
        // message. It is the only one shown with Upgrade clickable again.
        String done = "Upgrading, please do not power off the EZ-ELD dongle until it restarts. This process can take up to 10 minutes.";
        assertEquals(List.of("Clear data area OK off", "Download Segment: 25.00% off", "Download Segment: 50.00% off",
                "Download Segment: 75.00% off", "Download Segment: 100.00% off", "Check code OK off", done), seen);
        assertEquals(done, dialog());

        // Pressing Upgrade asks again, and confirming runs the same sequence, so the second seven
        // statuses equal the first.
        upgrade().performClick();
        yes();
        await(() -> seen.size() == 14);
        assertEquals(seen.subList(0, 7), seen.subList(7, 14));
        // One run's packet types as the Dongle logged them; the four 0x10 packets match the four
        // 25% download steps.
        List<Integer> run = List.of(0x0e, 0x0f, 0x10, 0x10, 0x10, 0x10, 0x11, 0x12);
        List<Integer> both = new ArrayList<>(run);
        both.addAll(run);
        // The first two received packets came during setup, before any upgrade, so they are
        // skipped.
        assertEquals(both, dongle.received().subList(2, dongle.received().size()));
    }

    @Test
    public void refusedStartCanBeTriedAgain() throws Exception {
        // The run's first packet, 0x0e, is refused. The single "Fail" is recorded without " off",
        // so Upgrade stays clickable and can be pressed again.
        dongle.refuse(0x0e);
        yes();
        await(() -> seen.size() == 1);
        assertEquals(List.of("Fail"), seen);
    }

    @Test
    public void refusedStepEndsUpgrade() throws Exception {
        // Refusing 0x10 ends the run after the clear step, and OpenHandler reports not ready
        // afterwards.
        dongle.refuse(0x10);
        yes();
        await(() -> seen.size() == 2);
        assertEquals(List.of("Clear data area OK off", "Fail"), seen);
        assertFalse(OpenHandler.getInstance().isReady());
        // After the activity restarts, the Dongle receives a 0x0c packet following 0x0e, 0x0f and
        // the refused 0x10. The Dongle answers that packet type from the index at the start of its
        // payload.
        ctl.pause().stop().restart().resume();
        await(() -> dongle.received().size() == 6);
        assertEquals(List.of(0x0e, 0x0f, 0x10, 0x0c), dongle.received().subList(2, 6));
    }
}
