/*
 * Shows a list of DeviceState entries as rows, each with the Bluetooth device's name and a button,
 * and reports taps on that button to one OnConnectClickListener by row position. The caller hands
 * over the list with setDevices and the listener with setListener, and getView reads both when
 * each row is bound, so the button's label and enabled state follow the device's bond state and
 * its active flag.
 */
package com.pellenex.eldupdate;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.pellenex.eldupgrade.R;

import java.util.List;

public class DeviceListAdapter extends BaseAdapter {

  public interface OnConnectClickListener {
    /**
     * position is the row's index in the list last passed to setDevices.
     */
    void onConnectClick(int position);
  }

  private OnConnectClickListener listener;
  private LayoutInflater inflater;
  private List<DeviceState> devices;

  public DeviceListAdapter(Context context) {
    inflater = LayoutInflater.from(context);
  }

  public void setListener(OnConnectClickListener listener) {
    this.listener = listener;
  }

  public void setDevices(List<DeviceState> devices) {
    // Keeps the caller's list itself, and getCount and getView read it each time rows are bound.
    this.devices = devices;
  }

  @Override
  public int getCount() {
    // A null list counts as empty, so the list shows no rows before setDevices is called.
    return devices==null?0:devices.size();
  }

  @Override
  public Object getItem(int i) {
    return null;
  }

  @Override
  public long getItemId(int i) {
    // The id is just the position, so ids change when the list is reordered.
    return i;
  }

  @Override
  public View getView(final int position, View view, ViewGroup viewGroup) {
    ViewHolder holder;

    if (view == null) {
      view = inflater.inflate(R.layout.list_item_device_bt, null);
      // The holder caches both child views in the row's tag, so a recycled row skips the lookups.
      holder = new ViewHolder();
      holder.deviceName = view.findViewById(R.id.bt_device_name);
      holder.connectButton = view.findViewById(R.id.btn_connect_bt);

      view.setTag(holder);
    } else {
      holder = (ViewHolder) view.getTag();
    }

    BluetoothDevice device = devices.get(position).getDevice();

    holder.deviceName.setText(device.getName());

    // Recycled views keep their earlier enabled state, so the button is set enabled for either
    // label here, and an inactive device always ends up disabled below.
    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
      holder.connectButton.setEnabled(true);
      holder.connectButton.setText(R.string.connect);
    } else {
      holder.connectButton.setEnabled(true);
      holder.connectButton.setText(R.string.bt_pair);
    }

    // Disable connect button when device is not active
    if ( !devices.get(position).isActive() ) {
      holder.connectButton.setEnabled(false);
    }

    // A new click listener is set on each bind so it carries this bind's position and not the one
    // from the row's earlier use; the listener field is read only at click time.
    holder.connectButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        if ( listener != null ) {
          listener.onConnectClick(position);
        }
      }
    });

    return view;
  }

  static class ViewHolder {
    TextView deviceName;
    Button connectButton;
  }
}
