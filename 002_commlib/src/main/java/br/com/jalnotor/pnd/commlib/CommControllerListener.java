package br.com.jalnotor.pnd.commlib;

/**
 * CommControllerListener 
 * 
 * Interface to receive events from COMM module.
 */
public interface CommControllerListener {

    /**
     * In the controllers these callbacks run on worker threads, not on the caller's thread.
     */
    public void onDataReceived(CommData data);
    public void onConnect(CommController.CommType type);
    public void onDisconnect(CommController.CommType type);
    public void onError(CommController.CommType type, CommController.CommError error);

}
