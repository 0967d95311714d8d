/*
 * Drives an OverlayView through synthetic touch sequences under Robolectric with native graphics,
 * and checks the geometry of a box, a line and a text annotation after each gesture. setUp
 * installs a dynamic-proxy listener that records every callback into calls, and lastCall later
 * picks the newest one by method name. Each test must call start before sending events; send then
 * feeds one event at a time and redraws onto an off-screen canvas, so state carries from gesture
 * to gesture.
 */
package com.brarovik.imageedit.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.MotionEvent;

import com.brarovik.flo.shape2.Annotation;
import com.brarovik.flo.shape2.EditableLine;
import com.brarovik.flo.shape2.RotatableShape;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

/**
 * Touches on the editor's drawing surface, set up as the editor sets it up (listener, layout,
 * matrix, bitmap, mode), place and edit a box, a line and a text item. The view is drawn after
 * every event, as a phone does after invalidate().
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayViewTest {

    /**
     * Half-pixel tolerance for float geometry that comes out of the view's touch math.
     */
    private static final float EPS = 0.5f;
    private OverlayView overlay;
    private Bitmap bitmap;
    /**
     * Draw target for the redraw after every event; its pixels are never checked, it only makes
     * the view run its drawing path.
     */
    private final Canvas screen = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
    /** Listener calls as {method name, arguments...}. */
    private final List<Object[]> calls = new ArrayList<>();

    @Before
    public void setUp() {
        overlay = new OverlayView(RuntimeEnvironment.getApplication());
        // One proxy implements every listener method at once, so the test needs no hand-written
        // stub and sees calls it did not expect.
        overlay.setListener((OverlayView.OverlayListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{OverlayView.OverlayListener.class}, (proxy, method, args) -> {
                    List<Object> call = new ArrayList<>();
                    call.add(method.getName());
                    // Proxy passes null instead of an empty array for methods with no arguments,
                    // hence the check.
                    if (args != null) for (Object a : args) call.add(a);
                    calls.add(call.toArray());
                    // An int-returning method must get a number, since a null would fail on
                    // unboxing; -1 is returned for those and null for everything else.
                    return method.getReturnType() == int.class ? -1 : null;
                }));
        // A white bitmap lets the pixel checks tell drawn pixels from untouched ones.
        bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
    }

    private void start(EditTool mode) {
        // With the identity matrix set next, a touch at (x, y) maps to bitmap pixel (x, y), which
        // every coordinate assertion below relies on.
        overlay.updateLayout(400, 400, 1f, 400, 400, mode);
        overlay.setMatrix(new Matrix());
        overlay.setBitmap(bitmap);
        overlay.setMode(mode);
    }

    private void send(MotionEvent event) {
        overlay.onTouchEvent(event);
        // Events come from a pool via obtain, so each is recycled once the view has handled it and
        // before the redraw.
        event.recycle();
        overlay.draw(screen);
    }

    /**
     * One move carries the whole offset, so the view sees the full delta in a single step between
     * down and up.
     */
    private void drag(float x0, float y0, float x1, float y1) {
        send(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        send(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
        send(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /**
     * Builds a two-pointer event; the action may carry a pointer index in its shifted bits, as the
     * pointer-down in the box test does.
     */
    private static MotionEvent twoFingers(int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // A new PointerProperties has id 0, so only the second pointer needs an explicit id.
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = x0;
        coords[0].y = y0;
        coords[1].x = x1;
        coords[1].y = y1;
        return MotionEvent.obtain(0, 10, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private Object[] lastCall(String name) {
        Object[] found = null;
        // No break: later matches overwrite earlier ones, so the newest call wins; a name never
        // called gives null.
        for (Object[] call : calls) if (call[0].equals(name)) found = call;
        return found;
    }

    @Test
    public void boxIsPlacedMovedResizedRotatedAndCommitted() {
        start(EditTool.BOX);
        drag(100, 100, 300, 250);
        RotatableShape box = overlay.boxShape;
        // The drag from (100, 100) to (300, 250) gives center (200, 175) and size 200x150.
        assertEquals(200, box.centerX, EPS);
        assertEquals(175, box.centerY, EPS);
        assertEquals(200, box.width, EPS);
        assertEquals(150, box.height, EPS);
        // Body drag moves it.
        drag(200, 175, 230, 195);
        // Touching the center and dragging by (30, 20) shifts the center from (200, 175) to (230,
        // 195).
        assertEquals(230, box.centerX, EPS);
        assertEquals(195, box.centerY, EPS);
        // Corner drag resizes it; the opposite corner stays.
        drag(330, 270, 370, 300);
        // After the move the box spans x 130..330 and y 120..270; pulling the corner at (330, 270)
        // by (40, 30) gives 240x180, with handles[0] staying at the top-left corner (130, 120).
        assertEquals(240, box.width, EPS);
        assertEquals(180, box.height, EPS);
        assertEquals(130, box.handles[0].centerX, EPS);
        assertEquals(120, box.handles[0].centerY, EPS);
        // A second finger turning a quarter counter-clockwise rotates it.
        send(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 250, 210, 0));
        // The second pointer lands at (350, 210), 100 pixels right of the first finger, which sits
        // on the box center (250, 210).
        send(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 250, 210, 350, 210));
        // Finger 1 moves to (250, 110), straight above finger 0; the vector between them turns
        // from (100, 0) to (0, -100), a quarter turn in screen coordinates.
        send(twoFingers(MotionEvent.ACTION_MOVE, 250, 210, 250, 110));
        // The gesture ends with a plain up, without a pointer-up for the second finger first.
        send(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 250, 110, 0));
        assertEquals(Math.PI / 2, box.rotation, 0.01);
        // Around the center (250, 210), handle 0's offset (-120, -90) turns into (-90, 120),
        // giving (160, 330).
        assertEquals(160, box.handles[0].centerX, EPS);
        assertEquals(330, box.handles[0].centerY, EPS);
        // Applying draws it on the bitmap and hands it to the editor's history.
        overlay.commitCurrentShape();
        // A recorded call is {name, args...}, so index 1 is the first argument and index 2 the
        // second.
        assertSame(box, lastCall("onPropertySet")[2]);
        assertEquals("drawbox", lastCall("onPropertySet")[1]);
        // The rotated box is 180 wide, so its left edge runs along x 160; the white center pixel
        // shows the box is outlined, not filled.
        assertNotEquals(Color.WHITE, bitmap.getPixel(160, 210));
        assertEquals(Color.WHITE, bitmap.getPixel(250, 210));
    }

    @Test
    public void lineIsDrawnThenAnEndAndTheBodyAreDragged() {
        start(EditTool.LINE);
        drag(100, 100, 300, 200);
        EditableLine line = overlay.lineShape;
        // The endpoints keep the order of the drag: index 0 from the down point, index 1 from the
        // end point.
        assertEquals(100, line.endpoints[0].x, EPS);
        assertEquals(100, line.endpoints[0].y, EPS);
        assertEquals(300, line.endpoints[1].x, EPS);
        assertEquals(200, line.endpoints[1].y, EPS);
        // Dragging end 0 moves only that end.
        drag(100, 100, 50, 200);
        assertEquals(50, line.endpoints[0].x, EPS);
        assertEquals(200, line.endpoints[0].y, EPS);
        assertEquals(300, line.endpoints[1].x, EPS);
        assertEquals(200, line.endpoints[1].y, EPS);
        // Dragging the middle moves the whole line.
        drag(175, 200, 175, 250);
        assertEquals(50, line.endpoints[0].x, EPS);
        assertEquals(250, line.endpoints[0].y, EPS);
        assertEquals(300, line.endpoints[1].x, EPS);
        assertEquals(250, line.endpoints[1].y, EPS);
    }

    @Test
    public void textBoxIsDrawnOpensTheEditorAndIsMoved() {
        start(EditTool.TEXT);
        // The annotation object is read before any touch; the later assertSame shows the same
        // instance is placed and handed to the editor.
        Annotation text = overlay.textTool;
        // A drag on empty canvas places the text box from the touch, as wide as the drag.
        drag(50, 50, 250, 90);
        // Left and top come from the down point and right from the drag end; the bottom is not
        // checked.
        assertEquals(50, text.bounds.left, EPS);
        assertEquals(250, text.bounds.right, EPS);
        assertEquals(50, text.bounds.top, EPS);
        assertSame(text, lastCall("editText")[1]);
        float centerX = text.centerX;
        float centerY = text.centerY;
        // A drag inside it moves it.
        drag(150, text.bounds.centerY(), 180, text.bounds.centerY() + 40);
        assertEquals(centerX + 30, text.centerX, EPS);
        assertEquals(centerY + 40, text.centerY, EPS);
        // The bounds follow the center: left 50 + 30 and right 250 + 30.
        assertEquals(80, text.bounds.left, EPS);
        assertEquals(280, text.bounds.right, EPS);
    }
}
