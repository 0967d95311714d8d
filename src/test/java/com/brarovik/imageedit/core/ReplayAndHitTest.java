/*
 * Builds one fixed history with three shapes and checks it two ways: EditReplayer paints it onto a
 * white bitmap, and ZoomImageView.findShapeAt maps zoomed screen taps back to history indexes.
 * Both tests share history(), so the shape positions placed there are the coordinates that both
 * sets of assertions depend on.
 */
package com.brarovik.imageedit.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.brarovik.flo.shape2.EditableLine;
import com.brarovik.flo.shape2.FlowArrowShape;
import com.brarovik.flo.shape2.RotatableShape;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

/**
 * The history (ArrayList of LayerItem, entries 0-2 are the editor's header) is redrawn by
 * EditReplayer and hit-tested by ZoomImageView.findShapeAt.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplayAndHitTest {

    /** A filled 80x60 box at (100, 100), a flow arrow pointing right at (300, 300), a line at y 200. */
    private static ArrayList<LayerItem> history() {
        ArrayList<LayerItem> items = new ArrayList<>();
        items.add(new LayerItem(1, "metadata", "5,20260101000000"));
        items.add(new LayerItem(2, "image", "400,400"));
        items.add(new LayerItem(3, "objects", "3,3,400,400"));
        // Each shape gets its style and updateBounds or updateCoords before it is stored, so the
        // stored items are ready to draw and hit-test.
        RotatableShape box = new RotatableShape(100, 100, 80, 60, 0);
        box.setStyle(Color.RED, Color.RED, 4, 1, 3);
        box.updateBounds(1);
        items.add(new LayerItem(3, "drawbox", box));
        FlowArrowShape arrow = new FlowArrowShape(300, 300, 60, 40, 60, 80, 0);
        arrow.setStyle(Color.BLUE, Color.BLUE, 4, 3);
        arrow.updateBounds(1);
        items.add(new LayerItem(4, "flowarrow", arrow));
        // The line runs from (200, 200) to (380, 200).
        EditableLine line = new EditableLine(null, 200, 200, 380, 200);
        line.setStyle(Color.GREEN, 6, 1);
        line.updateCoords(1);
        items.add(new LayerItem(5, "drawline", line));
        return items;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void replayRedrawsEveryShapeOfTheHistory() {
        // applyEdits takes both an OverlayView and a host activity, so a real activity is built
        // first.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bitmap canvas = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        canvas.eraseColor(Color.WHITE);
        ArrayList<LayerItem> items = history();
        // Replay starts at index 3, right after the header entries, and runs to the end of the
        // list.
        Bitmap result = new EditReplayer().applyEdits(3, items.size(), items, canvas,
                new OverlayView(activity), activity);
        // The box's center pixel is red, so it is painted solid there and not just outlined.
        assertEquals(Color.RED, result.getPixel(100, 100));
        // (330, 300) lies 30 pixels right of the arrow's center, inside the right-pointing arrow.
        assertEquals(Color.BLUE, result.getPixel(330, 300));
        assertEquals(Color.GREEN, result.getPixel(300, 200));
        // (200, 30) is above every shape and (300, 250) sits between the line and the arrow, so
        // both must stay white.
        assertEquals(Color.WHITE, result.getPixel(200, 30));
        assertEquals(Color.WHITE, result.getPixel(300, 250));
    }

    @Test
    public void findShapeAtReturnsTheItemUnderAZoomedTapAndMinusOneElsewhere() {
        // The test sets the view's matrix field directly, with no layout or image.
        ZoomImageView zoom = new ZoomImageView(RuntimeEnvironment.getApplication());
        // Zoomed 2x and panned by (10, 20): content point (x, y) shows at (2x + 10, 2y + 20).
        zoom.matrix.setScale(2, 2);
        zoom.matrix.postTranslate(10, 20);
        ArrayList<LayerItem> items = history();
        // Tap (210, 220) maps to content ((210 - 10) / 2, (220 - 20) / 2) = (100, 100), the box
        // center at index 3.
        assertEquals(3, zoom.findShapeAt(210, 220, items, items.size(), 0, -1));
        // (670, 620) maps to (330, 300), inside the arrow at index 4.
        assertEquals(4, zoom.findShapeAt(670, 620, items, items.size(), 0, -1));
        // (610, 430) maps to (300, 200), on the line at index 5.
        assertEquals(5, zoom.findShapeAt(610, 430, items, items.size(), 0, -1));
        // (610, 220) maps to (300, 100), where no shape lies.
        assertEquals(-1, zoom.findShapeAt(610, 220, items, items.size(), 0, -1));
        // Beyond the count of live steps (after undo) nothing is found.
        assertEquals(-1, zoom.findShapeAt(210, 220, items, 3, 0, -1));
        // While a line end is being snapped, the line itself is skipped.
        assertEquals(-1, zoom.findShapeAt(610, 430, items, items.size(), 1, 5));
    }
}
