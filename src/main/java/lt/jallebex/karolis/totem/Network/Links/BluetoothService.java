/*
 * Keeps a binding to the BluetoothLowEnergy Android service and turns its GATT events into link
 * callbacks for subclasses. When services are discovered, onServiceDiscovered wraps them in
 * DeviceInfoService, SecureDFUService and one of TotemCANService or TotemClientService. On
 * connection the class waits until device info is received, then uses the software revision to
 * pick one of three abstract connected callbacks. A disconnect clears every wrapper. A broadcast
 * receiver follows GATT connect and disconnect actions to re-arm auto connect and rebroadcast the
 * connection state. terminateService undoes the receiver registration and the binding made in the
 * constructor.
 */
package lt.jallebex.karolis.totem.Network.Links;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.UUID;

import lt.jallebex.karolis.totem.Bluetooth.BLESTATE;
import lt.jallebex.karolis.totem.Bluetooth.BLEServiceReceiver;
import lt.jallebex.karolis.totem.Bluetooth.BluetoothLowEnergy;
import lt.jallebex.karolis.totem.Bluetooth.DeviceInfoUpdate;
import lt.jallebex.karolis.totem.Bluetooth.services.DeviceInfoService;
import lt.jallebex.karolis.totem.Bluetooth.services.SecureDFUService;
import lt.jallebex.karolis.totem.Bluetooth.services.TotemCANService;
import lt.jallebex.karolis.totem.Bluetooth.services.TotemClientService;
import lt.jallebex.karolis.totem.Network.NetworkLink;

abstract public class BluetoothService implements DeviceInfoUpdate {
	private ServiceConnection bluetoothServiceConnection;
	private BluetoothLowEnergy bluetoothLowEnergy;
	private BluetoothDevice connectedDevice;
	/**
	 * Service wrappers for the current GATT connection. They are set in onServiceDiscovered and
	 * nulled in clearServices, so null means the peer did not advertise that service or no device
	 * is connected.
	 */
	DeviceInfoService deviceInfoService;
	SecureDFUService secureDFUService;
	TotemCANService totemCANService;
	TotemClientService totemClientService;

	/**
	 * The address is kept after disconnect() so that a later connect broadcast can turn auto
	 * connect back on; only the flag is switched off there.
	 */
	private boolean autoConnectActive;
	private String autoConnectAddress;

	BLEServiceReceiver serviceReceiver =
			new BLEServiceReceiver()
			{
				@Override
				public void onServiceDiscovered(BluetoothLowEnergy bluetoothLowEnergy, List<UUID> uuids)
				{
					try {
						// Device info is built first because the SecureDFUService constructor is
						// handed deviceInfoService, which is still null if the peer lacks that
						// service.
						if(DeviceInfoService.isAvailable(uuids))
							deviceInfoService = new DeviceInfoService(bluetoothLowEnergy);
						if(SecureDFUService.isAvailable(uuids))
							secureDFUService = new SecureDFUService(bluetoothLowEnergy, deviceInfoService);
					}
					catch (Exception e)
					{
						Log.e("BluetoothService", "System services exception: ", e);
					}

					// This is a separate try block, so a failure while building the system
					// services does not stop the Totem link from being created. When the CAN
					// service is present it wins, and at most one of the two links exists.
					try {
						if(TotemCANService.isAvailable(uuids))
							totemCANService = new TotemCANService(bluetoothLowEnergy);
						else if(TotemClientService.isAvailable(uuids))
							totemClientService = new TotemClientService(bluetoothLowEnergy);
					}
					catch (Exception e)
					{
						Log.e("BluetoothService", "Totem services exception: ", e);
					}
				}

				@Override
				public void onConnected(BluetoothDevice bluetoothDevice)
				{
					connectedDevice = bluetoothDevice;
					// Without a device info service no connected callback ever fires. If the info
					// has already arrived, dispatch happens now; otherwise onInfoUpdated
					// dispatches it later.
					if(deviceInfoService == null)
						return;
					if(deviceInfoService.isReceived())
						callConnected();
					else
						deviceInfoService.registerReceiver(BluetoothService.this);
				}
				@Override
				public void onDisconnected()
				{
					// The subclass is told about the disconnect before the wrappers are destroyed,
					// so during onDisconnected it still sees the old service objects.
					connectedDevice = null;
					BluetoothService.this.onDisconnected();
					clearServices();
				}
			};

	public BluetoothService(ContextWrapper context, String autoConnect) {
		if (autoConnect != null) {
			autoConnectActive = true;
			autoConnectAddress = autoConnect;
		}

		bluetoothServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
				// Binding is asynchronous, so bluetoothLowEnergy stays null until this runs. Until
				// then getState reports BLE_STATE_DISABLED and setAutoConnect only stores the
				// address.
				bluetoothLowEnergy = ((BluetoothLowEnergy.LocalBinder) iBinder).getService();
				if (bluetoothLowEnergy == null) {
					Log.e("BluetoothService", "Failed to launch Bluetooth Low Energy service");
					return;
				}
				bluetoothLowEnergy.registerServiceReceiver(serviceReceiver);
				Log.d("BluetoothService", "connected to Bluetooth Low Energy service");

				// An address passed to the constructor, or set before binding finished, is only
				// acted on here.
				if (autoConnectActive && autoConnectAddress != null) {
					bluetoothLowEnergy.autoconnect(autoConnectAddress);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName) {
				clearServices();
				bluetoothLowEnergy.stop();
				bluetoothLowEnergy = null;
			}
		};

		// The broadcast receiver is registered even if binding fails, so terminateService still
		// has a receiver to unregister.
		if(!context.bindService(new Intent(context, BluetoothLowEnergy.class),bluetoothServiceConnection, Context.BIND_AUTO_CREATE))
			Log.e("BluetoothService", "Failed to bind to bluetooth service");
		context.registerReceiver(broadcastReceiver,getIntents());
	}

	/**
	 * Also called by the broadcast receiver after a GATT disconnect to reconnect to the stored
	 * address.
	 */
	public void setAutoConnect(String mac) {
		autoConnectAddress = mac;
		autoConnectActive = true;
		if (bluetoothLowEnergy != null && autoConnectAddress != null) {
			bluetoothLowEnergy.autoconnect(autoConnectAddress);
		}
	}

	public boolean getAutoConnectActive()
	{
		return autoConnectActive;
	}

	public void disconnect()
	{
		if(bluetoothLowEnergy != null) {
			// Clearing the flag keeps the following GATT_DISCONNECTED broadcast from calling
			// setAutoConnect. Nothing changes if the service is not bound.
			autoConnectActive = false;
			bluetoothLowEnergy.disconnect();
		}
	}

	@Override
	public void onInfoUpdated()
	{
		// The DFU wrapper is refreshed before the subclass is notified, so DFU state matches the
		// new info by the time the connected callback runs.
		if(deviceInfoService.isReceived()) {
			if(secureDFUService != null)
				secureDFUService.onInfoUpdated();
			callConnected();
		}
	}

	public DeviceInfoService getDeviceInfoService()
	{
		return deviceInfoService;
	}

	private void callConnected()
	{
		// A null revision is treated as "0". "0" maps to client, "1" to broker and "2" to
		// TotemBUSV2, and any other string fires no callback. For example, revision "2" with only
		// TotemClientService present calls onConnectedTotemBUSV2 with the client service.
		String firmware = deviceInfoService.getSoftwareRevision();
		if(firmware == null)
			firmware = "0";

		NetworkLink usedLink = totemCANService != null ? totemCANService : totemClientService;
		if(firmware.equals("0"))
			onConnectedClient(usedLink);
		else if(firmware.equals("1"))
			onConnectedBroker(usedLink);
		else if(firmware.equals("2"))
			onConnectedTotemBUSV2(usedLink);
	}

	/**
	 * True only when the peer advertised secure DFU and the BLE service reports a live connection.
	 */
	public boolean isDFU()
	{
		if(secureDFUService == null)
			return false;

		if(!bluetoothLowEnergy.isConnected())
			return false;

		return true;
	}

	public enum DFUStartResult {
		Ok,
		NotSupported,
		NotConnected,
		Failed
	};

	/**
	 * The checks run in order, so a peer without DFU gives NotSupported even when it is also
	 * disconnected.
	 */
	public DFUStartResult startDFU()
	{
		if(secureDFUService == null)
			return DFUStartResult.NotSupported;

		if(!bluetoothLowEnergy.isConnected())
			return DFUStartResult.NotConnected;

		if(!secureDFUService.startDFU(bluetoothLowEnergy.getConnectedDevice()))
			return DFUStartResult.Failed;

		return DFUStartResult.Ok;
	}

	public void stopDFU()
	{
		if(secureDFUService == null)
			return;
		secureDFUService.stopDFU();
	}

	protected abstract void onConnectedClient(NetworkLink link);
	protected abstract void onConnectedBroker(NetworkLink link);
	protected abstract void onConnectedTotemBUSV2(NetworkLink link);
	protected abstract void onDisconnected();

	public BLESTATE getState()
	{
		if(bluetoothLowEnergy == null)
			return BLESTATE.BLE_STATE_DISABLED;

		return bluetoothLowEnergy.getState();
	}

	/**
	 * Returns an empty string rather than null while nothing is connected; getConnectedAddress
	 * does the same.
	 */
	public String getConnectedName()
	{
		if(connectedDevice == null)
			return new String();
		return connectedDevice.getName();
	}

	public String getConnectedAddress()
	{
		if(connectedDevice == null)
			return new String();
		return connectedDevice.getAddress();
	}

	/**
	 * Pairs with the constructor: it unregisters the receiver, destroys the wrappers, stops the
	 * BLE service and unbinds. A second call has no connection left to unbind.
	 */
	public void terminateService(ContextWrapper contextWrapper)
	{
		contextWrapper.unregisterReceiver(broadcastReceiver);
		clearServices();
		if(bluetoothLowEnergy != null)
			bluetoothLowEnergy.stop();

		if(bluetoothServiceConnection != null)
			contextWrapper.unbindService(bluetoothServiceConnection);

		bluetoothServiceConnection = null;
	}



	/**
	 * DeviceInfoService is only dropped, while the other three wrappers are destroyed before being
	 * nulled.
	 */
	private void clearServices()
	{
		if(deviceInfoService != null) {
			deviceInfoService = null;
		}
		if(secureDFUService != null) {
			secureDFUService.destroy();
			secureDFUService = null;
		}
		if(totemCANService != null)
		{
			totemCANService.destroy();
			totemCANService = null;
		}
		if(totemClientService != null)
		{
			totemClientService.destroy();
			totemClientService = null;
		}
	}

	/**
	 * The receiver only sees these two actions, so the switch below covers every action it can
	 * get.
	 */
	private IntentFilter getIntents() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_GATT_CONNECTED");
		intentFilter.addAction("lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_GATT_DISCONNECTED");
		return intentFilter;
	}

	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action == null)
				return;

			// on disconnect, reconnect to the last address while auto connect is active
			switch(action)
			{
				// A successful connection re-enables auto connect whenever an address has been
				// stored, even after disconnect() cleared the flag.
				case "lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_GATT_CONNECTED":
				{
					if (autoConnectAddress != null)
						autoConnectActive = true;
				} break;
				case "lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_GATT_DISCONNECTED":
				{
					// Disconnects that arrive while unbound are ignored, and no state broadcast is
					// sent for them.
					if (bluetoothLowEnergy == null)
						return;

					if (autoConnectActive)
						setAutoConnect(autoConnectAddress);
				} break;
			}

			// Every handled action is re-sent as a Totem connection state broadcast that carries
			// getState's description.
			Log.d("BluetoothService", "broadcast received, connection newstate=" + getState().getDescription());
			Intent broadcastIntent = new Intent("lt.jallebex.TotemAndroid.TotemService.TOTEM_CONNECTION_STATE_CHANGED");
			broadcastIntent.putExtra("lt.jallebex.TotemAndroid.TotemService.TOTEM_CONNECTION_STATE", getState().getDescription());
			context.sendBroadcast(broadcastIntent);
		}
	};
}
