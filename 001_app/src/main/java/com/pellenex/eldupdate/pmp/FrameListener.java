/*
 * Callback interface for receiving each decoded frame from the reader.
 */
package com.pellenex.eldupdate.pmp;

import codec.ppst.PpstCodec;

public interface FrameListener
{
	void onFrame(PpstCodec.Message frame);
}
