/*
 * Keeps an in-memory catalog of firmware images stored in the "firmwares" folder under the app
 * files directory. A file is accepted only if its 44-byte header gives a length equal to the file
 * size and the expected magic value. The constructor scans that folder and, when the auto-sync
 * preference is on (it defaults to true), starts fetch against the stored server. fetch runs a
 * DownloadTask, sends start, progress and stop broadcasts, and rescans the folder when the task
 * finishes. mFetching allows only one sync at a time, and callers can then look images up by ID or
 * read their raw bytes.
 */
package lt.jallebex.karolis.totem.Firmware;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.system.OsConstants;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import lt.jallebex.karolis.totem.Baseboard.ID;
import lt.jallebex.karolis.totem.R;

public class FirmwareServer implements FirmwareServerInterface {

    private static final String TAG = FirmwareServer.class.getSimpleName();

    /**
     * Broadcast actions: START is sent once the task is launched, PROGRESS carries an int in
     * EXTRA_PROGRESS, and STOP carries the task result in EXTRA_RESULT.
     */
    public static final String ACTION_FWSYNC_START = "lt.jallebex.TotemAndroid.FirmwareServer.ACTION_FWSYNC_START";
    public static final String ACTION_FWSYNC_PROGRESS = "lt.jallebex.TotemAndroid.FirmwareServer.ACTION_FWSYNC_PROGRESS";
    public static final String ACTION_FWSYNC_EXTRA_PROGRESS = "lt.jallebex.TotemAndroid.FirmwareServer.ACTION_FWSYNC_EXTRA_PROGRESS";
    public static final String ACTION_FWSYNC_STOP = "lt.jallebex.TotemAndroid.FirmwareServer.ACTION_FWSYNC_STOP";
    public static final String ACTION_FWSYNC_EXTRA_RESULT = "lt.jallebex.TotemAndroid.FirmwareServer.ACTION_FWSYNC_EXTRA_RESULT";


    /* shared preferences file name */
    private static final String PREFS_FILE = "preferences";

    /**
     * magic value expected in a firmware image header
     */
    private static final int APP_MAGIC = 0x0d00d1e0;

    private Context context;
    private String mServerPath;
    /**
     * mFetching is true from fetch until the task finishes. mFetched becomes true after the first
     * sync whose result is 0 and is never reset afterwards.
     */
    private boolean mFetching = false;
    private boolean mFetched = false;
    private boolean mAutoFetch = false;

    /**
     * Rebuilt by each parseFileSystem call; holds at most one image per id byte sequence.
     */
    private List<FirmwareImage> firmwares = new ArrayList<>();

    public FirmwareServer(Context context) {

        // Only the application context is kept, so this object does not hold on to the caller's
        // own context.
        this.context = context.getApplicationContext();

        /* parse current filesystem for available firmwares */
        parseFileSystem();

        /* load settings and if enabled - sync with default server*/
        if(loadAutoSyncSetting()){
            // mServerPath was filled in by loadAutoSyncSetting just above.
            fetch(mServerPath);
        }
    }

    private static final String AUTO_FETCH_FIRMWARES = "autofetch_firmwares";
    private static final String AUTO_FETCH_SERVER = "autofetch_server";

    private void parseFileSystem(){
        // The list is cleared first so that removed files drop out; if the folder does not exist,
        // the list stays empty.
        firmwares.clear();
        File firmwareDir = new File(context.getFilesDir(), "firmwares");

        if(!firmwareDir.exists())
            return;

        /* for each file in directory */
        for(File entry : firmwareDir.listFiles()){

            /* parse firmware header */
            FirmwareImage image = parseFile(entry);
            if(image == null)
                continue;

            /* skip images whose id is already listed */
            FirmwareImage existing = null;
            for(FirmwareImage fw : firmwares){
               // Duplicates are detected on the raw id bytes. The first file in listFiles order
               // wins, and that order is not specified.
               if(Arrays.equals(fw.id.getBytes(), image.id.getBytes())) {
                   existing = fw;
                   break;
               }
            }

            if(existing != null)
                continue;

            /* else */
            firmwares.add(image);
        }
    }

    /**
     * Returns -EBUSY while a sync is already running; otherwise it returns 0 at once, and the
     * outcome arrives later only through the STOP broadcast.
     */
    public int fetch(final String server){

        if(mFetching)
            return (-OsConstants.EBUSY);

        /* set server parameter */
        mServerPath = server;

        /* now start background async task */
        mFetching = true;

        DownloadTask dTask = new DownloadTask(context, "firmwares");
        dTask.setOnFinish(new DownloadTaskResult() {

            @Override
            public void onTaskFinished(int result) {
                // The folder is rescanned before the STOP broadcast, so its receivers already see
                // the refreshed list.
                parseFileSystem();
                mFetching = false;

                Intent intent = new Intent()
                        .setAction(ACTION_FWSYNC_STOP)
                        .putExtra(ACTION_FWSYNC_EXTRA_RESULT, result);

                Log.d(TAG, "finished sync with [" + result + "]");
                context.sendBroadcast(intent);

                if(result == 0)
                    mFetched = true;
            }

            @Override
            public void onTaskProgress(int progress) {
                Intent intent = new Intent()
                        .setAction(ACTION_FWSYNC_PROGRESS)
                        .putExtra(ACTION_FWSYNC_EXTRA_PROGRESS, progress);

                context.sendBroadcast(intent);
                Log.d(TAG, "progressed sync with [" + progress + "]");
            }
        });

        /* call already set target server */
        dTask.execute(mServerPath);

        /* setup intent for start*/
        Intent intent = new Intent()
                .setAction(ACTION_FWSYNC_START);

        context.sendBroadcast(intent);
        return 0; /* no error */
    }

    @Override
    public List<FirmwareImage> getCurrentFirmwares(){
        return firmwares;
    }

    /**
     * Is requested firmware exist?
     *
     * @param id
     * @return
     */
    public FirmwareImage getFirmware(ID id){

       // Matches on class, subclass, product and device id and returns the first hit, or null if
       // nothing matches.
       for(FirmwareImage fw : firmwares){
            if(fw.id.getClassID() == id.getClassID() &&
               fw.id.getSubclassID() == id.getSubclassID() &&
               fw.id.getProductID() == id.getProductID() &&
               fw.id.getDeviceID() == id.getDeviceID()){
               return fw;
           }
        }

        return null;
    }

    /**
     * Rejects a file that cannot be opened, is shorter than 44 bytes, yields a short header read,
     * or fails the length or magic check. For example, a 1000-byte file whose header app_len is
     * 1000 and whose magic equals APP_MAGIC is accepted.
     */
    private FirmwareImage parseFile(File entry){

        FirmwareImage image;
        FileInputStream fis;

        try {
            fis = new FileInputStream(entry);
        }
        catch (FileNotFoundException fnfe){
            Log.e(TAG, "File not found exception " + entry);
            return null;
        }

        int total = 0;
        try {
            // Right after opening, available() gives the whole file size; if it throws, total
            // stays 0 and the size check below rejects the file.
            total = fis.available();
        }
        catch(IOException ioe){
            Log.d(TAG, "failed to get available() bytes");
        }

        /* header is 44 bytes long */
        if(total < 44)
            return null;

        byte[] buffer = new byte[44];
        try {
            if (fis.read(buffer, 0, 44) != 44)
                return null;
        }
        catch(IOException ioe){
            Log.e(TAG, "failed to read header");
        }

        /* parse */
        image = new FirmwareImage(buffer, 0, entry);

        /* check firmware length */
        if(image.app_len != total)
            return null;

        /* check firmware magic */
        if(image.magic != APP_MAGIC)
            return null;

        /* else ok*/
        return image;
    }

    public byte[] getBytes(FirmwareImage image){

        InputStream is;

        try {
            is = new FileInputStream(new File(image.resourcePath));
        }
        catch(FileNotFoundException fnfe){
            Log.e(TAG,"file not found excep =" + image.resourcePath );
            return null;
        }

        // The buffer size comes from the header, which parseFile already matched to the file size;
        // a single read fills it, and the method returns null if the file cannot be opened or the
        // read throws.
        byte[] rawImageBytes = new byte[image.app_len];

        int readLen = 0;
        try {
            readLen = is.read(rawImageBytes, 0, image.app_len);
        }
        catch (IOException ioe){
            Log.e(TAG,"failed to readAll" + ioe.getMessage());
            return null;
        }

        if(readLen != image.app_len)
            Log.d(TAG, "Warning: amount of read bytes and app_len mismatches=" + readLen + ",total="+ image.app_len);

        return rawImageBytes;
    }

    /********************************* firmware auto fetch settings *********************/

    private boolean loadAutoSyncSetting(){

        boolean autoRefresh;
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

        // An unset preference counts as enabled, so the first run syncs automatically.
        autoRefresh = settings.getBoolean(AUTO_FETCH_FIRMWARES, true);
        // The stored server address is loaded here too, and a built-in default is used when none
        // has been saved.
        mServerPath = settings.getString(AUTO_FETCH_SERVER, "https://updates.example");
        mAutoFetch = autoRefresh;

        /* as live query of server is async - do not return fetching state here
         * instead - caller will decide what to do.
         * return current SETTINGS state
         */

        Log.d(TAG,"load AUTOSYNCSETTINGS = " + mServerPath + " " + autoRefresh);
        return autoRefresh;
    }

    public void setAutoSync(boolean autoSync){
        String preference_file_key;

        // When the value is unchanged, nothing is stored and no sync is started.
        if( mAutoFetch == autoSync) {
            mAutoFetch = autoSync;
            return;
        }

        /* Store this data to the sharedPreferences save */
        preference_file_key = context.getString(R.string.preference_file_key);
        SharedPreferences sharedPref = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Only the on/off flag is written here; the server path is never saved by this class.
        editor.putBoolean(AUTO_FETCH_FIRMWARES, autoSync);
        editor.apply();

        // Any change starts a sync with the current server, and an -EBUSY result from fetch is
        // ignored.
        fetch(mServerPath);

        mAutoFetch = autoSync;
    }

    public boolean isAutoSyncEnabled(){
        return mAutoFetch;
    }

    /**
     * Reports whether any sync has finished with result 0 since construction, not current
     * connectivity.
     */
    public boolean isOnline(){

        return mFetched;
    }

    public String getFWAddress(){
        return mServerPath;
    }
}
