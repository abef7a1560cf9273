/*
 * Lists bonded Bluetooth devices whose names contain a fixed prefix, lets the user switch the
 * adapter on or off, scan for more such devices, pair with one and connect to it through
 * CommService. A broadcast receiver turns adapter, discovery, pairing and ACL intents into list
 * updates and connect steps. A CommService listener posts connection states to a static handler
 * that enables or disables the controls. Connecting takes two steps: connectToDevice records a
 * target and starts discovery, and the discovery-finished broadcast connects only if that target
 * was seen. The handler and list model sit in static fields, so the most recently created view
 * owns them.
 */
package com.pellenex.eldupdate;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import app.comm.CommController;

import com.pellenex.eldupgrade.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class BluetoothFragment extends Fragment {

    private static final String TAG = BluetoothFragment.class.getName();
    /**
     * Filled from the adapter's bonded set in onCreateView and used only to build deviceItems. A
     * discovery started without a target replaces it with an empty list.
     */
    private ArrayList<BluetoothDevice> bondedDevices = new ArrayList<>();
    private ListView pairedList;
    /**
     * Static, like the other view fields the handler touches, because the static handler and
     * setControlsEnabled have no fragment instance to reach through.
     */
    private static DeviceListAdapter deviceAdapter;
    private BluetoothAdapter bluetoothAdapter;
    private static Switch connectSwitch;
    private static Button scanButton;
    private ProgressDialog scanDialog;
    /**
     * A non-null value marks the current discovery as a connect search rather than a user scan.
     * The STARTED, FOUND and FINISHED branches of the receiver each read it.
     */
    private BluetoothDevice targetDevice;
    private FrameLayout progressHolder;
    private AlphaAnimation fadeInAnimation;
    private AlphaAnimation fadeOutAnimation;
    private static CommService connectionManager;
    /**
     * Matched with contains, so the text may appear anywhere in the device name.
     */
    private String deviceNamePrefix = "EZ-ELD";
    /**
     * Set by ACTION_FOUND when a found address equals the target's address. Cleared by
     * connectToDevice and by the scan button before each discovery.
     */
    private boolean targetFound = false;
    /**
     * True from the moment connect is issued until the listener reports connected, disconnected or
     * failed. While true, a later discovery-finished broadcast only refreshes the list and does
     * not connect again.
     */
    private boolean connecting = false;
    /**
     * Set by ACTION_PAIRING_REQUEST and cleared at the end of every ACL disconnect. It decides
     * whether ACL events show the overlay and trigger the follow-up connect.
     */
    private boolean pairingRequested = false;
    /**
     * Backs the list adapter and is indexed by click position. Several places replace it with a
     * new list rather than clearing it, so each replacement has to be passed on through
     * setDevices.
     */
    private static ArrayList<DeviceState> deviceItems = new ArrayList<>();
    private IntentFilter intentFilter;
    private DialogInterface.OnClickListener enableDialogListener;
    private DialogInterface.OnClickListener noopDialogListener;
    /**
     * Written both by the handler and directly in onCreateView.
     */
    private static int connectionState;
    private PollingTask pollingTask;
    /**
     * Only messages with what 2 are handled; others are ignored. msg.obj is a boxed Integer, and
     * the cast unboxes it.
     */
    private static Handler stateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // msg.obj: connection state (0-2) or adapter turned on (3) / off (4)
                case 2: {
                    connectionState = (int) msg.obj;
                    // When disconnected, the controls come back only if CommService is not busy.
                    // While it is busy, even state 0 keeps the list and the scan button disabled.
                    if (connectionState == 0) {
                        if (!connectionManager.isBusy()) {
                            setControlsEnabled(true);
                            scanButton.setEnabled(true);
                        } else {
                            setControlsEnabled(false);
                            scanButton.setEnabled(false);
                        }
                    } else if (connectionState == 1 ) {
                        setControlsEnabled(false);
                        scanButton.setEnabled(false);
                    } else if (connectionState == 2) {
                        scanButton.setEnabled(false);
                        setControlsEnabled(false);
                    }else if (connectionState == 3) {
                        // The check stops setChecked from firing the switch listener, which would
                        // call enable() again, when the switch already matches.
                        if(!connectSwitch.isChecked()){
                            connectSwitch.setChecked(true);
                        }
                        setControlsEnabled(true);
                        scanButton.setEnabled(true);
                    }else if (connectionState == 4) {
                        if(connectSwitch.isChecked()){
                            connectSwitch.setChecked(false);
                        }
                        setControlsEnabled(false);
                        scanButton.setEnabled(false);
                    }
                    break;

                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_store_version_bt, container, false);

        // Kept in a static field so the static handler can ask it isBusy().
        connectionManager = CommService.getInstance();
        scanButton = root.findViewById(R.id.btn_scan_devices);
        pairedList = root.findViewById(R.id.lv_paired);
        deviceAdapter = new DeviceListAdapter(getActivity());

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        connectSwitch = root.findViewById(R.id.swt_connect);
        progressHolder = root.findViewById(R.id.progressBarHolder);

        deviceAdapter.setListener(new DeviceListAdapter.OnConnectClickListener() {
            @Override
            public void onConnectClick(int devPosition) {
                // devPosition indexes deviceItems directly, so the adapter has to hold that same
                // list.
                BluetoothDevice device = deviceItems.get(devPosition).getDevice();
                // A bonded device goes straight to connect. Any other device first gets the
                // pairing dialog, and its connect starts later from the ACL-disconnect branch.
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    connectToDevice(device);
                } else {
                    showPairingDialog(device);
                }

            }
        });

        // With no adapter, only the switch is disabled, and the list keeps no adapter.
        if (bluetoothAdapter == null) {
            connectSwitch.setEnabled(false);
        } else {

            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            bondedDevices.addAll(pairedDevices);
            deviceItems = new ArrayList<>();
            for (BluetoothDevice dev : bondedDevices) {
                // Devices without a name are skipped before the prefix test.
                if (dev.getName() != null && dev.getName().contains(deviceNamePrefix)) {
                    deviceItems.add(new DeviceState(dev));
                }
            }
            deviceAdapter.setDevices(deviceItems);
            pairedList.setAdapter(deviceAdapter);

            // The scan button stays off while the adapter is off. Handler state 3 turns it on
            // again once the adapter reports STATE_ON.
            if (!bluetoothAdapter.isEnabled()) {
                connectSwitch.setChecked(false);
                scanButton.setEnabled(false);
            } else {
                connectSwitch.setChecked(true);
            }
        }

        connectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The adapter result comes back later as ACTION_STATE_CHANGED, which the receiver
                // turns into handler states 3 or 4.
                if (isChecked) {
                    bluetoothAdapter.enable();
                } else {
                    bluetoothAdapter.disable();
                }

            }

        });
        scanButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Clearing the target makes this a plain scan. DISCOVERY_STARTED then empties the
                // list, and FOUND collects matching devices instead of looking for one address.
                targetFound = false;
                targetDevice = null;
                if (bluetoothAdapter != null)
                    bluetoothAdapter.startDiscovery();
            }
        });

        // Shown on DISCOVERY_STARTED and dismissed on DISCOVERY_FINISHED. As it is not cancelable,
        // its Cancel button is the way out, and cancelDiscovery there still leads to the FINISHED
        // broadcast.
        scanDialog = new ProgressDialog(getActivity());
        scanDialog.setMessage("Scanning...");
        scanDialog.setCancelable(false);
        scanDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                bluetoothAdapter.cancelDiscovery();
            }
        });

        // Actions the BroadcastReceiver listens for
        intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        // Seeds the state from CommService so the controls match a connection that already existed
        // before this view was created.
        if(connectionManager.isConnected()){
            connectionState = 2;
        }else if(connectionManager.isActive()){
            connectionState = 1;
        }else{
            connectionState = 0;
        }
        // Sent through the handler like the listener updates, so the same enabling rules apply.
        stateHandler.obtainMessage(2, connectionState).sendToTarget();
        enableDialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Shared by both buttons of the adapter dialogs. Only the positive button enables
                // Bluetooth, where there is an adapter.
                if (which == DialogInterface.BUTTON_POSITIVE && bluetoothAdapter != null) {
                    bluetoothAdapter.enable();
                }
            }
        };
        noopDialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        };

        // Created here so onDestroyView and the receiver always have a non-null task to query or
        // stop. It runs only when an ACL connect arrives during pairing.
        pollingTask = new PollingTask();

        return root;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 0xDEAD is handled; any other code falls through with no action.
        switch (requestCode) {
            case 0xDEAD: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("Bluetooth", "Allowed Bluetooth");
                } else {
                    Log.d("Bluetooth", "Denied Bluetooth");
                }
                return;
            }

        }
    }
    @Override
    public void onStart() {
        // Listener and receiver are added in the same order they are removed in onStop.
        CommService.getInstance().addListener(connectionListener);
        // Receiver and listener are registered here and removed in onStop(). Changing one side
        // without the other would double-register or unregister a receiver that is not registered.
        getActivity().registerReceiver(bluetoothReceiver, intentFilter);
        // Discovery results need location permission on newer Android versions, so it is requested
        // here when missing. The answer arrives in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    1001);
        }
        super.onStart();

    }

    @Override
    public void onDestroyView() {
        // The receiver that stops the overlay loop is gone with the screen, so the loop ends here.
        pollingTask.stopPolling();
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        CommService.getInstance().removeListener(connectionListener);
        getActivity().unregisterReceiver(bluetoothReceiver);
        Log.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        // A dialog appears on every resume while there is no adapter or it is off.
        if (bluetoothAdapter == null) {

            new AlertDialog.Builder(getActivity()).setMessage("Are you sure?")
                    .setPositiveButton("Yes", enableDialogListener)
                    .setNegativeButton("No", enableDialogListener)
                    .show();
        } else if (!bluetoothAdapter.isEnabled()) {
            Log.d(TAG, "mBluetoothAdapter disable");

            new AlertDialog.Builder(getActivity()).setMessage("The Bluetooth is off, would you like to turn it on?")
                    .setPositiveButton("Yes", enableDialogListener)
                    .setNegativeButton("No", enableDialogListener)
                    .show();

        }
        super.onResume();
    }

    /**
     * The listener carries the device so the positive button can start bonding with it.
     */
    private void showPairingDialog(BluetoothDevice device) {
        PairingDialogListener listener = new PairingDialogListener(device);
        new AlertDialog.Builder(getActivity()).setMessage("Please press the EZ-ELD button once. The LED will then change to green. Then press OK.")
                .setPositiveButton("Ok", listener)
                .setNegativeButton("Cancel", listener)
                .show();
    }

    /**
     * Sets the CommService options, then searches for the device instead of connecting at once.
     * The connect is issued in DISCOVERY_FINISHED only if ACTION_FOUND saw this device's address;
     * otherwise a toast names the device.
     */
    private void connectToDevice(BluetoothDevice device) {
        targetFound = false;
        connectionManager.setBufferEnabled(true);
        connectionManager.setRetries(-1);
        connectionManager.setTimeout(5000);
        targetDevice = device;
        bluetoothAdapter.startDiscovery();
    }
    private void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }
    /**
     * Static so the handler can call it. Marks every list item active or inactive, then redraws
     * the list.
     */
    private static void setControlsEnabled(boolean enabled) {
        for (DeviceState devState : deviceItems) {
            devState.setActive(enabled);
        }
        scanButton.setEnabled(enabled);
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * Each callback either posts a state to stateHandler or clears connecting; none touches the
     * views directly, so view changes happen in handleMessage.
     */
    private CommService.ConnectionListener connectionListener = new CommService.ConnectionListener() {
        @Override
        public void onDisconnected(CommController.ConnectionType type) {

                stateHandler.obtainMessage(2, 0).sendToTarget();
                 connecting = false;
        }

        @Override
        public void onConnecting(CommController.ConnectionType type) {
                stateHandler.obtainMessage(2, 1).sendToTarget();
        }

        @Override
        public void onConnected(CommController.ConnectionType type) {
                connecting = false;
                stateHandler.obtainMessage(2,
                        2).sendToTarget();
        }

        @Override
        public void onConnectionFailed(CommController.ConnectionType type) {
                connecting = false;
        }
    };

    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("BTAction", action);
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // ERROR as the default means a missing extra matches neither case and changes
                // nothing.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_ON: {
                        // The bonded set is read again on every STATE_ON, so devices paired while
                        // the adapter was off appear.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        deviceItems = new ArrayList<>();
                        for (BluetoothDevice dev : pairedDevices) {
                            if (dev.getName() != null && dev.getName().contains(deviceNamePrefix)) {
                                deviceItems.add(new DeviceState(dev));
                            }
                        }
                        deviceAdapter.setDevices(deviceItems);
                        deviceAdapter.notifyDataSetChanged();

                        stateHandler.obtainMessage(2, 3).sendToTarget();
                        break;
                    }
                    case BluetoothAdapter.STATE_OFF: {
                        stateHandler.obtainMessage(2, 4).sendToTarget();
                        break;
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                // For a plain scan, the lists start empty so only this scan's results show. During
                // a connect search the current list is kept.
                if (targetDevice == null) {
                    bondedDevices = new ArrayList<>();
                    deviceItems = new ArrayList<>();
                }
                scanDialog.show();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // With a target and no connect in progress, this discovery either connects or
                // reports a miss. A plain scan has no target, so it takes the else branch and
                // publishes the devices collected by FOUND.
                boolean needAutoConnect = targetDevice != null;
                if (!connecting & needAutoConnect) {
                    if (targetFound) {
                        connecting = true;
                        Log.d("PageBT", "connect");
                        // The device is handed to CommService before startConnection is called for
                        // the Bluetooth type.
                        connectionManager.connect(targetDevice);
                        connectionManager.startConnection(CommController.ConnectionType.BLUETOOTH);
                    } else {
                        showToast(targetDevice.getName() + " not founded");
                    }
                } else {
                    deviceAdapter.setDevices(deviceItems);
                    deviceAdapter.notifyDataSetChanged();
                }
                scanDialog.dismiss();
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                pairingRequested = true;
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice foundDev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Unnamed devices are ignored, as in the bonded list.
                if (foundDev.getName() != null) {
                    if (foundDev.getName().contains(deviceNamePrefix)) {
                        // On a target match, discovery is cancelled early, which brings
                        // DISCOVERY_FINISHED and the connect sooner.
                        if (targetDevice != null && targetDevice.getAddress().equals(foundDev.getAddress())) {
                            targetFound = true;
                            bluetoothAdapter.cancelDiscovery();
                            Log.d("PageBT", "Device founded:" + foundDev.getName());
                        } else {
                            // Deduplicates by address. The loop runs over the whole list, but the
                            // result is the same as stopping at the first match.
                            boolean isInList = false;
                            for (DeviceState state : deviceItems) {
                                if (state.getDevice().getAddress().equals(foundDev.getAddress())) {
                                    isInList = true;
                                }
                            }
                            if (!isInList) {
                                DeviceState state = new DeviceState(foundDev);
                                deviceItems.add(state);
                            }
                            // The toast shows on every matching broadcast, including devices
                            // already in the list.
                            showToast("Found device " + foundDev.getName());
                        }
                    }
                }
            } else if ((BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) ||
                    BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // Hands the same list to the adapter again so it redraws bond and connection
                // status.
                deviceAdapter.setDevices(deviceItems);
                deviceAdapter.notifyDataSetChanged();

            } else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                // Outside pairing, ACL connects are ignored. During pairing, the controls are
                // locked and the progress overlay is shown.
                if (pairingRequested) {
                    setControlsEnabled(false);
                    final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // an AsyncTask runs only once, so a finished one is replaced, and a running one
                    // goes on
                    if (pollingTask.getStatus() == AsyncTask.Status.FINISHED) {
                        pollingTask = new PollingTask();
                    }
                    if (pollingTask.getStatus() == AsyncTask.Status.PENDING)
                        pollingTask.execute();
                }
            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                // Every ACL disconnect re-enables the controls, whether or not pairing was in
                // progress.
                setControlsEnabled(true);
                // Only a running task is stopped. Its onPostExecute hides the overlay once the
                // background loop sees the flag, up to about a second later.
                if(pollingTask.getStatus().equals(AsyncTask.Status.RUNNING)){
                    pollingTask.stopPolling();
                }
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // An ACL disconnect that ends a pairing starts a targeted connect to that device.
                if (device != null && pairingRequested) {
                    connectToDevice(device);
                }
                pairingRequested = false;
            }
        }
    };
    /**
     * Handles both pairing dialog buttons. Only the positive button does anything; Cancel just
     * closes the dialog.
     */
    private class PairingDialogListener implements DialogInterface.OnClickListener {
        BluetoothDevice device;

        public PairingDialogListener(BluetoothDevice dev) {
            device = dev;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                Log.d(TAG, "OK");
                try {
                    // createBond is looked up and invoked by reflection. Any exception is printed
                    // and swallowed, so a failed bond shows nothing to the user.
                    Method m = device.getClass()
                            .getMethod("createBond", (Class[]) null);
                    m.invoke(device, (Object[]) null);
                } catch (Exception e) {

                    e.printStackTrace();
                }

            }
        }
    }
    /**
     * Keeps the progress overlay visible from onPreExecute until stopPolling. The background loop
     * checks the flag once a second, so the overlay can stay up to about a second after the stop.
     */
    private class PollingTask extends AsyncTask<Void, Void, Void> {
        /**
         * Volatile because stopPolling writes it on the main thread while doInBackground reads it
         * on a worker thread.
         */
        volatile boolean running = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set again before the run starts, so the loop begins with the flag on.
            running =true;
            Log.d(TAG, "onPreExecute");
            fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeInAnimation.setDuration(200);
            progressHolder.setAnimation(fadeInAnimation);
            progressHolder.setVisibility(View.VISIBLE);

        }
        @Override
        protected Void doInBackground(Void... params) {
            while (running){
                try {
                    // An interrupt is only printed. The loop keeps going until the flag is false.
                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        public void stopPolling(){
            running = false;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Log.d(TAG, "onPostExecute");
            // onPostExecute runs on the UI thread, so it can fade out and hide the overlay
            // directly.
            fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeOutAnimation.setDuration(200);
            progressHolder.setAnimation(fadeOutAnimation);
            progressHolder.setVisibility(View.GONE);
        }
    }
}
