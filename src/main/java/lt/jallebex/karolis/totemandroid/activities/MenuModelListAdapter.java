/*
 * Drives a two-page view pager of model lists and turns list gestures into actions on models. Both
 * fragments are built once and handed to the pager. One of them, picked once by its editing flag,
 * receives every added, duplicated, imported or removed model and is saved after each change.
 * Editing runs in a separate activity that gets its model through a static field. One shared
 * document launcher handles both import and export, and tells them apart by whether intentModel is
 * set. Subclasses supply message display and page switching.
 */
package lt.jallebex.karolis.totemandroid.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lt.jallebex.karolis.totemandroid.R;
import lt.jallebex.karolis.totemandroid.TotemModel;
import lt.jallebex.karolis.totemandroid.activities.fragments.CustomModelListFragment;
import lt.jallebex.karolis.totemandroid.activities.fragments.ModelListCallback;
import lt.jallebex.karolis.totemandroid.activities.fragments.ModelListFragment;
import lt.jallebex.karolis.totemandroid.activities.fragments.TotemModelsListFragment;

public abstract class MenuModelListAdapter extends FragmentStateAdapter implements ModelListCallback {
    /**
     * Fixed-size list of pager pages; its order sets the page indexes used by createFragment and
     * passed to goToPage.
     */
    private List<ModelListFragment> fragmentList = Arrays.asList(
            new TotemModelsListFragment(),
            new CustomModelListFragment());
    /**
     * Evaluated once at construction: index 0 if the first fragment reports editing enabled,
     * otherwise index 1. Every add, remove and save in this class goes to this fragment only.
     */
    private ModelListFragment editListFragment = fragmentList.get(
            (fragmentList.get(0).isEditingEnabled()) ? 0 : 1);
    /**
     * Model waiting to be exported: set by saveModelFile and reset to null by
     * activityResultCreateDocument. While it is null, the next document result is handled as an
     * import.
     */
    private TotemModel intentModel = null;


    /**
     * Intent extra keys for the editor; ParentCompatActivity declares the same strings.
     */
    private final static String EXTRA_MODEL_EDIT_ENABLED = "EXTRA_MODEL_EDIT_ENABLED";
    private final static String EXTRA_MODEL_EDIT_NAME = "EXTRA_MODEL_EDIT_NAME";
    private final static String EXTRA_MODEL_NEW = "EXTRA_MODEL_NEW";

    private ActivityResultLauncher<Intent> editorActivityLauncher;
    private ActivityResultLauncher<Intent> documentLauncher;

    protected abstract void showMessage(String message);
    protected abstract void goToPage(int pageIndex);

    public MenuModelListAdapter(FragmentActivity activity) {
        super(activity);

        // Initialize all fragments for view pager
        for (ModelListFragment fragment: fragmentList) {
            // Each fragment gets the host activity and this adapter as its ModelListCallback.
            fragment.init(activity, this);
        }

        // registerForActivityResult must be called before the activity is started, so this adapter
        // has to be built during the activity's setup.
        editorActivityLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_CANCELED) {
                            // Cancelling removes whichever model launchEditor handed over, new or
                            // existing, from the edit list and clears the static reference. For a
                            // model made by onModelAdd, this drops the empty placeholder.
                            editListFragment.removeModel(editorActivity.myModel);
                            editorActivity.myModel = null;
                        } else if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent intent = result.getData();
                            if (intent != null) {
                                // The editor can request a copy through duplicate_model; the copy
                                // is taken from the model object as it stands after editing.
                                boolean bDuplicateModel = intent.getBooleanExtra("duplicate_model", false);

                                if (bDuplicateModel) {
                                    duplicateModel(editorActivity.myModel);
                                }
                            }
                        }

                        // Runs for every result code, not only OK and CANCELED.
                        editListFragment.saveModelList();
                        editListFragment.refreshModelList();
                    }
                });

        documentLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() != Activity.RESULT_OK)
                            return;

                        // Both pickers share this launcher: saveModelFile sets intentModel, and
                        // openModelFile leaves it null.
                        if (intentModel == null) {
                            activityResultOpenDocument(activity, result.getData());
                        } else {
                            activityResultCreateDocument(activity, result.getData());
                        }
                    }
                });
    }

    /**
     * Persists only the edit fragment's list; the other page is never saved from here.
     */
    public void saveModels() {
        editListFragment.saveModelList();
    }

    @Override
    public Fragment createFragment(int position) {
        // Returns the pre-built instance rather than a new one, so each page keeps the setup done
        // by init.
        return fragmentList.get(position);
    }

    @Override
    public int getItemCount() {
        return fragmentList.size();
    }

    @Override
    public void onModelAdd(ModelListFragment fragment) {
        // The new model, built from two empty strings, joins the list before the editor opens. A
        // cancel therefore has to remove it again, which the editor result callback does.
        TotemModel newModel = new TotemModel("", "");

        editListFragment.addModel(newModel);
        // A new model is fully editable, name included, and flagged as new.
        launchEditor(fragment.getActivity(), newModel, true, true, true);
    }

    @Override
    public void onModelClick(ModelListFragment fragment, TotemModel model) {
        // A clicked model keeps its name locked; model editing follows the page's editing flag.
        launchEditor(fragment.getActivity(), model, fragment.isEditingEnabled(), false, false);
    }

    @Override
    public void onModelLongClick(ModelListFragment fragment, TotemModel model) {
        showMenu(fragment.getActivity(), model, fragment.isEditingEnabled());
    }

    /**
     * Parses the whole stream as a JSON array of models. Any exception, malformed JSON included,
     * yields null instead of being thrown. The stream is closed in every case, so callers cannot
     * reuse it.
     */
    @Override
    public ArrayList<TotemModel> readModelList(InputStream streamModelList) {
        try {
            Gson gson = new Gson();

            // Open file
            Type arrayListType = new TypeToken<ArrayList<TotemModel>>(){}.getType();
            JsonReader jsonreader = new JsonReader(new InputStreamReader(streamModelList));
            ArrayList<TotemModel> modelList = gson.fromJson(jsonreader, arrayListType);
            return modelList;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (streamModelList != null) {
                    streamModelList.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * getBytes uses the platform default charset. Errors are logged, not rethrown, and the stream
     * is closed even after a failure.
     */
    @Override
    public void writeModelList(OutputStream streamModelList, ArrayList<TotemModel> modelList) {
        try {
            Gson gson = new Gson();

            // Save
            streamModelList.write(gson.toJson(modelList).getBytes());

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (streamModelList != null) {
                    streamModelList.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public void launchEditor(Activity activity, TotemModel model,
                             boolean allowEditingModel,
                             boolean allowEditingName,
                             boolean isNewModel) {

        // The model is passed through a static field rather than the intent. The result callback
        // reads the same field, so only one editing session is tracked at a time.
        editorActivity.myModel = model;
        Intent intent = new Intent(activity, editorActivity.class);
        intent.putExtra(EXTRA_MODEL_EDIT_ENABLED, allowEditingModel);
        intent.putExtra(EXTRA_MODEL_EDIT_NAME, allowEditingName);
        intent.putExtra(EXTRA_MODEL_NEW, isNewModel);
        editorActivityLauncher.launch(intent);
    }

    public void showMenu(Activity activity, TotemModel model, boolean allowEditing) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(activity);
        bottomSheetDialog.setContentView(R.layout.activity_menu_bottom_sheet);
        // All menu entries share one listener; with no model, all of them except open are greyed
        // out.
        int[] ids = {
                R.id.menu_open,
                R.id.menu_save,
                R.id.menu_share,
                R.id.menu_duplicate,
                R.id.menu_edit,
                R.id.menu_remove};
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen action runs first, then the sheet is dismissed, whichever entry was
                // tapped.
                if (v.getId() == R.id.menu_open) {
                    openModelFile();
                } else if (v.getId() == R.id.menu_save) {
                    saveModelFile(model);
                } else if (v.getId() == R.id.menu_share) {
                    shareModelFile(activity, model);
                } else if (v.getId() == R.id.menu_duplicate) {
                    duplicateModel(model);
                } else if (v.getId() == R.id.menu_edit) {
                    editModel(activity, model);
                } else if (v.getId() == R.id.menu_remove) {
                    removeModel(model);
                }

                bottomSheetDialog.dismiss();
            }
        };

        ImageView modelIcon = bottomSheetDialog.findViewById(R.id.menu_model_icon);
        TextView modeLabel = bottomSheetDialog.findViewById(R.id.menu_model_name_label);
        if (model != null) {
            modeLabel.setText(model.getName());
            // Convert icon resource name to drawable identifier
            int resource = getIconResource(activity, model.getIcon());
            // 0 means the icon name is null or no drawable matches; the icon view is then left
            // unchanged.
            if (resource != 0) {
                modelIcon.setImageResource(resource);
            }
        }

        // Link menu listener
        for (int id: ids) {
            bottomSheetDialog.findViewById(id).setOnClickListener(listener);
        }

        // With no model, only importing applies: every entry is disabled and dimmed to 30% alpha,
        // then open is restored to full.
        if (model == null) {
            // Disable everything except open button
            for (int id: ids) {
                bottomSheetDialog.findViewById(id).setEnabled(false);
                bottomSheetDialog.findViewById(id).setAlpha(0.3f);
            }

            bottomSheetDialog.findViewById(R.id.menu_open).setEnabled(true);
            bottomSheetDialog.findViewById(R.id.menu_open).setAlpha(1);

        } else if (!allowEditing) {
            // Disable only edit and remove
            bottomSheetDialog.findViewById(R.id.menu_edit).setEnabled(false);
            bottomSheetDialog.findViewById(R.id.menu_remove).setEnabled(false);
            bottomSheetDialog.findViewById(R.id.menu_edit).setAlpha(0.3f);
            bottomSheetDialog.findViewById(R.id.menu_remove).setAlpha(0.3f);

            // Changes the tint mode of the remove entry's frame as part of its disabled look.
            bottomSheetDialog.findViewById(R.id.menu_remove_frame).setBackgroundTintMode(
                    PorterDuff.Mode.SRC_IN);
        }

        bottomSheetDialog.show();
    }

    private void openModelFile() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/json");

        // A save picker cancelled earlier leaves its model here; this result is an "open".
        intentModel = null;

        documentLauncher.launch(intent);
    }

    private void saveModelFile(TotemModel model) {
        // Every character other than ASCII letters, digits, dot and hyphen becomes an underscore,
        // e.g. "My Model #1" gives "My_Model__1".
        String newFileName = model.getName().replaceAll("[^a-zA-Z0-9\\.\\-]", "_");
        // The .json suffix is appended only below Android 7.0 (API 24).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            newFileName += ".json";
        }

        // Prepare intent
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/json");
        intent.putExtra(Intent.EXTRA_TITLE, newFileName);

        // Set model to write
        intentModel = model;

        // Launch intent
        documentLauncher.launch(intent);
    }

    private void shareModelFile(Activity activity, TotemModel model) {
        try {
            Gson gson = new Gson();
            String newFileName = model.getName().replaceAll("[^a-zA-Z0-9\\.\\-]", "_");

            // Prepare temp dir
            File directory = new File(activity.getCacheDir(), "shared_models");
            directory.mkdirs();

            // Open file
            File file = new File(directory, newFileName + ".json");
            // Models whose sanitized names match use the same cache file, so the most recent share
            // replaces the earlier one.
            file.delete();
            FileOutputStream outputStream = new FileOutputStream(file);

            // Write
            outputStream.write(gson.toJson(model,TotemModel.class).getBytes());

            // Close stream
            outputStream.close();

            // Obtain URI
            Uri uri = FileProvider.getUriForFile(
                    activity,
                    "lt.jallebex.karolis.totemandroid.provider",
                    file);

            // Share
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("application/json");
            // Read and write on the URI are granted first for the provider authority string, then
            // for each package that resolves the chooser intent.
            activity.grantUriPermission(
                    "lt.jallebex.karolis.totemandroid.provider",
                    uri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent chooser = Intent.createChooser(intent, "Share File");
            List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(
                    chooser,
                    PackageManager.MATCH_DEFAULT_ONLY);

            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                activity.grantUriPermission(
                        packageName,
                        uri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // Launch intent to request sharing
            activity.startActivity(chooser);

        } catch (Exception e) {
            // Failures are only logged; unlike export and import, no message is shown.
            e.printStackTrace();
        }
    }

    /**
     * A JSON round trip makes the copy, so it shares no serialized state with the original and
     * editing one leaves the other unchanged.
     */
    private void duplicateModel(TotemModel model) {
        Gson gson = new Gson();

        // Create a clone by serializing and deserializing
        TotemModel newModel = gson.fromJson(
                gson.toJson(model, TotemModel.class),
                TotemModel.class);
        // Add to the edit list
        editListFragment.addModel(newModel);
        // Open custom models tab
        goToPage(fragmentList.indexOf(editListFragment));
        // Refresh comes after the page switch and before scrollBottom, so the scroll acts on a
        // list that already holds the copy.
        editListFragment.refreshModelList();
        // Scroll to the new model and save models
        editListFragment.scrollBottom();
        editListFragment.saveModelList();
    }

    private void editModel(Activity activity, TotemModel model) {
        // Editing from the menu unlocks both model and name, unlike a plain click.
        launchEditor(activity, model, true, true, false);
    }

    private void removeModel(TotemModel model) {
        // Remove, refresh, then save, so the stored list matches the shown one after each removal.
        editListFragment.removeModel(model);
        editListFragment.refreshModelList();
        editListFragment.saveModelList();
    }

    private void activityResultCreateDocument(Activity activity, Intent resultData) {
        try {
            Gson gson = new Gson();
            // Get URI for selected destination
            Uri uri = resultData.getData();
            // Request direct access to file from content resolver
            ContentResolver contentResolver = activity.getContentResolver();
            // Any failure from here on, such as a missing stream or cursor, lands in the catch and
            // is reported as an export failure.
            OutputStream outputStream = contentResolver.openOutputStream(uri);
            // Store model in json format
            outputStream.write(gson.toJson(intentModel, TotemModel.class).getBytes());
            // Clean up
            outputStream.close();
            // Request a file name
            Cursor returnCursor =
                    contentResolver.query(uri, null, null, null, null);
            // The name shown comes from the provider, so it is the name the user chose in the
            // picker, which can differ from the suggested title.
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            returnCursor.moveToFirst();
            showMessage("File " + returnCursor.getString(nameIndex) + " created");

        } catch (Exception e) {
            e.printStackTrace();
            showMessage("Export failed. Error: " + e.getMessage());
        }
        // Cleared after success and failure alike, so the next document result counts as an import
        // unless saveModelFile runs again.
        intentModel = null;
    }
    // Handle result of requesting access to open to an existing file
    public void activityResultOpenDocument(Activity activity, Intent resultData) {
        try {
            Gson gson = new Gson();
            // Obtain URI
            Uri uri = resultData.getData();
            // Open file
            ContentResolver contentResolver = activity.getContentResolver();
            InputStream is = contentResolver.openInputStream(uri);
            // Read file and parse it from json and directly read model
            JsonReader jsonreader = new JsonReader(new InputStreamReader(is));
            // The file must hold one model object, not the array that readModelList expects. A
            // null result, as from an empty file, takes the load-failed branch below.
            TotemModel model = gson.fromJson(jsonreader, TotemModel.class);
            // Clean up
            is.close();

            if (model == null) {
                // Request a file name
                Cursor returnCursor =
                        contentResolver.query(uri, null, null, null, null);
                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                returnCursor.moveToFirst();
                showMessage("File " + returnCursor.getString(nameIndex) + " load failed");

            } else {
                // Add to the edit list
                editListFragment.addModel(model);
                // Open custom models tab
                goToPage(fragmentList.indexOf(editListFragment));
                editListFragment.refreshModelList();
                // Scroll to the new model
                editListFragment.scrollBottom();
                // Save models
                editListFragment.saveModelList();
                showMessage("Model " + model.getName() + " added");
            }
        } catch (JsonParseException e) {
            // Malformed JSON gets its own message; any other error shows the exception text.
            showMessage("Selected file is broken of invalid");

        }  catch (Exception e) {
            e.printStackTrace();
            showMessage("Import failed. Error: " + e.getMessage());
        }
    }

    /**
     * Looks up a drawable by resource name in the app's own package. Returns 0 for a null name or
     * when getIdentifier finds no match.
     */
    private int getIconResource(ContextWrapper context, String resourceName) {
        if (resourceName == null) {
            return 0;
        }

        // Convert icon resource name to drawable identifier
        return context.getResources().getIdentifier(
                resourceName,
                "drawable",
                context.getPackageName());
    }
}
