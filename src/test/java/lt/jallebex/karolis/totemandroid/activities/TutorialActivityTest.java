/*
 * Checks the tutorial's lifecycle across launches under Robolectric. On a first launch the menu
 * starts `TutorialActivity`. The test checks that the page survives recreation, that Next walks
 * all pages with the dots following, and that unticking "show next time" writes `showTutorial2`
 * false. It then checks that a later models-save broadcast leaves the setting off, so a fresh
 * launch starts nothing, and that the app-settings dialog's Tutorial button starts it again and
 * turns the preference back on.
 */
package lt.jallebex.karolis.totemandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import lt.jallebex.karolis.totemandroid.AppHarness;
import lt.jallebex.karolis.totemandroid.R;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Test
    public void firstStartShowsTutorialUntilUntickedAndAppSettingsReopensIt() {
        Application app = AppHarness.prepare();
        ActivityController<MenuActivity> first = AppHarness.launch();
        // `getNextStartedActivity` takes the intent off the queue, so `started` is reused to build
        // each tutorial instance below.
        Intent started = shadowOf(first.get()).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), started.getComponent().getClassName());

        // Turned while it shows the last page, the tutorial comes back on that page.
        ActivityController<TutorialActivity> turned = Robolectric.buildActivity(TutorialActivity.class, started).setup();
        ((ViewPager2) turned.get().findViewById(R.id.view_pager)).setCurrentItem(11, false);
        AppHarness.idle(100);
        turned.recreate();
        AppHarness.idle(100);
        // "Finish" only shows on the last page, so this proves the page was restored after
        // `recreate`.
        assertEquals("Finish", ((TextView) turned.get().findViewById(R.id.button_next)).getText().toString());
        turned.pause().stop().destroy();

        // Next walks the pages, the dots follow, the last page reads Finish and closes it.
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, started).setup().get();
        ViewPager2 pager = tutorial.findViewById(R.id.view_pager);
        LinearLayout dots = tutorial.findViewById(R.id.layoutDots);
        TextView next = tutorial.findViewById(R.id.button_next);
        int pages = pager.getAdapter().getItemCount();
        int active = ResourcesCompat.getColor(tutorial.getResources(), R.color.dot_activeColor, null);
        assertEquals(12, pages);
        // For each page only the dot at that index has the active color; on page 3, for example,
        // only dot 3 matches. The final click, on the "Finish" page, is the one that sets
        // `isFinishing`.
        for (int page = 0; page < pages; page++) {
            assertEquals(page, pager.getCurrentItem());
            assertEquals(pages, dots.getChildCount());
            for (int i = 0; i < pages; i++) {
                assertEquals(i == page, ((TextView) dots.getChildAt(i)).getCurrentTextColor() == active);
            }
            assertEquals(page == pages - 1 ? "Finish" : "Next", next.getText().toString());
            assertFalse(tutorial.isFinishing());
            next.performClick();
            // Gives the page change and the dot update time to finish before the next round of
            // checks.
            AppHarness.idle(1000);
        }
        assertTrue(tutorial.isFinishing());

        // Skip closes it; the welcome page's "show next time" is unticked there.
        TutorialActivity skipped = Robolectric.buildActivity(TutorialActivity.class, started).setup().get();
        AppHarness.idle(100);
        CheckBox showNextTime = skipped.findViewById(R.id.showNextTimeButton);
        assertTrue(showNextTime.isChecked());
        showNextTime.performClick();
        skipped.findViewById(R.id.button_skip).performClick();
        assertTrue(skipped.isFinishing());
        // The read defaults to true, so a false result can only come from the write made by
        // unticking.
        assertFalse(app.getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean("showTutorial2", true));

        // Models saved later in the session (a widget's settings closing) keep it unticked, and a
        // fresh launch no longer opens it.
        app.sendBroadcast(new Intent(MenuActivity.TOTEM_MODELS_STATE_SAVE));
        AppHarness.idle(100);
        first.pause().stop().destroy();
        ActivityController<MenuActivity> second = AppHarness.launch();
        // Null means the second launch started no activity, so the tutorial stayed closed.
        assertNull(shadowOf(second.get()).getNextStartedActivity());

        // App settings -> Tutorial opens it again.
        second.get().findViewById(R.id.appSettingsButton).performClick();
        AppHarness.idle(100);
        DialogFragment settings = (DialogFragment) second.get().getSupportFragmentManager()
                .findFragmentByTag("app_settings");
        assertNotNull(settings);
        settings.getDialog().findViewById(R.id.buttonTutorial).performClick();
        AppHarness.idle(100);
        Intent again = shadowOf(second.get()).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), again.getComponent().getClassName());
        // Here the default is false, so true proves that opening the tutorial from settings wrote
        // the flag back on.
        assertTrue(app.getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean("showTutorial2", false));
    }
}
