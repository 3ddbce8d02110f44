/*
 * Base list screen for TotemModels, where subclasses choose the input and output streams and
 * whether the add row appears. The host must call init before the view is created: init loads the
 * list through the callback and builds the adapter that onCreateView attaches. addModel and
 * removeModel change the shared list but do not redraw it, so refreshModelList must follow, and
 * saveModelList writes the list back through the callback. Row taps are routed to the callback,
 * with the add row sent to onModelAdd.
 */
package lt.jallebex.karolis.totemandroid.activities.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import lt.jallebex.karolis.totemandroid.R;
import lt.jallebex.karolis.totemandroid.TotemModel;

public abstract class ModelListFragment extends Fragment {

    public ModelListFragment() {
    }

    /**
     * Controls whether the adapter shows a trailing add row; subclasses return false to hide it.
     */
    public boolean isEditingEnabled() {
        return true;
    }

    private ListView mModelListView;
    private ModelListAdapter mModelListAdapter;
    protected abstract InputStream getModelFile(Activity activity) throws FileNotFoundException;
    protected abstract OutputStream setModelFile(Activity activity) throws FileNotFoundException;

    private ModelListCallback callback;
    private Activity activity;

    /**
     * The adapter's own list, so changes made through it appear after a refresh.
     */
    private ArrayList<TotemModel> getModelList() {
        return mModelListAdapter.data;
    }

    public void init(Activity act, ModelListCallback cb) {
        activity = act;
        callback = cb;
        ArrayList<TotemModel> models;
        try {
            // A missing file yields an empty list, and the stack trace is printed.
            models = callback.readModelList(getModelFile(act));
        } catch (FileNotFoundException e) {
            models = new ArrayList<>();
            e.printStackTrace();
        }
        mModelListAdapter = new ModelListAdapter(act, models, this.isEditingEnabled());
    }

    /**
     * Does nothing before init. Call refreshModelList afterwards to redraw.
     */
    public void addModel(TotemModel model) {
        if (mModelListAdapter != null)
            mModelListAdapter.data.add(model);
    }
    /**
     * ArrayList.remove(Object) drops only the first element equal to the model.
     */
    public void removeModel(TotemModel model) {
        if (mModelListAdapter != null)
            mModelListAdapter.data.remove(model);
    }
    public void refreshModelList() {
        if (mModelListAdapter != null)
            mModelListAdapter.notifyDataSetChanged();
    }
    public void scrollBottom() {
        // The last index is the add row when editing is enabled, otherwise the last model.
        if (mModelListView != null && mModelListAdapter != null)
            mModelListView.smoothScrollToPosition(mModelListAdapter.getCount()-1);
    }
    /**
     * Needs init first, because callback and activity are set there. If the output file cannot be
     * opened, nothing is written and the trace is printed.
     */
    public void saveModelList() {
        try {
            callback.writeModelList(setModelFile(activity), getModelList());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_model_list, container, false);

        TextView emptyView = v.findViewById(R.id.modelListEmptyView);
        mModelListView = v.findViewById(R.id.modelList);
        mModelListView.setAdapter(mModelListAdapter);
        mModelListView.setEmptyView(emptyView);
        mModelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position equal to the list size is the add row, which triggers onModelAdd
                // instead of a model lookup.
                if (i == getModelList().size()) {
                    callback.onModelAdd(ModelListFragment.this);
                } else {
                    callback.onModelClick(ModelListFragment.this, getModelList().get(i));
                }
            }
        });
        mModelListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Returning false leaves a long press on the add row unconsumed.
                if (i == getModelList().size()) return false;
                callback.onModelLongClick(ModelListFragment.this, getModelList().get(i));
                return true;
            }
        });
        return v;
    }
}
