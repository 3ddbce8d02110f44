/*
 * Talks to a firmware-update HTTP host through one Volley request queue. It can run a plain GET
 * that checks connectivity, JSON-array GETs that list the hardware ids and the firmware versions
 * for one hardware id, and a binary GET that saves an image to app-private storage. Every result
 * arrives later on the single listener in mListener. Success handlers for the three data requests
 * return early when no listener is set, so setListener should be called before issuing them. The
 * last successfully fetched lists are kept for the two getters.
 */
package lt.jallebex.karolis.totem.Firmware.DFU;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class DFUServer {

    private static final String TAG = DFUServer.class.getSimpleName();

    private String host;
    private DFUServiceInterface mListener;
    private RequestQueue queue;
    private Context context;

    /**
     * Outcome of the most recent connectionCheck: true only after a reply whose body was exactly
     * "ok", false after any other reply or a network error.
     */
    private boolean connectionState;

    /**
     * Replaced on each successful requestSupportedHardware and requestFirmware reply; both stay
     * null until the first such success.
     */
    ArrayList<String> cloudHardwares;
    ArrayList<String> cloudFirmwares;

    public DFUServer(Context context, String host) {
        this.host = host;
        this.context = context;
        // Volley creates and starts the queue here, and by default it delivers both response and
        // error callbacks on the main thread.
        queue = Volley.newRequestQueue(context);
    }

    /**
     * Callbacks read mListener when the reply arrives, not when the request is sent, so whichever
     * listener is set at delivery time gets the result.
     */
    public void setListener(DFUServiceInterface listener){
        mListener = listener;
    }

    public void connectionCheck(){

        // The GET goes to the bare host, and the body must equal "ok" exactly, so a body like "OK"
        // or "ok" followed by a newline counts as not connected.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, host,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        connectionState = (response.equals("ok"));
                        if(mListener != null)
                            mListener.onConnectionMade(connectionState);
                    }},
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Error codes used by this class: -1 connection check, -2 list requests,
                        // -3 saving a download, -4 download failure.
                        Log.e(TAG, "That didn't work!", error);
                        connectionState = false;
                        if(mListener != null) {
                            mListener.onConnectionMade(false);
                            mListener.onError(-1);
                        }
                    }
                }
        );

        queue.add(stringRequest);
    }

    public void requestSupportedHardware(){
        // The hardware list is read from the host followed by "/dfu", with no query string.
        String reqath = host + "/dfu";

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest
                (Request.Method.GET, reqath, null, new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {

                        /* no listener - nothing to do */
                        if(mListener == null)
                            return;

                        // Elements are collected in array order; if a JSONException stops the
                        // loop, the items gathered so far are still reported with status 0.
                        ArrayList<String> hardwares = new ArrayList<>();

                        if(response != null) {
                            int len = response.length();

                            for (int i = 0; i < len; i++) {
                                try {
                                    hardwares.add((String) response.get(i));
                                } catch (JSONException e) {
                                    Log.e(TAG, "failed to extract JSON: " + response);
                                    break;
                                }

                            }
                        }

                        // The cache is updated before the callback, so a getter called inside the
                        // callback already sees the new list.
                        cloudHardwares = hardwares;
                        mListener.onSupportedHardwareFetched(0, hardwares);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Failed to get response" + error);
                        if(mListener != null) {
                            // A failed request reports status -1 with a null list first, then the
                            // generic onError(-2).
                            mListener.onSupportedHardwareFetched(-1, null);
                            mListener.onError(-2);
                        }
                    }
                });

        queue.add(jsonArrayRequest);
    }

    public void requestFirmware(final String hw_id){
        // hw_id is placed into the query string as given, without encoding.
        String reqath = host + "/dfu?hw=" + hw_id;

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest
                (Request.Method.GET, reqath, null, new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {

                        if(mListener == null)
                            return;

                        ArrayList<String> firmwares = new ArrayList<>();

                        if(response != null) {
                            int len = response.length();

                            for (int i = 0; i < len; i++) {
                                try {
                                    firmwares.add((String) response.get(i));
                                } catch (JSONException e) {
                                    Log.e(TAG, "failed to extract JSON: " + response);
                                    break;
                                }

                            }
                        }

                        cloudFirmwares = firmwares;
                        // hw_id is passed back so the listener can match each reply to the
                        // hardware it asked about.
                        mListener.onFirmwareVersionFetched(0, hw_id, firmwares);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Failed to get response" + error);
                        if(mListener != null) {
                            mListener.onFirmwareVersionFetched(-1, hw_id, null);
                            mListener.onError(-2);
                        }
                    }
                });

        queue.add(jsonArrayRequest);
    }

    public void pullFirmware(final String hw_ver, final String fw_ver){
        String reqath = host + "/dfu?hw=" + hw_ver + "&fw=" + fw_ver;

        InputStreamRequest firmwareRequest = new InputStreamRequest(Request.Method.GET, reqath,
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] data) {

                        if(mListener == null)
                            return;

                        // The saved name joins both versions, e.g. hw_ver "A1" and fw_ver "2.0"
                        // give "A1_2.0.zip".
                        String filename = hw_ver + "_" + fw_ver + ".zip";

                        /* target name */
                        String pathname = context.getApplicationContext().getFilesDir() + "/" + filename;

                        try (FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                            fos.write(data);
                        }
                        catch (Exception e){
                            Log.e(TAG, "failed to save file " + e);
                            // A save failure reports status -1 with no path and then onError(-3);
                            // the return stops the success report below.
                            if(mListener != null){
                                mListener.onFirmwareFetched(-1, null);
                                mListener.onError(-3);
                            }
                            return;
                        }

                        mListener.onFirmwareFetched(0, pathname);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed download only raises onError(-4) and never calls
                        // onFirmwareFetched.
                        Log.e(TAG, "failed with:" + error);
                        if(mListener != null) {
                            mListener.onError(-4);
                        }
                    }
                }, null);

        queue.add(firmwareRequest);
    }

    /**
     * Returns the cached list object itself, or null if no list has been fetched successfully.
     */
    public ArrayList<String> getCloudHardwares(){
        return  cloudHardwares;
    }

    public ArrayList<String> getCloudFirmwares(){
        return  cloudFirmwares;
    }
}
