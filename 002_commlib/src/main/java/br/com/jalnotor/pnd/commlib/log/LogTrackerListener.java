package br.com.jalnotor.pnd.commlib.log;

public interface LogTrackerListener {

    /**
     * Receives each entry as LogTracker keeps it: stamped, quoted and ended with CRLF.
     */
    public void onLogAdd(String entry);

}
