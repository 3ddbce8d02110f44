package lt.jallebex.karolis.totemandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lt.jallebex.karolis.totemandroid.AppHarness;
import lt.jallebex.karolis.totemandroid.R;
import lt.jallebex.karolis.totemandroid.RobotHarness;
import lt.jallebex.karolis.totemandroid.activities.fragments.ModelListFragment;
import robot.Robot;

/**
 * Walks the app's screens the way a user does: lists of the home screen, the screens they start
 * and the results they hand back.
 */
class Screens {
    /** The screens shown so far, to move each through its lifecycle as Android does. */
    private static final Map<Activity, ActivityController<? extends Activity>> shown = new HashMap<>();
    /** The screens started for a result. */
    private static final Set<Activity> forResult = new HashSet<>();

    /** A phone where the tutorial was already seen: MenuActivity as the launcher starts it. */
    static ActivityController<MenuActivity> launchMenu() {
        return launchMenu(null);
    }

    /** The same, with robot (when given) connected through Connect first: RobotHarness.connect. */
    static ActivityController<MenuActivity> launchMenu(Robot robot) {
        AppHarness.prepare().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("showTutorial2", false).commit();
        ActivityController<MenuActivity> menu = robot == null ? AppHarness.launch() : RobotHarness.connect(robot);
        shown.clear();
        forResult.clear();
        shown.put(menu.get(), menu);
        return menu;
    }

    /** The list of the tab whose fragment is of class tab. */
    static ListView list(MenuActivity menu, Class<? extends ModelListFragment> tab) {
        for (Fragment f : menu.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) return f.getView().findViewById(R.id.modelList);
        }
        throw new AssertionError("no tab " + tab.getSimpleName());
    }

    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.addAll(AppHarness.texts(list.getAdapter().getView(i, null, list)));
        }
        return out;
    }

    static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppHarness.idle(100);
    }

    static void longPress(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list),
                position, position);
        AppHarness.idle(100);
    }

    /**
     * Starts, as Android would, the next screen that from asked for; it must be of class cls. The
     * screen below is paused and stopped meanwhile.
     */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ShadowActivity.IntentForResult asked = shadowOf(from).peekNextStartedActivityForResult();
        boolean result = asked != null && asked.requestCode >= 0 && asked.intent.filterEquals(intent);
        if (result) shadowOf(from).getNextStartedActivityForResult();
        shown.get(from).pause();
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        shown.get(from).stop();
        shown.put(controller.get(), controller);
        if (result) forResult.add(controller.get());
        AppHarness.idle(100);
        return controller;
    }

    /**
     * Closes a screen, hands its result back to from if it was asked for one, and brings from to the
     * front again.
     */
    static void finish(ActivityController<? extends Activity> child, Activity from) {
        Activity activity = child.get();
        if (!activity.isFinishing()) activity.finish();
        child.pause();
        if (forResult.remove(activity)) {
            shadowOf(from).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(),
                    shadowOf(activity).getResultIntent());
        }
        shown.get(from).restart().resume();
        child.stop().destroy();
        shown.remove(activity);
        AppHarness.idle(100);
    }

    /** A finger pressing view and lifting again. */
    static void press(View view) {
        finger(view, MotionEvent.ACTION_DOWN);
        finger(view, MotionEvent.ACTION_UP);
    }

    /**
     * A finger touching view at its centre (ACTION_DOWN), lifting from it (ACTION_UP), or its touch
     * taken by a parent (ACTION_CANCEL).
     */
    static void finger(View view, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        AppHarness.idle(50);
    }

    /** Clicks a view and lets the main looper run. */
    static void click(View view) {
        view.performClick();
        AppHarness.idle(100);
    }

    /** Opens the Custom model at position in the editor and switches it to edit mode. */
    static ActivityController<editorActivity> editCustom(MenuActivity menu, int position) {
        tap(list(menu, lt.jallebex.karolis.totemandroid.activities.fragments.CustomModelListFragment.class), position);
        ActivityController<editorActivity> editor = next(menu, editorActivity.class);
        click(editor.get().findViewById(R.id.editor_button_edit));
        return editor;
    }

    /** The centre of a view on the screen (a turn of the view about its centre leaves it there). */
    static float[] centre(View view) {
        int[] at = new int[2];
        ((View) view.getParent()).getLocationOnScreen(at);
        return new float[] {at[0] + view.getLeft() + view.getTranslationX() + view.getWidth() / 2f,
                at[1] + view.getTop() + view.getTranslationY() + view.getHeight() / 2f};
    }

    /** A finger touching the screen at x, y. */
    static void touch(Activity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
        AppHarness.idle(50);
    }

    /**
     * Plays the system's part of a drag the app started with data: the drag starts, is dropped at
     * x, y on the screen and ends. Under Robolectric startDrag itself delivers no events.
     */
    static void drop(Activity activity, ClipData data, float x, float y) {
        View screen = activity.getWindow().getDecorView();
        ClipDescription description = data.getDescription();
        screen.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED)
                .setX(x).setY(y).setClipDescription(description).build());
        screen.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setX(x).setY(y).setClipDescription(description).setClipData(data).build());
        screen.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED)
                .setX(x).setY(y).setClipDescription(description).setResult(true).build());
        AppHarness.idle(500);
    }

    /**
     * Plays the system's part of a drag the app started with data and localState that is let go
     * where no view takes it (or is cancelled): the drag starts and ends with no drop.
     */
    static void dropNowhere(Activity activity, ClipData data, Object localState) {
        View screen = activity.getWindow().getDecorView();
        screen.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED)
                .setClipDescription(data.getDescription()).setLocalState(localState).build());
        screen.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED)
                .setClipDescription(data.getDescription()).setLocalState(localState).setResult(false).build());
        AppHarness.idle(500);
    }

    static File filesDir(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
