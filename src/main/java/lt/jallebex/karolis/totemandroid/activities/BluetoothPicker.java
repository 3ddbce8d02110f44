/*
 * Lets the user pick a Bluetooth LE device to connect to. The activity binds to the
 * BluetoothLowEnergy service, takes its scanner once bound, and starts a scan after checking in
 * turn that the adapter is on, the permission is granted and location is enabled. Each failed
 * check sets off its own remedy, and several of these call back into startScan. Results, scan
 * state and connection events reach mBTReceiver as broadcasts, which rebuild the device list,
 * switch the scan button's look, and close the picker once a connection is made. The receiver is
 * registered only between onResume and onPause, and any scan is stopped in onPause.
 */
package lt.jallebex.karolis.totemandroid.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.system.OsConstants;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.ListIterator;

import lt.jallebex.karolis.totem.Bluetooth.BLESTATE;
import lt.jallebex.karolis.totem.Bluetooth.BluetoothLowEnergy;
import lt.jallebex.karolis.totem.Bluetooth.BluetoothScanResult;
import lt.jallebex.karolis.totem.Bluetooth.BluetoothScanner;
import lt.jallebex.karolis.totemandroid.R;

public class BluetoothPicker extends ParentCompatActivity {
    private final String TAG = BluetoothPicker.class.getSimpleName();
    /**
     * Request codes must stay distinct. REQUEST_ENABLE_BLUETOOTH is matched in onActivityResult,
     * and REQUEST_PERMISSIONS in onRequestPermissionsResult.
     */
    private static final int REQUEST_ENABLE_BLUETOOTH = 279;
    final int REQUEST_CODE_ASK_PERMISSION = 1;
    private static final int REQUEST_PERMISSIONS = 164;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, together with
     * bluetoothScanner. It is null until the binding completes, so the tap handler and
     * onDeviceListChanged check it first.
     */
    private BluetoothLowEnergy bluetoothLowEnergy;
    private BluetoothScanner bluetoothScanner;
    /**
     * Passed to DeviceListAdapter at creation. onItemClick reads the tapped row's device from this
     * list by position, while refreshes go through the adapter's flush and add.
     */
    private ArrayList<BluetoothScanResult> deviceList;
    private DeviceListAdapter deviceListAdapter;
    private MaterialButton mScanButton;
    /**
     * One pulse animation shared by all rows. startBusyAnim attaches it to a single spinner and
     * records that view, so stopBusyAnim knows which view to detach it from.
     */
    private Animation busyAnim;
    /**
     * True while the permission rationale dialog is open. onResume skips its automatic startScan
     * meanwhile, because that would request the still-missing permission again on top of the
     * dialog.
     */
    private boolean locationRationaleDisplayed = false;

    /**
     * Both snackbars are built on first use and reused after that, so each message is configured
     * only once.
     */
    Snackbar snackbarPerm = null;
    Snackbar snackbarGps = null;
    private ImageView mbaseboardx3_img;
    private AnimationDrawable x3_pulse_anim;
    private View busyAnimTarget;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth_selector);

        deviceList = new ArrayList<>();
        deviceListAdapter = new DeviceListAdapter(this, deviceList);
        ListView listView = findViewById(R.id.deviceList);
        listView.setAdapter(deviceListAdapter);
        listView.setEmptyView(findViewById(R.id.deviceListEmpty));

        // Fades from full opacity to 40% over 500 ms and back, forever, giving a one-second pulse.
        busyAnim = new AlphaAnimation(1F, 0.4F);
        busyAnim.setDuration(500);
        busyAnim.setRepeatCount(Animation.INFINITE);
        busyAnim.setRepeatMode(Animation.REVERSE);
        busyAnimTarget = null;

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Taps are ignored unless the service is bound and reports the scanning state.
                if(bluetoothLowEnergy == null || bluetoothLowEnergy.getState() != BLESTATE.BLE_STATE_SCANNING){
                    return;
                }
                // This local hides the field of the same name. startBusyAnim stores the view in
                // the field, which is where stopBusyAnim later finds it.
                ImageView busyAnimTarget = v.findViewById(R.id.spinner);
                busyAnimTarget.setVisibility(View.VISIBLE);
                startBusyAnim(busyAnimTarget);
                // Only a result equal to negative EADDRNOTAVAIL counts as an immediate failure.
                // Otherwise the spinner keeps pulsing until a CONNECTED or DISCONNECTED broadcast
                // calls stopBusyAnim.
                if(bluetoothLowEnergy.connect(deviceList.get(position).getDevice()) == -OsConstants.EADDRNOTAVAIL){
                    Toast.makeText(parent.getContext(),"Failed to initiate connection", Toast.LENGTH_LONG).show();
                }
            }
        });

        MaterialButton closeButton = findViewById(R.id.closeButton);
        closeButton.setIconResource(R.drawable.scan_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        mScanButton = findViewById(R.id.scanButton);
        mbaseboardx3_img = findViewById(R.id.baseboardx3_img);
        // If the image or its AnimationDrawable is missing, x3_pulse_anim stays null. onResume
        // then returns right after registering the receiver, so no scan starts automatically.
        if(mbaseboardx3_img == null){
            Log.e(TAG, "Failed to find baseboardx3_img");
        }else {
            // The cast throws ClassCastException if the layout's drawable is not an
            // AnimationDrawable.
            x3_pulse_anim = (AnimationDrawable) mbaseboardx3_img.getDrawable();
        }

        if(x3_pulse_anim == null){
            Log.e(TAG, "Failed to find AnimationDrawable");
        }
        // Toggles the scan. The button does nothing until the service is bound and the scanner is
        // set.
        mScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(bluetoothScanner != null){
                    if(bluetoothScanner.isScanning()){
                        stopScan();
                    }else{
                        startScan();
                    }
                }

            }
        });

        Intent intent = new Intent(this, BluetoothLowEnergy.class);
        Log.d(TAG, "calling bindService");
        // With flags 0 (no BIND_AUTO_CREATE) binding does not start the service, so
        // onServiceConnected fires only once the service is running.
        if(!bindService(intent, mBTConnection, 0)){
            Log.e(TAG, "unable to bind to mBTConnection");
        }
    }

    /**
     * Checks run in a fixed order: scanner present, adapter enabled, permission granted, location
     * on, not already scanning. The first check that fails starts its remedy and returns. Enabling
     * Bluetooth comes back through onActivityResult, and permission through
     * onRequestPermissionsResult. Location has no callback here, so a scan resumes only through
     * onResume or a later button tap.
     */
    void startScan(){
        if(bluetoothScanner == null){
            Log.e("BluetoothPicker", "startScan: Bluetooth Scanner not initialised");
            return;
        }
        // bluetoothLowEnergy can be used without a null check here because it is set and cleared
        // together with bluetoothScanner.
        if (!bluetoothLowEnergy.isEnabled()) {
            Log.d("BluetoothPicker", "startScan: Requesting to enable Bluetooth");
            bluetoothLowEnergy.requestEnable(this, REQUEST_ENABLE_BLUETOOTH);
            return;
        } else if (!bluetoothLowEnergy.isPermissionGranted()) {
            // Required permission is not granted
            Log.i("BluetoothPicker", "startScan: Requesting location permission");
            if(snackbarPerm == null) {
                // Below Android 12 (API S), BLE scanning needs location permission. From S on it
                // needs the nearby-devices permission, so the message differs by API level.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    snackbarPerm = Snackbar.make(findViewById(R.id.deviceList), "Scan start failed. Location permission required", Snackbar.LENGTH_INDEFINITE);
                }else{
                    snackbarPerm = Snackbar.make(findViewById(R.id.deviceList), "Scan start failed. Connect to devices permission required", Snackbar.LENGTH_INDEFINITE);
                }
                snackbarPerm.setAction("Settings", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // A "package:" URI with this app's name opens this app's own details page
                        // in system settings.
                        Uri uri = Uri.parse("package:" + BluetoothPicker.this.getPackageName());
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });
                snackbarPerm.setActionTextColor(ContextCompat.getColor(this, R.color.totemBlue));

                // light gray color for message text
                TextView textView = snackbarPerm.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(ContextCompat.getColor(this, R.color.totemLightGray));
            }
            // The indefinite snackbar stays up behind the system dialog and is dismissed only when
            // the permission comes back granted.
            snackbarPerm.show();
            bluetoothLowEnergy.requestPermission(this, REQUEST_PERMISSIONS);
            return;
        }else if(!isLocationEnabled()){
            showLocationSnackbar();
            return;
        } else if (bluetoothScanner.isScanning()) {
            Log.w("BluetoothPicker", "startScan: Already scanning");
            return;
        }
        Log.d("BluetoothPicker", "startScan: Start scan");
        // Clears the previous scan's rows so the list holds only results from this scan.
        deviceListAdapter.flush();
        bluetoothScanner.startScan();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS) {
            // A null result means there is no grant decision to act on, so nothing happens.
            Integer permissionAccess = bluetoothLowEnergy.findPermission(permissions, grantResults);
            if(permissionAccess == null)
                return;
            if(permissionAccess == PackageManager.PERMISSION_DENIED) {
                // User has asked not to allow permissions.
                locationRationaleDisplayed = true;
                // The positive button asks for the permission again. The negative button closes
                // the picker, because it cannot scan without the permission.
                bluetoothLowEnergy.showPermissionRationale(this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Go ahead and re-request the permission
                        bluetoothLowEnergy.requestPermission(BluetoothPicker.this, REQUEST_PERMISSIONS);
                        locationRationaleDisplayed = false;
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                        locationRationaleDisplayed = false;
                    }
                });
            }else if(permissionAccess == PackageManager.PERMISSION_GRANTED) {
                if(snackbarPerm != null){
                    snackbarPerm.dismiss();
                }
                // startScan repeats every check, so a scan still waits on location being enabled.
                startScan();
            }
        }
    }

    void stopScan(){
        if(bluetoothScanner == null){
            Log.e("BluetoothPicker", "startScan: Bluetooth Scanner not initialised");
            return;
        }
        Log.d("BluetoothPicker", "stopScan: Stop scan");
        bluetoothScanner.stopScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
            // Bluetooth turned on: try the scan again. The user declined: close the picker, since
            // it cannot scan.
            if (resultCode == RESULT_OK) {
                startScan();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        Log.d("BluetoothPicker", "onPause() called");
        // Paired with registerReceiver in onResume. Together with the stopScan below, this means
        // no scan keeps running and no events are handled while the picker is not in the
        // foreground.
        unregisterReceiver(mBTReceiver);
        if(x3_pulse_anim != null)
            x3_pulse_anim.stop();
        stopScan();
    }

    @Override
    protected void onResume(){
        super.onResume();
        Log.d(TAG, "onResume");
        registerReceiver(mBTReceiver, getIntents());
        if(x3_pulse_anim == null){
            Log.e(TAG,"failed to find pulseanimation");
            return;
        }

        x3_pulse_anim.start();
        // If a scan is already running, the START_SCAN broadcast may have arrived while the
        // receiver was unregistered, so the scanning look is restored directly instead of starting
        // a new scan.
        if (bluetoothScanner != null && !locationRationaleDisplayed) {
            if(bluetoothScanner.isScanning()){
                onScanStarted();
            }else{
                startScan();
            }
        }
    }

    @Override
    public void onDestroy() {
        // The scan is stopped before unbinding, while the scanner can still be reached.
        if (bluetoothScanner != null && bluetoothScanner.isScanning()) {
            bluetoothScanner.stopScan();
        }
        unbindService(mBTConnection);
        super.onDestroy();
    }

    private final ServiceConnection mBTConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to BluetoothLowEnergy, cast the IBinder and get the service instance
            BluetoothLowEnergy.LocalBinder binder = (BluetoothLowEnergy.LocalBinder) service;
            bluetoothLowEnergy = binder.getService();
            if (bluetoothLowEnergy == null) {
                Log.e(TAG, "failed to launch totem service");
            }
            bluetoothScanner = bluetoothLowEnergy.getScanner();
            // The first scan attempt runs as soon as the service becomes available.
            startScan();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "service has been disconnected");
            // The scanner goes with its service, so the scan button and onResume start nothing.
            bluetoothLowEnergy = null;
            bluetoothScanner = null;
        }
    };
    // Handles various events fired by the Service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    private final BroadcastReceiver mBTReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent == null)
                return;
            if(intent.getAction() == null)
                return;

            // Only actions added in getIntents are ever delivered here, so a new case also needs a
            // matching addAction.
            switch(intent.getAction()){
                case "lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_GATT_CONNECTED":{
                    onConnected();
                    break;
                }
                case "lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_GATT_DISCONNECTED":{
                    // A missing status extra defaults to STATUS_OK. onDisconnected only stops the
                    // spinner, whatever the status is.
                    int status = intent.getIntExtra("lt.jallebex.TotemAndroid.BluetoothLowEnergy.EXTRA_GATT_STATUS", BLESTATE.STATUS_OK);
                    onDisconnected(status);
                    break;
                }
                case "lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_SCAN_RESULT":{
                    // Each result broadcast rebuilds the whole list from the scanner's results
                    // instead of adding a single row.
                    onDeviceListChanged();
                    break;
                }
                case "lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_STOP_SCAN":{
                    onScanStopped();
                    break;
                }
                case "lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_START_SCAN":{
                    onScanStarted();
                    break;
                }
                case "lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_GATT_CONNECTING":{
                    onConnecting();
                    break;
                }
                case "lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_GATT_DISABLED": {
                    // The adapter was turned off, so the picker has nothing to scan with and
                    // closes.
                    finish();
                    break;
                }
                case "lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_GATT_ENABLED":{
                    onAdapterEnabled();
                    break;
                }
                // When location is switched off, the scan is stopped and the location snackbar
                // shown. When it is switched on again, the snackbar is only dismissed.
                case LocationManager.PROVIDERS_CHANGED_ACTION:{
                    if(isLocationEnabled()){
                        if(snackbarGps != null)
                            snackbarGps.dismiss();
                    }else{
                        if(bluetoothScanner != null && bluetoothScanner.isScanning()) {
                            stopScan();
                        }
                        showLocationSnackbar();
                    }
                }
                default:{
                    Log.e(TAG, "unhnalded intent!"+intent.getAction());
                }
            }
        }

    };

    private void onAdapterEnabled(){
        startScan();
    }
    /**
     * Gives the button a fresh pulse with the same timing as busyAnim. onScanStopped later cancels
     * whatever animation the button holds.
     */
    private void onScanStarted(){
        mScanButton.setIconResource(R.drawable.scan_process);
        Animation btnAnim = new AlphaAnimation(1F, 0.4F);
        btnAnim.setDuration(500);
        btnAnim.setRepeatCount(Animation.INFINITE);
        btnAnim.setRepeatMode(Animation.REVERSE);
        mScanButton.setAnimation(btnAnim);
    }

    private void onScanStopped() {
        mScanButton.setIconResource(R.drawable.scan_repeat);
        Animation btnAnim = mScanButton.getAnimation();
        if(btnAnim == null)
            return;
        btnAnim.reset();
        btnAnim.cancel();
    }

    /**
     * Matches entries by the device's address and replaces the first match with the newer result.
     * If no entry matches, the list is left unchanged.
     */
    private void updateDevice(BluetoothScanResult res){
        ListIterator<BluetoothScanResult> it = deviceList.listIterator();
        while(it.hasNext()){
            if(it.next().getResult().getDevice().getAddress().equals(res.getResult().getDevice().getAddress())){
                it.set(res);
                break;
            }
        }
    }

    /**
     * bluetoothScanner is read without its own check because it is set and cleared together with
     * bluetoothLowEnergy.
     */
    private void onDeviceListChanged() {
        Log.d(TAG, "onDeviceListChanged");
        if (bluetoothLowEnergy == null) {
            Log.e(TAG, "bluetoothLowEnergy is null");
            return;
        }
        deviceListAdapter.flush();
        for(int i =  0; i < bluetoothScanner.getScanResults().getCount(); i++){
            BluetoothScanResult r = (BluetoothScanResult) bluetoothScanner.getScanResults().getItem(i);
            deviceListAdapter.add(r);
        }
    }

    /**
     * A completed connection ends the picker's job: stop the row spinner and close.
     */
    private void onConnected(){
        stopBusyAnim();
        finish();
    }

    private void onConnecting(){
        Toast.makeText(this.getApplicationContext(), "Connecting... ", Toast.LENGTH_SHORT).show();
    }

    private void onDisconnected(int status){
        stopBusyAnim();
    }

    /**
     * Lists the same eight service actions that mBTReceiver handles, plus the location provider
     * change.
     */
    private IntentFilter getIntents(){
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_GATT_ENABLED");
        intentFilter.addAction("lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_GATT_DISABLED");
        intentFilter.addAction("lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_START_SCAN");
        intentFilter.addAction("lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_STOP_SCAN");
        intentFilter.addAction("lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_SCAN_RESULT");
        intentFilter.addAction("lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_GATT_CONNECTED");
        intentFilter.addAction("lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_GATT_CONNECTING");
        intentFilter.addAction("lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        return intentFilter;
    }

    void startBusyAnim(View target){
        Log.d(TAG, "startBusyAnim");
        busyAnimTarget = target;
        // startAnimation restarts the shared animation on the new target.
        busyAnimTarget.startAnimation(busyAnim);
    }

    /**
     * After a reset and cancel, the animation does not resume when it is attached again. Clearing
     * the target makes a second call do nothing.
     */
    void stopBusyAnim(){
        Log.d(TAG, "stopBusyAnim");
        if(busyAnimTarget != null) {
            busyAnimTarget.setAnimation(null);
            busyAnim.reset();
            busyAnim.cancel();
        }
        busyAnimTarget = null;
    }

    /**
     * Only the GPS provider is checked. Any exception from the query counts as location disabled.
     */
    private boolean isLocationEnabled(){
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = false;
        try {
            enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }catch(Exception e){
            return false;
        }
        return enabled;
    }

    /**
     * Built on the first call with a shortcut to the location settings page. Every call shows the
     * same instance again.
     */
    private void showLocationSnackbar(){
        if(snackbarGps == null) {
            snackbarGps = Snackbar.make(findViewById(R.id.deviceList), "Scan start failed. Location must be enabled", Snackbar.LENGTH_INDEFINITE);
            snackbarGps.setAction("Settings", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(locationIntent);
                }
            });
            snackbarGps.setActionTextColor(ContextCompat.getColor(this, R.color.totemBlue));

            // light gray color for message text
            TextView textView = snackbarGps.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(ContextCompat.getColor(this, R.color.totemLightGray));
        }
        snackbarGps.show();
    }

}
