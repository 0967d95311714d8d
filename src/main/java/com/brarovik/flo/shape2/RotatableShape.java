package com.brarovik.flo.shape2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.io.Serializable;
import java.util.ArrayList;

/*
 * This class represents a rectangular shape that can be rotated, scaled, and moved.
 *
 * It provides methods for managing the rectangle's position, rotation, and scaling.
 * The shape can be drawn on a canvas with stroke and fill options, and it supports
 * interaction through control points for resizing and rotating.
 */

public class RotatableShape implements Serializable {
    public float centerX, centerY;           // Center coordinates
    public float width, height;              // Width and height
    public double rotation;                   // Rotation angle
    public float labelPadding;               // Padding for the label
    public ControlPoint[] handles;           // Control points for interaction
    public int strokeColor, fillColor;       // Stroke and fill colors
    public float strokeWidth;                 // Stroke width
    public int dashStyle;                     // Dash style for stroke
    public boolean axisAligned;               // Flag for axis-aligned state
    public float anchorX, anchorY;           // Anchor coordinates

    public Annotation label;                  // Label associated with the shape
    public int hasLabel, fillMode;            // Label and fill mode flags
    public ArrayList<Integer> unusedIndices;
    public int unusedInt;

    public ControlPoint[] corners;            // Corners of the shape
    /**
     * bounds holds left, top, right, bottom, a 0/1 quarter-turn flag and the scaled stroke width.
     * savedBounds is the copy from saveBounds that scaling and translation start from.
     */
    public float[] savedBounds, bounds;       // Bounds for reset and transformations

    // Constructor to initialize the shape's properties
    public RotatableShape(float centerX, float centerY, float width, float height, int hasLabel) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.width = width;
        this.height = height;
        this.hasLabel = hasLabel;
        this.rotation = 0; // Initial rotation

        try {
            // Initialize control points for handles
            this.handles = new ControlPoint[4];
            // Handles are stored top-left, top-right, bottom-right, bottom-left. resizeHandle
            // relies on opposite corners being two indices apart, and updateHandles writes them in
            // this order.
            this.handles[0] = new ControlPoint(centerX - width / 2, centerY - height / 2, 5.0F, null); // Top-left
            this.handles[1] = new ControlPoint(centerX + width / 2, centerY - height / 2, 5.0F, null); // Top-right
            this.handles[2] = new ControlPoint(centerX + width / 2, centerY + height / 2, 5.0F, null); // Bottom-right
            this.handles[3] = new ControlPoint(centerX - width / 2, centerY + height / 2, 5.0F, null); // Bottom-left

            // fillMode and strokeWidth are still 0 here, so the padding depends on width alone.
            updatePadding(); // Calculate padding for the label

            this.axisAligned = true; // Initially axis-aligned

            // Set anchor coordinates to the center
            this.anchorX = centerX;
            this.anchorY = centerY;

            // Corner entries stay null until updateCorners runs, and bounds stays null until
            // updateBounds. Methods that read them before that catch the exception and return
            // their initial result.
            this.corners = new ControlPoint[4]; // Initialize corners array
            this.unusedIndices = new ArrayList<>();
        } catch (Exception ex) {
            ex.printStackTrace(); // Log any exceptions
        }
    }

    // Find the index of the nearest control point to a given position
    public int nearestHandleIndex(ArrayList<ControlPoint> handles, float posX, float posY) {
        int index = -1;
        try {
            if (handles.size() > 0) {
                double minDistance = handles.get(0).distanceTo(posX, posY);
                index = 0;
                // Strict less-than keeps the lower index on ties. An empty or null list gives -1.
                for (int i = 1; i < handles.size(); i++) {
                    double currentDistance = handles.get(i).distanceTo(posX, posY);
                    if (currentDistance < minDistance) {
                        minDistance = currentDistance;
                        index = i; // Update index if closer handle is found
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace(); // Log any exceptions
        }
        return index; // Return the index of the nearest handle
    }

    // Get the control points of the shape
    public ArrayList<ControlPoint> getHandles(Context context) {
        ArrayList<ControlPoint> cpList = new ArrayList<>();
        try {
            // The list holds the shape's own handle objects, so changing them changes the shape.
            for (int i = 0; i < this.handles.length; i++) {
                cpList.add(this.handles[i]); // Add each handle to the list
            }
        } catch (Exception ex) {
            ex.printStackTrace(); // Log any exceptions
        }
        return cpList; // Return the list of handles
    }

    // Update the label padding based on the current width and stroke width
    public void updatePadding() {
        try {
            float innerWidth = this.width;

            // Adjust for fill mode
            if (this.fillMode != 1)
                innerWidth -= this.strokeWidth;

            innerWidth = Math.max(innerWidth, 0);
            // Set label padding based on inner width
            if (innerWidth >= 16.0F) {
                this.labelPadding = 4;
            } else if (innerWidth >= 4.0F && innerWidth < 16.0F) {
                this.labelPadding = (float) Math.floor(innerWidth * 0.25);
            } else if (innerWidth < 4.0F) {
                this.labelPadding = 0.0F;
            }
        } catch (Exception ex) {
            ex.printStackTrace(); // Log any exceptions
        }
    }

    // Set the rotation of the shape
    public void setRotation(double rotation) {
        try {
            this.rotation = rotation;
            // Normalize rotation to be within -PI to PI
            if (this.rotation > Math.PI) {
                this.rotation -= 2 * Math.PI;
            } else if (this.rotation < -Math.PI) {
                this.rotation += 2 * Math.PI;
            }
            // Set rotation for the label if it exists
            if (this.label != null) {
                this.label.setRotation(this.rotation);
            }
        } catch (Exception ex) {
            ex.printStackTrace(); // Log any exceptions
        }
    }

    // Scale the bounds of the shape
    public void scaleBounds(float scale) {
        try {
            // bounds[4], the quarter-turn flag, is not scaled and keeps its current value. Both
            // arrays must already exist; otherwise the exception is caught and bounds is left
            // unchanged.
            this.bounds[0] = this.savedBounds[0] * scale; // Scale left bound
            this.bounds[1] = this.savedBounds[1] * scale; // Scale top bound
            this.bounds[2] = this.savedBounds[2] * scale; // Scale right bound
            this.bounds[3] = this.savedBounds[3] * scale; // Scale bottom bound
            this.bounds[5] = this.savedBounds[5] * scale; // Scale stroke width
        } catch (Exception ex) {
            ex.printStackTrace(); // Log any exceptions
        }
    }

    // Scale the shape's properties based on given factors
    public void scale(float scaleX, float scaleY, float scaleFactor) {
        try {
            this.centerX *= scaleX;
            this.centerY *= scaleY;
            this.width *= scaleFactor;
            this.height *= scaleFactor;
            this.strokeWidth *= scaleFactor;

            // Order matters here: bounds are rebuilt from the handles, and corners from the
            // bounds. Centers scale per axis, while sizes and stroke share one factor.
            updateHandles(); // Update control points
            updateBounds(1); // Update bounds with label
            updateCorners(); // Update corners after scaling
        } catch (Exception ex) {
            ex.printStackTrace(); // Log any exceptions
        }
    }

    // Set the bounds of the shape
    public void setBounds(float centerX, float centerY, float width, float height, double rotation) {
        try {
            this.centerX = centerX;
            this.centerY = centerY;
            this.width = width;
            this.height = height;
            // The rotation is stored as given, without the wrap that setRotation applies.
            this.rotation = rotation;

            updateHandles(); // Update control points
            updatePadding(); // Update padding for label

            // Update label if it exists
            if (this.label != null) {
                this.label.setCenter(centerX, centerY);
                // The label bounds collapse to a point at the new center before its handles are
                // repositioned.
                this.label.bounds.set(centerX, centerY, centerX, centerY);
                this.label.updateHandlePositions();
            }
        } catch (Exception ex) {
            ex.printStackTrace(); // Log any exceptions
        }
    }

    // Update bounds based on control points
    public void updateBounds(int withLabel) {
        try {
            // A fresh array replaces bounds, so any saved copy is untouched. The quarter-turn flag
            // restarts at 0.
            this.bounds = new float[6];

            // Calculate bounds based on control points
            this.bounds[0] = Math.min(this.handles[0].centerX, Math.min(this.handles[1].centerX, Math.min(this.handles[2].centerX, this.handles[3].centerX))); // Left
            this.bounds[1] = Math.min(this.handles[0].centerY, Math.min(this.handles[1].centerY, Math.min(this.handles[2].centerY, this.handles[3].centerY))); // Top
            this.bounds[2] = Math.max(this.handles[0].centerX, Math.max(this.handles[1].centerX, Math.max(this.handles[2].centerX, this.handles[3].centerX))); // Right
            this.bounds[3] = Math.max(this.handles[0].centerY, Math.max(this.handles[1].centerY, Math.max(this.handles[2].centerY, this.handles[3].centerY))); // Bottom
            this.bounds[4] = 0; // Orientation flag (not rotated)
            this.bounds[5] = this.strokeWidth; // Stroke width

            // Update label coordinates if necessary
            if (withLabel == 1 && this.label != null) {
                this.label.updateCoords();
            }
        } catch (Exception ex) {
            ex.printStackTrace(); // Log any exceptions
        }
    }

    // Resize the shape by a specific handle
    public void resizeHandle(int index, float newX, float newY) {
        try {
            if (this.axisAligned) {
                // If the shape is axis-aligned
                float minX = Math.min(this.anchorX, newX);
                float maxX = Math.max(this.anchorX, newX);
                float minY = Math.min(this.anchorY, newY);
                float maxY = Math.max(this.anchorY, newY);
                this.width = maxX - minX;
                this.height = maxY - minY;
                this.centerX = (maxX + minX) / 2;
                this.centerY = (maxY + minY) / 2;
                this.rotation = 0;
                updateHandles();
                updatePadding();
                if (this.label != null) {
                    this.label.setCenter(this.centerX, this.centerY);
                    this.label.bounds.set(this.centerX, this.centerY, this.centerX, this.centerY);
                    this.label.updateHandlePositions();
                }
            } else {
                // Rotated shape resizing logic
                int oppositeIndex = (index + 2) % 4;
                int adjacentHorizontal = (oppositeIndex % 2 == 0) ? oppositeIndex + 1 : oppositeIndex - 1;
                int adjacentVertical = (oppositeIndex % 2 == 0) ? (oppositeIndex + 3) % 4 : (oppositeIndex + 1) % 4;
                // This is the direction from the pivot to its horizontal neighbour. From pivot 0
                // or 3 it is the rotation itself, and from pivot 1 or 2 it is rotation + PI. The
                // vertical direction is a quarter turn down from pivots 0 and 1 and a quarter turn
                // up from pivots 2 and 3.
                double horizontalAngle = (oppositeIndex % 2 == 0) ?
                        ((oppositeIndex == 0) ? this.rotation : this.rotation + Math.PI) :
                        ((oppositeIndex == 1) ? this.rotation + Math.PI : this.rotation);
                double verticalAngle = (oppositeIndex % 2 == 0) ?
                        ((oppositeIndex == 0) ? this.rotation - Math.PI / 2 : this.rotation + Math.PI / 2) :
                        ((oppositeIndex == 1) ? this.rotation - Math.PI / 2 : this.rotation + Math.PI / 2);

                // Normalize angles
                if (horizontalAngle >= Math.PI) {
                    horizontalAngle -= 2 * Math.PI;
                } else if (horizontalAngle < -Math.PI) {
                    horizontalAngle += 2 * Math.PI;
                }
                if (verticalAngle >= Math.PI) {
                    verticalAngle -= 2 * Math.PI;
                } else if (verticalAngle < -Math.PI) {
                    verticalAngle += 2 * Math.PI;
                }

                // The y difference is negated to match the counterclockwise angles. Width and
                // height are the projections of the pivot-to-touch vector onto the two edge
                // directions. With rotation 0, the pivot at (0, 0) and the touch at (40, 30), the
                // distance is 50, the angle difference is about 0.64, and width and height come
                // out as 40 and 30.
                double currentAngle = Math.atan2(-(newY - this.handles[oppositeIndex].centerY), newX - this.handles[oppositeIndex].centerX);
                double distance = Math.sqrt(Math.pow(newX - this.handles[oppositeIndex].centerX, 2) + Math.pow(newY - this.handles[oppositeIndex].centerY, 2));
                double angleDifference = Math.abs(currentAngle - horizontalAngle);

                // abs keeps both sizes non-negative when the touch crosses to the other side of
                // the pivot.
                this.width = (float) (Math.abs(Math.cos(angleDifference)) * distance);
                this.height = (float) (Math.abs(Math.sin(angleDifference)) * distance);

                this.handles[adjacentHorizontal].setPosition(
                        this.handles[oppositeIndex].centerX + (float) (this.width * Math.cos(horizontalAngle)),
                        this.handles[oppositeIndex].centerY - (float) (this.width * Math.sin(horizontalAngle)),
                        5.0F);

                this.handles[adjacentVertical].setPosition(
                        this.handles[oppositeIndex].centerX + (float) (this.height * Math.cos(verticalAngle)),
                        this.handles[oppositeIndex].centerY - (float) (this.height * Math.sin(verticalAngle)),
                        5.0F);

                // Opposite corners of a rectangle share a midpoint, so the two recomputed
                // neighbours give the new center.
                this.centerX = (this.handles[adjacentHorizontal].centerX + this.handles[adjacentVertical].centerX) / 2;
                this.centerY = (this.handles[adjacentHorizontal].centerY + this.handles[adjacentVertical].centerY) / 2;

                this.handles[index].setPosition(
                        2 * this.centerX - this.handles[oppositeIndex].centerX,
                        2 * this.centerY - this.handles[oppositeIndex].centerY,
                        5.0F);

                updatePadding();
                if (this.label != null) {
                    this.label.setCenter(this.centerX, this.centerY);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace(); // Log any exceptions
        }
    }

    // Set the style properties of the shape
    public void setStyle(int strokeColor, int fillColor, float strokeWidth, int dashStyle, int fillMode) {
        try {
            this.strokeColor = strokeColor;
            this.fillColor = fillColor;
            this.strokeWidth = strokeWidth;
            this.dashStyle = dashStyle;
            this.fillMode = fillMode;

            updatePadding(); // Update padding for label
        } catch (Exception ex) {
            ex.printStackTrace(); // Log any exceptions
        }
    }

    // Flip the shape along a specified axis
    public void flipAxis(int axis, int[] center) {
        try {
            if (axis == 1) { // Flip horizontally
                // Mirroring about center reverses the order of left and right: center[0] = 100
                // turns 10 and 30 into 90 and 70.
                this.bounds[0] = center[0] - this.bounds[0];
                this.bounds[2] = center[0] - this.bounds[2];
            } else if (axis == 2) { // Flip vertically
                this.bounds[1] = center[1] - this.bounds[1];
                this.bounds[3] = center[1] - this.bounds[3];
            }
        } catch (Exception ex) {
            ex.printStackTrace(); // Log any exceptions
        }
    }

    // Draw the shape on a bitmap
    public void draw(Bitmap bitmap, int withLabel) {
        try {
            // An immutable bitmap makes the Canvas constructor throw. The exception is caught and
            // nothing is drawn.
            Canvas canvas = new Canvas(bitmap);
            draw(canvas, withLabel); // Delegate drawing to another method
        } catch (Exception ex) {
            ex.printStackTrace(); // Log any exceptions
        }
    }

    // Draw the shape on a canvas
    public void draw(Canvas canvas, int withLabel) {
        try {
            Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            // Set up fill style
            if (this.fillMode == 1 || this.fillMode == 3) {
                fillPaint.setColor(this.fillColor);
                fillPaint.setStyle(Paint.Style.FILL);
            }

            // Set up stroke style
            if (this.fillMode == 2 || this.fillMode == 3) {
                strokePaint.setColor(this.strokeColor);
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setStrokeWidth(this.strokeWidth);

                // Set stroke pattern based on dash style
                switch (this.dashStyle) {
                    case 2:
                        strokePaint.setPathEffect(new DashPathEffect(new float[]{20, 20}, 0)); // Dash style
                        break;
                    case 3:
                        // Dots are as long as the stroke is wide. Gaps grow from 2 at width 1 to
                        // 15 at width 10.
                        float gapWidth = 2 + ((13 * (this.strokeWidth - 1)) / 9);
                        strokePaint.setPathEffect(new DashPathEffect(new float[]{this.strokeWidth, gapWidth}, 0)); // Dot style
                        break;
                }
            }

            canvas.save(); // Save the current state of the canvas
            // Canvas rotation is clockwise for positive degrees, so the angle is negated to match
            // the counterclockwise rotation used for the handles. The rectangle is drawn unrotated
            // about the center inside this save and restore, so the label below gets none of this
            // rotation.
            canvas.rotate(-((float) Math.toDegrees(this.rotation)), this.centerX, this.centerY); // Rotate the canvas

            // Draw fill and stroke based on width and height
            if (this.width > 0 && this.height > 0) {
                if (this.fillMode == 1 || this.fillMode == 3) {
                    canvas.drawRect(this.centerX - this.width / 2, this.centerY - this.height / 2, this.width / 2 + this.centerX, this.height / 2 + this.centerY, fillPaint);
                }
                if (this.fillMode == 2 || this.fillMode == 3) {
                    canvas.drawRect(this.centerX - this.width / 2, this.centerY - this.height / 2, this.width / 2 + this.centerX, this.height / 2 + this.centerY, strokePaint);
                }
            }
            canvas.restore(); // Restore the canvas state

            // Draw the label if requested
            if (withLabel == 1 && this.label != null) {
                // The text width uses the same inner width as updatePadding, less padding on both
                // sides. Width 40 with stroke 4 in stroke mode gives 36 - 8 = 28.
                this.label.renderText(canvas, Math.max(this.width - (this.fillMode == 1 ? 0 : this.strokeWidth), 0) - (this.labelPadding * 2));
            }
        } catch (Exception ex) {
            ex.printStackTrace(); // Log any exceptions
        }
    }

    // Draw a polygon representation of the shape
    public void drawPolygon(Canvas canvas, int defaultColor, int selectedStrokeColor, int selectedFillColor) {
        try {
            Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            if (this.fillMode == 1 || this.fillMode == 3) {
                fillPaint.setStyle(Paint.Style.FILL);
            }
            if (this.fillMode == 2 || this.fillMode == 3) {
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setStrokeWidth(this.bounds[5]);

                switch (this.dashStyle) {
                    case 2:
                        // bounds[5] is the scaled stroke width. Dash and gap lengths are scaled by
                        // bounds[5] / strokeWidth so the pattern stays in proportion with the
                        // stroke.
                        strokePaint.setPathEffect(new DashPathEffect(new float[]{20 * this.bounds[5] / this.strokeWidth, 20 * this.bounds[5] / this.strokeWidth}, 0));
                        break;
                    case 3:
                        float gap = 2 + (13 * (this.strokeWidth - 1)) / 9;
                        strokePaint.setPathEffect(new DashPathEffect(new float[]{this.bounds[5], gap * this.bounds[5] / this.strokeWidth}, 0));
                        break;
                }
            }

            // When the passed colors equal the shape's own colors, both paints use defaultColor
            // instead.
            if (selectedStrokeColor == this.strokeColor && selectedFillColor == this.fillColor) {
                strokePaint.setColor(defaultColor);
                fillPaint.setColor(defaultColor);
            } else {
                strokePaint.setColor(selectedStrokeColor);
                fillPaint.setColor(selectedFillColor);
            }

            // Create a path for the polygon
            Path polygonPath = new Path();
            // The path starts at corner 0, lines through corners 1, 2 and 3, and returns to 0.
            // Every corner must have been filled by updateCorners; a null entry ends drawing
            // through the caught exception.
            polygonPath.moveTo(this.corners[0].centerX, this.corners[0].centerY);

            for (int i = 0; i < this.corners.length; i++) {
                polygonPath.lineTo(this.corners[(i + 1) % this.corners.length].centerX, this.corners[(i + 1) % this.corners.length].centerY);
            }
            polygonPath.close();

            // Draw the polygon based on fill mode
            if (this.fillMode == 1 || this.fillMode == 3) {
                canvas.drawPath(polygonPath, fillPaint);
            }
            if (this.fillMode == 2 || this.fillMode == 3) {
                canvas.drawPath(polygonPath, strokePaint);
            }

        } catch (Exception ex) {
            ex.printStackTrace(); // Log any exceptions
        }
    }

    // Create a label for the shape
    public void createLabel(String text, int fontFamilyIndex, float textSize, int textColor, int fontStyle) {
        try {
            // A label is created only for shapes built with hasLabel == 1; otherwise any existing
            // label is dropped.
            if (this.hasLabel == 1) {
                this.label = new Annotation(text, fontFamilyIndex, textSize, textColor, fontStyle);
                this.label.setMode(0);

                this.label.bounds = new RectF(this.centerX, this.centerY, this.centerX, this.centerY); // Set label bounds
                this.label.setCenter(this.centerX, this.centerY); // Set label center
                this.label.handles = new ControlPoint[4];
                this.label.createHandles(); // Create label handles
            } else {
                this.label = null; // Clear label if not requested
            }
        } catch (Exception ex) {
            ex.printStackTrace(); // Log any exceptions
        }
    }

    // Set the axis alignment flag
    public void setAxisAligned(boolean aligned) {
        try {
            this.axisAligned = aligned;
        } catch (Exception ex) {
            ex.printStackTrace(); // Log any exceptions
        }
    }

    // Rotate the bounds of the shape
    public void rotateBounds(int[] dimensions) {
        try {
            float leftY = this.bounds[0];
            float topX = this.bounds[1];
            float rightY = this.bounds[2];
            float bottomX = this.bounds[3];
            // This is a quarter turn within a frame whose extent is dimensions[1]. With dimensions[1]
            // = 100 and bounds 10, 20, 30, 50, the result is 80, 10, 50, 30, so left ends up
            // greater than right. Readers of bounds therefore take min and max, or signs.
            this.bounds[0] = dimensions[1] - topX;
            this.bounds[1] = leftY;
            this.bounds[2] = dimensions[1] - bottomX;
            this.bounds[3] = rightY;
            this.bounds[4] = (this.bounds[4] == 0) ? 1 : 0; // Toggle rotation state
        } catch (Exception ex) {
            ex.printStackTrace(); // Log any exceptions
        }
    }

    // Translate the bounds of the shape based on an offset
    public void translateBounds(int[] offset, int withLabel) {
        try {
            if (withLabel == 1) {
                // This is the ratio of the current width to the saved width. The saved rectangle
                // is shifted in saved space and the ratio is reapplied, so bounds move by the
                // offset times the ratio. A saved width of 100, a current width of 50 and an
                // offset of 10 shift bounds by 5. savedBounds must come from saveBounds first.
                float scaleFactor = (this.bounds[2] - this.bounds[0]) / (this.savedBounds[2] - this.savedBounds[0]);
                this.savedBounds[0] -= offset[0];
                this.savedBounds[1] -= offset[1];
                this.savedBounds[2] -= offset[0];
                this.savedBounds[3] -= offset[1];

                this.bounds[0] = this.savedBounds[0] * scaleFactor;
                this.bounds[1] = this.savedBounds[1] * scaleFactor;
                this.bounds[2] = this.savedBounds[2] * scaleFactor;
                this.bounds[3] = this.savedBounds[3] * scaleFactor;
                this.bounds[5] = this.savedBounds[5] * scaleFactor;
            } else {
                // Without the label flag only bounds move, and savedBounds keeps its old position.
                this.bounds[0] -= offset[0];
                this.bounds[1] -= offset[1];
                this.bounds[2] -= offset[0];
                this.bounds[3] -= offset[1];
            }
        } catch (Exception ex) {
            ex.printStackTrace(); // Log any exceptions
        }
    }

    // Check if a point is inside the shape
    public boolean contains(float x, float y) {
        boolean result = false;
        try {
            PointF[] points = new PointF[this.handles.length];
            for (int i = 0; i < this.handles.length; i++) {
                points[i] = new PointF(this.handles[i].centerX, this.handles[i].centerY);
            }
            CurvePath path = new CurvePath(null);
            result = path.isInsidePolygon(points, this.handles.length, new PointF(x, y)); // Check polygon inclusion
        } catch (Exception ex) {
            ex.printStackTrace(); // Log any exceptions
        }
        return result; // Return the containment result
    }

    // Test if a point hits the shape
    public boolean hitTest(int x, int y) {
        boolean hit = false;
        try {
            for (int i = 0; i < this.handles.length; i++) {
                EditableLine e = new EditableLine(null, this.handles[i].centerX, this.handles[i].centerY, this.handles[(i + 1) % this.handles.length].centerX, this.handles[(i + 1) % this.handles.length].centerY);
                // Edges are tested with the stroke width as tolerance, or with 0 when the shape is
                // only filled.
                e.setStyle(this.strokeColor, (this.fillMode == 1) ? 0 : this.strokeWidth, this.dashStyle);
                if (e.intersectsRect(x, y)) {
                    hit = true;
                    break; // Exit if a hit is found
                }
            }
            if (!hit && (this.fillMode == 1 || this.fillMode == 3)) {
                CurvePath path = new CurvePath(null);
                for (int i = 0; i < this.handles.length; i++) {
                    path.points.add(this.handles[i]);
                }
                hit = path.containsInPolygon(x / 2.0F, y / 2.0F); // Check containment in polygon
            }
            if (!hit && this.label != null) {
                hit = this.label.containsPoint(x, y); // Check label containment
            }
        } catch (Exception ex) {
            ex.printStackTrace(); // Log any exceptions
        }
        return hit; // Return the hit test result
    }

    // Update control points based on current center, width, height, and rotation
    public void updateHandles() {
        try {
            // Each corner sits half a diagonal from the center, at its own angle plus the
            // rotation. y is subtracted because screen y grows downward while the angles run
            // counterclockwise. For width 40, height 30 and rotation 0, the half diagonal is 25
            // and handle 0 lands at (centerX - 20, centerY - 15).
            double halfDiagonal = Math.sqrt(Math.pow(this.width, 2) + Math.pow(this.height, 2)) / 2;
            double angle = Math.atan2(this.height, -this.width);
            this.handles[0].setPosition(
                    this.centerX + (float) (halfDiagonal * Math.cos(angle + this.rotation)),
                    this.centerY - (float) (halfDiagonal * Math.sin(angle + this.rotation)),
                    5.0F);
            angle = Math.atan2(this.height, this.width);
            this.handles[1].setPosition(
                    this.centerX + (float) (halfDiagonal * Math.cos(angle + this.rotation)),
                    this.centerY - (float) (halfDiagonal * Math.sin(angle + this.rotation)),
                    5.0F);
            angle = Math.atan2(-this.height, this.width);
            this.handles[2].setPosition(
                    this.centerX + (float) (halfDiagonal * Math.cos(angle + this.rotation)),
                    this.centerY - (float) (halfDiagonal * Math.sin(angle + this.rotation)),
                    5.0F);
            angle = Math.atan2(-this.height, -this.width);
            this.handles[3].setPosition(
                    this.centerX + (float) (halfDiagonal * Math.cos(angle + this.rotation)),
                    this.centerY - (float) (halfDiagonal * Math.sin(angle + this.rotation)),
                    5.0F);

            // Update label handles if present
            if (this.label != null) {
                this.label.updateHandlePositions();
            }

        } catch (Exception ex) {
            ex.printStackTrace(); // Log any exceptions
        }
    }

    // Move the shape by specified deltas
    public void move(float deltaX, float deltaY) {
        try {
            this.centerX += deltaX;
            this.centerY += deltaY;
            // Handles shift by the same delta instead of being recomputed. Bounds and corners are
            // not moved.
            for (int i = 0; i < this.handles.length; i++) {
                this.handles[i].setPosition(
                        this.handles[i].centerX + deltaX,
                        this.handles[i].centerY + deltaY,
                        5.0F);
            }
            if (this.label != null) {
                this.label.moveBy(deltaX, deltaY); // Move label
            }
        } catch (Exception ex) {
            ex.printStackTrace(); // Log any exceptions
        }
    }

    // Calculate the distance to a point from the shape
    public double distanceTo(float x, float y) {
        // Integer.MAX_VALUE is returned when no corner could be measured.
        double minDistance = Integer.MAX_VALUE;
        try {
            for (int i = 0; i < this.corners.length; i++) {
                EditableLine e = new EditableLine(null, this.corners[i].centerX, this.corners[i].centerY, this.corners[(i + 1) % this.corners.length].centerX, this.corners[(i + 1) % this.corners.length].centerY);
                e.setStyle(this.strokeColor, (this.fillMode == 1) ? 0 : this.bounds[5], this.dashStyle);
                double distance = e.distanceToSegment(x, y);
                if (distance < minDistance) {
                    minDistance = distance;
                }
            }
            if (this.fillMode == 1 || this.fillMode == 3) {
                PointF[] points = new PointF[this.corners.length];
                for (int i = 0; i < this.corners.length; i++) {
                    points[i] = new PointF(this.corners[i].centerX, this.corners[i].centerY);
                }
                CurvePath path = new CurvePath(null);
                if (path.isInsidePolygon(points, this.corners.length, new PointF(x, y))) {
                    minDistance = 0; // Inside the shape
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace(); // Log any exceptions
        }
        return minDistance; // Return the minimum distance
    }

    // Update the corners based on the bounds and control points
    public void updateCorners() {
        try {
            // Calculate minimum and maximum bounds
            float minX = this.handles[0].centerX, minY = this.handles[0].centerY;
            float maxX = this.handles[0].centerX, maxY = this.handles[0].centerY;

            for (int i = 1; i < this.handles.length; i++) {
                if (this.handles[i].centerX < minX)
                    minX = this.handles[i].centerX;
                if (this.handles[i].centerX > maxX)
                    maxX = this.handles[i].centerX;
                if (this.handles[i].centerY < minY)
                    minY = this.handles[i].centerY;
                if (this.handles[i].centerY > maxY)
                    maxY = this.handles[i].centerY;
            }

            RectF boundingBox = new RectF(minX, minY, maxX, maxY);
            PointF[] localControlPoints = new PointF[4];

            // Transform control points to local coordinates
            for (int i = 0; i < this.handles.length; i++) {
                float localX = this.handles[i].centerX - boundingBox.left;
                float localY = this.handles[i].centerY - boundingBox.top;
                localControlPoints[i] = new PointF(localX, localY);
            }

            // Handles are mapped into the rectangle stored in bounds. Offsets from the handles'
            // axis-aligned box are scaled by one factor for both axes. That factor comes from the
            // bounds width, or from the bounds height when bounds[4] marks a quarter turn, which
            // also swaps local x and y. For a box 40 wide and bounds 80 wide the factor is 2, so
            // local (40, 30) becomes (bounds[0] + 80, bounds[1] + 60).
            float minBound = (this.bounds[4] == 0) ? this.bounds[2] - this.bounds[0] : this.bounds[3] - this.bounds[1];
            float maxBound = boundingBox.width();

            float scaleX = Math.abs(minBound) / maxBound;
            // The signs follow the bounds, so bounds flipped or turned until left exceeds right,
            // or top exceeds bottom, mirror the corners.
            int targetSignX = (int) Math.signum(this.bounds[2] - this.bounds[0]);
            int targetSignY = (int) Math.signum(this.bounds[3] - this.bounds[1]);

            // Update corners with new control points
            for (int i = 0; i < localControlPoints.length; i++) {
                PointF localPoint = localControlPoints[i];
                this.corners[i] = new ControlPoint(
                        this.bounds[0] + ((this.bounds[4] == 0) ? localPoint.x : localPoint.y) * (targetSignX * scaleX),
                        this.bounds[1] + ((this.bounds[4] == 0) ? localPoint.y : localPoint.x) * (targetSignY * scaleX),
                        5.0F, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace(); // Log any exceptions
        }
    }

    // Get corners and midpoints of the shape
    public ArrayList<ControlPoint> getCornersAndMidpoints() {
        ArrayList<ControlPoint> cpList = new ArrayList<>();
        try {
            for (int i = 0; i < this.corners.length; i++) {
                cpList.add(new ControlPoint(this.corners[i].centerX, this.corners[i].centerY, 5.0F, null));
                float midX = (this.corners[i].centerX + this.corners[(i + 1) % this.corners.length].centerX) / 2;
                float midY = (this.corners[i].centerY + this.corners[(i + 1) % this.corners.length].centerY) / 2;
                cpList.add(new ControlPoint(midX, midY, 5.0F, null));
            }
        } catch (Exception ex) {
            ex.printStackTrace(); // Log any exceptions
        }
        return cpList; // Return the list of control points
    }

    // Check if a point is contained within the shape
    public boolean containsPoint(float x, float y) {
        boolean isContained = false;
        try {
            boolean isInHandle = false;
            for (int i = 0; i < this.corners.length; i++) {
                if (this.corners[i].contains(x, y)) {
                    isInHandle = true; // Point is in a handle
                    break;
                }
            }

            boolean isInEdge = false;
            for (int i = 0; i < this.corners.length; i++) {
                EditableLine e = new EditableLine(null, this.corners[i].centerX, this.corners[i].centerY, this.corners[(i + 1) % this.corners.length].centerX, this.corners[(i + 1) % this.corners.length].centerY);
                e.setStyle(this.strokeColor, (this.fillMode == 1) ? 0 : this.bounds[5], this.dashStyle);
                if (e.isNearSegment(x, y)) {
                    isInEdge = true; // Point is near an edge
                    break;
                }
            }

            PointF[] points = new PointF[this.corners.length];
            for (int i = 0; i < this.corners.length; i++) {
                points[i] = new PointF(this.corners[i].centerX, this.corners[i].centerY);
            }

            CurvePath curvePath = new CurvePath(null);
            boolean contained = curvePath.isInsidePolygon(points, this.corners.length, new PointF(x, y));

            // Fill mode 2 ignores the interior. Any mode other than 1, 2 or 3 reports false.
            if (this.fillMode == 1 || this.fillMode == 3) {
                isContained = contained || isInEdge || isInHandle; // Contained check for filled shapes
            } else if (this.fillMode == 2) {
                isContained = isInEdge || isInHandle; // Contained check for stroked shapes
            }
        } catch (Exception ex) {
            ex.printStackTrace(); // Log any exceptions
        }
        return isContained; // Return the containment status
    }

    // Save the current bounds for reference
    public void saveBounds() {
        try {
            this.savedBounds = new float[]{this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], this.bounds[4], this.bounds[5]};
        } catch (Exception ex) {
            ex.printStackTrace(); // Log any exceptions
        }
    }

    // Check if a point is outside the bounds of the shape
    public boolean isOutsideBounds(float x, float y) {
        boolean isOutside = false;
        try {
            // A 40 px margin surrounds the bounds, and min and max allow for reversed bounds. A
            // failure to read the bounds counts as outside.
            if (x < (Math.min(this.bounds[0], this.bounds[2]) - 40.0F) ||
                    x > (Math.max(this.bounds[0], this.bounds[2]) + 40.0F) ||
                    y < (Math.min(this.bounds[1], this.bounds[3]) - 40.0F) ||
                    y > (Math.max(this.bounds[1], this.bounds[3]) + 40.0F)) {
                isOutside = true; // Point is outside bounds
            }
        } catch (Exception ex) {
            ex.printStackTrace(); // Log any exceptions
            isOutside = true;
        }
        return isOutside; // Return whether the point is outside bounds
    }

    // Clear the saved bounds reference
    public void clearSavedBounds() {
        try {
            this.savedBounds = null;
        } catch (Exception ex) {
            ex.printStackTrace(); // Log any exceptions
        }
    }
}
