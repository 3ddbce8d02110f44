/*
 * Contract the host supplies to ModelListFragment: parse and serialise the model list from the
 * streams the fragment opens, and react to a tap, a long press on a model or a tap on the add row.
 */
package lt.jallebex.karolis.totemandroid.activities.fragments;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import lt.jallebex.karolis.totemandroid.TotemModel;

public interface ModelListCallback {
    ArrayList<TotemModel> readModelList(InputStream modelIndexFile);
    void writeModelList(OutputStream modelIndexFile, ArrayList<TotemModel> data);

    void onModelClick(ModelListFragment list, TotemModel model);
    void onModelLongClick(ModelListFragment list, TotemModel model);
    void onModelAdd(ModelListFragment list);
}
