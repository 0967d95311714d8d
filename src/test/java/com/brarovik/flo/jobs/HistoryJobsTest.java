/*
 * Walks through undo, redo, tap selection, delete, zoom and moving a picture with AppDriver steps.
 * It checks the editor's history list, boundaryIndex and selectedIndex by reflection, and counts
 * non-white pixels of the committed bitmap. The items list is read once and then kept, so later
 * asserts depend on the editor changing that same list in place. Zoom is checked on the canvas
 * ImageView's matrix and the overlay's matrix, and the committed picture must keep the geometry it
 * had before the view changed.
 */
package com.brarovik.flo.jobs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.View;

import com.brarovik.flo.AppDriver;
import com.brarovik.flo.shape2.TransformShape;
import com.brarovik.imageedit.core.LayerItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 8 (select, undo, redo, delete) and 9 (zoom and pan) of JOBS.md, driven from the launcher as a user does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        AppDriver.storage(folder.newFolder("storage"));
        driver = new AppDriver(folder.newFolder("shots"));
        driver.newCanvas();
    }

    /** Stops the editor's auto-save timer, which would go on writing into the next test's folder. */
    @After
    public void tearDown() {
        driver.stopAutoSave();
    }

    private static <T> T field(Object o, String name) {
        return ReflectionHelpers.getField(o, name);
    }

    /** Pixels of the editor's canvas that are not white. */
    private static int inked(Activity editor) {
        // A count of 0 means the committed canvas is all white, i.e. nothing is drawn.
        Bitmap canvas = field(editor, "currentBitmap");
        int n = 0;
        for (int x = 0; x < canvas.getWidth(); x++)
            for (int y = 0; y < canvas.getHeight(); y++)
                n += canvas.getPixel(x, y) == Color.WHITE ? 0 : 1;
        return n;
    }

    private static float[] values(Matrix m) {
        // The nine values in row-major order, indexed with constants such as Matrix.MSCALE_X and
        // Matrix.MTRANS_X.
        float[] v = new float[9];
        m.getValues(v);
        return v;
    }

    @Test
    public void undoRedoThenTapSelectsWithItsMenuAndDeleteRemovesIt() throws Exception {
        Activity editor = driver.current();
        driver.step("item Box");
        driver.step("drag overlayviewtest 60 60 200 200");
        driver.step("tap applyBtn");
        List<LayerItem> items = field(editor, "items");
        // Index 3 holds the new box, so a new canvas already has three entries before it; after
        // the delete, the size is back to 3.
        assertEquals("drawbox", field(items.get(3), "layerName"));
        assertTrue(inked(editor) > 0);

        driver.step("tap undoBtn");
        // The boundary goes from 5 back to 3 on undo and from 3 to 5 on redo, so one box accounts
        // for two entries, 3 and 4. Undo also redraws the canvas blank.
        assertEquals(3, (int) field(editor, "boundaryIndex"));
        assertEquals(0, inked(editor));
        driver.step("tap redoBtn");
        assertEquals(5, (int) field(editor, "boundaryIndex"));
        assertTrue(inked(editor) > 0);

        // a tap inside the box: the canvas view finds it and the editor selects it with the box menu
        driver.step("touch imgvtest 130 130");
        // The tap selects the box entry itself, at index 3.
        assertEquals(3, (int) field(editor, "selectedIndex"));
        assertEquals(Arrays.asList("Color", "Line Width", "Line Style", "Shape Style", "Text", "Follow"), driver.items());
        assertEquals(View.VISIBLE, driver.view("deleteBtn").getVisibility());

        driver.step("tap deleteBtn");
        // Delete removes both entries of the box. The canvas is blank again and the shape menu,
        // with Box, returns.
        assertEquals(3, items.size());
        assertEquals(0, inked(editor));
        assertTrue(driver.items().contains("Box"));
    }

    @Test
    public void pinchAndDragInZoomModeScaleAndMoveTheViewWhileTheDrawingStays() throws Exception {
        Activity editor = driver.current();
        driver.step("item Image");
        driver.step("item User");
        TransformShape picture = field(field(editor, "overlayView"), "imageShape");
        // Centre and width in canvas coordinates before any zoom, to compare with the committed
        // picture later.
        float[] placed = {picture.centerX, picture.centerY, picture.bounds.width()};
        View canvasView = driver.view("imgvtest");
        float[] before = values(((android.widget.ImageView) canvasView).getImageMatrix());

        driver.step("item Zoom");
        driver.step("pinch imgvtest 160 200 200 300");
        driver.step("drag imgvtest 160 200 100 150");
        float[] after = values(((android.widget.ImageView) canvasView).getImageMatrix());
        // Scale must grow by more than 20% and both translations must drop: the pinch zooms in and
        // the drag from (160, 200) to (100, 150) moves the view up and left.
        assertTrue(after[Matrix.MSCALE_X] > 1.2f * before[Matrix.MSCALE_X]);
        assertTrue(after[Matrix.MTRANS_X] < before[Matrix.MTRANS_X] && after[Matrix.MTRANS_Y] < before[Matrix.MTRANS_Y]);
        // the drawing surface is shown through the same transform
        assertArrayEquals(after, values(field(field(editor, "overlayView"), "matrix")), 0f);

        // Zoom is tapped a second time before Apply, which is the order this test runs.
        driver.step("item Zoom");
        driver.step("tap applyBtn");
        List<LayerItem> items = field(editor, "items");
        assertEquals("insertimage", field(items.get(3), "layerName"));
        TransformShape committed = field(items.get(3), "content");
        // Within 0.01 of the placed values, so pinching and dragging changed only the view, not
        // the picture.
        assertArrayEquals(placed, new float[]{committed.centerX, committed.centerY, committed.bounds.width()}, 0.01f);
    }

    /** A tapped picture is rebuilt with its bitmap, so it shows while it is dragged, and is applied again. */
    @Test
    public void aTappedPictureMovesAndIsAppliedAgain() throws Exception {
        Activity editor = driver.current();
        driver.step("item Image");
        driver.step("item Flag");
        driver.step("tap applyBtn");
        List<LayerItem> items = field(editor, "items");
        float placedY = ((TransformShape) field(items.get(3), "content")).centerY;

        // The touch selects the applied picture where it was placed, and the drag moves it 50 px
        // down on screen.
        driver.step("touch imgvtest 160 207");
        driver.step("drag overlayviewtest 160 207 160 257");
        View overlay = driver.view("overlayviewtest");
        Bitmap shown = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new android.graphics.Canvas(shown));
        // A fully opaque overlay pixel inside the dragged area shows that the picture is drawn
        // while it is dragged.
        assertEquals(255, Color.alpha(shown.getPixel(160, 320)));
        driver.step("tap applyBtn");
        LayerItem last = items.get(items.size() - 1);
        assertEquals("insertimage", field(last, "layerName"));
        // The re-applied picture is the newest entry, and it must sit more than 10 units lower
        // than before.
        assertTrue(((TransformShape) field(last, "content")).centerY > placedY + 10);
    }
}
