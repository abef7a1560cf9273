/*
 * Reassembles frames from raw byte chunks passed to feed. Bytes from a start character through a
 * line end are collected in one shared buffer, decoded with PpstCodec, and the message is passed
 * to every listener. A decode failure mentioning "Empty data" is sent on as a TEST message; other
 * failures are only logged.
 */
package com.pellenex.eldupdate.pmp;

import android.util.Log;

import codec.ppst.PpstCodec;
import codec.ppst.PpstException;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PmpFrameReader
{
	final static private int _BUFFER_LEN = 1024;
	
	/**
	 * Copy-on-write lets listeners be added or removed while feed iterates them.
	 */
	private List<FrameListener> listeners = new CopyOnWriteArrayList<FrameListener>();
	private ByteArrayOutputStream buffer;
	private static PmpFrameReader instance;
	
    private static final String TAG = PmpFrameReader.class.getName();
    
	public PmpFrameReader(FrameListener listener)
	{
		listeners.add(listener);			
		buffer = new ByteArrayOutputStream();
		
		// Each construction replaces the instance that getInstance returns.
		instance = this;
	}
	
	public static PmpFrameReader getInstance()
	{
		return instance;
	}
	
	public void addListener(FrameListener listener)
	{
		listeners.add(listener);
	}
	
	public void removeListener(FrameListener listener)
	{
		listeners.remove(listener);
	}
	
	// Collects bytes from a start char up to a line end and hands each complete frame to the listeners
	public synchronized void feed(byte[] data)
	{
        byte b;
        PpstCodec.Message f;
        
        for (int i = 0; i < data.length; i++) {

            b = data[i];
            
            if (PpstCodec.isStartChar(b)) {
            	buffer.reset();
            	buffer.write(b);
            } else if (PpstCodec.isLineEnd(b)) {
            	// A line end arriving before any start character is dropped.
            	if(buffer.size() == 0) {
            		buffer.reset();
            	} else {
	        		// The line end stays part of the bytes passed to decode.
	        		buffer.write(b);
	            	
	                try {
	                	f = PpstCodec.decode(buffer.toByteArray());
	                	for (FrameListener listener: listeners)
	                		listener.onFrame(f);
	                } catch (PpstException e) {
	                	if(e.getMessage().contains("Empty data")) {
	                		for (FrameListener listener: listeners)
	                    		listener.onFrame(new PpstCodec.Message(PpstCodec.MessageType.TEST,e.getMessage().getBytes()));
	                	}
	                	Log.d(TAG, e.getMessage());
	                }
	                buffer.reset();
            	}
            } else {
            	// A partial frame reaching 1024 bytes without a line end is discarded; bytes
            	// before any start character are ignored.
            	if (buffer.size() >= _BUFFER_LEN) {
            		Log.d(TAG, "Pmp Buffer Overflow");
            		buffer.reset();
            	} else if(buffer.size() != 0) {
	                buffer.write(b);
            	}
            }
        }
	}
}
