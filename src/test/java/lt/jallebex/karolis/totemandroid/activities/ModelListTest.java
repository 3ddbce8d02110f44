/*
 * Checks how the two model tabs of MenuActivity differ. The Totem tab has no add row, its sheet
 * disables edit and remove at alpha 0.3, and a tap opens editorActivity in play mode with the edit
 * button dimmed to 0.25. The Custom tab lists models.json in file order followed by the add row,
 * and it opens models in play mode with the edit button at full opacity. Cancelling the name
 * dialog of a new model finishes the editor and leaves models.json as an empty array.
 */
package lt.jallebex.karolis.totemandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.google.android.material.button.MaterialButtonToggleGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import lt.jallebex.karolis.totemandroid.R;
import lt.jallebex.karolis.totemandroid.activities.fragments.CustomModelListFragment;
import lt.jallebex.karolis.totemandroid.activities.fragments.TotemModelsListFragment;

@RunWith(RobolectricTestRunner.class)
public class ModelListTest {

    @Test
    public void totemTabIsReadOnlyAndOpensInPlayMode() {
        MenuActivity menu = Screens.launchMenu().get();
        ListView totem = Screens.list(menu, TotemModelsListFragment.class);
        // Totem models cannot be added to, so the add row must be absent.
        assertFalse(Screens.rows(totem).contains("Add new model"));

        Screens.longPress(totem, 0);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.findViewById(R.id.menu_open).isEnabled());
        assertTrue(sheet.findViewById(R.id.menu_duplicate).isEnabled());
        assertFalse(sheet.findViewById(R.id.menu_edit).isEnabled());
        assertFalse(sheet.findViewById(R.id.menu_remove).isEnabled());
        // Disabled actions are shown at alpha 0.3, not hidden.
        assertEquals(0.3f, sheet.findViewById(R.id.menu_edit).getAlpha(), 0.001f);
        assertEquals(0.3f, sheet.findViewById(R.id.menu_remove).getAlpha(), 0.001f);
        // The sheet is closed before the row is tapped.
        sheet.dismiss();

        Screens.tap(totem, 0);
        editorActivity editor = Screens.next(menu, editorActivity.class).get();
        assertFalse(editor.isEditMode);
        // Play is the checked button of the toggle group when the editor opens.
        assertEquals(R.id.editor_button_play,
                ((MaterialButtonToggleGroup) editor.findViewById(R.id.editor_top_saveButton)).getCheckedButtonId());
        // Totem models cannot be edited, so the edit button is dimmed, against 1 for a Custom
        // model below.
        assertEquals(0.25f, editor.findViewById(R.id.editor_button_edit).getAlpha(), 0.001f);
    }

    @Test
    public void customTabListsModelsFileEndsWithAddAndOpensInPlayMode() throws Exception {
        // The second model has no icon, yet it must still be listed.
        Screens.write(Screens.filesDir("models.json"),
                "[{\"name\":\"Rover\",\"icon\":\"model_icon_arm\",\"id\":\"0b6e4c1a-2f3d-4e5f-8a9b-000000000001\",\"widgets\":[]},"
                + "{\"name\":\"Crane\",\"id\":\"0b6e4c1a-2f3d-4e5f-8a9b-000000000002\",\"widgets\":[]}]");
        MenuActivity menu = Screens.launchMenu().get();
        ListView custom = Screens.list(menu, CustomModelListFragment.class);
        assertEquals(Arrays.asList("Rover", "Crane", "Add new model"), Screens.rows(custom));

        // Position 1 must open Crane, so rows map to models in file order.
        Screens.tap(custom, 1);
        editorActivity editor = Screens.next(menu, editorActivity.class).get();
        assertEquals("Crane", editor.nameLabel.getText().toString());
        assertFalse(editor.isEditMode);
        assertEquals(1f, editor.findViewById(R.id.editor_button_edit).getAlpha(), 0.001f);
    }

    @Test
    public void cancelOnNewModelNameRemovesIt() throws Exception {
        MenuActivity menu = Screens.launchMenu().get();
        ListView custom = Screens.list(menu, CustomModelListFragment.class);
        // On an empty Custom tab, position 0 is the add row, which creates a new model.
        Screens.tap(custom, 0);
        ActivityController<editorActivity> editor = Screens.next(menu, editorActivity.class);
        // The negative button of the new model's name dialog.
        Screens.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(editor.get().isFinishing());
        // The editor is already finishing, so Screens.finish does not call finish again; it hands
        // back any result and resumes the menu.
        Screens.finish(editor, menu);
        assertEquals(Arrays.asList("Add new model"), Screens.rows(custom));
        // models.json exists and holds an empty array after the cancel.
        assertEquals("[]", Screens.read(Screens.filesDir("models.json")));
    }
}
