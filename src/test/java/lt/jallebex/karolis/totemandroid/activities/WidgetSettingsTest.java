/*
 * Drives `WorkspaceWidgetSettings` from the editor under Robolectric, using a model seeded into
 * `models.json` with a button "Beep" and a slider. The helpers are shared: `seed` writes the
 * model, `gear` opens a widget's settings through its gear, and `chooseIcon` picks from the icon
 * dialog. The tests check four things: edited setting rows reach the widget and the saved file; a
 * destination row's switches, pickers, test button and removal-with-undo work; recycled
 * destination rows stay bound to their own destination; and Duplicate adds an offset copy while OK
 * adds nothing.
 */
package lt.jallebex.karolis.totemandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.maltaisn.icondialog.IconDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import lt.jallebex.karolis.totemandroid.AppHarness;
import lt.jallebex.karolis.totemandroid.R;
import lt.jallebex.karolis.totemandroid.RobotHarness;
import lt.jallebex.karolis.totemandroid.TotemModel;
import lt.jallebex.karolis.totemandroid.TotemSettings;
import lt.jallebex.karolis.totemandroid.totemwidgets.TotemDestination;
import lt.jallebex.karolis.totemandroid.totemwidgets.TotemWidget;
import lt.jallebex.karolis.totemandroid.totemwidgets.TotemWidgetButton;
import lt.jallebex.karolis.totemandroid.totemwidgets.TotemWidgetSlider;
import robot.Robot;

@RunWith(RobolectricTestRunner.class)
public class WidgetSettingsTest {

    /** A Custom model holding a button "Beep" (with the destinations given) and a slider "Lift". */
    static void seed(TotemDestination... destinations) throws Exception {
        TotemModel model = new TotemModel("Lift", null);
        TotemWidget button = new TotemWidgetButton();
        button.setName("Beep");
        button.movePosition(0.05f, 0.05f);
        // Destinations are added in argument order, so index `i` in the widget's list matches
        // argument `i`.
        for (TotemDestination destination : destinations) button.getDestinations().put(destination);
        TotemWidget slider = new TotemWidgetSlider();
        slider.setName("Lift");
        slider.movePosition(0.05f, 0.5f);
        model.addWidget(button);
        model.addWidget(slider);
        // The file holds a one-model list, so `editCustom(menu, 0)` opens this model, and the
        // button and slider are widgets 0 and 1 in the order added.
        Screens.write(Screens.filesDir("models.json"), new Gson().toJson(Collections.singletonList(model)));
    }

    /** Opens the settings of widget index by its gear. */
    static ActivityController<WorkspaceWidgetSettings> gear(editorActivity editor, int index) {
        // The gear is the workspace widget's own settings button; `Screens.next` then builds the
        // `WorkspaceWidgetSettings` the editor asked to start.
        Screens.click(editor.workspaceWidgets.get(index).settings_button);
        return Screens.next(editor, WorkspaceWidgetSettings.class);
    }

    /**
     * Works only while the icon dialog tagged "icon-dialog" is showing, so the icon row must be
     * clicked first. `position` is a child index of the visible grid, not an icon id, and Select
     * confirms the choice.
     */
    static void chooseIcon(WorkspaceWidgetSettings settings, int position) {
        IconDialog icons = (IconDialog) settings.getSupportFragmentManager().findFragmentByTag("icon-dialog");
        RecyclerView choices = icons.getDialog().findViewById(R.id.icd_rcv_icon_list);
        Screens.click(choices.getChildAt(position).findViewById(R.id.icd_icon_foreground));
        Screens.click(icons.getDialog().findViewById(R.id.icd_btn_select));
    }

    @Test
    public void rowsOfEachSettingTypeKeepChangedValues() throws Exception {
        seed();
        MenuActivity menu = Screens.launchMenu().get();
        editorActivity editor = Screens.editCustom(menu, 0).get();

        ActivityController<WorkspaceWidgetSettings> opened = gear(editor, 0);
        WorkspaceWidgetSettings settings = opened.get();
        assertEquals("Button", ((TextView) settings.findViewById(R.id.activity_widget_settings_label)).getText());
        ListView rows = settings.findViewById(R.id.activity_widget_settings_list);
        // For a button, child 0 is Name, 1 is Intensity and 2 is Icon.
        EditText name = rows.getChildAt(0).findViewById(R.id.settings_edit_value);
        EditText intensity = rows.getChildAt(1).findViewById(R.id.settings_edit_value);
        name.setText("Horn");
        // Each field is given focus before its text changes and then loses it, so both edits are
        // made the way typing would make them.
        intensity.requestFocus();
        intensity.setText("40");
        name.requestFocus();
        Screens.click(rows.getChildAt(2).findViewById(R.id.settings_icon_value));
        chooseIcon(settings, 3);
        TotemSettings button = settings.myWidget.getSettings();
        String icon = button.getString("Icon");
        // `getIdentifier` returns 0 for an unknown name, so a nonzero result shows the stored Icon
        // names a real drawable.
        int drawable = settings.getResources().getIdentifier(icon, "drawable", settings.getPackageName());
        assertNotEquals(0, drawable);
        // After the idle the icon row has been rebound, and the shadow checks that its image was
        // created from exactly that drawable.
        AppHarness.idle(100);
        ImageButton chosen = rows.getChildAt(2).findViewById(R.id.settings_icon_value);
        assertEquals(drawable, shadowOf(chosen.getDrawable()).getCreatedFromResId());
        Screens.click(settings.findViewById(R.id.activity_widget_settings_okbutton));
        Screens.finish(opened, editor);
        assertEquals("Horn", button.getString("Name"));
        // Intensity was typed as text but is read back as the int 40.
        assertEquals(40, button.getInt("Intensity"));

        opened = gear(editor, 1);
        settings = opened.get();
        assertEquals("Slider", ((TextView) settings.findViewById(R.id.activity_widget_settings_label)).getText());
        rows = settings.findViewById(R.id.activity_widget_settings_list);
        // For the slider, row 1 is the Auto center toggle (expected true afterwards) and row 2 the
        // Ease spinner; spinner position 7 is expected to store "2".
        Screens.click(rows.getChildAt(1).findViewById(R.id.settings_edit_value));
        ((Spinner) rows.getChildAt(2).findViewById(R.id.settings_edit_value)).setSelection(7);
        AppHarness.idle(100);
        TotemSettings slider = settings.myWidget.getSettings();
        // The first row, recycled by the list for the third, shows the third's setting.
        View recycled = rows.getAdapter().getView(2, rows.getChildAt(0), rows);
        assertEquals("Ease", ((TextView) recycled.findViewById(R.id.settings_name_label)).getText());
        assertTrue(recycled.findViewById(R.id.settings_edit_value) instanceof Spinner);
        Screens.click(settings.findViewById(R.id.activity_widget_settings_okbutton));
        Screens.finish(opened, editor);
        assertTrue(slider.getBoolean("Auto center"));
        assertEquals("2", slider.getString("Ease"));

        // the settings screen has the models saved when it closes; the editor shows the new look
        String saved = Screens.read(Screens.filesDir("models.json"));
        assertTrue(saved.contains("\"value\":\"Horn\""));
        assertTrue(saved.contains("\"value\":\"" + icon + "\""));
        assertTrue(saved.contains("\"value\":\"2\""));
        View shown = editor.workspaceWidgets.get(0).getView();
        // The chosen icon makes the button's image visible in the workspace, and the name label
        // follows the rename.
        assertEquals(View.VISIBLE, shown.findViewById(R.id.layout_widget_button_image).getVisibility());
        assertEquals("Horn", editor.workspaceWidgets.get(0).widgetName.getText().toString());
    }

    @Test
    public void destinationSwitchesPickersTestAndRemoveWithUndo() throws Exception {
        // The destination's max value starts at 80; one press of + makes it 81.
        seed(new TotemDestination("/*/dc/powerA", "0", 0, 0, 80));
        Robot robot = new Robot("2");
        MenuActivity menu = Screens.launchMenu(robot).get();
        RobotHarness.run(500);
        editorActivity editor = Screens.editCustom(menu, 0).get();
        WorkspaceWidgetSettings settings = gear(editor, 0).get();
        TotemDestination destination = settings.myWidget.getDestinations().get(0);
        RecyclerView list = settings.findViewById(R.id.activity_widget_destinations_list);
        View row = list.getChildAt(0);
        assertEquals("/*/dc/powerA", ((TextView) row.findViewById(R.id.setDestTopicButton2)).getText());

        Screens.click(row.findViewById(R.id.editSwitch));
        Screens.click(row.findViewById(R.id.enabledSwitch));
        Screens.click(row.findViewById(R.id.invertSwitch));
        assertFalse(destination.isEnabled());
        assertTrue(destination.isInverted());

        View press = row.findViewById(R.id.pickerRight);
        // The right picker, labeled PRESS, edits the max value, so + changes `getMaxValue` and the
        // field's text together.
        assertEquals("PRESS", ((TextView) press.findViewById(R.id.pickerText)).getText());
        Screens.press(press.findViewById(R.id.pickerButtonInc));
        assertEquals(81, destination.getMaxValue());
        assertEquals("81", ((EditText) press.findViewById(R.id.pickerInputField)).getText().toString());
        // Test, held, sends the value (turned by the invert switch) to the robot's motor A; let go, 0
        View test = press.findViewById(R.id.pickerButtonTest);
        // With invert on, holding Test sends -81 to the robot's "/0/dc/power". That value holds
        // four comma-terminated entries, and motor A is the first.
        Screens.finger(test, MotionEvent.ACTION_DOWN);
        RobotHarness.run(100);
        assertEquals("-81,0,0,0,", robot.values.get("/0/dc/power"));
        Screens.finger(test, MotionEvent.ACTION_UP);
        RobotHarness.run(100);
        assertEquals("0,0,0,0,", robot.values.get("/0/dc/power"));
        // Held for 1.1 s, + steps at once, then at 700 ms and every 250 ms after: three steps.
        Screens.finger(press.findViewById(R.id.pickerButtonInc), MotionEvent.ACTION_DOWN);
        AppHarness.idle(1050);
        Screens.finger(press.findViewById(R.id.pickerButtonInc), MotionEvent.ACTION_UP);
        assertEquals(84, destination.getMaxValue());

        // A long click removes the destination and shows the snackbar; undo must put back the same
        // object, not a copy.
        row.findViewById(R.id.pickerButtonRemove).performLongClick();
        AppHarness.idle(500);
        assertEquals(0, settings.myWidget.getDestinations().size());
        assertTrue(AppHarness.texts(settings.getWindow().getDecorView()).contains("Setting removed"));
        Screens.click(settings.findViewById(R.id.snackbar_action));
        assertSame(destination, settings.myWidget.getDestinations().get(0));
    }

    @Test
    public void destinationRowsScrolledOrShiftedKeepToTheirOwnDestination() throws Exception {
        // Eight destinations: the first four enabled, the last four inverted.
        TotemDestination[] destinations = new TotemDestination[8];
        // `i % 4` cycles the topics A to D twice; the flags give the two halves opposite states,
        // so any row bound to the wrong destination would show up.
        for (int i = 0; i < destinations.length; i++) {
            destinations[i] = new TotemDestination("/*/dc/power" + "ABCD".charAt(i % 4), "0", 0, 0, 80);
            destinations[i].setEnabled(i < 4);
            destinations[i].setInverted(i >= 4);
        }
        seed(destinations);
        MenuActivity menu = Screens.launchMenu().get();
        editorActivity editor = Screens.editCustom(menu, 0).get();
        WorkspaceWidgetSettings settings = gear(editor, 0).get();
        RecyclerView list = settings.findViewById(R.id.activity_widget_destinations_list);

        // Scrolled down and back, rows are bound again, recycled ones to other destinations.
        list.scrollBy(0, 10000);
        AppHarness.idle(100);
        list.scrollBy(0, -10000);
        AppHarness.idle(100);
        for (int i = 0; i < destinations.length; i++) {
            assertEquals(i < 4, settings.myWidget.getDestinations().get(i).isEnabled());
            assertEquals(i >= 4, settings.myWidget.getDestinations().get(i).isInverted());
        }

        // Once the first is removed, the next row's topic button opens the wizard at its new index.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.pickerButtonRemove).performLongClick();
        AppHarness.idle(500);
        Screens.click(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.setDestTopicButton2));
        assertEquals(0, shadowOf(settings).getNextStartedActivity().getIntExtra("DestinationID", -1));
    }

    @Test
    public void duplicateWidgetAddsCopyAndOkReturns() throws Exception {
        seed();
        MenuActivity menu = Screens.launchMenu().get();
        editorActivity editor = Screens.editCustom(menu, 0).get();
        View original = editor.workspaceWidgets.get(0).getView();

        ActivityController<WorkspaceWidgetSettings> opened = gear(editor, 0);
        // Duplicate closes the settings screen by itself, with no OK needed.
        Screens.click(opened.get().findViewById(R.id.activity_widget_settings_dupbutton));
        assertTrue(opened.get().isFinishing());
        Screens.finish(opened, editor);
        assertEquals(3, editor.workspaceWidgets.size());
        assertEquals(3, ParentCompatActivity.myModel.getWidgets().size());
        TotemWidget copy = editor.workspaceWidgets.get(2).getWidget();
        assertEquals("Beep", copy.getName());
        View shown = editor.workspaceWidgets.get(2).getView();
        // The copy is placed 0.05 of the workspace width to the right of the original; the check
        // allows 1 px of rounding.
        assertEquals(original.getX() + 0.05f * editor.workspace.getWidth(), shown.getX(), 1);

        opened = gear(editor, 0);
        Screens.click(opened.get().findViewById(R.id.activity_widget_settings_okbutton));
        assertTrue(opened.get().isFinishing());
        Screens.finish(opened, editor);
        // OK with no changes keeps the widget count at 3.
        assertEquals(3, editor.workspaceWidgets.size());
    }
}
