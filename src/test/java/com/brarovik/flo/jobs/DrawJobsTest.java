/*
 * Drives the editor as a user would, through AppDriver steps such as "item", "drag", "tap" and
 * "touch", and then reads the editor's private state by reflection to check what was drawn and
 * committed. Each test starts on a new canvas whose storage and screenshots sit in a temporary
 * folder. The pixel helpers compare the committed bitmap before and after each Apply to find the
 * bounds a shape adds. screenInk renders the whole window to check that the shape is also shown on
 * screen. The connector test reads the history list to check that a line and a polyline snapped to
 * a flow arrow stay on it when the arrow is moved.
 */
package com.brarovik.flo.jobs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.brarovik.flo.AppDriver;
import com.brarovik.flo.shape2.ArrowShape;
import com.brarovik.flo.shape2.ControlPoint;
import com.brarovik.flo.shape2.CurvePath;
import com.brarovik.flo.shape2.EditableLine;
import com.brarovik.flo.shape2.FlowArrowShape;
import com.brarovik.flo.shape2.TriangleShape;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 3 (draw a shape) and 4 (lines and connectors) of JOBS.md, driven from the launcher as a user does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawJobsTest {

    /**
     * A fresh folder is made for every test and holds both the storage and the screenshot folders,
     * so no test sees another test's files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppDriver driver;
    /**
     * The activity returned by newCanvas; every reflection read goes through this one reference,
     * so the steps must keep working on the same activity.
     */
    private Activity editor;

    @Before
    public void setUp() throws Exception {
        // Storage is set before the driver and the canvas exist, so whatever the editor writes
        // lands in this test's folder.
        AppDriver.storage(folder.newFolder("storage"));
        driver = new AppDriver(folder.newFolder("shots"));
        editor = driver.newCanvas();
    }

    /** Stops the editor's auto-save timer, which would go on writing into the next test's folder. */
    @After
    public void tearDown() {
        driver.stopAutoSave();
    }

    /**
     * The cast to T is unchecked and happens at the call site, so a field of an unexpected type
     * fails there with a ClassCastException.
     */
    private static <T> T field(Object o, String name) {
        return ReflectionHelpers.getField(o, name);
    }

    /** The shape of the history entry that stands offset places after the last entry of that name. */
    private <T> T content(String name, int offset) {
        // Keeps the index of the last match, so the newest entry of that name wins; with offset 1
        // the entry right after it is taken, which is how connectors reach their arrow head. If
        // nothing matches, found stays -1 and the read goes to index offset - 1.
        List<?> items = field(editor, "items");
        int found = -1;
        for (int i = 0; i < items.size(); i++)
            if (name.equals(field(items.get(i), "layerName")))
                found = i;
        return field(items.get(found + offset), "content");
    }

    private static int[] pixels(Bitmap b) {
        // Row-major copy with the bitmap width as stride, so pixel (x, y) is at index y * width +
        // x; the bounds loop below inverts this.
        int[] p = new int[b.getWidth() * b.getHeight()];
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return p;
    }

    /** Non-white pixels of the screen where the canvas is shown, drawn as a phone draws its next frame. */
    private int screenInk() {
        // The whole decor view is rendered, but only the rectangle of the canvas view, found with
        // getLocationInWindow, is counted, so toolbars and buttons add nothing.
        View root = editor.getWindow().getDecorView(), canvas = driver.view("imgvtest");
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        int[] at = new int[2];
        canvas.getLocationInWindow(at);
        int n = 0;
        for (int x = at[0]; x < at[0] + canvas.getWidth(); x++)
            for (int y = at[1]; y < at[1] + canvas.getHeight(); y++)
                n += screen.getPixel(x, y) == Color.WHITE ? 0 : 1;
        return n;
    }

    /**
     * Each shape item, then a drag from (60, 60) to (200, 200) on the screen, i.e. from (58, 57) to
     * (201, 200) on the 320x414 canvas, then Apply. Expected: the history name and the bounds of the
     * canvas pixels the shape adds. Box-like shapes fill the dragged rectangle (the triangle is
     * equilateral on its base); circle, polygon (a square) and star are centred on the drag's start
     * and reach to its end; the arrow starts at the canvas centre and is moved by the drag.
     */
    private static final Object[][] SHAPES = {
            {"Box", "drawbox", 56, 55, 202, 201}, {"Circle", "drawcircle", 0, 0, 261, 260},
            {"Triangle", "triangle", 55, 73, 203, 201}, {"Rhombus", "rhombus", 56, 55, 202, 201},
            {"Capsule", "capsule", 56, 55, 202, 201}, {"Polygon", "regularpolygon", 0, 0, 202, 201},
            {"Star", "star", 0, 0, 233, 158}, {"Cloud", "cloud", 56, 55, 202, 201},
            {"Flow Arrow", "flowarrow", 56, 53, 202, 203}, {"Arrow", "arrow", 262, 328, 303, 371}};

    @Test
    public void eachShapeOfTheMenuIsDrawnWhereDraggedAndCommittedOnApply() throws Exception {
        // Every round compares against the previous round's pixels, so only the pixels that the
        // newest shape changed are counted.
        int[] before = pixels(DrawJobsTest.<Bitmap>field(editor, "currentBitmap"));
        int ink = screenInk();
        for (Object[] shape : SHAPES) {
            driver.steps("item " + shape[0], "drag overlayviewtest 60 60 200 200", "tap applyBtn");
            List<?> items = field(editor, "items");
            Object last = items.get(items.size() - 1);
            if ("text".equals(field(last, "layerName")))
                last = items.get(items.size() - 2); // the shape's empty label follows it
            assertEquals(shape[1], field(last, "layerName"));
            Bitmap drawing = field(editor, "currentBitmap");
            int[] after = pixels(drawing);
            // Starts inverted so the first changed pixel sets all four sides; if no pixel changed,
            // the box stays inverted and the bound checks fail.
            int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1};
            for (int i = 0; i < after.length; i++)
                if (after[i] != before[i]) {
                    // For example, with a width of 320, index 18618 gives x = 58 and y = 58.
                    int x = i % drawing.getWidth(), y = i / drawing.getWidth();
                    box = new int[]{Math.min(box[0], x), Math.min(box[1], y), Math.max(box[2], x), Math.max(box[3], y)};
                }
            for (int k = 0; k < 4; k++)
                assertEquals(shape[0] + " bounds", (int) shape[2 + k], box[k], 3);
            // The next shape is measured against the drawing that already holds this one.
            before = after;
            // The screen shows the committed drawing, not the canvas as it was before Apply.
            int now = screenInk();
            // The count must grow strictly with each shape, so a shape that is committed but not
            // redrawn fails here.
            assertTrue(shape[0] + " shown", now > ink);
            ink = now;
        }
    }

    @Test
    public void aDraggedTriangleCornerTurnsTheTriangleToThePointer() throws Exception {
        // The first drag places the triangle. The second starts on one of its corners and ends at
        // (215, 200), where vertices[2] must then sit to within 2 px.
        driver.steps("item Triangle", "drag overlayviewtest 100 150 200 250", "drag overlayviewtest 150 163 215 200");
        // Read from the overlay because no Apply was tapped, so the triangle is still being
        // edited.
        TriangleShape triangle = field(field(editor, "overlayView"), "triangleShape");
        assertEquals(215, triangle.vertices[2].centerX, 2);
        assertEquals(200, triangle.vertices[2].centerY, 2);
    }

    @Test
    public void connectorsWithArrowHeadsFollowTheShapeTheyAreSnappedTo() throws Exception {
        // A flow arrow; a line from its tip with an arrow head at the far end; a polyline from its
        // lower tail corner, down then right, with an arrow head.
        driver.steps("item Flow Arrow", "drag overlayviewtest 60 60 200 200", "tap applyBtn",
                "item Line", "drag overlayviewtest 200 130 290 330", "item Arrow", "tap applyBtn",
                "item Polyline", "drag overlayviewtest 60 164 60 330", "drag overlayviewtest 60 330 150 330",
                "item Arrow", "tap applyBtn");
        // The newest flow arrow entry, the one the connectors were snapped to.
        FlowArrowShape shape = content("flowarrow", 0);
        // The tip is recorded before the move, to check later that the drag moved it only down.
        float tipX = shape.handles[0].centerX, tipY = shape.handles[0].centerY;
        float[] end = followsAndHasHeads(shape);
        // Three points: the start at the tail corner, the shared corner at (60, 330), and the end
        // of the second drag.
        assertEquals(3, this.<CurvePath>content("drawpolygon", 0).points.size());

        // Select the flow arrow by a tap on its head and drag it down by the shaft.
        driver.steps("touch imgvtest 130 60", "drag overlayviewtest 94 130 94 190", "tap applyBtn");
        FlowArrowShape moved = content("flowarrow", 0);
        // The drag was 60 px on screen, so a tip that moves less than 20 px down counts as not
        // following the drag.
        assertTrue(moved.handles[0].centerY > tipY + 20);
        assertEquals(tipX, moved.handles[0].centerX, 0.5f); // moved straight down, as dragged
        float[] far = followsAndHasHeads(moved);
        // The far end of the line is not snapped to anything, so it must stay where it was while
        // the snapped end follows the shape.
        assertEquals(end[0], far[0], 0.5f);
        assertEquals(end[1], far[1], 0.5f);
    }

    /**
     * Checks that the line starts at the shape's tip and the polyline at its lower tail corner, and
     * that each has its arrow head at its far end; returns the line's far end.
     */
    private float[] followsAndHasHeads(FlowArrowShape shape) {
        // Takes the newest line and polyline; their heads are the entries directly after them,
        // read with offset 1.
        EditableLine line = content("drawline", 0);
        CurvePath path = content("drawpolygon", 0);
        ControlPoint start = path.points.get(0), last = path.points.get(path.points.size() - 1);
        // The line starts on handle 0, the tip, and the polyline's first point on handle 4, the
        // lower tail corner.
        assertEquals(shape.handles[0].centerX, line.coords[0], 0.5f);
        assertEquals(shape.handles[0].centerY, line.coords[1], 0.5f);
        assertEquals(shape.handles[4].centerX, start.centerX, 0.5f);
        assertEquals(shape.handles[4].centerY, start.centerY, 0.5f);
        ArrowShape lineHead = content("drawline", 1), pathHead = content("drawpolygon", 1);
        // Each head's point 0 must sit on the far end of its connector: coords[2] and coords[3]
        // for the line, the last point for the polyline.
        assertEquals(line.coords[2], lineHead.points[0].centerX, 0.5f);
        assertEquals(line.coords[3], lineHead.points[0].centerY, 0.5f);
        assertEquals(last.centerX, pathHead.points[0].centerX, 0.5f);
        assertEquals(last.centerY, pathHead.points[0].centerY, 0.5f);
        return new float[]{line.coords[2], line.coords[3]};
    }
}
