/*
 * Editable model list stored in the app-private file models.json, which ModelListFragment reads in
 * init and overwrites in saveModelList.
 */
package lt.jallebex.karolis.totemandroid.activities.fragments;

import android.app.Activity;
import android.content.Context;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Model list backed by the user's own models file.
 */
public class CustomModelListFragment extends ModelListFragment {

    public CustomModelListFragment() {
        // Required empty public constructor
    }

    @Override
    protected InputStream getModelFile(Activity activity) throws FileNotFoundException {
        // If the file does not exist yet, openFileInput throws FileNotFoundException, which init
        // catches by starting with an empty list.
        return activity.openFileInput("models.json");
    }

    @Override
    protected OutputStream setModelFile(Activity activity) throws FileNotFoundException {
        // MODE_PRIVATE replaces any existing file contents rather than appending.
        return activity.openFileOutput("models.json", Context.MODE_PRIVATE);
    }

}
