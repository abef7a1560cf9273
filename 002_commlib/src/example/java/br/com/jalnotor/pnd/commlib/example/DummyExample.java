package br.com.jalnotor.pnd.commlib.example;

import br.com.jalnotor.pnd.commlib.CommController;
import br.com.jalnotor.pnd.commlib.CommControllerListener;
import br.com.jalnotor.pnd.commlib.CommData;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example: connects a CommController to the DUMMY driver, prints the first frame it
 * receives and ends the link. Robolectric is its Android host, so it runs through surefire (see
 * the README).
 */
@RunWith(RobolectricTestRunner.class)
public class DummyExample implements CommControllerListener {

    private final CountDownLatch mReceived = new CountDownLatch(1);

    @Test
    public void run() throws InterruptedException {
        CommController comm = new CommController(RuntimeEnvironment.getApplication(), this);
        comm.startConnection(CommController.CommType.DUMMY);
        mReceived.await(5, TimeUnit.SECONDS);
        comm.endConnection();
    }

    @Override
    public void onConnect(CommController.CommType type) {
        System.out.println("Connected: " + type);
    }

    @Override
    public void onDataReceived(CommData data) {
        // The dummy driver repeats its frame every pass of the receiver: the first one is shown.
        if (mReceived.getCount() > 0) {
            StringBuilder hex = new StringBuilder();
            for (byte b : data.get()) {
                hex.append(String.format(" %02X", b));
            }
            System.out.println("Received " + data.getDataLength() + " bytes:" + hex);
            mReceived.countDown();
        }
    }

    @Override
    public void onDisconnect(CommController.CommType type) {
        System.out.println("Disconnected: " + type);
    }

    @Override
    public void onError(CommController.CommType type, CommController.CommError error) {
        System.out.println("Error: " + type + " " + error);
        mReceived.countDown();
    }
}
