/*
 * Base activity that keeps state shared by its subclasses in static fields: the favorite board
 * list and tutorial flag loaded from shared preferences, the bound TotemService, and a model.
 * Binding uses a private connection that first stores the service, then forwards each event to the
 * connection a subclass passed to bindToService. loadSettings must run before the favorite methods
 * are used. Changes to favorites are persisted only by saveSettings.
 */
package lt.jallebex.karolis.totemandroid.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import lt.jallebex.karolis.totem.TotemService;
import lt.jallebex.karolis.totemandroid.TotemModel;

public class ParentCompatActivity extends AppCompatActivity {
    private static final String TAG = ParentCompatActivity.class.getSimpleName();

    static final String SHOW_TUTORIAL = "showTutorial2";
    static final String PREFS_FILE = "preferences";
    static final String EXTRA_MODEL_EDIT_ENABLED = "EXTRA_MODEL_EDIT_ENABLED";
    static final String EXTRA_MODEL_EDIT_NAME = "EXTRA_MODEL_EDIT_NAME";
    static final String EXTRA_MODEL_NEW = "EXTRA_MODEL_NEW";

    static boolean mAutoConnect;
    static boolean mShowTutorial;
    static String mAutoConnectName;
    static ArrayList<String> mFavorites;

    /**
     * Subclass connection that receives the forwarded events; set by bindToService and null until
     * then.
     */
    ServiceConnection serviceConnection;

    protected static TotemService mTotemService;

    private final ServiceConnection mTotemConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder rawBinder) {
            // Stored statically, so all activities built on this base see the same service
            // instance.
            mTotemService = ((TotemService.LocalBinder) rawBinder).getService();
            if (mTotemService == null) {
                Log.e(TAG, "Failed to connect to totemService");
                return;
            }

            // Forward to the connection passed to bindToService
            if (serviceConnection != null) {
                serviceConnection.onServiceConnected(className, rawBinder);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (serviceConnection != null) {
                serviceConnection.onServiceDisconnected(className);

            }

            // Cleared only after the forwarded disconnect callback has run.
            mTotemService = null;
        }
        };
    public static TotemModel myModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An activity started without a model closes at once. finish does not return, so the
        // orientation below is still set.
        if (myModel == null) {
            Log.e(TAG,"Model is not set!");
            finish();
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Load global settings from persistent storage
     */
    void loadSettings() {

        SharedPreferences settings = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        Gson gson = new GsonBuilder().create();

        try {
            Type listType = new TypeToken<ArrayList<String>>(){}.getType();
            // Favorites are stored as a JSON array string. The empty default parses to null, which
            // the check below replaces with an empty list.
            mFavorites = gson.fromJson(settings.getString("favoritedBoards",""),listType);
        }
        catch (Exception e) {
            Log.e(TAG,"failed to load favorited boards list",e);
        }

        if (mFavorites == null)
            mFavorites = new ArrayList<>();

        // Defaults to true; saveSettings never writes this flag.
        mShowTutorial = settings.getBoolean(SHOW_TUTORIAL, true);
    }

    /**
     * Save global settings to persistent storage.
     */
    void saveSettings() {

        SharedPreferences settings = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        Gson gson = new GsonBuilder().create();
        editor.putString("favoritedBoards",gson.toJson(mFavorites));

        // apply writes in the background, while clearSettings uses commit, which blocks until the
        // write is done.
        editor.apply();
    }

    void clearSettings() {
        SharedPreferences settings = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
        Log.d(TAG, "cleared settings");

    }

    /**
     * sc is kept so that connection events are forwarded to it; BIND_AUTO_CREATE starts the
     * service if it is not running.
     */
    void bindToService(ServiceConnection sc) {
        serviceConnection = sc;
        Intent intent = new Intent(this, TotemService.class);

        if (!bindService(intent, mTotemConnection, Context.BIND_AUTO_CREATE)) {
            Log.e(TAG,"Failed to bind to totemservice");
        }
    }

    void unbindService() {
        unbindService(mTotemConnection);
    }

    public boolean isBoardFavorites(String addr) {
        // Requires loadSettings to have run, since mFavorites is null until then.
        if (mFavorites.contains(addr))
            return true;
        else
            return false;
    }

    public void addFavorite(String addr) {
        // Duplicates are not checked, and delFavorite removes only the first match.
        mFavorites.add(addr);
    }

    public void delFavorite(String addr) {
        mFavorites.remove(addr);
    }
}
