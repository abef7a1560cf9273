package com.pellenex.eldupdate;

import app.protocol.message.IndexedEntriesMessage;
import app.protocol.message.RecordListMessage;

import android.os.Message;

/**
 * A response handler for parameter reads. Record lists are ignored.
 */
public abstract class ParamReadHandler extends ResponseHandler {

    /**
     * Called when a parameter read answer is received
     * @param response    the received message
     */
    public abstract void onParamRead(IndexedEntriesMessage response);

    @Override
    public void onResponse(RecordListMessage response) {
    }

    /**
     * Dispatches messages with what == 2 to {@link #onParamRead}
     */
    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 2)
            onParamRead((IndexedEntriesMessage)msg.obj);
    }
}
