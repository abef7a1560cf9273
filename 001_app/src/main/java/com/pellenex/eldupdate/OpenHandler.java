/*
 * Each outgoing packet takes the next sequence number, is wrapped by PpstCodec and written through
 * CommService. When an answer is expected, a Request is stored in pending under a fresh id and
 * scheduled on a main-looper Handler. A matching answer, the last timeout or cancelRequest removes
 * it, and whichever removes it calls finish. The pending map, sequence and lastId are guarded by
 * this object's lock.
 */
package com.pellenex.eldupdate;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.gps.error.GpsException;
import app.protocol.Packet;
import app.protocol.message.IndexedEntriesMessage;
import app.protocol.message.RecordListMessage;
import app.protocol.message.SubTypeMessage;
import codec.ppst.PpstCodec;
import com.pellenex.eldupdate.pmp.FrameListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends packets to the dongle as OPEN lines and matches its answers to the pending requests by
 * sequence number. Parameter answers and record lists go to the response handlers.
 */
public class OpenHandler implements FrameListener {

    private static final String TAG = "OpenHandler";

    /**
     * Called on whatever thread saw the answer, the timeout or the cancel.
     */
    public interface ResponseCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * A sent line waiting for its answer. Each timeout resends it until no tries are left.
     */
    private class Request implements Runnable {
        int id;
        int sequence;
        byte[] line;
        ResponseCallback callback;
        int tries;
        int waitMs;

        @Override
        public void run() {
            // A timeout that lost the race to an answer or a cancel does nothing here, because
            // those paths remove the request first.
            synchronized (OpenHandler.this) {
                if (pending.get(id) != this)
                    return;
                // tries counts every send, the first included. With tries 3 and waitMs 1000 the
                // line goes out at 0, 1 and 2 s, and the request fails at 3 s.
                if (--tries > 0) {
                    CommService.getInstance().send(line);
                    timer.postDelayed(this, waitMs);
                    return;
                }
                pending.remove(id);
            }
            // finish runs outside the lock, so a callback may call back into this handler.
            finish(this, false);
        }
    }

    private static OpenHandler instance;

    /**
     * Because this handler posts to the main looper, timeouts and dispatched answers run on the
     * main thread.
     */
    private Handler timer = new Handler(Looper.getMainLooper());
    private Map<Integer, Request> pending = new HashMap<>();
    private List<ResponseHandler> handlers = new CopyOnWriteArrayList<>();
    private int sequence;
    private int lastId;
    private volatile boolean ready;

    public static synchronized OpenHandler getInstance() {
        if (instance == null)
            instance = new OpenHandler();
        return instance;
    }

    /**
     * Drops what is pending without callbacks. The next getInstance makes a new handler.
     */
    public void shutdown() {
        synchronized (this) {
            // Removing every callback also drops answers that dispatch posted but that have not
            // yet run.
            timer.removeCallbacksAndMessages(null);
            pending.clear();
        }
        synchronized (OpenHandler.class) {
            if (instance == this)
                instance = null;
        }
    }

    public synchronized void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isReady() {
        return ready;
    }

    public void addResponseHandler(ResponseHandler handler) {
        handlers.add(handler);
    }

    public void removeResponseHandler(ResponseHandler handler) {
        handlers.remove(handler);
    }

    /**
     * With expectsAnswer the callback hears within 5 s.
     */
    public void send(Packet packet, ResponseCallback callback, boolean expectsAnswer) {
        // This means one try with a 5000 ms wait. Without expectsAnswer nothing is tracked and the
        // callback is never called.
        sendReliable(packet, callback, expectsAnswer, 1, 5000);
    }

    /**
     * Sends up to tries times, waitMs apart, with the same sequence number.
     *
     * @return the id for cancelRequest
     */
    public synchronized int sendReliable(Packet packet, ResponseCallback callback, boolean expectsAnswer, int tries, int waitMs) {
        // The counter advances on every call, whether an answer is expected or not.
        packet.setSequence(sequence++);
        byte[] line = PpstCodec.encode(new PpstCodec.Message(PpstCodec.MessageType.OPEN, packet.encode()));
        int id = ++lastId;
        if (expectsAnswer) {
            Request request = new Request();
            request.id = id;
            request.sequence = packet.getSequence();
            request.line = line;
            request.callback = callback;
            request.tries = tries;
            request.waitMs = waitMs;
            pending.put(id, request);
            // The request is registered before the line goes out, so an answer that arrives at
            // once still finds it.
            timer.postDelayed(request, waitMs);
        }
        // CommService must have been initialised; otherwise getInstance() returns null and this
        // call throws NullPointerException.
        CommService.getInstance().send(line);
        return id;
    }

    /**
     * Cancelling an unknown or already finished id does nothing; otherwise the callback gets
     * onFailure.
     */
    public void cancelRequest(int id) {
        Request request;
        synchronized (this) {
            request = pending.remove(id);
        }
        if (request != null)
            finish(request, false);
    }

    private void finish(Request request, boolean done) {
        timer.removeCallbacks(request);
        if (request.callback == null)
            return;
        if (done)
            request.callback.onSuccess();
        else
            request.callback.onFailure();
    }

    /**
     * Hands an answer, on the main thread, to the response handlers registered at that time.
     */
    private void dispatch(final int what, final Object answer) {
        timer.post(new Runnable() {
            @Override
            public void run() {
                for (ResponseHandler handler : handlers)
                    handler.dispatchMessage(handler.obtainMessage(what, answer));
            }
        });
    }

    @Override
    public void onFrame(PpstCodec.Message frame) {
        byte[] data = frame.getData();
        // Seven bytes is the shortest length Packet.decode accepts (4 sequence, 1 type, 2 CRC),
        // and index 4 holds the type byte.
        if (frame.getType() != PpstCodec.MessageType.OPEN || data.length < 7)
            return;
        try {
            switch (data[4]) {
                case 0:
                    SubTypeMessage answer = new SubTypeMessage();
                    answer.decode(data);
                    Request request = null;
                    synchronized (this) {
                        for (Request r : pending.values()) {
                            // If several pending requests share this sequence, the last one seen
                            // in the map's iteration order is taken.
                            if (r.sequence == answer.getSequence())
                                request = r;
                        }
                        if (request != null)
                            pending.remove(request.id);
                    }
                    // The payload's first byte is 0 when the request is done.
                    if (request != null)
                        finish(request, data[5] == 0);
                    break;
                case 0x0d:
                    IndexedEntriesMessage entries = new IndexedEntriesMessage();
                    entries.decode(data);
                    // ParamReadHandler passes messages with what 2 to onParamRead.
                    dispatch(2, entries);
                    break;
                case 0x1f:
                    RecordListMessage records = new RecordListMessage();
                    records.decode(data);
                    dispatch(1, records);
                    break;
            }
        } catch (GpsException e) {
            // Frames that fail to decode are only logged, and unknown types fall through the
            // switch; neither case fails a pending request.
            Log.d(TAG, e.getMessage());
        }
    }
}
