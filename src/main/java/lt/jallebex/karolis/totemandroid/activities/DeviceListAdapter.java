/*
 * Adapts a list of Bluetooth scan results into rows showing a name, signal-strength icon, favorite
 * toggle, board icon and address. add replaces the row of an already known device address or
 * appends a new one, and flush empties the list; each change redraws the rows. getView fills a row
 * from the scan result and reads the manufacturer data to pick a board icon, name and background
 * tint. Favorites are read from and written to the ParentCompatActivity, which also saves them.
 */
package lt.jallebex.karolis.totemandroid.activities;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Locale;

import lt.jallebex.karolis.totem.Bluetooth.BluetoothScanResult;
import lt.jallebex.karolis.totemandroid.R;

import no.nordicsemi.android.support.v18.scanner.ScanRecord;

/**
 * List adapter for Bluetooth scan results.
 */
class DeviceListAdapter extends BaseAdapter {
    private static final String TAG = DeviceListAdapter.class.getSimpleName();

    /**
     * Static, so every adapter shares one inflater, and each constructor replaces it.
     */
    private static LayoutInflater mInflater;
    private Context context;
    /**
     * The caller's own list, not a copy, so add and flush also change the caller's list.
     */
    private ArrayList<BluetoothScanResult> data;

    private ParentCompatActivity mParent;

    DeviceListAdapter(ParentCompatActivity parent, ArrayList<BluetoothScanResult> dataArrayList){
        mParent = parent;
        context = parent.getApplicationContext();
        data = dataArrayList;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        notifyDataSetChanged();
    }

    /**
     * Add bluetooth device to the list, and if already exists, only update the information.
     *
     * @param result Bluetooth scan result.
     */
    void add(BluetoothScanResult result) {

        // If an equal result is present, the first entry with the same device address is replaced
        // in place; when none matches the address, the code falls through and appends.
        if (data.contains(result)) {
            ListIterator<BluetoothScanResult> it = data.listIterator();
            while(it.hasNext()) {
                BluetoothScanResult res = it.next();
                if (res.getResult().getDevice().getAddress().equals(result.getResult().getDevice().getAddress())) {
                    it.set(result);
                    notifyDataSetChanged();
                    return;
                }
            }
        }

        data.add(result);
        notifyDataSetChanged();
    }

    /**
     * Removes all of the already loaded bluetooth devices in this list.
     */
    void flush() {
        data.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is the ID, so IDs shift when rows are added in front.
        return i;
    }

    Boolean containsItemAddress(String address){
        for (int i = 0; i < getCount(); i++) {
            BluetoothScanResult s = (BluetoothScanResult)getItem(i);

            // Null entries are skipped; the first address match returns true.
            if(s == null || !s.getDevice().getAddress().equals(address))
                continue;

            return true;
        }
        return false;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        if (view == null) {
            /* Inflate a new view if none */
            view = mInflater.inflate(R.layout.bluetooth_selector_item, parent, false);
        }

        BluetoothScanResult result = data.get(pos);
        BluetoothDevice device = result.getDevice();

        // With no device, the row is returned as inflated or recycled, without binding.
        if (device == null)
            return view;

        ImageView iconView = view.findViewById(R.id.iconView);
        TextView nameLabel = view.findViewById(R.id.nameLabel);
        TextView addressLabel = view.findViewById(R.id.distanceLabel);
        ImageView spinnerView = view.findViewById(R.id.spinner);
        ImageView favoriteView = view.findViewById(R.id.favorite);

        final String deviceAddress = device.getAddress();
        String deviceName = device.getName();
        if (deviceName == null) {
            deviceName = context.getResources().getString(R.string.empty_bluetooth_device_name_placeholder);
        }

        // A null name and an empty name both show the placeholder text.
        nameLabel.setText(deviceName.isEmpty() ? context.getResources().getString(R.string.empty_bluetooth_device_name_placeholder) : deviceName);

        int rssi = result.getRssi();
        // Strict thresholds: -45 is great, -50 and -60 are ok, -80 is medium, and -90 or below is
        // low.
        if (rssi > -50) {
            spinnerView.setImageResource(R.drawable.ic_signal_great);
        } else if (rssi > -70) {
            spinnerView.setImageResource(R.drawable.ic_signal_ok);
        } else if (rssi > -90) {
            spinnerView.setImageResource(R.drawable.ic_signal_medium);
        } else {
            spinnerView.setImageResource(R.drawable.ic_signal_low);
        }

        if (mParent.isBoardFavorites(deviceAddress)) {
            favoriteView.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent));
            favoriteView.setImageResource(R.drawable.ic_favorite);
        }else{
            favoriteView.setColorFilter(ContextCompat.getColor(context, R.color.totemGray));
            favoriteView.setImageResource(R.drawable.ic_notfavorite);
        }

        // Attached again on each bind so the listener toggles the address of the row now bound; it
        // saves settings, then redraws to update the icon.
        favoriteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e(TAG, "favorite clicked!");

                if (mParent.isBoardFavorites(deviceAddress)) {
                    mParent.delFavorite(deviceAddress);
                } else {
                    mParent.addFavorite(deviceAddress);
                }
                mParent.saveSettings();
                notifyDataSetChanged();
            }
        });

        // The tint resets to white, and the board icon to none, before manufacturer data is
        // applied.
        view.getBackground().setTint(Color.WHITE);
        iconView.setImageDrawable(null);

        // Stays null unless a board type is recognised; then the label shows only the address.
        String baseboardName = null;
        ScanRecord rec = result.getResult().getScanRecord();
        if (rec != null) {
                // Reads the manufacturer block keyed 0xFFFF; anything shorter than five bytes
                // counts as having no board data.
                byte[] data = result.getResult().getScanRecord().getManufacturerSpecificData(0xFFFF);
                if(data == null || data.length < 5) {
                    // Fallback for missing or short data: only the advertised name "TotemMaker"
                    // gets the X3 icon and name.
                    if("TotemMaker".equals(result.getDevice().getName())) {
                        iconView.setImageResource(R.drawable.baseboard_x3);
                        baseboardName = "X3";
                    }
                } else {
                    // Layout read below: bytes 0 to 2 are red, green and blue, bytes 3 and 4 are
                    // skipped, and an optional byte 5 is the board class.
                    ByteBuffer bb = ByteBuffer.wrap(data);

                    // Get manufacturer defined bytes.
                    int red = (bb.get() & 0xFF) << 16;
                    int green = (bb.get() & 0xFF) << 8;
                    int blue = (bb.get() & 0xFF);

                    bb.get();
                    bb.get();
                    int baseboardClass = 0;
                    // With exactly five bytes nothing remains, so the class stays 0 and no icon or
                    // name is set.
                    if(bb.remaining() != 0)
                        baseboardClass = (bb.get() & 0xFF);

                    // Any class other than 3 or 4 leaves the icon cleared and the name null.
                    switch (baseboardClass) {
                        case 3:
                            iconView.setImageResource(R.drawable.baseboard_fbi53);
                            baseboardName = "Mini Board X3";
                            break;
                        case 4:
                            iconView.setImageResource(R.drawable.module_04);
                            baseboardName = "RoboBoard X4";
                            break;
                    }

                    // All-zero colour keeps the white tint; otherwise full alpha is added, e.g.
                    // bytes 10 20 30 give 0xFF102030.
                    if(red != 0 || green != 0 || blue != 0)
                        view.getBackground().setTint(0xFF000000 |  red | green | blue);

                }
        }

        if(baseboardName == null){
            addressLabel.setText(String.format(Locale.ENGLISH, "%s", deviceAddress));
        }else{
            // Address and board name joined as "address | name".
            addressLabel.setText(String.format(Locale.ENGLISH, "%s | %s", deviceAddress, baseboardName));
        }

        return view;
    }
}
