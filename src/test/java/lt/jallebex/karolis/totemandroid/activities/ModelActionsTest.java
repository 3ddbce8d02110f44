/*
 * Tests the actions on a model's long-press sheet in MenuActivity under Robolectric. Each test
 * launches the menu through Screens, long-presses a row, taps one action and, where a document
 * picker would answer, takes the started intent and sends back a FileProvider content URI for a
 * file written under the cache directory. Results are read from the Custom tab's rows, the
 * ViewPager2 page, models.json in the files directory and the texts in the window. The reflective
 * cache clear runs before every test so that FileProvider does not reuse roots from an earlier
 * test's folders.
 */
package lt.jallebex.karolis.totemandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.Scanner;

import lt.jallebex.karolis.totemandroid.AppHarness;
import lt.jallebex.karolis.totemandroid.R;
import lt.jallebex.karolis.totemandroid.activities.fragments.CustomModelListFragment;
import lt.jallebex.karolis.totemandroid.activities.fragments.TotemModelsListFragment;

@RunWith(RobolectricTestRunner.class)
public class ModelActionsTest {
    /**
     * Authority given to FileProvider.getUriForFile, and expected as the host of the URI that
     * share hands out.
     */
    private static final String AUTHORITY = "lt.jallebex.karolis.totemandroid.provider";
    /**
     * A minimal model with no widgets, used both as a document to open and as the seeded contents
     * of models.json.
     */
    private static final String ROVER = "{\"name\":\"Rover\",\"icon\":\"model_icon_arm\","
            + "\"id\":\"0b6e4c1a-2f3d-4e5f-8a9b-000000000001\",\"widgets\":[]}";

    /** Each test has its own data folder, while FileProvider keeps the folders of one process. */
    @Before
    public void clearFileProviderRoots() throws Exception {
        // The field is private and static, so it is reached by reflection and read with get(null).
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** A document as a document picker hands it back (a new one empty): a content URI of a provider. */
    private static Uri document(Activity activity, String name, String text) throws Exception {
        // The file goes under cache/shared_models, the same folder the share test expects the
        // app's own file in, so the provider can map it to a content URI.
        File file = new File(activity.getCacheDir(), "shared_models/" + name);
        // An empty text leaves an empty file, as a newly created document is.
        Screens.write(file, text);
        return FileProvider.getUriForFile(activity, AUTHORITY, file);
    }

    private static String read(Activity activity, Uri uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            // The \A delimiter makes the first token the whole stream; next() throws on an empty
            // stream.
            return new Scanner(in).useDelimiter("\\A").next();
        }
    }

    /** Long-presses a model and touches one action of its sheet. */
    private static void action(ListView list, int position, int id) {
        Screens.longPress(list, position);
        // The long press has already idled the looper, so the sheet it opened is the latest
        // dialog.
        Dialog sheet = ShadowDialog.getLatestDialog();
        Screens.click(sheet.findViewById(id));
    }

    private static void pickedDocument(MenuActivity menu, String action, Uri uri) {
        // getNextStartedActivity consumes the request, so each picker request can be answered only
        // once.
        Intent asked = shadowOf(menu).getNextStartedActivity();
        assertEquals(action, asked.getAction());
        assertEquals("application/json", asked.getType());
        // Answers as a picker would, with RESULT_OK and the chosen URI as data; the 100 ms idle
        // that follows lets the app finish handling it.
        shadowOf(menu).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
        AppHarness.idle(100);
    }

    private static String shown(Activity activity) {
        // All texts of the window's view tree are joined into one string so that a message shown
        // anywhere can be found with contains.
        return AppHarness.texts(activity.getWindow().getDecorView()).toString();
    }

    @Test
    public void openImportsDocumentIntoCustom() throws Exception {
        MenuActivity menu = Screens.launchMenu().get();
        // A save whose picker was cancelled leaves nothing for the open that follows.
        action(Screens.list(menu, TotemModelsListFragment.class), 0, R.id.menu_save);
        // Consuming the cancelled save request leaves the open request as the next started
        // activity for pickedDocument.
        shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        action(Screens.list(menu, TotemModelsListFragment.class), 0, R.id.menu_open);
        pickedDocument(menu, Intent.ACTION_OPEN_DOCUMENT, document(menu, "rover.json", ROVER));

        // The imported model is placed before the trailing add row.
        assertEquals(Arrays.asList("Rover", "Add new model"),
                Screens.rows(Screens.list(menu, CustomModelListFragment.class)));
        // Page 1 of the pager is the Custom tab, so the import also switches to it.
        assertEquals(1, ((ViewPager2) menu.findViewById(R.id.menuModelViewPager)).getCurrentItem());
        assertTrue(Screens.read(Screens.filesDir("models.json")).contains("\"name\":\"Rover\""));
        assertTrue(shown(menu).contains("Model Rover added"));
    }

    @Test
    public void brokenFileGivesMessageAndAddsNothing() throws Exception {
        MenuActivity menu = Screens.launchMenu().get();
        action(Screens.list(menu, TotemModelsListFragment.class), 0, R.id.menu_open);
        // Truncated JSON, with the array and object never closed, must be rejected whole.
        pickedDocument(menu, Intent.ACTION_OPEN_DOCUMENT, document(menu, "half.json", "{\"name\":\"Half\",\"widgets\":["));

        assertEquals(Arrays.asList("Add new model"), Screens.rows(Screens.list(menu, CustomModelListFragment.class)));
        // Not even an empty list is written when the import fails.
        assertFalse(Screens.filesDir("models.json").exists());
        assertTrue(shown(menu).contains("Selected file is broken of invalid"));
    }

    @Test
    public void saveWritesModelToCreatedDocument() throws Exception {
        MenuActivity menu = Screens.launchMenu().get();
        action(Screens.list(menu, TotemModelsListFragment.class), 0, R.id.menu_save);
        // Peek leaves the request for pickedDocument to take; the suggested title is the first
        // Totem model's name.
        Intent asked = shadowOf(menu).peekNextStartedActivity();
        assertEquals("Car", asked.getStringExtra(Intent.EXTRA_TITLE));
        // A name other than the suggested title shows that the message reports the document
        // actually picked.
        Uri uri = document(menu, "Car-export.json", "");
        pickedDocument(menu, Intent.ACTION_CREATE_DOCUMENT, uri);

        String saved = read(menu, uri);
        assertTrue(saved.contains("\"name\":\"Car\""));
        // A joystick widget in the saved text shows that the whole model was written, not only its
        // name.
        assertTrue(saved.contains("TotemWidgetJoystick"));
        assertTrue(shown(menu).contains("File Car-export.json created"));
    }

    @Test
    public void shareOffersModelFileThroughFileProvider() throws Exception {
        MenuActivity menu = Screens.launchMenu().get();
        action(Screens.list(menu, TotemModelsListFragment.class), 0, R.id.menu_share);

        Intent chooser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/json", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The app writes the model to cache/shared_models/<name>.json and shares it through the
        // same provider.
        assertEquals("content://" + AUTHORITY + "/shared_models/Car.json", uri.toString());
        String shared = read(menu, uri);
        // The bytes read through the provider must match the cache file byte for byte.
        assertEquals(Screens.read(new File(menu.getCacheDir(), "shared_models/Car.json")), shared);
        assertTrue(shared.contains("\"name\":\"Car\""));
    }

    @Test
    public void duplicateCopiesTotemModelIntoCustom() throws Exception {
        MenuActivity menu = Screens.launchMenu().get();
        action(Screens.list(menu, TotemModelsListFragment.class), 0, R.id.menu_duplicate);

        // The copy keeps the name of the Totem model it came from.
        assertEquals(Arrays.asList("Car", "Add new model"),
                Screens.rows(Screens.list(menu, CustomModelListFragment.class)));
        assertEquals(1, ((ViewPager2) menu.findViewById(R.id.menuModelViewPager)).getCurrentItem());
        assertTrue(Screens.read(Screens.filesDir("models.json")).contains("TotemWidgetJoystick"));
    }

    @Test
    public void editRenamesCustomModel() throws Exception {
        // Seeded before launch so that the Custom list loads Rover.
        Screens.write(Screens.filesDir("models.json"), "[" + ROVER + "]");
        MenuActivity menu = Screens.launchMenu().get();
        ListView custom = Screens.list(menu, CustomModelListFragment.class);
        action(custom, 0, R.id.menu_edit);
        ActivityController<editorActivity> editor = Screens.next(menu, editorActivity.class);
        assertTrue(editor.get().isEditMode);
        // The editor asks for a name in an alert dialog whose view is the EditText.
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(name).getView()).setText("Tank");
        Screens.click(name.getButton(DialogInterface.BUTTON_POSITIVE));
        // Finishing resumes the menu, after which the same ListView shows the renamed row.
        Screens.finish(editor, menu);

        assertEquals(Arrays.asList("Tank", "Add new model"), Screens.rows(custom));
        assertTrue(Screens.read(Screens.filesDir("models.json")).contains("\"name\":\"Tank\""));
    }

    @Test
    public void removeDeletesCustomModel() throws Exception {
        Screens.write(Screens.filesDir("models.json"), "[" + ROVER + "]");
        MenuActivity menu = Screens.launchMenu().get();
        ListView custom = Screens.list(menu, CustomModelListFragment.class);
        action(custom, 0, R.id.menu_remove);

        assertEquals(Arrays.asList("Add new model"), Screens.rows(custom));
        // Removing the last model leaves an empty array in the file rather than deleting it.
        assertEquals("[]", Screens.read(Screens.filesDir("models.json")));
    }

    @Test
    public void openWithAddsModelWithoutTutorial() throws Exception {
        // The tutorial preference is left unset here, unlike in Screens.launchMenu, so the later
        // null check shows that opening a file starts no tutorial.
        AppHarness.prepare();
        // A plain activity serves only as a context for writing the document before MenuActivity
        // exists.
        Activity any = Robolectric.buildActivity(Activity.class).get();
        Intent view = new Intent(Intent.ACTION_VIEW, document(any, "rover.json", ROVER))
                .setClassName(any, MenuActivity.class.getName());
        // The VIEW intent is MenuActivity's launch intent; setup takes it through create, start
        // and resume.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, view).setup().get();
        AppHarness.idle(100);

        assertEquals(Arrays.asList("Rover", "Add new model"),
                Screens.rows(Screens.list(menu, CustomModelListFragment.class)));
        assertTrue(Screens.read(Screens.filesDir("models.json")).contains("\"name\":\"Rover\""));
        // Nothing was started by the menu, the tutorial included.
        assertNull(shadowOf(menu).getNextStartedActivity());
    }
}
