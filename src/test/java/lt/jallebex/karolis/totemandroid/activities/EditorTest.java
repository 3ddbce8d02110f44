/*
 * Robolectric tests that drive the model editor from the menu. They cover building a new custom
 * model, placing widgets on the grid and moving, rotating and resizing them, deleting a widget,
 * switching between play and edit, renaming a model and picking its icon, and duplicating a Totem
 * model. Most tests seed models.json with HORN, launch the menu, and open the editor from a list
 * through the Screens helpers. Each test then checks the editor's fields, the shared
 * ParentCompatActivity.myModel, the saved file and the menu list after the editor finishes.
 */
package lt.jallebex.karolis.totemandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.github.rongi.rotate_layout.layout.RotateLayout;
import com.maltaisn.icondialog.IconDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import lt.jallebex.karolis.totemandroid.AppHarness;
import lt.jallebex.karolis.totemandroid.R;
import lt.jallebex.karolis.totemandroid.WorkspaceWidgetItem;
import lt.jallebex.karolis.totemandroid.activities.fragments.CustomModelListFragment;
import lt.jallebex.karolis.totemandroid.activities.fragments.TotemModelsListFragment;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    /**
     * One custom model named Horn holding a single button widget called Beep, with intensity 100,
     * zero sizes and no destinations. Written to models.json, it becomes row 0 of the custom list.
     */
    static final String HORN = "[{\"name\":\"Horn\",\"id\":\"0b6e4c1a-2f3d-4e5f-8a9b-000000000003\",\"widgets\":[{"
            + "\"className\":\"lt.jallebex.karolis.totemandroid.totemwidgets.TotemWidgetButton\","
            + "\"propX\":0.1,\"propY\":0.1,\"propWidth\":0,\"propHeight\":0,\"x\":0,\"y\":0,\"width\":0,\"height\":0,"
            + "\"rotation\":0,\"lastValue\":0,\"settings\":{\"settings\":{"
            + "\"Name\":{\"name\":\"Name\",\"value\":\"Beep\",\"type\":\"TYPE_TEXT\",\"checkBoxValue\":false},"
            + "\"Intensity\":{\"name\":\"Intensity\",\"value\":\"100\",\"type\":\"TYPE_INT\",\"checkBoxValue\":false},"
            + "\"Icon\":{\"name\":\"Icon\",\"value\":\"text\",\"type\":\"TYPE_ICON\",\"checkBoxValue\":false}}},"
            + "\"extraSettings\":{\"settings\":{}},\"destinations\":{\"destinations\":[]}}]}]";

    /** The data the workspace gives the drag of item: its place in the list, then a widget id. */
    static ClipData dragOf(editorActivity editor, WorkspaceWidgetItem item) {
        // The first clip item is the item's index in workspaceWidgets, written as text, so the
        // drop handler can find the item. If the item is not in the list, indexOf gives -1. The
        // second item carries the widget id "0".
        ClipData data = ClipData.newPlainText("model", Integer.toString(editor.workspaceWidgets.indexOf(item)));
        data.addItem(new ClipData.Item("0"));
        return data;
    }

    @Test
    public void newModelBuiltInEditorSurvivesRestart() throws Exception {
        // Every step below goes through the Screens helpers, which drive the real views and then
        // let the main looper run.
        ActivityController<MenuActivity> controller = Screens.launchMenu();
        MenuActivity menu = controller.get();
        // With no saved models, row 0 of the custom list is the add row. Tapping it starts the
        // editor, which then asks for a name in an alert dialog.
        Screens.tap(Screens.list(menu, CustomModelListFragment.class), 0);
        ActivityController<editorActivity> started = Screens.next(menu, editorActivity.class);
        editorActivity editor = started.get();
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(name).getView()).setText("Rover");
        // Confirming the name with the positive button leaves the editor in edit mode, with the
        // typed name shown in the label.
        Screens.click(name.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(editor.isEditMode);
        assertEquals("Rover", editor.nameLabel.getText().toString());

        // the add button opens the sheet with the five widget types, all on screen
        Screens.click(editor.addWidgetButton);
        // Idling lets the sheet finish opening, so that all five rows are laid out as children.
        // The child count then shows that none of the rows is scrolled off screen.
        AppHarness.idle(500);
        ListView types = editor.findViewById(R.id.layout_addwidget_sheet_list);
        assertEquals(Arrays.asList("Slider", "Button", "Toggle", "Joystick", "DigitalSlider"), Screens.rows(types));
        assertEquals(5, types.getChildCount());

        // touching a type places that widget and drags it
        float[] digitalSlider = Screens.centre(types.getChildAt(4));
        Screens.touch(editor, MotionEvent.ACTION_DOWN, digitalSlider[0], digitalSlider[1]);
        AppHarness.idle(500);
        assertEquals(1, editor.workspaceWidgets.size());
        WorkspaceWidgetItem item = editor.workspaceWidgets.get(0);
        assertEquals("DigitalSlider", item.getWidget().getTypeName());
        assertEquals(View.INVISIBLE, item.getView().getVisibility());
        assertEquals(View.INVISIBLE, editor.addWidgetsLayout.getVisibility());

        // dropped on the workspace it lands on the grid, where it is held
        float[] at = Screens.centre(editor.workspace);
        // The drop point is 37 and 21 pixels off the workspace centre. These are not whole cells,
        // so the snapping to the grid can be seen.
        Screens.drop(editor, dragOf(editor, item), at[0] + 37, at[1] + 21);
        View view = item.getView();
        assertEquals(View.VISIBLE, view.getVisibility());
        // One grid cell is 16 dp turned into pixels. At density 1 that is 16 px, and at density 2
        // it is 32 px.
        float grid = 16 * editor.getResources().getDisplayMetrics().density;
        ViewGroup.MarginLayoutParams margin = item.getMargin();
        // The widget's outer edge, measured from the grid's origin, is its x plus its left margin
        // minus the grid's edge offset. The snap keeps this value a whole number of cells.
        float left = view.getX() + margin.leftMargin - editor.gridView.edgeOffsetX;
        float top = view.getY() + margin.topMargin - editor.gridView.edgeOffsetY;
        assertEquals(0, left % grid, 0.01);
        assertEquals(0, top % grid, 0.01);
        // The widget's centre must land where the drop was made, within half a cell, since
        // snapping moves it at most half a cell. At density 1 that allows 8 px either way.
        assertEquals(editor.workspace.getWidth() / 2f + 37 - view.getWidth() / 2f,
                view.getX() - editor.gridView.edgeOffsetX, grid / 2);
        assertEquals(editor.workspace.getHeight() / 2f + 21 - view.getHeight() / 2f,
                view.getY() - editor.gridView.edgeOffsetY, grid / 2);

        // picked up and put down two cells to the right, it moves by exactly those cells
        float[] held = Screens.centre(view);
        // The widget was already on the grid, so a drop exactly two cells to the right must move
        // it by exactly 2 * grid, with no extra rounding.
        float heldX = view.getX();
        float heldY = view.getY();
        Screens.touch(editor, MotionEvent.ACTION_DOWN, held[0], held[1]);
        Screens.drop(editor, dragOf(editor, item), held[0] + 2 * grid, held[1]);
        assertEquals(heldX + 2 * grid, view.getX(), 0.01);
        assertEquals(heldY, view.getY(), 0.01);

        // rotated twice by its handle, a quarter turn each
        RotateLayout turn = view.findViewById(R.id.layout_widget_root_child_layout);
        Screens.click(item.rotate_button);
        // One click takes the angle to 270 and the next takes it to 180, so each press counts the
        // angle down by 90 degrees.
        assertEquals(270, turn.getAngle());
        Screens.click(item.rotate_button);
        assertEquals(180, turn.getAngle());

        // resized by its handle, in grid steps
        int width = view.getLayoutParams().width;
        int height = view.getLayoutParams().height;
        float[] handle = Screens.centre(item.resize_button);
        Screens.touch(editor, MotionEvent.ACTION_DOWN, handle[0], handle[1]);
        // The drag is 2 cells plus 3 px across and 1 cell minus 2 px down. Rounding each to the
        // nearest cell gives +2 and +1 cells, which the next two checks allow within 1 px.
        Screens.touch(editor, MotionEvent.ACTION_MOVE, handle[0] + 2 * grid + 3, handle[1] + grid - 2);
        Screens.touch(editor, MotionEvent.ACTION_UP, handle[0] + 2 * grid + 3, handle[1] + grid - 2);
        assertEquals(width + 2 * grid, view.getLayoutParams().width, 1);
        assertEquals(height + grid, view.getLayoutParams().height, 1);
        // Idling lets the new layout size apply to the view, so that the position and size
        // recorded here are the ones that must come back after the restart.
        AppHarness.idle(100);
        float x = view.getX();
        float y = view.getY();
        width = view.getWidth();
        height = view.getHeight();
        // Finishing the editor saves the model. The menu then lists Rover above the add row, and
        // models.json holds its name.
        Screens.finish(started, menu);
        assertEquals(Arrays.asList("Rover", "Add new model"),
                Screens.rows(Screens.list(menu, CustomModelListFragment.class)));
        assertTrue(Screens.read(Screens.filesDir("models.json")).contains("\"name\":\"Rover\""));

        // Destroying the menu and launching a new one makes the model list come back from
        // models.json. The editor is then opened again from row 0 to compare type, angle, position
        // and size, each within 1 px.
        controller.pause().stop().destroy();
        menu = Screens.launchMenu().get();
        assertEquals(Arrays.asList("Rover", "Add new model"),
                Screens.rows(Screens.list(menu, CustomModelListFragment.class)));
        editor = Screens.editCustom(menu, 0).get();
        assertEquals("Rover", editor.nameLabel.getText().toString());
        item = editor.workspaceWidgets.get(0);
        view = item.getView();
        assertEquals("DigitalSlider", item.getWidget().getTypeName());
        assertEquals(180, ((RotateLayout) view.findViewById(R.id.layout_widget_root_child_layout)).getAngle());
        assertEquals(x, view.getX(), 1);
        assertEquals(y, view.getY(), 1);
        assertEquals(width, view.getWidth(), 1);
        assertEquals(height, view.getHeight(), 1);

        // played, a step button held steps the value until its touch is taken by a parent
        Screens.click(editor.findViewById(R.id.editor_button_play));
        ProgressBar bar = view.findViewById(R.id.layout_widget_progress);
        // Each pair is a step button's id and how long, in milliseconds, to hold it before
        // cancelling: 500 ms for increase and 200 ms for decrease.
        for (int[] hold : new int[][] {{R.id.layout_widget_incbutton, 500}, {R.id.layout_widget_decbutton, 200}}) {
            int before = bar.getProgress();
            // While the finger is down, the button must keep stepping, so the progress has to
            // differ after the hold.
            Screens.finger(view.findViewById(hold[0]), MotionEvent.ACTION_DOWN);
            AppHarness.idle(hold[1]);
            assertNotEquals(before, bar.getProgress());
            // ACTION_CANCEL is what a view gets when a parent takes its touch. After it, the
            // progress must stay the same through another 500 ms, so the repeat has stopped.
            Screens.finger(view.findViewById(hold[0]), MotionEvent.ACTION_CANCEL);
            int stopped = bar.getProgress();
            AppHarness.idle(500);
            assertEquals(stopped, bar.getProgress());
        }
    }

    @Test
    public void widgetDroppedOnAddButtonIsDeleted() throws Exception {
        // Seeds one saved model, so row 0 of the custom list opens Horn with its single button
        // widget.
        Screens.write(Screens.filesDir("models.json"), HORN);
        MenuActivity menu = Screens.launchMenu().get();
        ActivityController<editorActivity> started = Screens.editCustom(menu, 0);
        editorActivity editor = started.get();
        WorkspaceWidgetItem item = editor.workspaceWidgets.get(0);
        ClipData drag = dragOf(editor, item);

        float[] widget = Screens.centre(item.getView());
        // Touching the widget starts its drag and hides its view.
        Screens.touch(editor, MotionEvent.ACTION_DOWN, widget[0], widget[1]);
        assertEquals(View.INVISIBLE, item.getView().getVisibility());
        // let go where nothing takes it, it shows again where it was
        Screens.dropNowhere(editor, drag, item);
        assertEquals(View.VISIBLE, item.getView().getVisibility());
        // The widget must come back to the same horizontal centre it had before the drag.
        assertEquals(widget[0], Screens.centre(item.getView())[0], 0.01);

        Screens.touch(editor, MotionEvent.ACTION_DOWN, widget[0], widget[1]);
        assertEquals(View.INVISIBLE, item.getView().getVisibility());
        // The add button doubles as the delete target while a widget is being dragged.
        float[] remove = Screens.centre(editor.addWidgetButton);
        Screens.drop(editor, drag, remove[0], remove[1]);

        // The widget must be gone both from the editor's list and from the shared model that is
        // saved.
        assertTrue(editor.workspaceWidgets.isEmpty());
        assertTrue(ParentCompatActivity.myModel.getWidgets().isEmpty());
        Screens.finish(started, menu);
        // After finishing, the saved file has an empty widgets array.
        assertTrue(Screens.read(Screens.filesDir("models.json")).contains("\"widgets\":[]"));
    }

    @Test
    public void playAndEditToggle() throws Exception {
        Screens.write(Screens.filesDir("models.json"), HORN);
        MenuActivity menu = Screens.launchMenu().get();
        // Opening the model by tapping its row starts the editor in play mode. The name is locked,
        // and the settings handles and the grid are hidden.
        Screens.tap(Screens.list(menu, CustomModelListFragment.class), 0);
        editorActivity editor = Screens.next(menu, editorActivity.class).get();
        WorkspaceWidgetItem item = editor.workspaceWidgets.get(0);
        assertFalse(editor.isEditMode);
        assertFalse(editor.nameLabel.isEnabled());
        assertEquals(View.GONE, item.settings_button.getVisibility());
        assertEquals(View.GONE, editor.gridView.getVisibility());

        // The edit button unlocks the name and shows each handle, the grid and the add button.
        Screens.click(editor.findViewById(R.id.editor_button_edit));
        assertTrue(editor.isEditMode);
        assertTrue(editor.nameLabel.isEnabled());
        assertEquals(View.VISIBLE, item.settings_button.getVisibility());
        assertEquals(View.VISIBLE, item.rotate_button.getVisibility());
        assertEquals(View.VISIBLE, item.resize_button.getVisibility());
        assertEquals(View.VISIBLE, editor.gridView.getVisibility());
        assertEquals(View.VISIBLE, editor.addWidgetButton.getVisibility());

        Screens.click(editor.findViewById(R.id.editor_button_play));
        assertFalse(editor.isEditMode);
        assertEquals(View.GONE, item.resize_button.getVisibility());
        // This check allows the add button to be either GONE or INVISIBLE after returning to play.
        assertNotEquals(View.VISIBLE, editor.addWidgetButton.getVisibility());
    }

    @Test
    public void renameAndIconAreStoredAndShown() throws Exception {
        Screens.write(Screens.filesDir("models.json"), HORN);
        MenuActivity menu = Screens.launchMenu().get();
        ActivityController<editorActivity> started = Screens.editCustom(menu, 0);
        editorActivity editor = started.get();
        editor.nameLabel.setText("Siren");
        // The rename is committed only by the IME done action, not by setText alone.
        editor.nameLabel.onEditorAction(EditorInfo.IME_ACTION_DONE);

        Screens.click(editor.nameIcon);
        // The icon picker is shown as a fragment tagged "model-icon-dialog".
        IconDialog icons = (IconDialog) editor.getSupportFragmentManager().findFragmentByTag("model-icon-dialog");
        RecyclerView choices = icons.getDialog().findViewById(R.id.icd_rcv_icon_list);
        // Picks the second icon in the picker's grid, then confirms the choice with the select
        // button.
        Screens.click(choices.getChildAt(1).findViewById(R.id.icd_icon_foreground));
        Screens.click(icons.getDialog().findViewById(R.id.icd_btn_select));
        // The model stores the icon as a drawable resource name. getIdentifier returns 0 for an
        // unknown name, so the non-zero check proves the name resolves.
        String icon = ParentCompatActivity.myModel.getIcon();
        int drawable = editor.getResources().getIdentifier(icon, "drawable", editor.getPackageName());
        assertNotEquals(0, drawable);
        // The header icon must have been built from that same resource.
        assertEquals(drawable, shadowOf(editor.nameIcon.getDrawable()).getCreatedFromResId());
        Screens.finish(started, menu);

        // A fresh row view from the custom list's adapter must show only the new name and the
        // chosen icon.
        ListView custom = Screens.list(menu, CustomModelListFragment.class);
        View row = custom.getAdapter().getView(0, null, custom);
        assertEquals(Arrays.asList("Siren"), AppHarness.texts(row));
        assertEquals(drawable, shadowOf(((android.widget.ImageView) row.findViewById(R.id.model_icon))
                .getDrawable()).getCreatedFromResId());
        // Both the new name and the icon name are saved in models.json.
        String saved = Screens.read(Screens.filesDir("models.json"));
        assertTrue(saved.contains("\"icon\":\"" + icon + "\""));
        assertTrue(saved.contains("\"name\":\"Siren\""));
    }

    @Test
    public void totemModelCannotBeEditedButOffersDuplicate() throws Exception {
        MenuActivity menu = Screens.launchMenu().get();
        // Row 0 of the Totem list is a built-in model, which opens in play mode.
        Screens.tap(Screens.list(menu, TotemModelsListFragment.class), 0);
        ActivityController<editorActivity> started = Screens.next(menu, editorActivity.class);
        editorActivity editor = started.get();
        // Pressing edit with a raw down and up must not enter edit mode. It shows a snackbar
        // explaining that Totem models can't be edited.
        float[] edit = Screens.centre(editor.findViewById(R.id.editor_button_edit));
        Screens.touch(editor, MotionEvent.ACTION_DOWN, edit[0], edit[1]);
        Screens.touch(editor, MotionEvent.ACTION_UP, edit[0], edit[1]);
        assertFalse(editor.isEditMode);
        List<String> shown = AppHarness.texts(editor.getWindow().getDecorView());
        assertTrue(shown.contains("Models from Totem list can't be edited. Create a duplicate."));

        // The snackbar's action finishes the editor. A copy named Car then appears at the top of
        // the custom list.
        Screens.click(editor.findViewById(R.id.snackbar_action));
        assertTrue(editor.isFinishing());
        Screens.finish(started, menu);
        assertEquals(Arrays.asList("Car", "Add new model"),
                Screens.rows(Screens.list(menu, CustomModelListFragment.class)));
    }
}
