/*
 * Drives the app under Robolectric the way the host device and a user would. A stack of activity
 * controllers, with a parallel list holding the for-result intent that started each one, stands in
 * for the task. settle and waitFor pump the main looper, pick up started and finishing activities,
 * pass results down and resume the activity below. Input methods find views by resource id name
 * across showing dialogs and the current activity, send synthetic events and then settle, so each
 * step sees the app at rest; step turns one text command into these calls.
 */
package com.brarovik.flo;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.brarovik.flo.startup.ClsSplashScreen;
import com.brarovik.imageedit.core.ClsFloProcessingActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part of running the app under Robolectric: starts the launcher activity, starts
 * the activities the app asks for, hands results back, and performs a user's steps (taps, touches,
 * typing, keys, dialog buttons, permission answers, time).
 */
public class AppDriver {

    /**
     * The last entry is the activity on screen. forResult holds, at the same index, the intent
     * that activity was started with for a result, or null, and the two lists are always added to
     * and removed from together.
     */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Intent> forResult = new ArrayList<>();
    /**
     * The latest toast text seen, kept after the toast is gone so state can still report it.
     */
    public String lastToast;
    /**
     * Set once a home intent is started and never cleared here.
     */
    public boolean atHome;
    private final File shots;
    /**
     * Reused between frames while the window size stays the same.
     */
    private Bitmap frame;

    public AppDriver(File shots) {
        this.shots = shots;
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Null when the stack is empty.
     */
    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Points external storage, and the app's own folder on it, at the given folder. */
    public static void storage(File folder) {
        // Call this before launch, so the app sees mounted storage from its first check.
        ShadowEnvironment.setExternalStorageDirectory(folder.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(folder.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Stops the auto-save timers of the editors still open, which would go on writing after a test. */
    public void stopAutoSave() {
        // Reads the activity's autoSaveTimer field by reflection and cancels it only when it has
        // been set.
        for (ActivityController<? extends Activity> c : stack)
            if (c.get() instanceof ClsFloProcessingActivity && ReflectionHelpers.getField(c.get(), "autoSaveTimer") != null)
                ReflectionHelpers.<Timer>getField(c.get(), "autoSaveTimer").cancel();
    }

    /**
     * Runs the steps in order; the first one that throws stops the rest.
     */
    public void steps(String... steps) throws Exception {
        for (String step : steps)
            step(step);
    }

    /** Launch, allow storage, New canvas: the editor, once its canvas is laid out. */
    public ClsFloProcessingActivity newCanvas() throws Exception {
        launch();
        steps("permission grant", "wait 1200", "tap new_canvas", "wait 500");
        // The cast fails if anything other than the editor is on top by then.
        return (ClsFloProcessingActivity) current();
    }

    /**
     * The splash activity is created, started and resumed, with null as its for-result entry to
     * keep the two lists aligned.
     */
    public void launch() {
        stack.add(Robolectric.buildActivity(ClsSplashScreen.class).setup());
        forResult.add(null);
        settle();
    }

    /** Runs what is due on the main looper, lets background work finish, and follows activity changes. */
    public void settle() {
        // Stops after six quiet rounds in a row, or after 400 rounds in all; a round is quiet when
        // no activity started or finished and the AsyncTask pool was idle. Each round also sleeps
        // 15 ms so background threads get real time, and an interrupt ends the loop early.
        int quiet = 0;
        for (int i = 0; i < 400 && quiet < 6; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            frame();
            boolean changed = followActivities() || busy();
            quiet = changed ? 0 : quiet + 1;
            SystemClock.sleep(0);
            try {
                Thread.sleep(15);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }

    /** Whether an AsyncTask of the app is still at work or queued. */
    private static boolean busy() {
        // Counts work across the whole shared AsyncTask pool, not only the app's own tasks.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
    }

    /**
     * First drains every activity the app started, then removes every finished one, and returns
     * whether anything changed.
     */
    private boolean followActivities() {
        boolean changed = false;
        Intent next;
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            changed = true;
            // A home start is recorded but builds nothing.
            if (next.hasCategory(Intent.CATEGORY_HOME)) {
                atHome = true;
                continue;
            }
            if (next.getComponent() == null)
                continue; // the host's own screens, such as the permission request
            Activity from = current();
            Intent requested = null;
            // The pending for-result request is taken either way and kept only when its intent
            // matches this start, so a plain startActivity gets null.
            ShadowActivity.IntentForResult r = from == null ? null : shadowOf(from).getNextStartedActivityForResult();
            if (r != null && r.intent.filterEquals(next))
                requested = r.intent;
            try {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // The activity below is paused and stopped before the new one is set up, unless it
                // is already finishing and will be destroyed in the loop below.
                if (from != null && !from.isFinishing())
                    stack.get(stack.size() - 1).pause().stop();
                stack.add(Robolectric.buildActivity(cls, next).setup());
                forResult.add(requested);
            } catch (ClassNotFoundException ex) {
                throw new IllegalStateException(ex);
            }
        }
        // Walks from the top down, so removing an entry never shifts one not yet visited.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (!c.get().isFinishing())
                continue;
            changed = true;
            boolean top = i == stack.size() - 1;
            if (top) c.pause().stop();
            c.destroy();
            Intent requested = forResult.get(i);
            stack.remove(i);
            forResult.remove(i);
            // Only a finished top activity uncovers another: its result, if it was started for
            // one, goes to the new top, which is then restarted and resumed.
            if (top && i > 0) {
                ActivityController<? extends Activity> below = stack.get(i - 1);
                if (requested != null) {
                    ShadowActivity s = shadowOf(c.get());
                    shadowOf(below.get()).receiveResult(requested, s.getResultCode(), s.getResultIntent());
                }
                if (!below.get().isFinishing())
                    below.restart().resume();
            }
        }
        // Only the text is compared, so showing the same text again is not noticed.
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            lastToast = toast;
        }
        return changed;
    }

    /** Lets the time pass on the main looper and in real time, which the app's java.util.Timer (auto-save) counts. */
    public void waitFor(long millis) {
        // Slices of 100 ms advance the looper clock, and each sleep waits until start plus the
        // slice's end, so real time keeps pace. Example: 250 ms runs slices of 100, 100 and 50 and
        // settles at about start + 250.
        long start = System.currentTimeMillis();
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - t)));
            followActivities();
            try {
                Thread.sleep(Math.max(0, start + Math.min(t + 100, millis) - System.currentTimeMillis()));
            } catch (InterruptedException ex) {
                return;
            }
        }
        settle();
    }

    public Dialog dialog() {
        // Only the latest dialog is considered; once it is dismissed this returns null, even if an
        // older dialog still shows.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /**
     * Looks in showing dialogs newest first, then in the current activity; an unknown name
     * resolves to id 0 and throws.
     */
    public View view(String idName) {
        int id = app().getResources().getIdentifier(idName, "id", app().getPackageName());
        View v = null;
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0 && v == null && id != 0; i--)
            if (dialogs.get(i).isShowing())
                v = dialogs.get(i).getWindow().getDecorView().findViewById(id);
        if (v == null && id != 0)
            v = current().findViewById(id);
        if (v == null)
            throw new IllegalArgumentException("no view " + idName);
        return v;
    }

    public void tap(String idName) {
        view(idName).performClick();
        settle();
    }

    /**
     * Taps (or long-presses) the grid item whose title is the given one, in any grid on screen, or
     * with "#N" the N-th item (from 0, in the order items() lists them).
     */
    public void item(String title, boolean longPress) {
        // n counts items across all grids in the order grids finds them, so "#3" may be in the
        // second grid.
        int n = 0;
        for (AdapterView<?> grid : grids(current().getWindow().getDecorView(), new ArrayList<AdapterView<?>>())) {
            for (int i = 0; i < grid.getAdapter().getCount(); i++, n++) {
                if (!title.equalsIgnoreCase(titleOf(grid, i)) && !title.equals("#" + n))
                    continue;
                // A new cell is built for the click, with no recycled view; a long press goes
                // straight to the grid's listener rather than through touch events.
                View cell = grid.getAdapter().getView(i, null, grid);
                if (longPress)
                    grid.getOnItemLongClickListener().onItemLongClick(grid, cell, i, i);
                else
                    grid.performItemClick(cell, i, i);
                settle();
                return;
            }
        }
        throw new IllegalArgumentException("no item " + title);
    }

    public List<String> items() {
        List<String> titles = new ArrayList<>();
        for (AdapterView<?> grid : grids(current().getWindow().getDecorView(), new ArrayList<AdapterView<?>>()))
            for (int i = 0; i < grid.getAdapter().getCount(); i++)
                titles.add(titleOf(grid, i));
        return titles;
    }

    /** The title of the adapter's item at i: the grid adapters keep their items in a list field. */
    private static String titleOf(AdapterView<?> grid, int i) {
        try {
            // Uses the first List field the adapter class declares and that item's getTitle; if
            // either fails, the item's own string form is used instead.
            for (Field f : grid.getAdapter().getClass().getDeclaredFields()) {
                if (!List.class.isAssignableFrom(f.getType()))
                    continue;
                f.setAccessible(true);
                Object item = ((List<?>) f.get(grid.getAdapter())).get(i);
                return String.valueOf(item.getClass().getMethod("getTitle").invoke(item));
            }
        } catch (Exception ex) {
            // falls through to the item itself
        }
        return String.valueOf(grid.getAdapter().getItem(i));
    }

    /**
     * Searches depth-first without entering an AdapterView's children, keeping only shown
     * AdapterViews that have an adapter.
     */
    private static List<AdapterView<?>> grids(View v, List<AdapterView<?>> found) {
        if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null && v.isShown())
            found.add((AdapterView<?>) v);
        if (v instanceof ViewGroup && !(v instanceof AdapterView))
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                grids(((ViewGroup) v).getChildAt(i), found);
        return found;
    }

    /** Draws the screen, as a phone does after each change. */
    public void frame() {
        if (current() == null)
            return;
        View v = current().getWindow().getDecorView();
        // A window of size 0 still gets a 1 by 1 bitmap, so drawing works before layout.
        if (frame == null || frame.getWidth() != v.getWidth() || frame.getHeight() != v.getHeight())
            frame = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(frame));
    }

    /**
     * All events of one gesture share the down time.
     */
    private void send(View v, int action, float x, float y, long down) {
        dispatch(v, MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /**
     * Redraws after every event, so views that change during a gesture are painted as it goes.
     */
    private void dispatch(View v, MotionEvent e) {
        v.dispatchTouchEvent(e);
        e.recycle();
        frame();
    }

    /**
     * A tap in place: down, ten moves at the same point, then up.
     */
    public void touch(String idName, float x, float y) {
        drag(idName, x, y, x, y);
    }

    public void drag(String idName, float x1, float y1, float x2, float y2) {
        View v = view(idName);
        long down = SystemClock.uptimeMillis();
        send(v, MotionEvent.ACTION_DOWN, x1, y1, down);
        // Ten evenly spaced moves, the last exactly at the end: (0, 0) to (100, 50) passes (10,
        // 5), (20, 10) and so on to (100, 50).
        for (int i = 1; i <= 10; i++)
            send(v, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, down);
        send(v, MotionEvent.ACTION_UP, x2, y2, down);
        settle();
    }

    public void longPress(String idName, float x, float y) {
        View v = view(idName);
        long down = SystemClock.uptimeMillis();
        send(v, MotionEvent.ACTION_DOWN, x, y, down);
        // Advancing the looper clock by a second between down and up lets the view's long-press
        // timer fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        send(v, MotionEvent.ACTION_UP, x, y, down);
        settle();
    }

    /** Two fingers around (cx, cy), moving from distance d1 to d2 apart. */
    public void pinch(String idName, float cx, float cy, float d1, float d2) {
        View v = view(idName);
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        // Pointer 0 goes down alone and pointer 1 then joins, in reverse on lifting. Example:
        // centre x 200, moving from 100 to 300 apart, takes the fingers from 150 and 250 to 50 and
        // 350.
        dispatch(v, pointers(down, MotionEvent.ACTION_DOWN, 1, props, cx, cy, d1));
        dispatch(v, pointers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, cx, cy, d1));
        for (int i = 1; i <= 10; i++)
            dispatch(v, pointers(down, MotionEvent.ACTION_MOVE, 2, props, cx, cy, d1 + (d2 - d1) * i / 10));
        dispatch(v, pointers(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, cx, cy, d2));
        dispatch(v, pointers(down, MotionEvent.ACTION_UP, 1, props, cx, cy, d2));
        settle();
    }

    /**
     * count picks how many of the two coordinate sets the event carries, so a one-pointer event
     * uses the left finger.
     */
    private static MotionEvent pointers(long down, int action, int count, MotionEvent.PointerProperties[] props, float cx, float cy, float d) {
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = cx - d / 2;
        coords[0].y = cy;
        coords[1].x = cx + d / 2;
        coords[1].y = cy;
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Types into the field with that id, or with "-" into the field that has the focus. */
    public void type(String idName, String text) {
        // Falls back to the first shown EditText on screen when the view found is not one; setText
        // replaces the text without any key events.
        View v = "-".equals(idName) ? current().getCurrentFocus() : view(idName);
        if (!(v instanceof EditText))
            v = firstEditText(current().getWindow().getDecorView());
        ((EditText) v).setText(text);
        settle();
    }

    private static EditText firstEditText(View v) {
        if (v instanceof EditText && v.isShown())
            return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = firstEditText(((ViewGroup) v).getChildAt(i));
                if (e != null)
                    return e;
            }
        return null;
    }

    public void back() {
        // Calls the activity's back handling directly, then settles so that a finishing activity
        // is removed.
        current().onBackPressed();
        settle();
    }

    /** Presses the button of the showing dialog whose text is the given one. */
    public void press(String text) {
        // Matches any shown TextView, buttons included, by its text ignoring case.
        TextView b = button(dialog().getWindow().getDecorView(), text);
        if (b == null)
            throw new IllegalArgumentException("no button " + text);
        b.performClick();
        settle();
    }

    private static TextView button(View v, String text) {
        if (v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString()) && v.isShown())
            return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = button(((ViewGroup) v).getChildAt(i), text);
                if (t != null)
                    return t;
            }
        return null;
    }

    /** Answers the last permission request of the current activity, as a user's Allow or Deny does. */
    public void permission(boolean grant) {
        // Every permission in the request gets the same answer; the grant is made at app level
        // first, so permission checks made in the callback see it.
        ShadowActivity.PermissionsRequest request = shadowOf(current()).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++)
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        if (grant)
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        current().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
    }

    /** Writes NAME.png of the screen, and NAME-dialog.png of a showing dialog. */
    public void shot(String name) throws Exception {
        if (current() == null)
            return;
        write(current().getWindow().getDecorView(), new File(shots, name + ".png"));
        if (dialog() != null)
            write(dialog().getWindow().getDecorView(), new File(shots, name + "-dialog.png"));
    }

    private static void write(View v, File file) throws Exception {
        // A view that was never laid out gets 480 by 800, so the picture is not empty.
        if (v.getWidth() == 0)
            v.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Joins every shown, non-empty text of the dialog, each followed by " | ", so a title and an
     * OK button read "Title | OK |" after the trim.
     */
    public String dialogText() {
        Dialog d = dialog();
        if (d == null)
            return null;
        StringBuilder sb = new StringBuilder();
        texts(d.getWindow().getDecorView(), sb);
        return sb.toString().trim();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0)
            sb.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), sb);
    }

    /** Performs one step as the start command's steps spell it; see README. */
    public void step(String line) throws Exception {
        // The first word is the command and the rest its argument; rest is split again for
        // commands that take numbers, e.g. "drag canvas 10 20 300 400".
        String[] w = line.trim().split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        String[] a = rest.split("\\s+");
        switch (w[0]) {
            case "tap": tap(rest); break;
            case "item": item(rest, false); break;
            case "longitem": item(rest, true); break;
            case "touch": touch(a[0], f(a[1]), f(a[2])); break;
            case "drag": drag(a[0], f(a[1]), f(a[2]), f(a[3]), f(a[4])); break;
            case "longpress": longPress(a[0], f(a[1]), f(a[2])); break;
            case "pinch": pinch(a[0], f(a[1]), f(a[2]), f(a[3]), f(a[4])); break;
            // The text is everything after the id, so it may contain spaces.
            case "type": type(a[0], rest.substring(a[0].length()).trim()); break;
            case "back": back(); break;
            case "press": press(rest); break;
            // Only the exact word deny refuses; any other argument grants.
            case "permission": permission(!"deny".equals(rest)); break;
            case "wait": waitFor(Long.parseLong(rest)); break;
            case "shot": shot(rest); break;
            // Accepted and does nothing here.
            case "items": break;
            default: throw new IllegalArgumentException("unknown step " + line);
        }
    }

    private static float f(String s) {
        return Float.parseFloat(s);
    }

    /**
     * Builds one line such as activity=X toast="..." dialog="..."; HOME shows only when the stack
     * is empty after a home start, and "-" when it is empty otherwise.
     */
    public String state() {
        Activity a = current();
        return "activity=" + (atHome && a == null ? "HOME" : a == null ? "-" : a.getClass().getSimpleName())
                + (lastToast != null ? " toast=\"" + lastToast + "\"" : "")
                + (dialog() != null ? " dialog=\"" + dialogText() + "\"" : "");
    }
}
