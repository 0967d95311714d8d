/*
 * Checks shape geometry directly on the shape classes, with no activity. Each test builds a shape,
 * calls its edit or hit-test methods, and compares handle or point positions within EPS. The tests
 * keep the call order the classes need: setStyle, then updateBounds, then updateCorners,
 * computeScaledPoints or updateOutline before a hit test, and setRotation followed by
 * updateHandles or recenter before handles are read. The expected numbers follow from plain
 * rotation and distance arithmetic, worked through in the comments.
 */
package com.brarovik.flo.shape2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Geometry of the box, arrow head and flow arrow that drawing, selecting and committing rest on:
 * edit geometry (place, move, rotate, resize by a handle) and the display hit tests the tap
 * selection uses (ZoomImageView.findShapeAt) and the commit gate (hitTest(w, h)).
 */
@RunWith(RobolectricTestRunner.class)
public class ShapeGeometryTest {

    /**
     * Float tolerance for every coordinate compared in this class.
     */
    private static final float EPS = 0.01f;

    private static void assertPoint(ControlPoint p, float x, float y) {
        assertEquals("x", x, p.centerX, EPS);
        assertEquals("y", y, p.centerY, EPS);
    }

    @Test
    public void boxIsPlacedMovedRotatedAndResizedByItsHandles() {
        // A zero-size box anchored at (50, 60). Dragging handle 2 to (130, 100) gives centre
        // ((50+130)/2, (60+100)/2) = (90, 80), width 80 and height 40.
        RotatableShape box = new RotatableShape(50, 60, 0, 0, 0);
        // Placing: the drag spans the box from the touch-down anchor to the pointer.
        box.resizeHandle(2, 130, 100);
        assertEquals(90, box.centerX, EPS);
        assertEquals(80, box.centerY, EPS);
        assertEquals(80, box.width, EPS);
        assertEquals(40, box.height, EPS);
        box.setAxisAligned(false);
        box.move(10, -5);
        // After the move the box spans x 60 to 140 and y 55 to 95, so handle 0, the top-left, is
        // at (60, 55).
        assertPoint(box.handles[0], 60, 55);
        // A quarter turn counter-clockwise brings the top-left corner to the bottom-left.
        box.setRotation(Math.PI / 2);
        box.updateHandles();
        // The centre is (100, 75). The top-left offset (-40, -20) turns to (-20, 40), giving (80,
        // 115); handle 2's offset (40, 20) turns to (20, -40), giving (120, 35).
        assertPoint(box.handles[0], 80, 115);
        assertPoint(box.handles[2], 120, 35);
        // Dragging a corner of the turned box keeps the opposite corner and projects the drag on
        // the turned sides: width along the heading (up), height across it.
        box.resizeHandle(2, 130, 15);
        assertPoint(box.handles[0], 80, 115);
        assertPoint(box.handles[2], 130, 15);
        // The diagonal from (80, 115) to (130, 15) is (50, -100); 100 along the upward heading and
        // 50 across it give this size, and its midpoint (105, 65) is the new centre.
        assertEquals(100, box.width, EPS);
        assertEquals(50, box.height, EPS);
        assertEquals(105, box.centerX, EPS);
        assertEquals(65, box.centerY, EPS);
    }

    @Test
    public void boxHitTestFollowsRotationFillAndStrokeWidth() {
        // A box centred at (200, 200), 200 wide and 120 high, so its edges are at x 100 and 300
        // and at y 140 and 260.
        RotatableShape box = new RotatableShape(200, 200, 200, 120, 0);
        box.setStyle(0xff000000, 0xffff0000, 10, 1, 2);
        box.updateBounds(1);
        box.updateCorners();
        // Stroke only: the middle is not the shape, the outline is.
        assertFalse(box.containsPoint(200, 200));
        // (200, 145) is 5 px inside the top edge at y = 140, within the 5 px half of the 10 px
        // stroke.
        assertTrue(box.containsPoint(200, 145));
        // The stroke width counts: 20 px outside the right edge of a 10 px stroke is 15 away.
        assertEquals(15, box.distanceTo(320, 200), EPS);
        assertTrue(box.isOutsideBounds(400, 200));
        // Filled: the middle is inside.
        box.setStyle(0xff000000, 0xffff0000, 10, 1, 3);
        assertTrue(box.containsPoint(200, 200));
        assertEquals(0, box.distanceTo(200, 200), EPS);
        assertTrue(box.containsPoint(310, 200));
        // Turned a quarter the box is 120 wide, so x = 310 lies 50 px right of it.
        box.setRotation(Math.PI / 2);
        box.updateHandles();
        box.updateBounds(1);
        box.updateCorners();
        assertFalse(box.containsPoint(310, 200));
        // Turned, the box is 120 wide, so its right edge is at x = 260. x = 310 is 50 px out, and
        // subtracting the 5 px half stroke leaves 45.
        assertEquals(45, box.distanceTo(310, 200), EPS);
    }

    @Test
    public void commitGateNeedsPartOfTheShapeOnTheCanvas() {
        RotatableShape box = new RotatableShape(200, 200, 100, 100, 0);
        box.setStyle(0xff000000, 0xff000000, 4, 1, 2);
        // The arguments are the canvas size, 400 by 400.
        assertTrue(box.hitTest(400, 400));
        // A filled box larger than the canvas has no edge on it but covers it.
        RotatableShape cover = new RotatableShape(200, 200, 1000, 1000, 0);
        cover.setStyle(0xff000000, 0xff000000, 4, 1, 3);
        assertTrue(cover.hitTest(400, 400));
        // Only the 10 px stroke of the right edge at x = -3 reaches into the canvas.
        RotatableShape left = new RotatableShape(-53, 15, 100, 70, 0);
        left.setStyle(0xff000000, 0xff000000, 10, 1, 2);
        assertTrue(left.hitTest(400, 400));
        // Moving 10 px left puts the edge at x = -13; its outer stroke then reaches only x = -8,
        // off the canvas.
        left.move(-10, 0);
        assertFalse(left.hitTest(400, 400));
        FlowArrowShape arrow = new FlowArrowShape(200, 200, 50, 20, 50, 40, 0);
        arrow.setStyle(0xff000000, 0xff000000, 4, 2);
        assertTrue(arrow.hitTest(400, 400));
        // Moved 1000 px left, no part of the flow arrow reaches the 400 by 400 canvas.
        arrow.move(-1000, 0);
        assertFalse(arrow.hitTest(400, 400));
    }

    @Test
    public void arrowHeadIsMovedRotatedAndResizedByItsPoints() {
        // Type 2 (triangle): built from its base, the tip width ahead along the rotation.
        ArrowShape arrow = new ArrowShape(100, 100, 40, 30, 2, 0);
        // The base is at (100, 100) and the tip lies 40 ahead along rotation 0; the height of 30
        // puts the corners 15 above and below the base.
        assertPoint(arrow.points[0], 140, 100);
        assertPoint(arrow.points[1], 100, 85);
        assertPoint(arrow.points[3], 100, 115);
        arrow.translate(10, 5);
        assertPoint(arrow.points[0], 150, 105);
        // Two-finger rotation: new rotation, then rebuilt about the middle of tip and base.
        arrow.setRotation(Math.PI / 2);
        // After the translate, the base is (110, 105) and the tip (150, 105), so their middle is
        // (130, 105). Turned, the tip is 20 above that middle and the base 20 below, with corners
        // 15 to either side.
        arrow.recenter();
        assertPoint(arrow.points[0], 130, 85);
        assertPoint(arrow.points[2], 130, 125);
        assertPoint(arrow.points[1], 115, 125);
        assertPoint(arrow.points[3], 145, 125);
        // Dragging the tip sets the length, dragging a corner the width; the base stays.
        arrow.adjustPoint(0, 130, 45, null, null);
        arrow.adjustPoint(1, 100, 125, null, null);
        // The tip at y = 45 is 80 above the base at y = 125, giving width 80. The corner at x =
        // 100 is 30 left of x = 130, giving height 60 with point 3 mirrored at x = 160.
        assertPoint(arrow.points[0], 130, 45);
        assertPoint(arrow.points[1], 100, 125);
        assertPoint(arrow.points[3], 160, 125);
        assertEquals(80, arrow.width, EPS);
        assertEquals(60, arrow.height, EPS);
    }

    @Test
    public void arrowHeadHitTestOnItsDisplayCopy() {
        // The base is at (100, 200), 200 long and 200 high, so the tip is at (300, 200) and the
        // corners at (100, 100) and (100, 300). updateBounds and computeScaledPoints must run
        // before the scaled hit tests.
        ArrowShape arrow = new ArrowShape(100, 200, 200, 200, 2, 0);
        arrow.setStyle(0xff000000, 0xff000000, 4, 1, 2);
        arrow.updateBounds();
        arrow.computeScaledPoints();
        assertTrue(arrow.containsScaledPoint(200, 200));
        assertEquals(0, arrow.distanceToScaled(200, 200), EPS);
        // 53.7 px above the upper edge: no hit, and that distance.
        assertFalse(arrow.containsScaledPoint(260, 120));
        // The upper edge runs from (100, 100) to (300, 200). The cross product of (160, 20) with
        // (200, 100) is 12000; divided by the edge length, sqrt(50000), that gives about 53.666,
        // with no stroke subtracted.
        assertEquals(53.666, arrow.distanceToScaled(260, 120), 0.01);
        assertTrue(arrow.isOutsideBounds(400, 200));
    }

    @Test
    public void curvedArrowHeadIsHitOnItsDrawnEdge() {
        // Type 3 is drawn as two parabolas from the tip (500, 300) back to the corners
        // (100, 100) and (100, 500); halfway back the upper one passes (300, 250).
        ArrowShape arrow = new ArrowShape(100, 300, 400, 400, 3, 0);
        arrow.setStyle(0xff000000, 0xff000000, 2, 2, 3);
        arrow.updateBounds();
        arrow.computeScaledPoints();
        assertTrue(arrow.containsScaledPoint(300, 250));
        // The scaled and unscaled hit tests must agree on the same point of the curved edge.
        assertTrue(arrow.containsPoint(300, 250));
    }

    @Test
    public void flowArrowIsPlacedMovedRotatedAndResizedByItsTip() {
        // Zero-size at (100, 100); moving handle 1 to (200, 140) spans the arrow over x 100 to 200
        // and y 100 to 140.
        FlowArrowShape arrow = new FlowArrowShape(100, 100, 0, 0, 0, 0, 0);
        // Placing fills the dragged box with an arrow pointing right.
        arrow.moveHandle(1, 200, 140);
        assertPoint(arrow.handles[0], 200, 120);
        assertPoint(arrow.handles[1], 150, 100);
        assertPoint(arrow.handles[3], 100, 110);
        assertPoint(arrow.handles[6], 150, 140);
        arrow.setAxisAligned(false);
        arrow.move(10, 0);
        assertPoint(arrow.handles[0], 210, 120);
        // A quarter turn points it up.
        arrow.setRotation(Math.PI / 2);
        arrow.updateHandles();
        // The centre is (160, 120). The tip offset (50, 0) turns to (0, -50) and handle 3's offset
        // (-50, -10) turns to (-10, 50).
        assertPoint(arrow.handles[0], 160, 70);
        assertPoint(arrow.handles[3], 150, 170);
        // Dragging the tip lengthens the head; the tail stays.
        arrow.moveHandle(0, 160, 40);
        assertPoint(arrow.handles[0], 160, 40);
        assertPoint(arrow.handles[3], 150, 170);
        assertEquals(80, arrow.headLength, EPS);
        assertEquals(50, arrow.shaftOffset, EPS);
    }

    @Test
    public void flowArrowHitTestOnItsDisplayOutline() {
        // Moving handle 1 to (400, 200) spans x 0 to 400 and y 0 to 200; updateBounds and
        // updateOutline must run before isInside and distanceTo.
        FlowArrowShape arrow = new FlowArrowShape(0, 0, 0, 0, 0, 0, 0);
        arrow.moveHandle(1, 400, 200);
        arrow.setStyle(0xff000000, 0xff000000, 4, 1);
        arrow.updateBounds(1);
        arrow.updateOutline();
        assertTrue(arrow.isInside(300, 100));
        assertEquals(0, arrow.distanceTo(300, 100), EPS);
        // Beside the shaft, under the head corner: 50 px from the shaft edge.
        assertFalse(arrow.isInside(100, 0));
        assertEquals(50, arrow.distanceTo(100, 0), EPS);
        assertTrue(arrow.isOutsideBounds(500, 100));
    }
}
