package stubs.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the phone's Bluetooth stack, where Robolectric's shadows fall short: the remote
 * devices the adapter knows, which of them are in range, and the broadcasts that discovery,
 * switching the adapter and pairing send. Its shadows (Adapter, Device, Socket) are registered
 * with Robolectric's shadows= setting.
 */
public class BluetoothStack {

    /** Time a discovery takes per device found, and a pairing. */
    static final long STEP_MS = 1000;

    private static final Map<String, BluetoothDevice> devices = new LinkedHashMap<>();
    private static final Map<String, RemotePeer> peers = new LinkedHashMap<>();
    private static final Set<String> inRange = new LinkedHashSet<>();

    /**
     * A remote device the adapter knows; bonded ones are in getBondedDevices(), and one with a
     * peer is in range.
     */
    public static synchronized BluetoothDevice add(String address, String name, boolean bonded,
                                                   RemotePeer peer) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        devices.put(address, device);
        peers.put(address, peer);
        setInRange(address, peer != null);
        return device;
    }

    public static synchronized void setInRange(String address, boolean near) {
        if (near) {
            inRange.add(address);
        } else {
            inRange.remove(address);
        }
    }

    /** Forgets every device. */
    public static synchronized void reset() {
        devices.clear();
        peers.clear();
        inRange.clear();
    }

    /** The device's far end while it is in range, else null. */
    private static synchronized RemotePeer reach(String address) {
        return inRange.contains(address) ? peers.get(address) : null;
    }

    private static synchronized Set<BluetoothDevice> known(boolean onlyInRange) {
        Set<BluetoothDevice> set = new LinkedHashSet<>();
        for (BluetoothDevice device : devices.values()) {
            if (!onlyInRange || inRange.contains(device.getAddress())) {
                set.add(device);
            }
        }
        return set;
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    private static Intent about(String action, BluetoothDevice device) {
        return new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
    }

    /** The adapter: switching it and discovery broadcast as the phone does. */
    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {

        private final Handler handler = new Handler(Looper.getMainLooper());

        @Implementation
        protected boolean enable() {
            return turn(BluetoothAdapter.STATE_ON);
        }

        @Implementation
        protected boolean disable() {
            return turn(BluetoothAdapter.STATE_OFF);
        }

        private boolean turn(int state) {
            int previous = getState();
            if (previous != state) {
                setState(state);
                broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                        .putExtra(BluetoothAdapter.EXTRA_STATE, state)
                        .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous));
            }
            return true;
        }

        /** Empty while the adapter is off. */
        @Implementation
        protected Set<BluetoothDevice> getBondedDevices() {
            Set<BluetoothDevice> bonded = new LinkedHashSet<>();
            if (isEnabled()) {
                for (BluetoothDevice device : known(false)) {
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        bonded.add(device);
                    }
                }
            }
            return bonded;
        }

        /** Finds each device in range, one per step, then finishes. */
        @Implementation
        protected boolean startDiscovery() {
            if (!isEnabled() || isDiscovering()) {
                return isEnabled();
            }
            super.startDiscovery();
            broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
            long delay = 0;
            for (final BluetoothDevice device : known(true)) {
                delay += STEP_MS;
                handler.postDelayed(() -> broadcast(about(BluetoothDevice.ACTION_FOUND, device)
                        .putExtra(BluetoothDevice.EXTRA_NAME, device.getName())), this, delay);
            }
            handler.postDelayed(this::cancelDiscovery, this, delay + STEP_MS);
            return true;
        }

        /** Finishes a discovery under way at once. */
        @Implementation
        protected boolean cancelDiscovery() {
            if (isDiscovering()) {
                handler.removeCallbacksAndMessages(this);
                super.cancelDiscovery();
                broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            }
            return true;
        }
    }

    /** A remote device: pairing broadcasts as the phone does; each socket is a new one. */
    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {

        @RealObject
        private BluetoothDevice device;

        private final Handler handler = new Handler(Looper.getMainLooper());

        /** Pairs with a device in range: the link comes up, the bond is made, the link drops. */
        @Implementation
        protected boolean createBond() {
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled() || reach(device.getAddress()) == null
                    || getBondState() != BluetoothDevice.BOND_NONE) {
                return false;
            }
            setBondState(BluetoothDevice.BOND_BONDING);
            broadcast(about(BluetoothDevice.ACTION_PAIRING_REQUEST, device));
            broadcast(about(BluetoothDevice.ACTION_ACL_CONNECTED, device));
            handler.postDelayed(() -> {
                setBondState(BluetoothDevice.BOND_BONDED);
                broadcast(about(BluetoothDevice.ACTION_BOND_STATE_CHANGED, device)
                        .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                        .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
                broadcast(about(BluetoothDevice.ACTION_ACL_DISCONNECTED, device));
            }, STEP_MS);
            return true;
        }

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            ((Socket) Shadow.extract(socket)).address = device.getAddress();
            return socket;
        }
    }

    /** An RFCOMM socket: connects to its device while in range and hands it the far ends. */
    @Implements(BluetoothSocket.class)
    public static class Socket extends ShadowBluetoothSocket {

        private String address;

        @Implementation
        protected void connect() throws IOException {
            RemotePeer peer = reach(address);
            if (peer == null) {
                throw new IOException("read failed, socket might closed or timeout");
            }
            super.connect();
            peer.attach(getOutputStreamSink(), getInputStreamFeeder());
        }
    }
}
