package com.pellenex.eldupdate;

import android.bluetooth.BluetoothDevice;

/**
 * A listed device and whether its connect button may be used.
 */
public class DeviceState {

    private BluetoothDevice device;
    private boolean active = true;

    public DeviceState(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
