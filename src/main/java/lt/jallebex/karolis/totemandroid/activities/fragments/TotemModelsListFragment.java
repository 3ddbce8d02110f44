/*
 * Read-only model list loaded from the bundled raw resource defaultmodels. It has no add row,
 * because isEditingEnabled returns false. Saving writes to the app-private file
 * defaultmodels.json, while loading always reads the raw resource.
 */
package lt.jallebex.karolis.totemandroid.activities.fragments;

import android.app.Activity;
import android.content.Context;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import lt.jallebex.karolis.totemandroid.R;

/**
 * Read-only model list backed by the bundled default models.
 */
public class TotemModelsListFragment extends ModelListFragment {
    public TotemModelsListFragment() {
        // Required empty public constructor
    }

    @Override
    protected InputStream getModelFile(Activity activity) throws FileNotFoundException {
        return activity.getResources().openRawResource(R.raw.defaultmodels);
    }

    @Override
    protected OutputStream setModelFile(Activity activity) throws FileNotFoundException {
        // Opening in MODE_PRIVATE replaces the file's previous contents on every save.
        return activity.openFileOutput("defaultmodels.json", Context.MODE_PRIVATE);
    }

    @Override
    public boolean isEditingEnabled() {
        // Without the add row, the adapter's count equals the number of models, and every tapped
        // position maps to a model.
        return false;
    }
}
