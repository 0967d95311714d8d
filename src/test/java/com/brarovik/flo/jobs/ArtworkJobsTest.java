package com.brarovik.flo.jobs;

import android.graphics.BitmapFactory;

import com.brarovik.flo.AppDriver;
import com.brarovik.flo.startup.ClsFloMainActivity;
import com.brarovik.flo.startup.ClsShowArtFiles;
import com.brarovik.imageedit.core.ClsFloProcessingActivity;
import com.brarovik.imageedit.core.LayerItem;
import com.brarovik.imageedit.core.ObjectFileStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;

/** Jobs 11 to 15: save, auto-save, continue art, open and delete artworks, driven as a user does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArtworkJobsTest {

    /**
     * A new folder for each test serves as the app's storage root and also holds the shots.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File flo;
    private AppDriver d;

    @Before
    public void storage() {
        // Storage is set before start() builds any driver, and FLO is the app folder the
        // assertions read.
        AppDriver.storage(tmp.getRoot());
        flo = new File(tmp.getRoot(), "FLO");
    }

    /** Stops the auto-save timer of an editor left open, which would go on writing into a deleted folder. */
    @After
    public void stopAutoSave() {
        // Every test calls start first, so d holds the last driver when this runs.
        d.stopAutoSave();
    }

    /** One start of the app up to the main screen; only the first start asks for the permission. */
    private void start(boolean first) {
        // Each start replaces d, and steps from then on go to the new session.
        d = new AppDriver(new File(tmp.getRoot(), "shots"));
        d.launch();
        if (first)
            d.permission(true);
        // Waits 1200 ms so the splash gives way to the main screen.
        d.waitFor(1200);
    }

    /** From the main screen: a new canvas with the given shapes drawn and applied, one per cell of a 4-column grid. */
    private void draw(String... shapes) {
        d.tap("new_canvas");
        d.waitFor(1000);
        for (int i = 0; i < shapes.length; i++) {
            // Places shape i in column i % 4 and row i / 4 with an 80 px pitch and drags a 60 by
            // 50 box. For i = 5, x = 10 + 80 = 90 and y = 10 + 80 = 90, dragged to (150,140).
            float x = 10 + 80 * (i % 4), y = 10 + 80 * (i / 4);
            d.item(shapes[i], false);
            d.drag("overlayviewtest", x, y, x + 60, y + 50);
            d.tap("applyBtn");
        }
    }

    private String[] artNames() {
        String[] names = new File(flo, "ArtData").list((dir, n) -> n.endsWith(".art"));
        // Strips the four characters of ".art" to get the bare artwork name.
        for (int i = 0; i < names.length; i++)
            names[i] = names[i].substring(0, names[i].length() - 4);
        // Sorting makes the indexes stable, and deleteSelectedArtworks relies on names[0..2]
        // keeping this order.
        Arrays.sort(names);
        return names;
    }

    private static List<String> layerNames(List<?> items) {
        List<String> names = new ArrayList<>();
        // Each history entry is reduced to its layerName, read by reflection, so histories compare
        // as lists of strings.
        for (Object item : items)
            names.add((String) getField(item, "layerName"));
        return names;
    }

    private List<?> readArt(String name) throws IOException {
        return (List<?>) new ObjectFileStore().readObjectFromFile(new File(flo, "ArtData/" + name + ".art").getPath());
    }

    private void assertSaved(String name, boolean saved) {
        // All three files must exist, or all be gone, together. The path serves as the failure
        // message.
        for (String path : new String[]{"Images/" + name + ".jpg", "ArtData/" + name + ".art", "ArtData/Thumbnail/" + name + ".jpg"})
            assertEquals(path, saved, new File(flo, path).exists());
    }

    /** Job 11: the save button writes the image, the .art file and the thumbnail, says so and returns to the main screen. */
    @Test
    public void saveWritesImageArtAndThumbnail() throws Exception {
        start(true);
        draw("Box");
        // A second apply with no shape pending saves the artwork and leaves the editor.
        d.tap("applyBtn");
        assertEquals("Image saved", d.lastToast);
        assertTrue(d.current() instanceof ClsFloMainActivity);
        String name = artNames()[0];
        assertSaved(name, true);
        // A one-box artwork stores exactly these five layers in this order.
        assertEquals(Arrays.asList("metadata", "image", "objects", "drawbox", "text"), layerNames(readArt(name)));
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(flo, "ArtData/Thumbnail/" + name + ".jpg").getPath(), o);
        // inJustDecodeBounds reads only the size, and the thumbnail's longer side must be 200 px.
        assertEquals(200, Math.max(o.outWidth, o.outHeight));
    }

    /** Job 12: with auto-save on (the default) the open editor writes the three files within 10 s of an edit. */
    @Test
    public void autoSaveWritesTheFilesWhileEditing() throws Exception {
        start(true);
        draw("Box");
        // the thumbnail is the last of the three files written
        for (int i = 0; i < 120 && (artNames().length == 0 || !new File(flo, "ArtData/Thumbnail/" + artNames()[0] + ".jpg").exists()); i++)
            Thread.sleep(100);
        // Auto-save writes the files while the editor stays open.
        assertTrue(d.current() instanceof ClsFloProcessingActivity);
        assertSaved(artNames()[0], true);
    }

    /** Job 13: continue art lists the saved artworks; with none it says so. */
    @Test
    public void continueArtListsSavedArtworks() throws Exception {
        start(true);
        d.tap("continue_artwork");
        // Before anything is saved, Continue Art shows a toast instead of a list.
        assertEquals("No drawings available", d.lastToast);
        draw("Box");
        d.tap("applyBtn");
        String name = artNames()[0];
        // The copy is an .art with no thumbnail, and the list below contains only the real name,
        // so it is not listed.
        Files.copy(new File(flo, "ArtData/" + name + ".art").toPath(), new File(flo, "ArtData/NoThumbnail.art").toPath());
        start(false);
        d.tap("continue_artwork");
        assertTrue(d.current() instanceof ClsShowArtFiles);
        assertEquals(Arrays.asList(name), d.items());
    }

    /** Job 14: a tapped artwork opens with its whole history and shows as saved; it can be edited and saved again. */
    @Test
    public void openArtworkReplaysItsHistory() throws Exception {
        start(true);
        // Eleven shapes fill grid rows 0 to 2, with the rhombus fourth at x 250 to 310 and y 10 to
        // 60.
        draw("Box", "Circle", "Triangle", "Rhombus", "Capsule", "Polygon", "Star", "Cloud", "Flow Arrow", "Arrow", "Line");
        d.item("Polyline", false);
        // Two drags make one polyline of two segments, (20,300) to (100,300) to (100,380).
        d.drag("overlayviewtest", 20, 300, 100, 300);
        d.drag("overlayviewtest", 100, 300, 100, 380);
        d.tap("applyBtn");
        d.item("Text", false);
        // A touch at (200,330) places the text before "Hello" is typed.
        d.touch("overlayviewtest", 200, 330);
        d.type("-", "Hello");
        d.tap("applyBtn");
        d.item("Image", false);
        d.item("Flag", false);
        // The first apply inserts the chosen image, and the second saves the artwork.
        d.tap("applyBtn");
        d.tap("applyBtn");
        String name = artNames()[0];
        List<String> saved = layerNames(readArt(name));
        // The polyline, text and image end the history as its last three layers.
        assertEquals(Arrays.asList("drawpolygon", "text", "insertimage"), saved.subList(saved.size() - 3, saved.size()));
        // The saved JPEG bytes are kept to prove that reopening and saving unchanged writes an
        // identical image.
        byte[] image = Files.readAllBytes(new File(flo, "Images/" + name + ".jpg").toPath());
        start(false);
        d.tap("continue_artwork");
        d.item(name, false);
        d.waitFor(1500);
        // After loading, the editor's history names equal the saved ones, so the whole history was
        // replayed.
        assertEquals(saved, layerNames((List<?>) getField(d.current(), "items")));
        d.tap("applyBtn");
        assertEquals("Image saved", d.lastToast);
        String again = artNames()[0];
        // Saving an opened artwork replaces its files, so only one .art exists.
        assertEquals(1, artNames().length);
        assertEquals(saved, layerNames(readArt(again)));
        assertArrayEquals(image, Files.readAllBytes(new File(flo, "Images/" + again + ".jpg").toPath()));
        // the rhombus is selected, gets the first colour of the palette and is saved again
        int color = getField(getField(readArt(again).get(9), "content"), "strokeColor");
        d.tap("continue_artwork");
        d.item(again, false);
        d.waitFor(1500);
        // The point (280,35) lies inside the rhombus drawn at x 250 to 310 and y 10 to 60, and the
        // touch must select layer 9.
        d.touch("imgvtest", 280, 35);
        assertEquals(9, (int) getField(d.current(), "selectedIndex"));
        d.item("Color", false);
        d.item("", false);
        d.tap("applyBtn");
        d.tap("applyBtn");
        List<?> edited = readArt(artNames()[0]);
        assertEquals(saved, layerNames(edited));
        // The layer names stay the same while layer 9's stroke colour differs from before.
        assertNotEquals(color, (int) getField(getField(edited.get(9), "content"), "strokeColor"));
    }

    /** Job 15: selected artworks are deleted with their files; with one selected the open button opens it. */
    @Test
    public void deleteSelectedArtworks() throws Exception {
        start(true);
        for (int i = 0; i < 3; i++) {
            draw("Box");
            d.tap("applyBtn");
            // Three saves take place in a row, and the test then indexes names[0] to names[2].
            d.waitFor(1100);
        }
        String[] names = artNames();
        start(false);
        d.tap("continue_artwork");
        // The first and third names are marked, and deleteArt removes both with all their files.
        d.item(names[0], true);
        d.item(names[2], true);
        d.tap("deleteArt");
        assertSaved(names[0], false);
        assertSaved(names[2], false);
        // Only the unselected artwork stays in the list.
        assertEquals(Arrays.asList(names[1]), d.items());
        d.item(names[1], true);
        d.tap("openArtImg");
        d.waitFor(1500);
        // With one artwork selected, the open button starts the editor on that artwork's name.
        assertEquals(names[1], getField(d.current(), "artFileName"));
    }

    /** Opening an art file of an older format rewrites it in the current one (the ProjectSaveTask). */
    @Test
    public void openingAnOlderArtFileUpgradesIt() throws Exception {
        start(true);
        draw("Box");
        d.item("Settings", false);
        d.tap("autoSaveSwitch");
        d.back();
        d.tap("applyBtn");
        String name = artNames()[0];
        List<?> art = readArt(name);
        ((LayerItem) art.get(0)).setContent("4,20170101000000");
        new ObjectFileStore().writeObjectToFile(art, new File(flo, "ArtData/" + name + ".art").getPath());
        start(false);
        d.tap("continue_artwork");
        d.item(name, false);
        d.waitFor(1500);
        assertEquals("5,20170101000000", getField(readArt(name).get(0), "content"));
    }
}
