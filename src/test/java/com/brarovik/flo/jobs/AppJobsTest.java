/*
 * Drives the app end to end under Robolectric with native graphics. Each test steers a scripted
 * AppDriver through launch, the permission prompt, the splash and main screens and the editor,
 * then checks results in two ways: it reads private editor fields by reflection, and it looks for
 * files under a temporary storage folder. setUp points the driver at that folder before any
 * launch, and tearDown stops the editors' auto-save timers. Some tests build a second driver on
 * the folder root to act as a later start that finds the files the first run left.
 */
package com.brarovik.flo.jobs;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.brarovik.flo.AppDriver;
import com.brarovik.flo.shape2.RotatableShape;
import com.brarovik.flo.startup.ClsFloMainActivity;
import com.brarovik.imageedit.core.ClsFloProcessingActivity;
import com.brarovik.imageedit.core.ClsSettingsActivity;
import com.brarovik.imageedit.core.LayerItem;
import com.brarovik.imageedit.core.WebViewDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1, 2, 10, 16, 17 and 18 of JOBS.md, driven from the launcher as a user does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppJobsTest {

    /**
     * The rule gives each test a new temporary folder and deletes it afterwards, so stored files
     * and settings never carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File storage;
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        storage = folder.newFolder("storage");
        // Set before the driver exists, so the launch already sees it; every file check below
        // resolves paths under this folder.
        AppDriver.storage(storage);
        // Screenshots go to a sibling folder, so the file walk in the exit test only finds what
        // the app wrote to storage.
        driver = new AppDriver(folder.newFolder("shots"));
    }

    /** Stops the editors' auto-save timers, which would go on writing into the next test's folders. */
    @After
    public void tearDown() {
        driver.stopAutoSave();
    }

    /**
     * Unchecked generic read of a private field; T comes from the assignment target, or is given
     * explicitly as AppJobsTest.<Timer>field where the call is a method argument.
     */
    private static <T> T field(Object o, String name) {
        return ReflectionHelpers.getField(o, name);
    }

    /**
     * A new canvas starts with three entries in this list, so the first shape drawn lands at index
     * 3.
     */
    private List<LayerItem> history(Activity editor) {
        return field(editor, "items");
    }

    /**
     * Chooses Box, drags on the overlay from (60,60) to (200,200) and applies it, which adds one
     * shape layer to the history.
     */
    private void drawBox() throws Exception {
        driver.step("item Box");
        driver.step("drag overlayviewtest 60 60 200 200");
        driver.step("tap applyBtn");
    }

    @Test
    public void launchAsksForStorageThenShowsSplashAndMainScreen() throws Exception {
        driver.launch();
        // Launch stops at a storage permission request, and nothing goes on until the next step
        // answers it.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(driver.current()).getLastRequestedPermission().requestedPermissions[0]);
        driver.step("permission grant");
        assertNotNull(((ImageView) driver.view("splash_image")).getDrawable());
        // The splash image is cached after the grant; the second driver below depends on finding
        // it.
        assertTrue(new File(storage, "FLO/AppData/splashp.jpg").isFile());
        driver.step("wait 1200");
        assertTrue(driver.current() instanceof ClsFloMainActivity);
        // Looking up both buttons checks the main screen's layout, not just its class.
        driver.view("new_canvas");
        driver.view("continue_artwork");

        // The next start finds the cached splash image and still goes on to the main screen.
        AppDriver again = new AppDriver(folder.getRoot());
        // No grant step follows, so this start reaches the splash without a new answer.
        again.launch();
        assertNotNull(((ImageView) again.view("splash_image")).getDrawable());
        again.step("wait 1200");
        assertTrue(again.current() instanceof ClsFloMainActivity);
    }

    @Test
    public void launchDeniedLeavesToHome() throws Exception {
        driver.launch();
        driver.step("permission deny");
        // Denial leaves the app entirely: the activity stack is empty and no FLO folder is
        // created.
        assertTrue(driver.atHome);
        assertTrue(driver.stack.isEmpty());
        assertFalse(new File(storage, "FLO").exists());
    }

    @Test
    public void newCanvasOpensBlankWhiteCanvasWithMainMenu() throws Exception {
        ClsFloProcessingActivity editor = driver.newCanvas();
        // Seventeen entries in this order; Canvas, Settings and About are exercised by later
        // tests.
        assertEquals(Arrays.asList("Image", "Text", "Box", "Circle", "Polyline", "Line", "Rhombus", "Capsule",
                "Flow Arrow", "Triangle", "Polygon", "Star", "Cloud", "Arrow", "Canvas", "Settings", "About"), driver.items());
        Bitmap canvas = field(editor, "currentBitmap");
        // The canvas is as wide as the image view; sampling every seventh pixel both ways checks
        // it is all white without reading every pixel.
        assertEquals(driver.view("imgvtest").getWidth(), canvas.getWidth());
        for (int x = 0; x < canvas.getWidth(); x += 7)
            for (int y = 0; y < canvas.getHeight(); y += 7)
                assertEquals(Color.WHITE, canvas.getPixel(x, y));
        assertEquals(3, history(editor).size());
    }

    @Test
    public void canvasSizeResizesAndRescalesShapes() throws Exception {
        ClsFloProcessingActivity editor = driver.newCanvas();
        drawBox();
        // The same shape object is read again after the resize, which shows it was scaled in
        // place.
        RotatableShape box = field(history(editor).get(3), "content");
        float width = box.width;
        Bitmap before = field(editor, "currentBitmap");
        driver.step("item Canvas");
        // The dialog hints show the current size before anything is typed.
        assertEquals(String.valueOf(before.getWidth()), ((EditText) driver.view("edtcvswidth")).getHint().toString());
        assertEquals(String.valueOf(before.getHeight()), ((EditText) driver.view("edtcvsheight")).getHint().toString());
        // Integer halving, e.g. 1080 gives 540; the tolerance of 1 on the box width absorbs float
        // rounding.
        driver.step("type edtcvswidth " + before.getWidth() / 2);
        driver.step("type edtcvsheight " + before.getHeight() / 2);
        driver.step("tap btncvsok");
        Bitmap after = field(editor, "currentBitmap");
        assertEquals(before.getWidth() / 2, after.getWidth());
        assertEquals(before.getHeight() / 2, after.getHeight());
        assertEquals(width / 2, box.width, 1);
        assertTrue(driver.items().contains("Canvas"));

        driver.step("item Canvas");
        // An oversized request is clamped, and the toast reports the size actually used, so it is
        // compared against the resulting bitmap.
        driver.step("type edtcvswidth 99999");
        driver.step("type edtcvsheight 99999");
        driver.step("tap btncvsok");
        Bitmap large = field(editor, "currentBitmap");
        assertTrue(large.getWidth() < 99999);
        assertEquals("Max Allowed Size = " + large.getWidth() + " x " + large.getHeight(), driver.lastToast);
    }

    @Test
    public void canvasSizeEmptyFieldOrCancelChangesNothing() throws Exception {
        ClsFloProcessingActivity editor = driver.newCanvas();
        Bitmap before = field(editor, "currentBitmap");
        driver.step("item Canvas");
        // Only the width is typed, giving the height message; typing nothing then clears the
        // width, giving the message for both.
        driver.step("type edtcvswidth 100");
        driver.step("tap btncvsok");
        assertEquals("Enter Height", driver.lastToast);
        driver.step("type edtcvswidth");
        driver.step("tap btncvsok");
        assertEquals("Enter Width and Height", driver.lastToast);
        driver.step("tap btncvscancel");
        assertTrue(driver.items().contains("Canvas"));
        // Identity check: rejected input and cancel must not even replace the bitmap object.
        assertTrue(before == field(editor, "currentBitmap"));
    }

    @Test
    public void exitWithoutSavingAsksThenLeavesWritingNothing() throws Exception {
        driver.newCanvas();
        drawBox();
        driver.step("tap closeBtn");
        // The driver joins the message and button labels with " | ".
        assertEquals("Do you want to exit without saving? | No | Yes |", driver.dialogText());
        driver.step("press No");
        assertTrue(driver.current() instanceof ClsFloProcessingActivity);
        // Kept so the check below sees that leaving cancelled this very timer.
        Timer autoSave = field(driver.current(), "autoSaveTimer");
        // The back key raises the same question as closeBtn.
        driver.step("back");
        driver.step("press Yes");
        assertFalse(running(autoSave));
        assertTrue(driver.current() instanceof ClsFloMainActivity);
        // Only the splash cache exists under storage, so neither an auto-save nor the artwork was
        // written.
        assertEquals(Arrays.asList(new File(storage, "FLO/AppData/splashp.jpg").toPath()),
                java.nio.file.Files.walk(storage.toPath()).filter(java.nio.file.Files::isRegularFile).collect(java.util.stream.Collectors.toList()));
    }

    /**
     * A cancelled Timer throws IllegalStateException from schedule; a live one accepts the empty
     * task, which runs at once and changes nothing.
     */
    private static boolean running(Timer timer) {
        try {
            timer.schedule(new TimerTask() {
                public void run() {
                }
            }, 0);
            return true;
        } catch (IllegalStateException cancelled) {
            return false;
        }
    }

    /**
     * A nonzero ALIGN_PARENT_LEFT rule means the button panel sits on the left; a new install
     * starts without it.
     */
    private boolean panelsLeft() {
        return ((RelativeLayout.LayoutParams) driver.view("buttons_linear_layout").getLayoutParams())
                .getRule(RelativeLayout.ALIGN_PARENT_LEFT) != 0;
    }

    @Test
    public void settingsAreAppliedOnReturnAndKeptAcrossStarts() throws Exception {
        ClsFloProcessingActivity editor = driver.newCanvas();
        // The first timer is kept so a later check can prove it was cancelled, not just replaced.
        Timer first = field(editor, "autoSaveTimer");
        assertTrue(running(first));
        assertFalse(panelsLeft());
        // Auto-save left on: the timer goes on.
        driver.step("item Settings");
        assertTrue(driver.current() instanceof ClsSettingsActivity);
        driver.step("tap backBtn");
        // Leaving Settings without changes keeps auto-save running.
        assertTrue(running(AppJobsTest.<Timer>field(editor, "autoSaveTimer")));

        driver.step("item Settings");
        driver.step("tap autoSaveSwitch");
        driver.step("tap leftRadioButton");
        driver.step("tap backBtn");
        // Back returns to the same editor instance, so the new settings take effect without a
        // restart.
        assertTrue(driver.current() == editor);
        assertTrue(panelsLeft());
        assertFalse(running(first));
        // Switching auto-save off cancels the old timer, leaves none running, and writes the
        // choice to Settings.txt.
        assertFalse(running(AppJobsTest.<Timer>field(editor, "autoSaveTimer")));
        assertTrue(new File(storage, "Android/data/com.brarovik.flo/Documents/Settings/Settings.txt").isFile());

        // Started again: the stored settings come back.
        driver = new AppDriver(folder.getRoot());
        driver.launch();
        driver.step("wait 1200");
        driver.step("tap new_canvas");
        driver.step("wait 500");
        editor = (ClsFloProcessingActivity) driver.current();
        assertTrue(panelsLeft());
        // With auto-save stored as off, the editor creates no timer at all, so the field stays
        // null.
        assertTrue(AppJobsTest.<Timer>field(editor, "autoSaveTimer") == null);
    }

    /** A Settings.txt that can't be read, such as an earlier build's, gives the defaults and Settings opens. */
    @Test
    public void unreadableSettingsFileGivesTheDefaults() throws Exception {
        File settings = new File(storage, "Android/data/com.brarovik.flo/Documents/Settings/Settings.txt");
        settings.getParentFile().mkdirs();
        // An empty file is in place before the editor starts and reads it.
        assertTrue(settings.createNewFile());
        ClsFloProcessingActivity editor = driver.newCanvas();
        // The defaults are used: auto-save on, and the Settings switch shows it checked.
        assertTrue(running(AppJobsTest.<Timer>field(editor, "autoSaveTimer")));
        driver.step("item Settings");
        assertTrue(((Switch) driver.view("autoSaveSwitch")).isChecked());
    }

    @Test
    public void aboutShowsVersionAndOpensLinksInWebView() throws Exception {
        FragmentActivity editor = driver.newCanvas();
        driver.step("item About");
        assertTrue(driver.dialogText().contains("1.0.0.4"));
        assertTrue(driver.dialogText().contains("Copyright 2017 Vendor Labs. All rights reserved."));
        FragmentManager manager = editor.getSupportFragmentManager();
        // Fragments are found by tag and views by id names resolved at runtime.
        android.view.View about = manager.findFragmentByTag("AboutArtistFragment").getView();
        for (String link : new String[] {"txt_terms", "txt_privacy"}) {
            about.findViewById(editor.getResources().getIdentifier(link, "id", editor.getPackageName())).performClick();
            driver.settle();
            WebViewDialogFragment page = (WebViewDialogFragment) manager.findFragmentByTag("Cls_WebViewFragment");
            WebView web = page.getView().findViewById(editor.getResources().getIdentifier("webview", "id", editor.getPackageName()));
            // Both links open the same address in the web view fragment.
            assertEquals("https://vendor.example/", shadowOf(web).getLastLoadedUrl());
            // No network: the host reports the failed load to the page's client.
            shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", "https://vendor.example/");
            // Settling runs the client's error handling, which shows the error description as a
            // toast.
            driver.settle();
            assertEquals("net::ERR_NAME_NOT_RESOLVED", driver.lastToast);
            // Dismissed before the next link, so the next lookup by tag finds the newly opened
            // fragment.
            page.dismiss();
            driver.settle();
        }
    }
}
