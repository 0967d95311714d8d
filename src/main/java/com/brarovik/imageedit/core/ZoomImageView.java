/*
 * Displays a bitmap in an ImageView through one Matrix that the user pans with one finger and
 * pinch-zooms, and maps taps to indexes through a host callback. A fit scale, set by fitBitmap or
 * setState, turns the image size into content size. zoomLevel is kept relative to that scale and
 * bounded by minZoom and maxZoom, and keepInBounds clamps the translation after pans, zooms and
 * layout changes. The touch listener first feeds the ScaleGestureDetector, pans while touchState
 * is 1, and on a short tap asks ZoomCallback.hitTest for an index that it passes to onFillChanged.
 * Matrix changes are reported to the same callback, so setZoomCallback is expected before touches,
 * measuring or reset reach it.
 */
package com.brarovik.imageedit.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.brarovik.flo.errorlog.CrashReporter;
import com.brarovik.flo.shape.PathStroke;
import com.brarovik.flo.shape.SprayObject;
import com.brarovik.flo.shape2.Annotation;
import com.brarovik.flo.shape2.ArrowShape;
import com.brarovik.flo.shape2.CapsuleShape;
import com.brarovik.flo.shape2.CloudShape;
import com.brarovik.flo.shape2.CurvePath;
import com.brarovik.flo.shape2.EditableLine;
import com.brarovik.flo.shape2.EllipseShape;
import com.brarovik.flo.shape2.FlowArrowShape;
import com.brarovik.flo.shape2.QuadShape;
import com.brarovik.flo.shape2.RegularPolygonShape;
import com.brarovik.flo.shape2.RotatableShape;
import com.brarovik.flo.shape2.SelectionRect;
import com.brarovik.flo.shape2.StarShape;
import com.brarovik.flo.shape2.TransformShape;
import com.brarovik.flo.shape2.TriangleShape;

import java.util.ArrayList;

public class ZoomImageView extends ImageView {

    private final String logTag = "imageeditzoomimageview";

    /**
     * Kept for the reportAsync calls in the catch blocks.
     */
    Context context;

    Paint paint;
    /**
     * Receives exceptions from the callback and layout code through reportAsync, tagged with the
     * same string as logTag; some catch blocks only print the stack trace.
     */
    CrashReporter errorReporter = new CrashReporter();

    // These matrices will be used to move and zoom image
    Matrix matrix;
    /**
     * Scratch buffer for Matrix.getValues. Every reader refreshes it from matrix first, so its
     * contents are current only right after such a call. Only MSCALE_X, MSCALE_Y, MTRANS_X and
     * MTRANS_Y are read.
     */
    float[] matrixValues;
    ScaleGestureDetector scaleDetector;
    /**
     * Total path length in pixels of the current one-finger gesture, summed over each move step.
     * It is reset on down and on up, and compared with 20 on release to tell a tap from a drag.
     */
    double gestureDistance;
    // 0 = idle, 1 = dragging, 2 = scaling
    int touchState = 0;
    /**
     * View size in pixels used for fitting, centring and clamping. Both onMeasure and
     * layoutContent write it, so a later layoutContent call overrides the measured size.
     */
    int viewHeight;

    /**
     * Finger position at the previous move event; each move pans by the difference from it and
     * then updates it.
     */
    PointF lastTouch = new PointF();
    /**
     * Finger position at ACTION_DOWN, used on release to decide whether performClick fires.
     */
    PointF downTouch = new PointF();

    /**
     * Last non-zero measured size; onMeasure refits and notifies only when a new measurement
     * differs from it.
     */
    int lastMeasuredHeight;
    int lastMeasuredWidth;

    /**
     * Zoom relative to fitScale, not the absolute matrix scale. layoutContent and setState
     * recompute it as matrix X scale divided by fitScale, and zoomToFit and onScale change it
     * together with the matrix. Example: fitScale 0.5 and a matrix scale of 1.0 give zoomLevel 2.
     */
    float zoomLevel = 1.0f;
    /**
     * Image size at fit scale, before zoom; multiplying by zoomLevel gives the on-screen size used
     * in the overflow and centring tests. layoutContent and setState set it from image size times
     * fitScale, and onMeasure sets it from the drawable size times its own fit scale.
     */
    protected float contentWidth;
    protected float contentHeight;
    /**
     * Bitmap size in pixels, set through setImageSize. It is zero after reset and until a bitmap
     * is fitted, which makes contentWidth zero as well. It is also the size passed to
     * onViewportChanged.
     */
    int imageWidth = 0;
    int imageHeight = 0;
    /**
     * Colour of the backing rectangle and of its shadow, which onDraw paints when shadowEnabled is
     * set.
     */
    int paintColor = Color.argb(255, 48, 48, 48);

    ZoomCallback zoomCallback;

    /**
     * Host hooks. onZoomChanged and onViewportChanged receive the matrix X scale value, not
     * zoomLevel. hitTest turns the view coordinates of a tap into an index, and that index is
     * passed unchanged to onFillChanged.
     */
    public interface ZoomCallback {

        public void onZoomChanged(final float zoomFactor);
        public void onViewportChanged(final int width, final int height, final float zoomFactor);
        public void onFillChanged(final int index);
        public int hitTest(final float touchX, final float touchY);

    }
    /**
     * Scale at which the whole bitmap fits the view, capped at 1. It is the base that zoomLevel,
     * minZoom and maxZoom are relative to, and is set by setFitDisplayScale, normally through
     * fitBitmap.
     */
    float fitScale;
    /**
     * Relative bounds for zoomLevel, enforced only in onScale. After setFitDisplayScale, the
     * absolute scale can reach at most 4.0 and at least the smaller of 0.1 and fitScale. The
     * defaults shown here apply only until that first call.
     */
    float minZoom = 0.1f;
    float maxZoom = 4.0f;
    int viewWidth;
    /**
     * Blur radius passed to the paint's shadow layer in sharedConstructing; changing it afterwards
     * does not alter the paint that is already built.
     */
    float shadowRadius = 20;
    boolean scaleLocked = false;
    /**
     * When true, a tap no longer triggers hitTest and onFillChanged; panning and zooming work as
     * before.
     */
    boolean inImageMode = false;
    /**
     * resizing and orientationChanging each stop onMeasure from refitting the image when the view
     * size changes. layoutContent clears orientationChanging afterwards but leaves resizing set.
     */
    boolean resizing;
    boolean fitPending;
    /**
     * Turns on the shadowed rectangle that onDraw paints behind the bitmap; it is off after
     * construction.
     */
    boolean shadowEnabled;
    /**
     * Gates the ScaleGestureDetector and sets the listener's return value; the pan, tap and
     * callback code in the listener runs either way.
     */
    boolean touchEnabled;
    boolean orientationChanging;
    boolean largeImage;

    /**
     * Both constructors run the same setup, then start with touch on, shadow off and no
     * orientation change or resize pending.
     */
    public ZoomImageView(Context context) {
        super(context);
        sharedConstructing(context);

        this.orientationChanging = false;
        this.resizing = false;
        this.touchEnabled = true;
        this.shadowEnabled = false;
        this.fitPending = true;
        this.inImageMode = false;
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        sharedConstructing(context);

        this.orientationChanging = false;
        this.resizing = false;
        this.touchEnabled = true;
        this.shadowEnabled = false;
        this.fitPending = true;
        this.inImageMode = false;
    }

    /**
     * Only records the size. contentWidth and the clamping bounds change only when layoutContent,
     * setState or onMeasure next recompute them.
     */
    public void setImageSize(final int width, final int height)
    {
        imageWidth = width;
        imageHeight = height;
    }

    /**
     * Builds the detector, an identity matrix in MATRIX scale type, the shadow paint and the touch
     * listener. It runs before each constructor sets its flags; the listener reads those fields
     * only when events arrive, so the order is harmless.
     */
    private void sharedConstructing(final Context context) {
        super.setClickable(true);
        this.context = context;
        // The detector calls back into ScaleListener, which updates zoomLevel and the matrix
        // during pinches.
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        matrix = new Matrix();
        matrixValues = new float[9];
        // ImageView honours setImageMatrix only in MATRIX scale type; with other scale types it
        // positions the drawable itself and ignores this matrix.
        setImageMatrix(matrix);
        setScaleType(ImageView.ScaleType.MATRIX);

        try{
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(paintColor);
            paint.setStyle(Paint.Style.FILL_AND_STROKE );
            paint.setStrokeWidth(2);
            // The shadow uses the fill colour with zero offset, so it spreads evenly on all sides
            // of the rectangle drawn in onDraw.
            paint.setShadowLayer(this.shadowRadius, 0.0f, 0.0f, paintColor);
            // Software rendering is selected for this view right after the shadow layer is set on
            // the paint, which onDraw uses for the backing rectangle.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            this.gestureDistance = 0.0;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector sees each event before the switch. Once onScaleBegin has set
                // touchState to 2, the MOVE case stops panning until the next ACTION_DOWN sets it
                // back to 1.
                if(touchEnabled)
                    scaleDetector.onTouchEvent(event);
                PointF curr = new PointF(event.getX(), event.getY());
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        try{
                            // Starts a new gesture: both reference points move to the finger,
                            // panning is armed and the tap distance restarts from zero.
                            lastTouch.set(curr);
                            downTouch.set(lastTouch);
                            touchState = 1;
                            gestureDistance = 0.0;
                            break;
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            break;
                        }
                    case MotionEvent.ACTION_MOVE:
                        try{
                            if(touchState == 1)
                            {
                                float deltaX = curr.x - lastTouch.x;
                                float deltaY = curr.y - lastTouch.y;
                                // This sums path length, not displacement. Moving 30 px right and
                                // then 30 px back adds 60, so the release is not treated as a tap
                                // even though the finger ends where it started.
                                gestureDistance += Math.sqrt(Math.pow(deltaX, 2)+Math.pow(deltaY, 2));
                                // Each axis pans only if the zoomed content is larger than the
                                // view on that axis. With viewWidth 1000 and a zoomed content
                                // width of 800, horizontal moves are dropped, while vertical moves
                                // still apply if that axis overflows.
                                float fixTransX = translateIfOverflow(deltaX, viewWidth, contentWidth * zoomLevel);
                                float fixTransY = translateIfOverflow(deltaY, viewHeight, contentHeight * zoomLevel);
                                matrix.postTranslate(fixTransX, fixTransY);
                                // Clamps right after the raw move, so any overshoot past an edge
                                // is pulled back within the same event.
                                keepInBounds();
                                // Updating lastTouch after every move keeps the next delta
                                // incremental rather than measured from the start of the gesture.
                                lastTouch.set(curr.x, curr.y);
                            }
                            break;
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            break;
                        }
                    case MotionEvent.ACTION_UP:
                        try{
                            // A tap is a release whose summed path stays under 20 px and whose
                            // gesture never became a pinch. The index that hitTest returns for the
                            // view coordinates is handed straight to onFillChanged, whatever its
                            // value.
                            if(inImageMode == false && gestureDistance < 20.0f && touchState == 1)
                            {
                                int index = zoomCallback.hitTest(curr.x, curr.y);
                                zoomCallback.onFillChanged(index);
                            }
                            gestureDistance = 0.0;
                            touchState = 0;
                            // A separate, stricter check on net displacement: under 3 px on both
                            // axes counts as a click. performClick therefore runs independently of
                            // whether the hit test above ran.
                            int xDiff = (int) Math.abs(curr.x - downTouch.x);
                            int yDiff = (int) Math.abs(curr.y - downTouch.y);
                            if (xDiff < 3 && yDiff < 3) {
                                performClick();
                            }
                            break;
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            break;
                        }
                    case MotionEvent.ACTION_POINTER_UP:
                        // Sets touchState to 0 when this action value arrives, which stops panning
                        // until the next ACTION_DOWN.
                        touchState = 0;
                        break;
                }
                // Runs for every event: the matrix is pushed to the view, the host receives the
                // current X scale and image size, and the view is redrawn.
                setImageMatrix(matrix);
                try{
                    matrix.getValues(matrixValues);
                    zoomCallback.onZoomChanged(matrixValues[Matrix.MSCALE_X]);
                    zoomCallback.onViewportChanged(imageWidth, imageHeight, matrixValues[Matrix.MSCALE_X]);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    errorReporter.reportAsync(context, e, "imageeditzoomimageview");
                }
                invalidate();
                // Returning false when touch is disabled leaves the event unconsumed, so the
                // view's own onTouchEvent also gets it.
                return touchEnabled;
            }
        });
    }

    /**
     * Maps a view coordinate into image space and returns the index in recordList of the closest
     * hit layer, or -1 when nothing is hit. Entries before index 3 are never examined, and the
     * scan stops at the smaller of recordCount and the list size. Each branch casts content
     * according to layerName, rejects the point through the shape's bounds test, refreshes derived
     * geometry where that shape needs it, checks containment and only then measures distance.
     * Layer names with no case are skipped.
     */
    public int findShapeAt(final float x, final float y, final ArrayList<LayerItem> recordList, final int recordCount, final int flag, final int idx) {
        int foundIndex = -1;
        int i = 3;
        // Starts at Integer.MAX_VALUE so the first hit is always accepted. The comparisons use <=,
        // so when distances are equal the later, higher index wins.
        double foundDist= (double)Integer.MAX_VALUE;
        double dist = 0.0;
        try {
            this.matrix.getValues(this.matrixValues);
            // Inverts a scale-plus-translate matrix: with MTRANS_X 100 and MSCALE_X 2, a touch at
            // x 300 maps to image x 100. Rotation and skew terms are not used.
            float posX = (x - this.matrixValues[Matrix.MTRANS_X]) / this.matrixValues[Matrix.MSCALE_X];
            float posY = (y - this.matrixValues[Matrix.MTRANS_Y]) / this.matrixValues[Matrix.MSCALE_Y];

            while(i < recordCount && i < recordList.size())
            {
                LayerItem layerItem = recordList.get(i);
                // A switch on a String uses equals, so layer names must match these literals
                // exactly, including case.
                switch(layerItem.layerName)
                {
                    case "drawbox":
                    {
                        RotatableShape tmpShape = (RotatableShape) layerItem.content;
                        if(tmpShape.isOutsideBounds(posX, posY) == false)
                        {
                            // updateCorners runs only after the cheap bounds test passes, so the
                            // rebuild cost is paid only for layers near the touch; the other
                            // branches follow the same order.
                            tmpShape.updateCorners();
                            if(tmpShape.containsPoint(posX, posY))
                            {
                               dist = tmpShape.distanceTo(posX, posY);
                               if(dist <= foundDist) {
                                   // For fill modes 1 and 3, an exact zero distance is recorded as
                                   // 20 instead of 0. For example, this box reports 0 and stores
                                   // 20, so a later layer at distance 15 still wins, whereas a
                                   // stored 0 could be replaced only by another 0. Non-zero
                                   // distances are stored as they are.
                                   if (tmpShape.fillMode == 1 || tmpShape.fillMode == 3)
                                   {
                                       if (dist == 0.0) {
                                           foundDist = 20;
                                           foundIndex = i;
                                       }
                                       else
                                       {
                                           foundDist = dist;
                                           foundIndex = i;
                                       }
                                   }
                                   else
                                   {
                                       foundDist = dist;
                                       foundIndex = i;
                                   }
                               }
                            }
                        }
                        break;
                    }
                    case "drawpolygon":
                    {
                        // When flag is 1, the polygon at idx is left out of the search so the
                        // caller can exclude one item; every other polygon is still tested.
                        if(flag != 1 || i != idx)
                        {
                            CurvePath tmpShape = (CurvePath) layerItem.content;
                            if(tmpShape.isOutsideBounds(posX, posY) == false)
                            {
                                tmpShape.buildRenderedPoints();
                                if(tmpShape.hitsRendered(posX, posY))
                                {
                                    dist = tmpShape.distanceToRendered(posX, posY);
                                    if(dist <= foundDist) {
                                        if (tmpShape.paintMode == 1 || tmpShape.paintMode == 3)
                                        {
                                            if (dist == 0.0) {
                                                foundDist= 20;
                                                foundIndex = i;
                                            }
                                            else
                                            {
                                                foundDist = dist;
                                                foundIndex = i;
                                            }
                                        }
                                        else
                                        {
                                            foundDist = dist;
                                            foundIndex = i;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case "drawcircle":
                    {
                        EllipseShape tmpShape = (EllipseShape) layerItem.content;
                        if(tmpShape.isOutsideBounds(posX, posY) == false)
                        {
                            if(tmpShape.isInHitArea(posX, posY))
                            {
                                dist = tmpShape.distanceToShape(posX, posY);
                                if(dist <= foundDist) {
                                    if (tmpShape.paintMode == 1 || tmpShape.paintMode == 3)
                                    {
                                        if (dist == 0.0) {
                                            foundDist = 20;
                                            foundIndex = i;
                                        }
                                        else
                                        {
                                            foundDist = dist;
                                            foundIndex = i;
                                        }
                                    }
                                    else
                                    {
                                        foundDist = dist;
                                        foundIndex = i;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case "drawline":
                    {
                        // Uses the same idx exclusion as polygons when flag is 1. Lines have no
                        // fill-mode rule, so their raw distance always competes.
                        if(flag != 1 || i != idx)
                        {
                            EditableLine tmpShape = (EditableLine) layerItem.content;
                            if(tmpShape.isOutsideBounds(posX, posY) == false)
                            {
                                if(tmpShape.isNearLine(posX, posY))
                                {
                                    dist = tmpShape.distanceToCoords(posX, posY);
                                    if(dist <= foundDist) {
                                        foundDist = dist;
                                        foundIndex = i;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case "drawsketch":
                    {
                        // When flag is 1, sketches are skipped entirely, and so are arrows,
                        // sprays, inserted images and text below. All other types are tested
                        // regardless of flag.
                        if(flag != 1)
                        {
                            PathStroke tmpShape = (PathStroke) layerItem.content;
                            if(tmpShape.isOutsideBounds(posX, posY) == false)
                            {
                                tmpShape.rebuildTransformed();
                                if(tmpShape.isTouched(posX, posY))
                                {
                                    dist = tmpShape.distanceTo(posX, posY);
                                    if(dist <= foundDist) {
                                        foundDist = dist;
                                        foundIndex = i;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case "triangle":
                    {
                        TriangleShape tmpShape = (TriangleShape) layerItem.content;
                        if(tmpShape.isOutsideBounds(posX, posY) == false)
                        {
                            tmpShape.updateOutline();
                            if(tmpShape.isInside(posX, posY))
                            {
                                dist = tmpShape.distanceTo(posX, posY);
                                if(dist <= foundDist) {
                                    if (tmpShape.paintStyle == 1 || tmpShape.paintStyle == 3)
                                    {
                                        if (dist == 0.0) {
                                            foundDist = 20;
                                            foundIndex = i;
                                        }
                                        else
                                        {
                                            foundDist = dist;
                                            foundIndex = i;
                                        }
                                    }
                                    else
                                    {
                                        foundDist = dist;
                                        foundIndex = i;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case "rhombus":
                    {
                        QuadShape tmpShape = (QuadShape) layerItem.content;
                        // Unlike most branches, the early test here is isNear(...) == false, so a
                        // rhombus goes on to the containment test only when that call returns
                        // false.
                        if(tmpShape.isNear(posX, posY) == false)
                        {
                            tmpShape.updateOutline();
                            if(tmpShape.isInside(posX, posY))
                            {
                                dist = tmpShape.distanceTo(posX, posY);
                                if(dist <= foundDist) {
                                    if (tmpShape.styleMode == 1 || tmpShape.styleMode == 3)
                                    {
                                        if (dist == 0.0) {
                                            foundDist = 20;
                                            foundIndex = i;
                                        }
                                        else
                                        {
                                            foundDist = dist;
                                            foundIndex = i;
                                        }
                                    }
                                    else
                                    {
                                        foundDist = dist;
                                        foundIndex = i;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case "arrow":
                    {
                        if(flag != 1)
                        {
                            ArrowShape tmpShape = (ArrowShape) layerItem.content;
                            if(tmpShape.isOutsideBounds(posX, posY) == false)
                            {
                                tmpShape.computeScaledPoints();
                                if(tmpShape.containsScaledPoint(posX, posY))
                                {
                                    dist = tmpShape.distanceToScaled(posX, posY);
                                    if(dist <= foundDist) {
                                        if (tmpShape.paintMode == 1 || tmpShape.paintMode == 3)
                                        {
                                            if (dist == 0.0) {
                                                foundDist = 20;
                                                foundIndex = i;
                                            }
                                            else
                                            {
                                                foundDist = dist;
                                                foundIndex = i;
                                            }
                                        }
                                        else
                                        {
                                            foundDist = dist;
                                            foundIndex = i;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case "point":
                    {
                        SelectionRect tmpShape = (SelectionRect) layerItem.content;
                        // Points, sprays, clouds, inserted images and text apply the zero-to-20
                        // rule whatever their mode, because no mode field is checked for them.
                        if(tmpShape.isOver(posX, posY) == false)
                        {
                            if(tmpShape.isInside(posX, posY))
                            {
                                dist = tmpShape.distanceTo(posX, posY);
                                if(dist <= foundDist) {
                                    if (dist == 0.0) {
                                        foundDist = 20;
                                        foundIndex = i;
                                    }
                                    else
                                    {
                                        foundDist = dist;
                                        foundIndex = i;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case "flowarrow":
                    {
                        FlowArrowShape tmpShape = (FlowArrowShape) layerItem.content;
                        if(tmpShape.isOutsideBounds(posX, posY) == false)
                        {
                            tmpShape.updateOutline();
                            if(tmpShape.isInside(posX, posY))
                            {
                                dist = tmpShape.distanceTo(posX, posY);
                                if(dist <= foundDist) {
                                    if (tmpShape.fillMode == 1 || tmpShape.fillMode == 3)
                                    {
                                        if (dist == 0.0) {
                                            foundDist = 20;
                                            foundIndex = i;
                                        }
                                        else
                                        {
                                            foundDist = dist;
                                            foundIndex = i;
                                        }
                                    }
                                    else
                                    {
                                        foundDist = dist;
                                        foundIndex = i;
                                    }
                                }

                            }
                        }
                        break;
                    }
                    case "capsule":
                    {
                        CapsuleShape tmpShape = (CapsuleShape) layerItem.content;
                        if(tmpShape.isOutsideBox(posX, posY) == false)
                        {
                            tmpShape.updateBoundHandles();
                            if(tmpShape.containsBoundPoint(posX, posY))
                            {
                                dist = tmpShape.distanceTo(posX, posY);
                                if(dist <= foundDist) {
                                    if (tmpShape.drawMode == 1 || tmpShape.drawMode == 3)
                                    {
                                        if (dist == 0.0) {
                                            foundDist = 20;
                                            foundIndex = i;
                                        }
                                        else
                                        {
                                            foundDist = dist;
                                            foundIndex = i;
                                        }
                                    }
                                    else
                                    {
                                        foundDist = dist;
                                        foundIndex = i;
                                    }
                                }

                            }
                        }
                        break;
                    }
                    case "spray":
                    {
                        if(flag != 1)
                        {
                            SprayObject tmpShape = (SprayObject) layerItem.content;
                            if(tmpShape.isNearBounds(posX, posY) == false)
                            {
                                if(tmpShape.containsPoint(posX, posY))
                                {
                                    dist = tmpShape.distanceTo(posX, posY);
                                    if(dist <= foundDist) {
                                        if (dist == 0.0) {
                                            foundDist = 20;
                                            foundIndex = i;
                                        }
                                        else
                                        {
                                            foundDist = dist;
                                            foundIndex = i;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case "cloud":
                    {
                        CloudShape tmpShape = (CloudShape) layerItem.content;
                        if(tmpShape.isFarOutside(posX, posY) == false)
                        {
                            if(tmpShape.containsInside(posX, posY))
                            {
                                dist = tmpShape.distanceToOutline(posX, posY);
                                if(dist <= foundDist) {
                                    if (dist == 0.0) {
                                        foundDist = 20;
                                        foundIndex = i;
                                    }
                                    else
                                    {
                                        foundDist = dist;
                                        foundIndex = i;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case "regularpolygon":
                    {
                        RegularPolygonShape tmpShape = (RegularPolygonShape) layerItem.content;
                        if(tmpShape.isNearBounds(posX, posY) == false)
                        {
                            tmpShape.buildInnerPoints();
                            if(tmpShape.hitInnerPoints(posX, posY))
                            {
                                dist = tmpShape.distanceToInnerPoints(posX, posY);
                                if(dist <= foundDist) {
                                    if (tmpShape.paintMode == 1 || tmpShape.paintMode == 3)
                                    {
                                        if (dist == 0.0) {
                                            foundDist = 20;
                                            foundIndex = i;
                                        }
                                        else
                                        {
                                            foundDist = dist;
                                            foundIndex = i;
                                        }
                                    }
                                    else
                                    {
                                        foundDist = dist;
                                        foundIndex = i;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case "star":
                    {
                        StarShape tmpShape = (StarShape) layerItem.content;
                        if(tmpShape.isFarFromBounds(posX, posY) == false)
                        {
                            tmpShape.buildOutline();
                            if(tmpShape.isInsideOutline(posX, posY))
                            {
                                dist = tmpShape.distanceToOutline(posX, posY);
                                if(dist <= foundDist) {
                                    if (tmpShape.drawMode == 1 || tmpShape.drawMode == 3)
                                    {
                                        if (dist == 0.0) {
                                            foundDist = 20;
                                            foundIndex = i;
                                        }
                                        else
                                        {
                                            foundDist = dist;
                                            foundIndex = i;
                                        }
                                    }
                                    else
                                    {
                                        foundDist = dist;
                                        foundIndex = i;
                                    }

                                }
                            }
                        }
                        break;
                    }
                    case "insertimage":
                    {
                        if(flag != 1)
                        {
                            TransformShape tmpShape = (TransformShape) layerItem.content;
                            if(tmpShape.isOutside(posX, posY) == false)
                            {
                                if(tmpShape.containsPoint(posX, posY))
                                {
                                    dist = tmpShape.distanceTo(posX, posY);
                                    if(dist <= foundDist) {
                                        if (dist == 0.0) {
                                            foundDist = 20;
                                            foundIndex = i;
                                        }
                                        else
                                        {
                                            foundDist = dist;
                                            foundIndex = i;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case "text":
                    {
                        if(flag != 1)
                        {
                            Annotation tmpShape = (Annotation) layerItem.content;
                            if(tmpShape.isFarFrom(posX, posY) == false)
                            {
                                if(tmpShape.isInside(posX, posY))
                                {
                                    dist = tmpShape.distanceTo(posX, posY);
                                    if(dist <= foundDist) {
                                        if (dist == 0.0) {
                                            foundDist = 20;
                                            foundIndex = i;
                                        }
                                        else
                                        {
                                            foundDist = dist;
                                            foundIndex = i;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
                ++i;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception ends the scan early and returns the best index found before it. This
            // includes a ClassCastException from content that does not match its layerName.
            return foundIndex;
        }

        return foundIndex;
    }

    /**
     * Clears the bitmap, returns to a new identity matrix with zoomLevel 1, and reports a scale of
     * 1. fitScale, contentWidth and the zoom bounds keep their old values until the next
     * fitBitmap, setState or layoutContent. Setting zoomLevel back to 1 also lets onMeasure
     * auto-fit again on the next size change.
     */
    public void reset() {
        try {
            setImageBitmap(null);
            this.imageWidth = 0;
            this.imageHeight = 0;
            this.zoomLevel = 1.0f;
            this.matrix = new Matrix();
            this.matrixValues = new float[9];
            this.matrix.getValues(this.matrixValues);
            setImageMatrix(this.matrix);
            setScaleType(ImageView.ScaleType.MATRIX);
            zoomCallback.onZoomChanged(1.0f);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            errorReporter.reportAsync(context, e, "imageeditzoomimageview");
        }
    }

    /**
     * Applies a new view size while keeping the current matrix scale. zoomLevel is recomputed from
     * the matrix and fitScale, and content size from the image size. If the zoomed content fits on
     * either axis, both axes are re-centred. keepInBounds then clamps, and orientationChanging is
     * cleared so onMeasure may refit on later size changes.
     */
    public void layoutContent(final int width, final int height) {
        viewWidth = width;
        viewHeight = height;
        try {
            matrix.getValues(matrixValues);
            zoomLevel = matrixValues[Matrix.MSCALE_X] / fitScale;
            float prevMatX = matrixValues[Matrix.MTRANS_X];
            float prevMatY = matrixValues[Matrix.MTRANS_Y];
            contentWidth = imageWidth * fitScale;
            contentHeight = imageHeight * fitScale;
            if (zoomLevel * contentWidth <= width || zoomLevel * contentHeight <= height) {
                float fitHDiff = width - (contentWidth * zoomLevel);
                float fitVDiff = height - (contentHeight * zoomLevel);
                // Moves by the difference between the centred offset and the current one. Example:
                // width 1000, zoomed content 800 and a current MTRANS_X of 40 give fitHDiff 200
                // and a shift of 100 - 40 = 60.
                float scaleDiffX = (fitHDiff / 2) - prevMatX;
                float scaleDiffY = (fitVDiff / 2) - prevMatY;
                matrix.postTranslate(scaleDiffX, scaleDiffY);
                setImageMatrix(matrix);
            }
            keepInBounds();
            orientationChanging = false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            errorReporter.reportAsync(context, e, "imageeditzoomimageview");
        }
    }

    /**
     * Records the bitmap size and sets the fit scale without touching the matrix or displaying the
     * bitmap; setState calls it first and then centres and shows the bitmap. The fit never
     * upscales. A 4000x3000 bitmap in a 1080x1920 view gives min(0.27, 0.64) = 0.27, while a
     * 500x500 bitmap gives min(1, 2.16) = 1. A null bitmap throws, and the exception is caught and
     * reported.
     */
    public void fitBitmap(final Bitmap b, final int width, final int height) {
        try {
            setImageSize(b.getWidth(), b.getHeight());
            float initialScale = Math.min(1.0f, Math.min(width / (float)b.getWidth(), height / (float)b.getHeight()));
            setFitDisplayScale(initialScale);
            invalidate();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            errorReporter.reportAsync(context, e, "imageeditzoomimageview");
        }
    }

    public void setZoomCallback(final ZoomCallback callback) {
        zoomCallback = callback;
    }

    /**
     * Returns the drag delta unchanged only when the content is strictly larger than the view on
     * that axis, and 0 otherwise, so content that fits cannot be dragged.
     */
    float translateIfOverflow(final float delta, final float vSize, final float content) {
        if (content <= vSize) {
            return 0;
        } else {
            return delta;
        }
    }

    /**
     * Returns the correction to add to an offset to bring it into the allowed range, or 0 when it
     * is already inside. With content larger than the view the range is [view - content, 0], which
     * keeps the view covered; otherwise it is [0, view - content], which keeps the content fully
     * visible. Example: view 1000, content 1500 and offset -600 give range [-500, 0] and result
     * 100. Content 800 with offset 250 gives range [0, 200] and result -50.
     */
    float clampOffset(final float offset, final float vSize, final float content) {
        float min = (content > vSize) ? vSize - content : 0;
        float max = (content > vSize) ? 0 : vSize - content;
        if (offset < min) {
            return -offset + min;
        } else if (offset > max) {
            return -offset + max;
        }
        return 0;
    }

    @Override
    public void onDraw(final Canvas canvas) {
        Bitmap bitmap;
        int width = 0;
        int height = 0;
        boolean validBm = false;

        Drawable drawable = getDrawable();
        if (drawable != null && (bitmap = ((BitmapDrawable)drawable).getBitmap()) != null && !bitmap.isRecycled()) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            validBm = true;
        }

        if(shadowEnabled)
        {
            try {
                // The matrix is applied to the canvas by hand because ImageView applies the image
                // matrix only to its own drawable. Restoring to the saved count undoes the concat
                // even if extra save levels were added.
                int saveCount = canvas.getSaveCount();
                canvas.save();
                if (matrix != null) {
                    canvas.concat(matrix);
                }

                if(validBm)
                    canvas.drawRect(0,0, width, height, paint);

                canvas.restoreToCount(saveCount);
            } catch (Exception e) {
                e.printStackTrace();
                errorReporter.reportAsync(context, e, "imageeditzoomimageview");
            }
        }

        if(validBm)
            super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        if((lastMeasuredWidth != viewWidth || lastMeasuredHeight != viewHeight) &&  viewWidth != 0 && viewHeight != 0)
        {

            lastMeasuredHeight = viewHeight;
            lastMeasuredWidth = viewWidth;
            if (zoomLevel == 1.0 && orientationChanging == false && resizing == false) {
                final Drawable drawable = getDrawable();
                if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
                    return;
                }
                final int bWidth = drawable.getIntrinsicWidth();
                final int bHeight = drawable.getIntrinsicHeight();

                // Uses the same never-upscale fit as fitBitmap, but based on the drawable's
                // intrinsic size.
                float scale = Math.min(1.0f, Math.min(viewWidth / (float)bWidth, viewHeight / (float)bHeight));

                matrix.setScale(scale, scale);

                // The leftover space is split evenly to centre the image. A 1080x1920 view and a
                // 1000x500 bitmap at scale 1 leave 80 and 1420, so the image sits at (40, 710).
                float redundantYSpace = viewHeight - (scale * bHeight);
                float redundantXSpace = viewWidth - (scale * bWidth);
                float halfYSpace = redundantYSpace / 2;
                float halfXSpace = redundantXSpace / 2;

                matrix.postTranslate(halfXSpace, halfYSpace);

                // This works out to scale times the bitmap size, 1000 by 500 in that example,
                // derived from the leftover space.
                contentWidth = viewWidth - halfXSpace * 2;
                contentHeight = viewHeight - halfYSpace * 2;

                setImageMatrix(matrix);
                keepInBounds();

            }
            try {
                matrix.getValues(matrixValues);

                zoomCallback.onZoomChanged(matrixValues[Matrix.MSCALE_X]);
                zoomCallback.onViewportChanged(imageWidth, imageHeight, matrixValues[Matrix.MSCALE_X]);

            }
            catch (Exception e)
            {
                e.printStackTrace();
                errorReporter.reportAsync(context, e, "imageeditzoomimageview");

            }
        }
    }

    /**
     * Sets the fit base and rescales the zoom bounds. fitScale 0.25 gives maxZoom 16 and minZoom
     * 0.4, an absolute range of 0.1 to 4.0. fitScale 0.05 gives minZoom 1, so the image cannot
     * shrink below its fitted size. The current zoomLevel is not re-clamped here.
     */
    public void setFitDisplayScale(final float scale) {
        fitScale = scale;
        try {
            maxZoom = 4.0f / fitScale;
            minZoom = Math.min(1.0f, (0.1f / fitScale));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            errorReporter.reportAsync(context, e, "imageeditzoomimageview");

        }
    }

    public void setInImageMode(final boolean flag) {
        inImageMode = flag;
    }

    public void setLargeImage(final boolean flag) {
        this.largeImage = flag;
    }

    /**
     * Matrix.setScale replaces the whole matrix, so any translation is lost. Neither zoomLevel nor
     * the view's image matrix is updated here; layoutContent or setState later derive zoomLevel
     * from the new scale.
     */
    public void setMatrixScale(final float scale)
    {
        try {
            this.matrix.setScale(scale, scale);
            this.matrix.getValues(this.matrixValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overrides the relative upper bound until the next setFitDisplayScale recomputes it; onScale
     * reads it on every pinch step.
     */
    public void setMaxZoom(final float newMaxZoom) {
        maxZoom = newMaxZoom;
    }

    public void setOnOrientationChange(final boolean flag) {
        orientationChanging = flag;
    }

    public void setResizingOn(final boolean flag) {
        resizing = flag;
    }

    public void setShadow(final boolean flag) {

        this.shadowEnabled = flag;
    }

    /**
     * Shows a new bitmap at the current matrix scale. fitBitmap sets the size and fit scale for
     * the current view size, and zoomLevel is derived from the existing matrix. If the content
     * fits on either axis it is centred, as in layoutContent. The matrix is set before the bitmap,
     * and the result is then clamped and redrawn.
     */
    public void setState(final Bitmap bitmap) {
        try {
            fitBitmap(bitmap, viewWidth, viewHeight);
            matrix.getValues(matrixValues);
            zoomLevel = matrixValues[Matrix.MSCALE_X] / fitScale;
            float prevMatX = matrixValues[Matrix.MTRANS_X];
            float prevMatY = matrixValues[Matrix.MTRANS_Y];
            contentWidth = imageWidth * fitScale;
            contentHeight = imageHeight * fitScale;
            if (zoomLevel * contentWidth <= viewWidth || zoomLevel * contentHeight <= viewHeight) {
                float fitHDiff = viewWidth - (contentWidth * zoomLevel);
                float fitVDiff = viewHeight - (contentHeight * zoomLevel);
                float scaleDiffX = (fitHDiff / 2) - prevMatX;
                float scaleDiffY = (fitVDiff / 2) - prevMatY;
                matrix.postTranslate(scaleDiffX, scaleDiffY);
            }

            setImageMatrix(matrix);
            setImageBitmap(bitmap);
            keepInBounds();
            invalidate();
        } catch (Exception e) {
            e.printStackTrace();
            errorReporter.reportAsync(context, e, "imageeditzoomimageview");
        }
    }

    public void setTouchEnabled(final boolean flag) {
        touchEnabled = flag;
    }

    /**
     * Reads the current translation and posts the clampOffset correction for each axis using the
     * zoomed content size, so contentWidth, contentHeight and zoomLevel must be current before the
     * call. It changes the matrix only; pushing it to the view with setImageMatrix is left to the
     * caller.
     */
    void keepInBounds() {
        matrix.getValues(matrixValues);
        float translateX = matrixValues[Matrix.MTRANS_X];
        float translateY = matrixValues[Matrix.MTRANS_Y];
        float fixTransX = clampOffset(translateX, viewWidth, contentWidth * zoomLevel);
        float fixTransY = clampOffset(translateY, viewHeight, contentHeight * zoomLevel);
        if (fixTransX != 0 || fixTransY != 0)
            matrix.postTranslate(fixTransX, fixTransY);
    }

    /**
     * Resets to 98% of the fitted size, centred, then notifies the host and clears fitPending.
     * Example: a view 1000 wide and contentWidth 800 give a zoomed width of 784 and an X offset of
     * (1000 - 784) / 2 = 108. That offset lies inside the allowed range [0, 216], so keepInBounds
     * leaves it alone.
     */
    public void zoomToFit() {
        try {
            this.zoomLevel = 0.98f;
            this.matrix.setScale(this.fitScale * 0.98f, this.fitScale * 0.98f);
            this.matrix.postTranslate((this.viewWidth - (this.contentWidth * this.zoomLevel)) / 2.0f, (this.viewHeight - (this.contentHeight * this.zoomLevel)) / 2.0f);
            setImageMatrix(this.matrix);
            keepInBounds();
            invalidate();
            this.matrix.getValues(this.matrixValues);
            zoomCallback.onZoomChanged(this.matrixValues[Matrix.MSCALE_X]);
            zoomCallback.onViewportChanged(imageWidth, imageHeight, this.matrixValues[Matrix.MSCALE_X]);
            fitPending = false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Pinch handling: onScaleBegin sets touchState to 2, onScale scales zoomLevel and the matrix
     * by the same clamped factor, and onScaleEnd re-centres any axis where the zoomed content
     * fits.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(final ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            float origScale = zoomLevel;
            // If the new zoom overshoots a bound, the factor is recomputed so zoomLevel lands
            // exactly on the bound and the matrix scales by the same amount. Example: zoomLevel
            // 3.8, maxZoom 4 and factor 1.1 give 4.18, which is clamped to 4 with a factor of 4 /
            // 3.8 ≈ 1.053.
            zoomLevel *= scaleFactor;
            if (zoomLevel > maxZoom) {
                zoomLevel = maxZoom;
                scaleFactor = maxZoom / origScale;
            } else if (zoomLevel < minZoom) {
                zoomLevel = minZoom;
                scaleFactor = minZoom / origScale;
            }
            // While the content fits on either axis the pivot is the view centre, which keeps
            // small content centred. Once it overflows both axes, the pinch focus becomes the
            // pivot, so the point under the fingers stays put. The integer divisions round odd
            // view sizes down by half a pixel.
            if (contentWidth * zoomLevel <= viewWidth || contentHeight * zoomLevel <= viewHeight)
                matrix.postScale(scaleFactor, scaleFactor, viewWidth / 2, viewHeight / 2);
            else
                matrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
            keepInBounds();

            try {
                matrix.getValues(matrixValues);
                // onZoomChanged receives the absolute value of the X scale, while
                // onViewportChanged receives it signed.
                zoomCallback.onZoomChanged(Math.abs(matrixValues[Matrix.MSCALE_X]));
                zoomCallback.onViewportChanged(imageWidth, imageHeight, matrixValues[Matrix.MSCALE_X]);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                errorReporter.reportAsync(context, e, "imageeditzoomimageview");
            }

            return true;
        }

        @Override
        public boolean onScaleBegin(final ScaleGestureDetector detector) {
            touchState = 2;
            return true;
        }

        @Override
        public void onScaleEnd(final ScaleGestureDetector detector) {
            try {
                // Only axes where the zoomed content fits are moved to their centred offset; an
                // overflowing axis keeps its translation. The outer test skips all of this when
                // neither axis fits.
                if (contentWidth * zoomLevel <= viewWidth || contentHeight * zoomLevel <= viewHeight) {
                    matrix.getValues(matrixValues);
                    float prevMatX = matrixValues[Matrix.MTRANS_X];
                    float prevMatY = matrixValues[Matrix.MTRANS_Y];
                    float endTransX = prevMatX;
                    float endTransY = prevMatY;
                    if (contentWidth * zoomLevel <= viewWidth)
                        endTransX = (viewWidth - (contentWidth * zoomLevel)) / 2;
                    if (contentHeight * zoomLevel <= viewHeight)
                        endTransY = (viewHeight - (contentHeight * zoomLevel)) / 2;
                    matrix.postTranslate(endTransX - prevMatX, endTransY - prevMatY);
                    setImageMatrix(matrix);
                    keepInBounds();
                    invalidate();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    }

}
