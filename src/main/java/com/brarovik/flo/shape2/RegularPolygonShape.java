/*
 * Models a regular polygon for an Android canvas, keeping its centre, side length, rotation and
 * side count and turning them into a list of vertex points that drawing, hit tests and label
 * layout read. Geometry changes go through buildPolygon or updateVertices, which place the
 * vertices from those fields; updateInset then derives the label padding from the placed vertices.
 * A separate bounds array, filled by updateBounds from the vertices and afterwards shifted,
 * rotated, mirrored or scaled on its own, drives buildInnerPoints, which maps the polygon into
 * that box for drawInner and the inner-point hit tests. The optional Annotation label follows the
 * centre on move, pose and drag, and draw renders it with a width limit taken from the polygon.
 * The constructor and each method catch and print their own exceptions, so a failed call can leave
 * fields partly updated instead of throwing.
 */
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

public class RegularPolygonShape implements Serializable
{
	public float centerX,centerY;/*the centre of the polygon*/
	public float radius;/*the side length of the polygon*/
	/**
	 * In radians; increasing it turns the vertices counterclockwise on screen, because their y
	 * offsets are subtracted from centerY.
	 */
	public double angle;/*the angle of rotation of the polygon*/

	/**
	 * Code from 1 to 11 that updateSideCount turns into sideCount; other values leave sideCount as
	 * it was.
	 */
	public int sideCode;
	public int sideCount;

	/**
	 * 1 fills only, 2 strokes only, 3 does both; with any other value draw paints no path.
	 */
	public int paintMode;
	public int strokeColor;
	public int fillColor;

	public float strokeWidth;
	public float inset;//the gap between interior text and the side length

	/**
	 * 2 gives 20-unit dashes and gaps, 3 gives dashes as long as the stroke is wide with a growing
	 * gap; any other value draws a solid line.
	 */
	public int dashStyle;
	public int labelMode;//annotation mode; values: 0-no label attached; 1 - label attached
	/**
	 * Six values: first corner x and y, second corner x and y, an orientation flag toggled by
	 * rotateBounds, and a stroke width that scales with the box; mirroring can leave index 0
	 * greater than index 2.
	 */
	public float[] bounds;
	public float[] savedBounds;//saved bounds coordinate for use in bounds transformations
	public int spare;

	public ArrayList<ControlPoint> innerPoints;//the points of the polygon mapped into the bounds
	public ArrayList<Integer> indices;
	/**
	 * Screen positions of the corners in order; with angle 0, vertices 0 and 1 form the horizontal
	 * bottom edge and the rest follow counterclockwise.
	 */
	public ArrayList<ControlPoint> vertices;
	public Annotation label;
	/**
	 * Selects which of the two resize rules dragVertex applies.
	 */
	public boolean active;

	/**
	 * Vertices are created stacked on the centre, so sideLength reads 0 and inset starts at 0;
	 * they get real positions only once buildPolygon or updateVertices runs, for example through
	 * setStyle or setPose.
	 */
	public RegularPolygonShape(float centerX, float centerY, float radius, int sideCode, int labelMode) {
		try
		{
			this.centerX = centerX;
			this.centerY = centerY;
			this.radius = radius;
			this.sideCode = sideCode;

			this.labelMode = labelMode;
	
			this.angle = 0;
			updateSideCount();
			this.active = true;
			
			vertices = new ArrayList<ControlPoint>();
			createVertices();
			
			innerPoints = new ArrayList<ControlPoint>();
			updateInset();
			indices = new ArrayList<Integer>();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Android's Canvas constructor rejects an immutable bitmap; that exception is caught here and
	 * nothing is drawn.
	 */
	public void drawOn(Bitmap bitmap, int selectMode) {
		try
		{
			Canvas canvas = new Canvas(bitmap);
			draw(canvas, selectMode);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * buildPolygon must run before updateInset, since the inset is measured from the freshly
	 * placed vertices with the new paint mode and stroke width.
	 */
	public void setStyle(int strokeColor, int fillColor, float strokeWidth, int dashStyle, int paintMode, int sideCode) {
		try
		{
			this.strokeColor = strokeColor;
			this.fillColor = fillColor;
			this.strokeWidth = strokeWidth;
			this.dashStyle = dashStyle;
			this.paintMode = paintMode;
			
			this.sideCode = sideCode;
			updateSideCount();
			
			buildPolygon();
			updateInset();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Returns a new list holding the same ControlPoint objects, so moving an element moves this
	 * polygon's vertex.
	 */
	public ArrayList<ControlPoint> getVertices(Context context) {
		ArrayList<ControlPoint> list = new ArrayList<ControlPoint>();
		
		try
		{
			for(int i = 0; i<vertices.size(); i++)
			{
				ControlPoint point = vertices.get(i);
				list.add(point);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return list;
	}

	/**
	 * Mirror mode 1 needs savedBounds from saveBounds: it keeps the current-to-saved width ratio,
	 * shifts the saved box by the matrix offset and rescales it about the origin. Example: saved
	 * width 100 and current width 200 give ratio 2; a saved left of 50 shifted by 10 becomes 40,
	 * so the new left is 80. The shift is written into savedBounds, so repeated calls accumulate.
	 * Other modes only shift bounds; index 4 is never touched.
	 */
	public void translateBounds(int[] matrix, int mirrorMode) {
		try
		{
			if(mirrorMode == 1)
			{
				float ratioX = (bounds[2] - bounds[0])/(savedBounds[2] - savedBounds[0]);

				savedBounds[0] = savedBounds[0] - matrix[0];
				savedBounds[1] = savedBounds[1] - matrix[1];
				savedBounds[2] = savedBounds[2] - matrix[0];
				savedBounds[3] = savedBounds[3] - matrix[1];

				bounds[0] = savedBounds[0] * ratioX;
				bounds[1] = savedBounds[1] * ratioX;
				bounds[2] = savedBounds[2] * ratioX;
				bounds[3] = savedBounds[3] * ratioX;
				
				bounds[5] = savedBounds[5] * ratioX;
			}
			else
			{
				bounds[0] = bounds[0] - matrix[0];
				bounds[1] = bounds[1] - matrix[1];
				bounds[2] = bounds[2] - matrix[0];
				bounds[3] = bounds[3] - matrix[1];
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Turns both corners a quarter turn, mapping (x, y) to (matrix[1] - y, x), and flips the
	 * orientation flag that buildInnerPoints reads to swap axes. Example: with matrix[1] = 100,
	 * corner (10, 20) becomes (80, 10). Index 5 is left alone.
	 */
	public void rotateBounds(int[] matrix) {
		try
		{
			float x = bounds[0];
			float y = bounds[1];
			float x1 = bounds[2];
			float y1 = bounds[3];
			
			bounds[0] = matrix[1] - y;
			bounds[1] = x;
			bounds[2] = matrix[1] - y1;
			bounds[3] = x1;

			bounds[4] = (bounds[4] == 0)?1:0;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Mode 1 reflects both x values across matrix[0], mode 2 both y values across matrix[1]; other
	 * modes change nothing. Reflection can reverse the corner order, which buildInnerPoints
	 * detects with signum.
	 */
	public void mirrorBounds(int mirrorMode, int[] matrix) {
		try
		{
			if(mirrorMode == 1)
			{
				bounds[0] = matrix[0] - bounds[0];
				bounds[2] = matrix[0] - bounds[2];
			}
			else if(mirrorMode == 2)
			{
				bounds[1] = matrix[1] - bounds[1];
				bounds[3] = matrix[1] - bounds[3];
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Codes 1 to 8 give 3 to 10 sides and 9, 10, 11 give 12, 16, 20; an unknown code leaves
	 * sideCount unchanged, which is 0 on a fresh object.
	 */
	public void updateSideCount() {
		try
		{
			switch(sideCode)
			{
				case 1:
					sideCount = 3;
					break;
				case 2:
					sideCount = 4;
					break;
				case 3:
					sideCount = 5;
					break;
				case 4:
					sideCount = 6;
					break;
				case 5:
					sideCount = 7;
					break;
				case 6:
					sideCount = 8;
					break;
				case 7:
					sideCount = 9;
					break;
				case 8:
					sideCount = 10;
					break;
				case 9:
					sideCount = 12;
					break;
				case 10:
					sideCount = 16;
					break;
				case 11:
					sideCount = 20;
					break;
				default:
					break;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Discards the old vertex objects and creates sideCount new ones, unlike updateVertices, which
	 * moves the existing ones.
	 */
	public void buildPolygon() {
		try
		{
			double circumradius;
			double increment;
			double angleA;
			// The start offset ends up as -π/2 - π/n, which with angle 0 puts vertex 0 below and
			// left of centre and vertex 1 below and right at the same height, so the first edge
			// lies flat.
			angleA = (Math.PI/(double)sideCount);
	        angleA = (Math.PI/2) - angleA;
	        
	        // Circumradius from side length: a square of side 10 gives 10 / (2 sin 45°) ≈ 7.07,
	        // placing vertex 0 at (centerX - 5, centerY + 5).
	        circumradius = radius / ( 2 * Math.sin( Math.PI / sideCount));
	        
	        increment = (2 * Math.PI/(double)sideCount);

	        angleA = -Math.PI + angleA;

	        vertices.clear();
			for(int i = 0; i<sideCount; i++)
			{
				// y is subtracted because screen y grows downward, so increasing angles run
				// counterclockwise on screen.
				ControlPoint point = new ControlPoint(centerX + (float)(circumradius * Math.cos(angle + (increment * i) + angleA)),
						centerY - (float)(circumradius * Math.sin(angle + (increment * i) + angleA)),
						5,
						null);
				
				vertices.add(point);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * The centre scales per axis while side length and stroke scale by scaleF. updateBounds must
	 * come before buildInnerPoints, which reads the new bounds; passing 1 also refreshes the
	 * label's coordinates.
	 */
	public void scale(float scaleX, float scaleY, float scaleF) {
		try
		{
			centerX = centerX * scaleX;
			centerY = centerY * scaleY;
			
			radius = radius * scaleF;
			strokeWidth = strokeWidth * scaleF;
			
			updateVertices();
			//update bounds/inner points
			updateBounds(1);
			buildInnerPoints();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Repositions the existing vertices, recomputes the inset, and collapses the label's bounds to
	 * a point at the new centre before refreshing its handles.
	 */
	public void setPose(float centerX, float centerY, float radius, double angle) {	
		try
		{
			this.centerX = centerX;
			this.centerY = centerY;
			this.radius = radius;
			
			this.angle = angle;
			updateVertices();
			updateInset();
			
			if(label != null)
			{
				label.setCenter(centerX, centerY);
				label.bounds.set(centerX, centerY, centerX, centerY);
				label.updateHandlePositions();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Replaces bounds with a fresh axis-aligned box around the vertices, all four coordinates 0
	 * when there are none; any earlier shift, rotation or mirroring of the box is discarded.
	 */
	public void updateBounds(int labelCheck) {
		try
		{
			bounds = new float[6];
			bounds[0] = 0;
			bounds[1] = 0;
			bounds[2] = 0;
			bounds[3] = 0;
			
			if(vertices.size()>0)
			{
				bounds[0] = vertices.get(0).centerX;
				bounds[1] = vertices.get(0).centerY;
				
				bounds[2] = vertices.get(0).centerX;
				bounds[3] = vertices.get(0).centerY;
				
				for(int i = 1; i<vertices.size(); i++)
				{
					if(vertices.get(i).centerX < bounds[0])
					{
						bounds[0] = vertices.get(i).centerX;
					}
					
					if(vertices.get(i).centerX > bounds[2])
					{
						bounds[2] = vertices.get(i).centerX;
					}
					
					if(vertices.get(i).centerY < bounds[1])
					{
						bounds[1] = vertices.get(i).centerY;
					}
					
					if(vertices.get(i).centerY > bounds[3])
					{
						bounds[3] = vertices.get(i).centerY;
					}
				}
			}
			
			bounds[4] = 0;//bounds mode (value = 0 - horizontal; value = 1 - vertical)
			bounds[5] = strokeWidth;
			
			if((labelCheck == 1) && (label != null))
				label.updateCoords();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Tests the touch against the vertex outline itself, not the inner points; any exception
	 * yields false.
	 */
	public boolean containsPoint(float x, float y) {		
		boolean response = false;
		
		try
		{
			PointF point = new PointF(x, y);	
			PointF[] list = new PointF[vertices.size()];
	
			for(int i = 0; i<list.length; i++)
			{
				list[i] = new PointF(vertices.get(i).centerX, vertices.get(i).centerY);
			}
			
			CurvePath path = new CurvePath(null);
			if(path.isInsidePolygon(list, list.length, point))
				response = true;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return response;
	}

	/**
	 * Shifts the centre and every vertex by the same offset; radius and angle are unchanged, so a
	 * later updateVertices reproduces the moved positions.
	 */
	public void move(float dx, float dy) {
		try
		{
			centerX += dx;
			centerY += dy;
			
			for(int i = 0; i<vertices.size(); i++)
			{
				vertices.get(i).setPosition(vertices.get(i).centerX + dx, vertices.get(i).centerY + dy, 5);
			}
			
			if(label != null)
				label.moveBy(dx, dy);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void dragVertex(int vertex, float x, float y) {
		try
		{
			double lower = - Math.PI;

			if(active == false)
			{
				// The anchor is the dragged vertex's direction from the centre in y-up terms; the
				// touch is projected onto that ray, so only its component along it sets the size.
				// Example: anchor 0 and a touch 10 right and 10 up give distance 14.14 at 45°,
				// projecting to 10. The absolute value keeps the result positive behind the
				// centre.
				double anchorAngle = Math.atan2(-(vertices.get(vertex).centerY - centerY), vertices.get(vertex).centerX - centerX);
				double DistanceToPointA = Math.sqrt(Math.pow(x - centerX, 2) + Math.pow(y - centerY, 2));
				double currentProjectionAngle = Math.atan2(-(y - centerY), x - centerX);
	
				double DistanceToPointB = Math.abs(Math.cos(Math.abs(currentProjectionAngle - anchorAngle))) * DistanceToPointA;
			
				// Converts the projected circumradius back to side length, the inverse of the
				// formula in buildPolygon.
				radius = (float)(2 * (Math.sin( Math.PI / sideCount) * DistanceToPointB));
				
				// Numbering starts at the dragged vertex, so it stays on its own ray and the
				// others follow at equal steps; the angle field is not updated in this branch.
				for(int i = 0; i<vertices.size(); i++)
				{
					vertices.get((vertex + i) % vertices.size()).setPosition(centerX + (float)(DistanceToPointB * Math.cos(anchorAngle + (i * 2 * Math.PI/sideCount))),
						centerY - (float)(DistanceToPointB * Math.sin(anchorAngle + (i * 2 * Math.PI/sideCount))),
						5);
				}
				updateInset();
			
				if(label != null)
					label.setCenter(centerX, centerY);
			}
			else
			{
				// Only the touch distance from the centre is used, as the new circumradius; the
				// vertices are laid out again from the stored angle, so the shape resizes without
				// turning.
				double circumradius;
				double increment;
				double DistanceToPoint = Math.sqrt(Math.pow(x - centerX, 2) + Math.pow(y - centerY, 2));
				
				double angleA = Math.PI/(double)sideCount;
		        angleA = (Math.PI/2) - angleA;
		        		        
		        circumradius = DistanceToPoint;

		        radius = (float)(2 * (circumradius * Math.sin( Math.PI / sideCount)));
		        increment = (2 * Math.PI/(double)sideCount);

		        // Same start offset as buildPolygon, -π/2 - π/n, so vertex numbering matches.
		        angleA = lower + angleA;

				for(int i = 0; i<vertices.size(); i++)
				{
					vertices.get(i).setPosition(centerX + (float)(circumradius * Math.cos(angle + (increment * i) + angleA)),
							centerY - (float)(circumradius * Math.sin(angle + (increment * i) + angleA)),
							5);
				}
				
				updateInset();
				if(label != null)
				{
					label.setCenter(centerX, centerY);
					label.bounds.set(centerX, centerY, centerX, centerY);
					label.updateHandlePositions();
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Works on the list passed in, not the field. Returns -1 for an empty list; with equal
	 * distances the earlier index wins because the comparison is strict.
	 */
	public int nearestVertexIndex(ArrayList<ControlPoint> vertices, float touchX, float touchY) {
		int vertexIndex = -1;
		
		try
		{
			if(vertices.size()>0)
			{
				double dist = vertices.get(0).distanceTo(touchX, touchY);
				vertexIndex = 0;
				
				for(int i = 1; i<vertices.size(); i++)
				{
					double dist_new = vertices.get(i).distanceTo(touchX, touchY);
					
					if(dist_new < dist)
					{
						vertexIndex = i;
						dist = dist_new;
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return vertexIndex;
	}

	/**
	 * Measures from vertex 0 to a vertex picked by side count; this is a true side only when index
	 * 1 is chosen (4 sides and the default, which covers 3), and for 6 and 10 sides it is the
	 * opposite vertex. Example: a hexagon of side 10 has circumradius 10, so vertex 3 gives 20.
	 * With too few vertices the lookup throws and 0 is returned.
	 */
	public float sideLength() {
		float response = 0;
		
		try
		{
			int vertexIndex;
			switch(sideCount)
			{
				case 4:
					vertexIndex = 1;
					break;

				case 5:
					vertexIndex = 2;
					break;

				case 6:
					vertexIndex = 3;
					break;

				case 7:
					vertexIndex = 3;
					break;

				case 8:
					vertexIndex = 3;
					break;

				case 9:
					vertexIndex = 4;
					break;

				case 10:
					vertexIndex = 5;
					break;

				case 12:
					vertexIndex = 5;
					break;

				case 16:
					vertexIndex = 7;
					break;

				case 20:
					vertexIndex = 9;
					break;

				default:
					vertexIndex = 1;
					break;
			}
			
			double output = Math.sqrt(Math.pow(vertices.get(0).centerX - vertices.get(vertexIndex).centerX, 2) +
 				Math.pow(vertices.get(0).centerY - vertices.get(vertexIndex).centerY, 2));
 			response = (float)output ;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
 		return response;
	}

	/**
	 * Only labelMode 1 creates a label; any other mode clears it, and each method that uses the
	 * label checks it for null. The label starts with zero-size bounds at the centre and four
	 * handles.
	 */
	public void createLabel(String labelText, int fontFamily, float textSize, int textColor, int fontStyle) {
		try
		{
			if(labelMode == 1)
			{
				label = new Annotation(labelText, fontFamily, textSize, textColor, fontStyle);
				label.setMode(0);
				
				label.bounds = new RectF(centerX, centerY, centerX, centerY);
				label.setCenter(centerX, centerY);
				
				label.handles = new ControlPoint[4];
				label.createHandles();
			}
			else
			{
				label = null;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Checks the edges first, using the stroke width as tolerance (0 when only filling), then the
	 * interior for fill modes 1 and 3, then the label; the first hit ends the search.
	 */
	public boolean hitTest(int x, int y) {		
		boolean response = false;
		
		try
		{
			for(int i = 0; i<vertices.size(); i++)
			{
				EditableLine seg = new EditableLine(null,
					vertices.get(i).centerX,
					vertices.get(i).centerY,
					vertices.get((i + 1) % vertices.size()).centerX,
					vertices.get((i + 1) % vertices.size()).centerY);
				
				float strokeF = (paintMode == 1)?0:strokeWidth;
				seg.setStyle(strokeColor, strokeF, dashStyle);
				
				if(seg.intersectsRect(x, y))
				{
					response = true;
					break;
				}
			}

			if(response == false)
			{
				if((paintMode == 1) ||
					(paintMode == 3))
				{
					CurvePath path = new CurvePath(null);
					for(int i = 0; i<vertices.size(); i++)
					{
						path.points.add(vertices.get(i));
					}
					
					if(path.containsInPolygon(x/2.0f, y/2.0f))
						response = true;
				}
			}
			
			if(response == false)
			{
				if(label != null)
					response = label.containsPoint(x, y);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return response;
	}

	/**
	 * Returns the smallest distance to the closed inner outline, 0 for a point inside a filled
	 * outline, the plain distance when there is one point, and Integer.MAX_VALUE when there are
	 * none. With two points the closing edge repeats the single segment.
	 */
	public double distanceToInnerPoints(float x, float y) {
		double response = Integer.MAX_VALUE;
		
		try
		{
			if(innerPoints.size()>1)
			{
				for(int i = 0; i<innerPoints.size(); i++)
				{
					EditableLine seg = new EditableLine(null,
						innerPoints.get(i).centerX,
						innerPoints.get(i).centerY,
						innerPoints.get((i + 1) % innerPoints.size()).centerX,
						innerPoints.get((i + 1) % innerPoints.size()).centerY);
					
					float strokeF = (paintMode == 1)?0:bounds[5];
					seg.setStyle(strokeColor, strokeF, dashStyle);
					
					double dist = seg.distanceToSegment(x, y);
					if(dist < response)
						response = dist;
				}
				
				//a point inside a filled polygon counts as touching it
				if(((paintMode == 1) || (paintMode == 3)) && (innerPoints.size()>2))
				{
					PointF[] list = new PointF[innerPoints.size()];
					
					for(int i = 0; i<list.length; i++)
					{
						list[i] = new PointF(innerPoints.get(i).centerX, innerPoints.get(i).centerY);
					}
					
					CurvePath path = new CurvePath(null);
					if(path.isInsidePolygon(list, innerPoints.size(), new PointF(x, y)))
						response = 0;
				}
			}
			else if(innerPoints.size() == 1)
			{
				response = Math.sqrt(Math.pow(x - innerPoints.get(0).centerX, 2) + Math.pow(y - innerPoints.get(0).centerY, 2));
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return response;
	}

	/**
	 * Runs three separate tests (on a handle, near an edge, inside the outline) and combines them
	 * by paint mode: filled modes accept any, stroke-only mode 2 ignores the interior, and any
	 * other mode returns false.
	 */
	public boolean hitInnerPoints(float x, float y) {
		boolean response = false;
		
		try
		{
			boolean handleResponse = false;
			boolean segResponse = false;
			boolean poly = false;
			
			for(int i = 0; i<innerPoints.size(); i++)
			{
				if(innerPoints.get(i).contains(x, y))
				{
					handleResponse = true;
					break;
				}
			}
			
			if(innerPoints.size()>1)
			{
				for(int i = 0; i<innerPoints.size(); i++)
				{
					EditableLine seg = new EditableLine(null,
						innerPoints.get(i).centerX,
						innerPoints.get(i).centerY,
						innerPoints.get((i + 1) % innerPoints.size()).centerX,
						innerPoints.get((i + 1) % innerPoints.size()).centerY);
					
			        float strokeF = (paintMode == 1)?0:bounds[5];
					seg.setStyle(strokeColor, strokeF, dashStyle);
					
					if(seg.isNearSegment(x, y))
					{
						segResponse = true;
						break;
					}
				}
			}
			
			if(innerPoints.size()>2)
			{
				PointF[] list = new PointF[innerPoints.size()];
		
				for(int i = 0; i<list.length; i++)
				{
					list[i] = new PointF(innerPoints.get(i).centerX, innerPoints.get(i).centerY);
				}
				
				CurvePath path = new CurvePath(null);
				if(path.isInsidePolygon(list, list.length, new PointF(x, y)))
					poly = true;
			}
			
			if((paintMode == 1) || (paintMode == 3))
			{
				if((poly == true) || (segResponse == true) || (handleResponse == true))
					response = true;
			}
			else if(paintMode == 2)
			{
				if((segResponse == true) || (handleResponse == true))
					response = true;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return response;
	}

	/**
	 * Appends rather than clears, so on a non-empty list it adds points beyond sideCount.
	 */
	public void createVertices() {
		try
		{
			for(int i = 0; i<sideCount; i++)
			{
				ControlPoint point = new ControlPoint(centerX, centerY, 5, null);
				vertices.add(point);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Takes effect on the next dragVertex call.
	 */
	public void setActive(boolean active) {
		try
		{
			this.active = active;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * The inset is a quarter of the free length rounded down, capped at 4, and 0 below 4. Example:
	 * sideLength 30 with stroke 20 leaves 10, giving 2; a free length of 16 or more gives 4. The
	 * stroke is ignored when only filling.
	 */
	public void updateInset() {
		try
		{
			float strokeF = (paintMode == 1)?0:strokeWidth;
			float elt = Math.max(sideLength() - strokeF, 0);

			if(elt >= 16)
				inset = 4;
			else if((elt >= 4) && (elt < 16))
				inset = (float)Math.floor(elt * 0.25);
			else if(elt < 4)
				inset = 0;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Returns true when the point lies more than 40 units outside the box on any side, false
	 * within that margin. Example: box x from 0 to 100, x = 150 gives true, x = 130 false. Min and
	 * max keep it working after mirroring.
	 */
	public boolean isNearBounds(float x, float y) {
		boolean response = false;
		
		try
		{
			if((x < Math.min(bounds[0], bounds[2]) - 40) ||
				(x > Math.max(bounds[0], bounds[2]) + 40) ||
				(y < Math.min(bounds[1], bounds[3]) - 40) ||
				(y > Math.max(bounds[1], bounds[3]) + 40))
			{
				response = true;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return response;
	}

	/**
	 * Same placement as buildPolygon but moves the existing vertex objects, so references handed
	 * out by getVertices stay attached.
	 */
	public void updateVertices() {
		try
		{
			double circumradius;
			double increment;
			double angleA;
			
			angleA = (Math.PI/(double)sideCount);
	        angleA = (Math.PI/2) - angleA;
	        
	        circumradius = radius / ( 2 * Math.sin( Math.PI / sideCount));
	        
	        increment = (2 * Math.PI/(double)sideCount);

	        angleA = -Math.PI + angleA;
			        
			for(int i = 0; i<vertices.size(); i++)
			{
				vertices.get(i).setPosition(centerX + (float)(circumradius * Math.cos(angle + (increment * i) + angleA)),
						centerY - (float)(circumradius * Math.sin(angle + (increment * i) + angleA)),
						5);
			}
			
			if(label != null)
				label.updateHandlePositions();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Brings the angle toward the range -π to π with one 2π step, so 4 becomes about -2.28.
	 * Vertices are not moved here; updateVertices or setPose has to run afterwards.
	 */
	public void setRotation(double angle) {
		try
		{
			this.angle = angle;
			
			if(this.angle > Math.PI)
				this.angle = this.angle - 2* Math.PI;
			else if(this.angle < - Math.PI)
				this.angle = this.angle + 2* Math.PI;
				
			if(label != null)
				label.setRotation(this.angle);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Maps the vertex outline into bounds: each vertex is taken relative to the outline's own
	 * bounding box, scaled so the box width equals the bounds length on its primary axis, and laid
	 * out from the first corner. Needs bounds from updateBounds; with no vertices the first lookup
	 * throws before innerPoints is cleared, so the old points remain.
	 */
	public void buildInnerPoints() {
		try
		{
			float minX = vertices.get(0).centerX;
			float maxX = vertices.get(0).centerX;
			
			float minY = vertices.get(0).centerY;
			float maxY = vertices.get(0).centerY;
			
			RectF box = new RectF(minX, minY, maxX, maxY);
			
			for(int i = 1; i<vertices.size(); i++)
			{
				if(vertices.get(i).centerX < box.left)
					box.left = vertices.get(i).centerX;
				
				if(vertices.get(i).centerX > box.right)
					box.right = vertices.get(i).centerX;
				
				if(vertices.get(i).centerY < box.top)
					box.top = vertices.get(i).centerY;
				
				if(vertices.get(i).centerY > box.bottom)
					box.bottom = vertices.get(i).centerY;
			}
			
			ArrayList<PointF> list = new ArrayList<PointF>();
			for(int i = 0; i<vertices.size(); i++)
			{
				float tempX = vertices.get(i).centerX - box.left;
				float tempY = vertices.get(i).centerY - box.top;
				list.add(new PointF(tempX, tempY));
			}
			
			innerPoints.clear();
			
			// The primary length is the width when the flag is 0 and the height when it is 1.
			// Example: box width 50 and bounds width 100 give factor 2, so a vertex at (10, 20) in
			// its box lands at (bounds[0] + 20, bounds[1] + 40).
			float length = Math.abs((bounds[4] == 0)?bounds[2] - bounds[0]:bounds[3] - bounds[1]);
			float boxWidth = box.width();
			float scaleFactor = length/boxWidth;
			
			// Signs follow the corner order, so a mirrored box with bounds[2] below bounds[0] lays
			// the points out leftward from bounds[0].
			int xSign = (int)(Math.signum(bounds[2] - bounds[0]));
			int ySign = (int)(Math.signum(bounds[3] - bounds[1]));
			
			for(int i = 0; i<list.size(); i++)
			{
				PointF point = list.get(i);
				// With the orientation flag set, the x and y offsets swap, matching the quarter
				// turn done by rotateBounds.
				innerPoints.add(new ControlPoint(bounds[0] + ((bounds[4] == 0)?point.x:point.y) * (xSign * scaleFactor),
						bounds[1] + ((bounds[4] == 0)?point.y:point.x) * (ySign * scaleFactor),
						5, null));
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Builds two fresh points per inner point, the point itself and the midpoint of its edge to
	 * the next, wrapping at the end; a square gives 8 handles alternating corner and midpoint.
	 * They are copies, so moving them leaves innerPoints unchanged.
	 */
	public ArrayList<ControlPoint> getHandles() {
		ArrayList<ControlPoint> list = new ArrayList<ControlPoint>();
		
		try
		{
			for(int i = 0; i<innerPoints.size(); i++)
			{
				list.add(new ControlPoint(innerPoints.get(i).centerX, innerPoints.get(i).centerY, 5, null));
				list.add(new ControlPoint((innerPoints.get(i).centerX + innerPoints.get((i + 1) % innerPoints.size()).centerX)/2,
						(innerPoints.get(i).centerY + innerPoints.get((i + 1) % innerPoints.size()).centerY)/2,
						5, null));
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return list;
	}

	/**
	 * Draws the inner outline with the box-scaled stroke bounds[5], scaling dash lengths by
	 * bounds[5] / strokeWidth so they keep their proportion to the stroke.
	 */
	public void drawInner(Canvas canvas, int selectMode, int strokeColor, int fillColor) {
		try
		{
			Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

			if((paintMode == 1) ||
				(paintMode == 3))
			{
				fillPaint.setStyle(Paint.Style.FILL);
			}
					
			if((paintMode == 2) ||
					(paintMode == 3))
			{
				strokePaint.setStyle(Paint.Style.STROKE);
				strokePaint.setStrokeWidth(bounds[5]);
				
				if(dashStyle == 3)
					strokePaint.setPathEffect(new DashPathEffect(new float[] {bounds[5], (2 + ((13 * (strokeWidth - 1))/9)) * bounds[5]/strokeWidth}, 0));
				else if(dashStyle == 2)
					strokePaint.setPathEffect(new DashPathEffect(new float[] {20 * bounds[5]/strokeWidth, 20 * bounds[5]/strokeWidth}, 0));
			}
			
			int strokeColorTmp, fillColorTmp;
			
			// When the given colours equal the shape's own, selectMode is used as the colour of
			// both paints; otherwise the given colours are used.
			if((strokeColor == this.strokeColor) && (fillColor == this.fillColor))
			{
				strokeColorTmp = selectMode;
				fillColorTmp = selectMode;
			}
			else
			{
				strokeColorTmp = strokeColor;
				fillColorTmp = fillColor;
			}
			
			strokePaint.setColor(strokeColorTmp);
			fillPaint.setColor(fillColorTmp);
			
			Path path = new Path();
			int tempIndex = innerPoints.size();
			
			// An empty innerPoints list throws here and the exception is caught, so nothing is
			// drawn.
			path.moveTo(innerPoints.get(0).centerX, innerPoints.get(0).centerY);
			for(int i = 0; i<tempIndex; i++)
			{
				path.lineTo(innerPoints.get((i + 1) % innerPoints.size()).centerX,
					innerPoints.get((i + 1) % innerPoints.size()).centerY);
			}
			path.close();

			if((paintMode == 1) ||
				(paintMode == 3))
			{
				canvas.drawPath(path, fillPaint);
			}
			
			if((paintMode == 2) ||
				(paintMode == 3))
			{
				canvas.drawPath(path, strokePaint);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Copies bounds into a new array so scaleBounds and translateBounds mode 1 rescale from a
	 * fixed reference instead of compounding.
	 */
	public void saveBounds() {
		try
		{
			savedBounds = new float[6];
			savedBounds[0] = bounds[0];
			savedBounds[1] = bounds[1];
			savedBounds[2] = bounds[2];
			savedBounds[3] = bounds[3];
			savedBounds[4] = bounds[4];
			savedBounds[5] = bounds[5];
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * After this, scaleBounds fails on the null reference and leaves bounds unchanged until
	 * saveBounds runs again.
	 */
	public void clearSavedBounds() {
		try
		{
			savedBounds = null;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Scales the saved corners and stroke about the origin; ratio 1.5 turns a saved left of 40
	 * into 60. The orientation flag keeps its current value.
	 */
	public void scaleBounds(float ratioX) {
		try
		{
			bounds[0] = savedBounds[0] * ratioX;
			bounds[1] = savedBounds[1] * ratioX;
			bounds[2] = savedBounds[2] * ratioX;
			bounds[3] = savedBounds[3] * ratioX;
			bounds[5] = savedBounds[5] * ratioX;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void draw(Canvas canvas, int selectMode) {
		try
		{
			Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			
			if((paintMode == 1) ||
				(paintMode == 3))
			{
				fillPaint.setColor(fillColor);
				fillPaint.setStyle(Paint.Style.FILL);
			}
					
			if((paintMode == 2) ||
					(paintMode == 3))
			{
				strokePaint.setColor(strokeColor);
				strokePaint.setStyle(Paint.Style.STROKE);
				strokePaint.setStrokeWidth(strokeWidth);
				
				// The on-length equals the stroke width and the gap grows from 2 at width 1 to 15
				// at width 10.
				if(dashStyle == 3)
					strokePaint.setPathEffect(new DashPathEffect(new float[] {strokeWidth, 2 + ((13 * (strokeWidth - 1))/9)}, 0));
				else if(dashStyle == 2)
					strokePaint.setPathEffect(new DashPathEffect(new float[] {20, 20}, 0));
			}
			
			Path path = new Path();
			// The loop wraps the last edge back to vertex 0; it indexes by sideCount, so vertices
			// must hold at least that many points.
			path.moveTo(vertices.get(0).centerX, vertices.get(0).centerY);
			for(int i = 0; i<sideCount; i++)
			{
				path.lineTo(vertices.get((i + 1) % sideCount).centerX,
					vertices.get((i + 1) % sideCount).centerY);
			}
			path.close();

			if((paintMode == 1) ||
				(paintMode == 3))
			{
				canvas.drawPath(path, fillPaint);
			}
			
			if((paintMode == 2) ||
				(paintMode == 3))
			{
				canvas.drawPath(path, strokePaint);
			}
			
			// The label is drawn only when selectMode is 1, within the measured length minus
			// stroke and an inset on each side: length 40, stroke 4, inset 4 gives 28.
			if((selectMode == 1) && (label != null))
			{	
				float strokeF = (paintMode == 1)?0:strokeWidth;
				float minLength = Math.max(sideLength() - strokeF, 0) - (2 * inset);
				
				label.renderText(canvas, minLength);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
