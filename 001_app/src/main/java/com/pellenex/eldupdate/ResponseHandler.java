package com.pellenex.eldupdate;

import app.protocol.message.RecordListMessage;

import android.os.Handler;
import android.os.Message;

/**
 * A class for processing response messages
 */
public abstract class ResponseHandler extends Handler {

    /**
     * Called when a record list message is received
     * @param response    the received message
     */
    public abstract void onResponse(RecordListMessage response);

    /**
     * Dispatches messages with what == 1 to {@link #onResponse}
     */
    @Override
    public void handleMessage(Message msg) {
        // Other what values are ignored. obj must be a RecordListMessage, or the cast throws.
        if (msg.what == 1)
            onResponse((RecordListMessage)msg.obj);
    }
}
