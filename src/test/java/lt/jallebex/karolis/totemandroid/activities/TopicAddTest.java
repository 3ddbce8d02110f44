package lt.jallebex.karolis.totemandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import lt.jallebex.karolis.totemandroid.R;
import lt.jallebex.karolis.totemandroid.totemwidgets.TotemDestination;

@RunWith(RobolectricTestRunner.class)
public class TopicAddTest {

    @Test
    public void withoutRobotWizardShowsNoBoardsAndSkipReturns() throws Exception {
        WidgetSettingsTest.seed(null);
        MenuActivity menu = Screens.launchMenu().get();
        editorActivity editor = Screens.editCustom(menu, 0).get();
        WorkspaceWidgetSettings settings = WidgetSettingsTest.gear(editor, 0).get();

        Screens.click(settings.findViewById(R.id.activity_widget_settings_addDestButton));
        ActivityController<TopicAddActivity> wizard = Screens.next(settings, TopicAddActivity.class);
        assertEquals(0, ((ViewPager) wizard.get().findViewById(R.id.view_pager)).getCurrentItem());
        GridView boards = wizard.get().findViewById(R.id.activity_boardList);
        assertEquals(0, boards.getAdapter().getCount());
        assertEquals(View.VISIBLE, wizard.get().findViewById(R.id.activity_boardListEmpty).getVisibility());
        assertEquals("Next", ((Button) wizard.get().findViewById(R.id.button_next)).getText().toString());
        Screens.click(wizard.get().findViewById(R.id.button_skip));
        assertTrue(wizard.get().isFinishing());
        Screens.finish(wizard, settings);

        // the new destination waits unset, its "+" opens the wizard again
        TotemDestination added = settings.myWidget.getDestinations().get(0);
        assertNull(added.getTopic());
        RecyclerView list = settings.findViewById(R.id.activity_widget_destinations_list);
        View row = list.getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.setDestTopicButton).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.setDestTopicButton2).getVisibility());
        Screens.click(row.findViewById(R.id.setDestTopicButton));
        wizard = Screens.next(settings, TopicAddActivity.class);
        Screens.click(wizard.get().findViewById(R.id.button_skip));
        Screens.finish(wizard, settings);
        assertEquals(1, settings.myWidget.getDestinations().size());
        assertNull(added.getTopic());
    }
}
