package stubs.dongle;

import app.gps.error.GpsException;
import app.protocol.Packet;
import app.protocol.message.SubTypeMessage;
import codec.ppst.PpstCodec;
import codec.ppst.PpstException;
import stubs.bluetooth.RemotePeer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the dongle device: it reads the OPEN lines the app writes on its Bluetooth socket
 * and answers from its own name, PIN and versions. Index 32 gives the PIN, index 0x21 the
 * versions; every other packet gets a type-0 answer with its sequence, 0 done or 1 refused.
 */
public class Dongle implements RemotePeer {

    /**
     * A packet as the app lays it out, around a payload the dongle writes itself.
     */
    private static class Frame extends Packet {
        private final byte[] payload;

        Frame(int type, byte[] payload) {
            super((byte) type);
            this.payload = payload;
        }

        @Override
        protected byte[] getPayload() {
            return payload == null ? super.getPayload() : payload;
        }
    }

    private final String name;
    private final int pin;
    private final byte[] version;
    private final Set<Integer> refused = new HashSet<>();
    private final List<Integer> received = new CopyOnWriteArrayList<>();
    private volatile Thread thread;

    public Dongle(String name, int pin, int hwMajor, int hwMinor, int swMajor, int swMinor) {
        this.name = name;
        this.pin = pin;
        this.version = new byte[] {0, 0, (byte) hwMajor, (byte) hwMinor, (byte) swMajor, (byte) swMinor, 0, 0};
    }

    public String getName() {
        return name;
    }

    /** Answers "refused" to packets of this type from now on. */
    public synchronized void refuse(int type) {
        refused.add(type);
    }

    /** The types of the packets received, in order. */
    public List<Integer> received() {
        return received;
    }

    /** Ends the answering thread, so the app's read fails as on a dropped link. */
    public void goAway() {
        Thread old = thread;
        thread = null;
        if (old != null)
            old.interrupt();
    }

    @Override
    public void attach(final InputStream fromApp, final OutputStream toApp) {
        goAway();
        thread = new Thread("Dongle") {
            @Override
            public void run() {
                serve(fromApp, toApp);
            }
        };
        thread.start();
    }

    /**
     * Runs as long as the dongle is in range: the app's streams are tied to the threads that use
     * them, so one thread answers everything. A read whose writer thread has ended fails and is
     * tried again.
     */
    private void serve(InputStream in, OutputStream out) {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        while (thread == Thread.currentThread()) {
            int b;
            try {
                b = in.read();
            } catch (IOException e) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e1) {
                    return;
                }
                continue;
            }
            if (b < 0)
                return;
            if (PpstCodec.isStartChar((byte) b))
                line.reset();
            else if (line.size() == 0)
                continue;
            line.write(b);
            if (PpstCodec.isLineEnd((byte) b)) {
                try {
                    out.write(answer(line.toByteArray()));
                    out.flush();
                } catch (PpstException | GpsException | IOException e) {
                    // not a packet, or the app is gone: no answer
                }
                line.reset();
            }
        }
    }

    private byte[] answer(byte[] line) throws PpstException, GpsException {
        Frame request = new Frame(0, null);
        request.decode(PpstCodec.decode(line).getData());
        int type = request.getType();
        received.add(type);
        ByteBuffer payload = ByteBuffer.wrap(request.getPayload());
        short index = type == 0x0c ? payload.getShort() : 0;
        Packet answer;
        if (isRefused(type) || (index != 32 && index != 0x21)) {
            SubTypeMessage result = new SubTypeMessage();
            result.setSubType((byte) (isRefused(type) ? 1 : 0));
            answer = result;
        } else {
            // index, entry length, count, then the one entry: the sub-index asked for, its data
            byte[] data = index == 32 ? ByteBuffer.allocate(4).putInt(pin).array() : version;
            short count = payload.getShort();
            short sub = count > 0 ? payload.getShort() : 0;
            answer = new Frame(0x0d, ByteBuffer.allocate(8 + data.length).putShort(index)
                    .putShort((short) data.length).putShort((short) 1).putShort(sub).put(data).array());
        }
        answer.setSequence(request.getSequence());
        return PpstCodec.encode(new PpstCodec.Message(PpstCodec.MessageType.OPEN, answer.encode()));
    }

    private synchronized boolean isRefused(int type) {
        return refused.contains(type);
    }
}
