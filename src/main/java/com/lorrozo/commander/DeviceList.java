package com.lorrozo.commander;

import android.app.ListActivity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the paired devices MainActivity gathered, by name and address. A tap returns the address
 * of the chosen device; Back returns RESULT_CANCELED.
 */
public class DeviceList extends ListActivity {
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<String> devices = new ArrayList<String>();
		// Rows follow pairedDeviceList order, so position in onListItemClick maps back to the same
		// device.
		for (BluetoothDevice device : MainActivity.pairedDeviceList)
			devices.add(device.getName() + "\n" + device.getAddress());
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, devices));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent();
		// Depends on pairedDeviceList staying unchanged while this screen is open.
		intent.putExtra(EXTRA_DEVICE_ADDRESS, MainActivity.pairedDeviceList.get(position).getAddress());
		setResult(RESULT_OK, intent);
		finish();
	}
}
