/*
 * Checks text, shape styling, clip art and text editing end to end. It drives the launcher with
 * AppDriver steps and reads the resulting history entries by reflection. Options are picked by
 * menu position ("item #n") or by label, and the asserts record which stored value each pick
 * produces. Screen checks draw the whole window into one reused 320x470 bitmap and count pixels of
 * a given colour in its top 320x360 region. The last test renders a colour grid cell itself, to
 * check the swatch frame colour.
 */
package com.brarovik.flo.jobs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.brarovik.flo.AppDriver;
import com.brarovik.flo.R;
import com.brarovik.flo.shape2.Annotation;
import com.brarovik.flo.shape2.ArrowShape;
import com.brarovik.flo.shape2.ControlPoint;
import com.brarovik.flo.shape2.EditableLine;
import com.brarovik.flo.shape2.RotatableShape;
import com.brarovik.flo.shape2.TransformShape;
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

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 5 (text), 6 (shape properties) and 7 (insert image) of JOBS.md, driven from the launcher as a user does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StyleJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppDriver driver;
    private Activity editor;
    /**
     * One bitmap is shared by every onScreen call; a window larger than 320x470 is clipped to this
     * size.
     */
    private final Bitmap screen = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);

    @Before
    public void setUp() throws Exception {
        AppDriver.storage(folder.newFolder("storage"));
        driver = new AppDriver(folder.newFolder("shots"));
        editor = driver.newCanvas();
    }

    /** Stops the editor's auto-save timer, which would go on writing into the next test's folder. */
    @After
    public void tearDown() {
        driver.stopAutoSave();
    }

    private static <T> T field(Object o, String name) {
        return ReflectionHelpers.getField(o, name);
    }

    /** The last history entry's layer name and content. */
    private Object last(String part) {
        // Always the newest history entry, the one that the last Apply added.
        List<?> items = field(editor, "items");
        return field(items.get(items.size() - 1), part);
    }

    /** Pixels of this colour the user sees on the canvas (the screen above the buttons). */
    private int onScreen(int color) {
        // Each call redraws the whole window over the shared bitmap, so the count reflects the
        // current screen.
        editor.getWindow().getDecorView().draw(new Canvas(screen));
        return pixels(screen, color);
    }

    private static int pixels(Bitmap b, int color) {
        int n = 0;
        // The region is fixed at 320x360 whatever the bitmap size, so any bitmap passed in must be
        // at least that large, or getPixel throws.
        for (int x = 0; x < 320; x++)
            for (int y = 0; y < 360; y++)
                n += b.getPixel(x, y) == color ? 1 : 0;
        return n;
    }

    @Test
    public void typedTextIsDrawnWithTheChosenColorFontSizeAndStyle() throws Exception {
        driver.steps("item Text", "drag overlayviewtest 80 100 240 160", "type - Hello", "item Color", "item #3",
                "item Text Font", "item #2", "item Text Size", "item 32", "item Text Style", "item #1", "tap applyBtn");
        assertEquals("text", last("layerName"));
        Annotation text = (Annotation) last("content");
        assertEquals("Hello", text.text);
        // Menu positions are not stored values: Color #3 stores RED, Text Font #2 stores 3 and
        // Text Style #1 stores 2, while Text Size is picked by its label 32.
        assertEquals(Color.RED, text.textColor);
        assertEquals(3, text.fontFamily);
        assertEquals(32f, text.textSize, 0f);
        assertEquals(2, text.fontStyle);
        // drawn in red where the label was dragged open
        assertTrue(text.bounds.left > 60 && text.bounds.right < 260);
        assertTrue(onScreen(Color.RED) > 200);
    }

    @Test
    public void eachShapeOptionChangesThePropertyItNames() throws Exception {
        driver.steps("item Box", "drag overlayviewtest 60 60 220 200", "item Color", "item #3", "item Line Width", "item #4",
                "item Line Style", "item #1", "item Shape Style", "item #2", "item Color Fill", "item #6", "tap applyBtn");
        List<?> items = field(editor, "items");
        assertEquals("drawbox", field(items.get(3), "layerName"));
        RotatableShape box = field(items.get(3), "content");
        assertEquals(Color.RED, box.strokeColor);
        // The picks store: Color #3 as stroke red, Line Width #4 as 5, Line Style #1 as dash style
        // 2, Shape Style #2 as fill mode 3, and Color Fill #6 as this fill colour.
        assertEquals(0xFF008000, box.fillColor);
        assertEquals(5f, box.strokeWidth, 0f);
        assertEquals(2, box.dashStyle);
        assertEquals(3, box.fillMode);
        // More than 10000 pixels of the fill colour, so the dragged 160x140 box is filled on
        // screen.
        assertTrue(onScreen(0xFF008000) > 10000);

        driver.steps("item Triangle", "drag overlayviewtest 60 240 160 340", "item Shape Type", "item 3", "tap applyBtn");
        TriangleShape triangle = field(items.get(5), "content");
        assertEquals(3, triangle.shapeType);
        // The triangle was given only a Shape Type, yet it has the box's dash style, and its
        // paintStyle equals the box's fillMode. So a new shape starts from the last chosen style.
        assertEquals(box.dashStyle, triangle.dashStyle);
        assertEquals(box.fillMode, triangle.paintStyle);
    }

    /** Shape Type on a selected, applied triangle or line head: Apply keeps the outline the edit showed. */
    @Test
    public void shapeTypeOnASelectedShapeKeepsTheEditedOutline() throws Exception {
        // The triangle is applied and then selected by a tap on its top edge, at (70, 20), before
        // its Shape Type is changed.
        driver.steps("item Triangle", "drag overlayviewtest 20 20 120 120", "tap applyBtn",
                "touch imgvtest 70 20", "item Shape Type", "item #1");
        // The outline the overlay shows after the type change, read before Apply commits it.
        float[] shown = xy(((TriangleShape) field(field(editor, "overlayView"), "triangleShape")).vertices);
        driver.steps("tap applyBtn");
        List<?> items = field(editor, "items");
        assertArrayEquals(shown, xy(((TriangleShape) field(items.get(3), "content")).vertices), 0.5f);

        driver.steps("item Line", "drag overlayviewtest 30 200 250 200", "item Arrow", "tap applyBtn",
                "touch imgvtest 240 195", "item Shape Type", "item #3");
        // The head being edited is the overlay line's segment 0; its points are what the committed
        // ArrowShape must keep.
        shown = xy(((EditableLine) field(field(editor, "overlayView"), "lineShape")).segments.get(0).points);
        driver.steps("tap applyBtn");
        assertEquals(4, ((ArrowShape) last("content")).type);
        assertArrayEquals(shown, xy(((ArrowShape) last("content")).points), 0.5f);
    }

    private static float[] xy(ControlPoint[] points) {
        // Flattened as x0, y0, x1, y1, …, so assertArrayEquals compares every point in order.
        float[] xy = new float[points.length * 2];
        for (int i = 0; i < points.length; i++) {
            xy[2 * i] = points[i].centerX;
            xy[2 * i + 1] = points[i].centerY;
        }
        return xy;
    }

    @Test
    public void clipArtIsPlacedMovedSizedAndCommitted() throws Exception {
        driver.steps("item Image", "item User");
        // The live object the overlay edits; later reads of its bounds and centre see the effect
        // of the drags.
        TransformShape picture = field(field(editor, "overlayView"), "imageShape");
        float[] m = new float[9];
        ((Matrix) field(field(editor, "overlayView"), "matrix")).getValues(m);
        // The handle's screen position is the canvas coordinate times the scale plus the
        // translation; for example, right 200 with scale 1.5 and translation 10 gives 310.
        float right = picture.bounds.right * m[Matrix.MSCALE_X] + m[Matrix.MTRANS_X];
        float bottom = picture.bounds.bottom * m[Matrix.MSCALE_Y] + m[Matrix.MTRANS_Y];
        float width = picture.bounds.width();
        // the bottom right handle sizes it, a drag inside moves it
        driver.drag("overlayviewtest", right, bottom, right - 80, bottom - 80);
        // Dragging the corner 80 px toward the centre must shrink the width by more than 50.
        assertTrue(picture.bounds.width() < width - 50);
        float cx = picture.centerX;
        driver.steps("drag overlayviewtest 120 160 170 210");
        // A drag of 50 screen px moves the centre 50 / scale canvas units; at scale 2 that is 25.
        assertEquals(cx + 50 / m[Matrix.MSCALE_X], picture.centerX, 1f);
        driver.steps("tap applyBtn");
        assertEquals("insertimage", last("layerName"));
        TransformShape committed = (TransformShape) last("content");
        // The committed copy keeps the centre the live picture had at Apply.
        assertEquals(picture.centerX, committed.centerX, 0.01f);
        // the picture's green disc now stands on the canvas
        assertTrue(onScreen(0xFF19B252) > 10000);
    }

    /** A tapped text opens its editor on a second tap; Apply closes the editor and draws the new words. */
    @Test
    public void textEditedOnTheCanvasIsDrawnOnApply() throws Exception {
        // After the first Apply, two touches on the label open its editor. "Bye" replaces the text
        // and a second Apply commits it.
        driver.steps("item Text", "drag overlayviewtest 80 100 240 160", "type - Hello", "tap applyBtn",
                "touch imgvtest 100 115", "touch imgvtest 100 115", "type - Bye", "tap applyBtn");
        Annotation text = (Annotation) last("content");
        assertEquals("Bye", text.text);
        // After Apply the annotation holds no editor.
        assertNull(text.editor);
        // Counted on the committed bitmap rather than the screen, so the new words must be drawn
        // into the drawing itself.
        assertTrue(pixels(field(editor, "currentBitmap"), 0xFFFF69B4) > 50);
    }

    /** The colour swatches are framed in the grid's border colour, not in a number taken from its resource id. */
    @Test
    public void colourSwatchesAreFramedInTheBorderColour() throws Exception {
        driver.steps("item Text", "item Color");
        AdapterView<?> grid = grid(editor.getWindow().getDecorView());
        // Position 1 with a null convertView builds a fresh cell. Its image view's background is
        // the swatch drawable under test.
        Drawable swatch = grid.getAdapter().getView(1, null, grid).findViewById(R.id.imageView).getBackground();
        Bitmap cell = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        swatch.setBounds(0, 0, 40, 40);
        swatch.draw(new Canvas(cell));
        // Pixel (20, 1) lies on the top row of the 40x40 cell, where the frame is drawn.
        assertEquals(editor.getResources().getColor(R.color.selbordercolor), cell.getPixel(20, 1));
    }

    private static AdapterView<?> grid(View v) {
        // A depth-first search that returns the first AdapterView that is shown, so a hidden grid
        // is passed over.
        if (v instanceof AdapterView && v.isShown())
            return (AdapterView<?>) v;
        // The instanceof check is part of the loop condition, so a view that is not a group ends
        // the search with null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            AdapterView<?> found = grid(((ViewGroup) v).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }
}
