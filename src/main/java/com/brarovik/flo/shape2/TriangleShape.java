/*
 * Models an editable triangle as three vertex points plus the parameters that generate them: width
 * is the base from vertex 0 to vertex 1 along rotation, and side is the length from vertex 0 to
 * the apex, vertex 2, at angle past the base. shapeType picks which construction rule holds.
 * moveVertex, setGeometry, updateShape and updateLayout rewrite these parameters and re-place the
 * vertices, then refresh cornerRadius and keep the optional label on the centroid. A separate
 * screen box, bounds, is built by updateBounds and changed by mirrorBounds, rotateBounds and
 * resizeBounds. updateOutline maps the vertices into that box, and the outline feeds
 * drawWithColors, distanceTo, isInside and getHandles. Each method catches and prints its own
 * exceptions, so a call made out of order leaves state partly updated instead of throwing.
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

/**
 * Vertex coordinates follow the canvas convention where y grows downward, so every polar placement
 * subtracts the sine term; a positive angle therefore turns counter-clockwise on screen.
 */
public class TriangleShape implements Serializable {
	
	public ArrayList<Integer> indices;

	/**
	 * While true, moveVertex sizes the whole triangle from the press point instead of editing one
	 * vertex; the constructor sets it when the starting width is 0.
	 */
	public boolean creating;
	// 1 = équilatéral, 2 = rectangle, 3 = isocèle, 4 = quelconque
	public int shapeType;
	/**
	 * Direction of the base in radians, counter-clockwise from the x axis; setRotation folds it
	 * back by one turn when it passes ±π.
	 */
	public double rotation;
	/**
	 * Always three entries: vertex 0 is the anchor for polar placement, vertex 1 ends the base,
	 * vertex 2 is the apex.
	 */
	public ControlPoint vertices[];
	public float width;
	/**
	 * Distance from vertex 0 to the apex; equals width for shapeType 1.
	 */
	public float side;
	/**
	 * Angle at vertex 0 between the base and the edge to the apex, added to rotation when placing
	 * vertex 2.
	 */
	public double angle;
	/**
	 * Press point of creation; moveVertex compares the pointer against it with min/max, so
	 * dragging in any direction gives a positive size.
	 */
	public float startX;
	public float startY;
	
	/**
	 * Six floats set by updateBounds: left, top, right, bottom, a flag that rotateBounds toggles
	 * between 0 and 1, and the stroke width for the transformed view. After mirrorBounds, left can
	 * exceed right, and updateOutline reads that sign as a flip.
	 */
	public float bounds[];
	/**
	 * Snapshot taken by saveBounds and used as the base for scaleSavedBounds and resizeBounds; it
	 * stays null until saveBounds runs.
	 */
	public float savedBounds[];
	public int flags;
	
	/**
	 * Only the value 1 lets setLabel create a label.
	 */
	public int textMode;
	/**
	 * Optional text; geometry edits move its centre to the triangle's centroid.
	 */
	public Annotation label;
	/**
	 * Derived by updateCornerRadius; draw subtracts it twice from the width passed to the label.
	 */
	public float cornerRadius;
	/**
	 * The vertices mapped into bounds; its entries stay null until updateOutline has run.
	 */
	public ControlPoint outline[];
	
	public int strokeColor;
	public int fillColor;
	public float strokeWidth;
	/**
	 * 2 draws even 20/20 dashes and 3 draws dots that scale with strokeWidth; any other value
	 * draws a solid line.
	 */
	public int dashStyle;
	// 1 = remplissage, 2 = contour, 3 = contour et remplissage
	public int paintStyle;
	
	/**
	 * Places the apex at side along angle from the start point with no rotation. bounds is left
	 * null, so updateBounds must run before any bounds-based method.
	 */
	public TriangleShape(float startX, float startY, float width, float side,
			double angle, int textMode) {
		try {
			this.width = width;
			this.side = side;
			this.angle = angle;
			this.rotation = 0.0;
			this.shapeType = 1;
			this.textMode = textMode;
			
			vertices = new ControlPoint[3];
			vertices[0] = new ControlPoint(startX, startY, 5.0f, null);
			vertices[1] = new ControlPoint(startX + width, startY, 5.0f, null);
			vertices[2] = new ControlPoint(
					startX + (float) (side * Math.cos(angle)),
					startY - (float) (side * Math.sin(angle)), 5.0f, null);
			
			// A width of 0 marks a shape that was just pressed and not yet dragged.
			this.creating = (width == 0.0f ? true : false);
			this.startX = startX;
			this.startY = startY;
			
			outline = new ControlPoint[3];
			
			// paintStyle and strokeWidth are still 0 here, so the radius depends on width alone;
			// for example, width 20 gives 4.
			updateCornerRadius();
			
			indices = new ArrayList<Integer>();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	// retourner le point le plus proche
	public int nearestVertex(ArrayList<ControlPoint> vertices, float x,
			float y) {
		int index = -1;
		try {
			if (vertices.size() > 0) {
				index = 0;
				
				double length = vertices.get(0).distanceTo(x, y);
				
				for (int i = 1; i < vertices.size(); i++) {
					double localLength = vertices.get(i).distanceTo(x, y);
					if (localLength < length) {
						length = localLength;
						index = i;
					}
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return index;
	}
	
	 //returns an ArrayList object containing the vertices of the shape
	public ArrayList<ControlPoint> getVertices(Context context) {
		ArrayList<ControlPoint> points = new ArrayList<ControlPoint>();
		try {
			for (int i = 0; i < vertices.length; i++) {
				points.add(vertices[i]);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return points;
	}
	
	// mise à jour de la forme
	public void updateShape() {
		try {
			if (shapeType == 1) {
				side = width;
				angle = Math.PI / 3.0;
			} else if (shapeType == 2) {
				angle = Math.PI / 2.0;
			} else if (shapeType == 3) {
				// Keeps the apex height side·sin(angle) and moves the apex over the base midpoint.
				// Example: width 100, side 80 and angle π/2 give height 80 and half-base 50, so
				// the new angle is atan2(80, 50) ≈ 1.012 and the new side is √(2500+6400) ≈ 94.3.
				double opposite = side * Math.sin(angle);
				double adjacent = width / 2.0f;
				angle = Math.atan2(opposite, adjacent);
				side = (float) Math.sqrt(Math.pow(width / 2.0f, 2.0)
						+ Math.pow(opposite, 2.0));
			}
			
			vertices[2].setPosition(vertices[0].centerX
					+ (float) (side * Math.cos(rotation + angle)),
					vertices[0].centerY - (float) (side * Math.sin(rotation
							+ angle)), 5.0f);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
		
	/**
	 * Only one turn is removed, so an input in (-3π, 3π] ends in [-π, π]; for example, 4 becomes
	 * about -2.283. The vertices do not move here; updateLayout applies the new rotation.
	 */
	public void setRotation(double angle) {
		try {
			this.rotation = angle;
			
			if (this.rotation > Math.PI) {
				this.rotation -= 2.0 * Math.PI;
			} else if (this.rotation < -Math.PI) {
				this.rotation += 2.0 * Math.PI;
			}
			
			if(label != null)
				label.setRotation(this.rotation);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Slot 4, the rotation flag, keeps its current value. Both arrays must exist, which means
	 * updateBounds and then saveBounds have run.
	 */
	public void scaleSavedBounds(float factor) {
		try {
			bounds[0] = savedBounds[0] * factor;
			bounds[1] = savedBounds[1] * factor;
			bounds[2] = savedBounds[2] * factor;
			bounds[3] = savedBounds[3] * factor;
			bounds[5] = savedBounds[5] * factor;
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Only vertex 0 uses the per-axis factors. Both lengths use strokeFactor, and the other two
	 * vertices are rebuilt along rotation, so the triangle stays similar even when the axis
	 * factors differ.
	 */
	public void scale(float widthFactor, float heightFactor, float strokeFactor) {
		try {
			vertices[0].centerX = vertices[0].centerX * widthFactor;
			vertices[0].centerY = vertices[0].centerY * heightFactor;
			width = width * strokeFactor;
			side = side * strokeFactor;
			strokeWidth = strokeWidth * strokeFactor;
			
			vertices[1].setPosition(vertices[0].centerX
					+ (float) (width * Math.cos(rotation)), vertices[0].centerY
					- (float) (width * Math.sin(rotation)), 5.0f);

			vertices[2].setPosition(vertices[0].centerX
					+ (float) (side * Math.cos(rotation + angle)),
					vertices[0].centerY - (float) (side * Math.sin(rotation
							+ angle)), 5.0f);
			
			// updateBounds resets the box to the vertex extent with flag 0, so the outline built
			// next lies on the vertices themselves.
			updateBounds(1);
			updateOutline();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Places the base centred on (centerX, centerY) along the x axis, while the apex is placed
	 * using the given rotation.
	 */
	public void setGeometry(float centerX, float centerY, float width,
			float side, double rotation) {
		try {
			this.width = width;
			this.side = side;
			this.rotation = rotation;
			
			if (shapeType == 1) {
				this.side = this.width;
				angle = Math.PI / 3;
			} else if (shapeType == 2) {
				angle = Math.PI / 2;
			} else if (shapeType == 3) {
				// Base angle of an isosceles triangle: width 100 and side 100 give acos(0.5) =
				// π/3. If width exceeds twice side, Math.acos returns NaN.
				angle = Math.acos(this.width / (2.0f * this.side));
			}
			
			vertices[0].setPosition(centerX - this.width / 2.0f, centerY, 5.0f);
			vertices[1].setPosition(centerX + this.width / 2.0f, centerY, 5.0f);
			
			vertices[2].setPosition(vertices[0].centerX + (float) (this.side * Math.cos(angle + rotation)),
					vertices[0].centerY - (float) (this.side * Math.sin(angle + rotation)), 5.0f);
			
			updateCornerRadius();
			
			if (label != null) {
				float centerPointX = (vertices[0].centerX + vertices[1].centerX + vertices[2].centerX) / 3.0f;
				float centerPointY = (vertices[0].centerY + vertices[1].centerY + vertices[2].centerY) / 3.0f;
				label.setCenter(centerPointX, centerPointY);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Allocates a fresh array, so a snapshot in savedBounds is not affected. It also resets the
	 * rotation flag to 0 and copies the current stroke width into slot 5.
	 */
	public void updateBounds(int shapeLabelUpdate) {
		try {
			bounds = new float[6];
			
			bounds[0] = Math.min(vertices[0].centerX, Math.min(vertices[1].centerX, vertices[2].centerX));
			bounds[1] = Math.min(vertices[0].centerY, Math.min(vertices[1].centerY, vertices[2].centerY));
			bounds[2] = Math.max(vertices[0].centerX, Math.max(vertices[1].centerX, vertices[2].centerX));
			bounds[3] = Math.max(vertices[0].centerY, Math.max(vertices[1].centerY, vertices[2].centerY));
			bounds[4] = 0.0f;
			bounds[5] = strokeWidth;
			
			if(shapeLabelUpdate == 1) {
				if(label != null)
					label.updateCoords();
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	// modifier la géométrie de la forme
	public void moveVertex(int state, float x, float y) {
		try {
			if (this.creating) {
				float xMin = Math.min(startX, x);
				float xMax = Math.max(startX, x);
				float yMin = Math.min(startY, y);
				float yMax = Math.max(startY, y);
				
				// The larger drag extent becomes the base. Example: press (10,10) and pointer
				// (70,40) give width 60, with the base running from (10,40) to (70,40) along the
				// bottom of the drag box.
				width = Math.max(xMax - xMin, yMax - yMin);
				rotation = 0.0;

				vertices[0].setPosition(xMin, yMax, 5.0f);
				vertices[1].setPosition(vertices[0].centerX + width, vertices[0].centerY, 5.0f);
				
				if (shapeType == 1) {
					side = this.width;
					angle = Math.PI/3.0f;
					
					vertices[2].setPosition(vertices[0].centerX + (float) (side * Math.cos(rotation + angle)),
							vertices[0].centerY - (float) (side * Math.sin(rotation + angle)), 5.0f);
				}
				else if(shapeType == 2) {
					side = this.width;
					angle = Math.PI/2.0f;
					
					vertices[2].setPosition(vertices[0].centerX + (float) (side * Math.cos(rotation + angle)),
							vertices[0].centerY - (float) (side * Math.sin(rotation + angle)), 5.0f);
					
				}
				else if(shapeType == 3) {
					// The apex is held at a fixed height of 100 over the base midpoint. Width 60
					// gives half-base 30, angle atan2(100, 30) ≈ 1.279 and side 100/sin(angle) ≈
					// 104.4.
					double adjacent = width / 2.0f;
					double opposite = 100.0f;
					
					angle = Math.atan2(opposite, adjacent);
					side = 100.0f/(float)Math.sin(angle);
					
					vertices[2].setPosition((vertices[0].centerX + vertices[1].centerX) / 2.0f,
							vertices[0].centerY - 100.0f, 5.0f);
				}
				else if(shapeType == 4) {
					// A free triangle starts out equilateral, just like type 1.
					side = this.width;
					angle = Math.PI/3.0f;
					
					vertices[2].setPosition(vertices[0].centerX + (float) (side * Math.cos(rotation + angle)),
							vertices[0].centerY - (float) (side * Math.sin(rotation + angle)), 5.0f);
				}
			}
			else {
				if(shapeType == 1) {
					// The centroid stays fixed and the pointer distance becomes the circumradius.
					// Width is √3 times that radius, so a radius of 10 gives about 17.32. The
					// dragged vertex lands on the pointer and the others follow at +120° and
					// +240°. rotation is not updated.
					float centerX = (vertices[0].centerX + vertices[1].centerX + vertices[2].centerX) / 3.0f;
					float centerY = (vertices[0].centerY + vertices[1].centerY + vertices[2].centerY) / 3.0f;
					
					double initialAngle = Math.atan2(-(y - centerY), x - centerX);
					double radius = Math.sqrt(Math.pow(x - centerX, 2.0) + Math.pow(y - centerY, 2.0));
					
					width = (float) (Math.sqrt(3.0) * radius);
					side = width;
					
					for (int i = 0; i < 3; i++) {
						vertices[(state + i) % 3].setPosition(
								centerX + (float) (radius * Math.cos(initialAngle
										+ (double) i * 2.0 * Math.PI / 3.0)),
								centerY - (float) (radius * Math.sin(initialAngle
										+ (double) i * 2.0 * Math.PI / 3.0)), 5.0f);
					}
				}
				else if (shapeType == 2) {
					if (state == 0) {
						// The altitude w·s/√(w²+s²) from vertex 0 to the hypotenuse, e.g. legs 3
						// and 4 give 2.4. A zero width or side makes it zero, and the division
						// below then has no finite result.
						double altitude = width * side / Math.sqrt(Math.pow(width, 2.0)
								+ Math.pow(side, 2.0));
						
						// Weighting vertex 2 by width² and vertex 1 by side² gives the foot of the
						// altitude from the right angle onto the hypotenuse.
						// That foot stays fixed while vertex 0 is dragged.
						double widthSquared = Math.pow(this.width, 2.0);
						double sideSquared = Math.pow(this.side, 2.0);
						float lastVertexX = (float) (((double) vertices[2].centerX
								* widthSquared + (double) vertices[1].centerX
								* sideSquared) / (widthSquared + sideSquared));
						float lastVertexY = (float) (((double) vertices[2].centerY
								* widthSquared + (double) vertices[1].centerY
								* sideSquared) / (widthSquared + sideSquared));
						
						// Direction from the altitude foot out to vertex 0; the drag is projected
						// onto this line.
						double initialAngle = Math.atan2(
								-(vertices[0].centerY - lastVertexY),
								vertices[0].centerX - lastVertexX);
						// The pointer's distance from the foot times |cos| of its angular offset
						// is its projection on the altitude line. The absolute value keeps the
						// length positive even when the pointer is behind the foot.
						double newAltitude = Math.sqrt(Math.pow(x
								- lastVertexX, 2.0)
								+ Math.pow(y - lastVertexY, 2.0))
								* Math.abs(Math.cos(Math.abs(Math.atan2(
										-(y - lastVertexY), x - lastVertexX)
										- initialAngle)));
						
						// Ratio of the new altitude to the old one. Scaling both legs by it and
						// rebuilding from the moved vertex 0 amounts to scaling the whole triangle
						// about the foot, so the ratio of the legs is kept.
						double scalingFactor = newAltitude / altitude;
						
						vertices[0].setPosition(lastVertexX + (float) (newAltitude * Math.cos(initialAngle)),
								lastVertexY - (float) (newAltitude * Math.sin(initialAngle)), 5.0f);
						
						this.width *= (float) scalingFactor;
						side = side * (float) scalingFactor;
						
						vertices[1].setPosition(vertices[0].centerX
								+ (float) (this.width * Math.cos(rotation)),
								vertices[0].centerY
										- (float) (this.width * Math.sin(rotation)), 5.0f);
						vertices[2].setPosition(vertices[0].centerX
								+ (float) (side * Math.cos(rotation
										+ (Math.PI / 2.0))), vertices[0].centerY
								- (float) (side * Math.sin(rotation
										+ (Math.PI / 2.0))), 5.0f);
					} else {
						// Direction of the leg being dragged: the base for vertex 1, or the base
						// plus 90° for vertex 2.
						double newAngle = state == 1 ? rotation
								: (rotation + (Math.PI / 2.0));
						// Projection of the pointer onto that leg. Example with rotation 0, vertex
						// 0 at the origin and pointer (30, -40): the distance is 50, the angle is
						// atan2(40, 30) ≈ 0.927 and cos is 0.6, so the new leg is 30.
						double newSide = Math.sqrt(Math.pow(x
								- vertices[0].centerX, 2.0)
								+ Math.pow(y - vertices[0].centerY, 2.0))
								* Math.abs(Math.cos(Math.abs(Math.atan2(
										-(y - vertices[0].centerY), x
												- vertices[0].centerX)
												- newAngle)));
						
						if (state == 1) {
							this.width = (float) newSide;
							
							vertices[1].setPosition(vertices[0].centerX
									+ (float) (this.width * Math.cos(rotation)),
									vertices[0].centerY
											- (float) (this.width * Math.sin(rotation)), 5.0f);
						} else if (state == 2) {
							side = (float) newSide;
							
							vertices[2].setPosition(
									vertices[0].centerX
											+ (float) (side * Math.cos(rotation
													+ (Math.PI / 2.0))),
									vertices[0].centerY
											- (float) (side * Math.sin(rotation
													+ (Math.PI / 2.0))), 5.0f);
						}
					}
				}
				else if(shapeType == 3) {
					// Midpoint of the base, which is the pivot for isosceles edits.
					float centerX = (vertices[0].centerX + vertices[1].centerX) / 2.0f;
					float centerY = (vertices[0].centerY + vertices[1].centerY) / 2.0f;
					
					// Only the apex branch below reads this direction.
					double newAngle = 0.0;
					
					if (state == 2)
						newAngle = rotation + Math.PI / 2;
					else if (state == 1)
						newAngle = rotation;
					else
						newAngle = rotation + Math.PI;
					
					double newSide = Math.sqrt(Math.pow(x - centerX, 2.0) + Math.pow(y - centerY, 2.0));
					newSide = Math.abs(Math.cos(Math.abs(Math.atan2(
							-(y - centerY), x - centerX) - newAngle)))
							* newSide;
					
					// Dragging the apex projects the pointer onto the perpendicular through the
					// base midpoint to get the height. Example: width 60 and height 40 give side
					// 50 and angle atan2(40, 30) ≈ 0.927.
					if (state == 2) {
						side = (float) Math.sqrt(Math.pow(width / 2.0f, 2.0)
								+ Math.pow(newSide, 2.0));
						angle = Math.atan2(newSide, width / 2.0f);
						
						vertices[2].setPosition(centerX + (float) (newSide * Math.cos(rotation + Math.PI / 2)),
								centerY - (float) (newSide * Math.sin(rotation + Math.PI / 2)), 5.0f);
					} 
					else {
						// Dragging a base vertex splits the pointer's offset from the apex into a
						// part along the apex-to-midpoint axis, which gives the new base midpoint,
						// and a part across it, which gives the half-width. Example: axis pointing
						// down, pointer 30 right and 40 below the apex: distance 50, ang ≈ 0.644,
						// midpoint 40 down, width 60, and angle = π/2 − 0.644 ≈ 0.927.
						double initialAngle = Math.atan2(
								-(centerY - vertices[2].centerY), centerX
										- vertices[2].centerX);
						double oldSide = Math.sqrt(Math.pow(x
								- vertices[2].centerX, 2.0)
								+ Math.pow(y - vertices[2].centerY, 2.0));
						
						double ang = Math.abs(Math.atan2(
								-(y - vertices[2].centerY), x
										- vertices[2].centerX)
								- initialAngle);
						
						double newLength = Math.abs(Math.cos(ang)) * oldSide;
						
						double newX = vertices[2].centerX
								+ Math.cos(initialAngle) * newLength;
						double newY = vertices[2].centerY
								- Math.sin(initialAngle) * newLength;
						
						width = 2.0f * (float) (Math.abs(Math.sin(ang)) * oldSide);
						
						vertices[0].setPosition(
								(float) newX + (float) (width / 2.0f * Math.cos(rotation + Math.PI)),
								(float) newY - (float) (width / 2.0f * Math.sin(rotation + Math.PI)), 5.0f);
						vertices[1].setPosition((float) newX + (float) (width / 2.0f * Math.cos(rotation)),
								(float) newY - (float) (width / 2.0f * Math.sin(rotation)), 5.0f);
						
						// Because the two parts are at right angles, the distance from the apex to
						// the pointer equals the isosceles side exactly.
						side = (float) oldSide;
						angle = (Math.PI / 2.0f) - Math.min(ang, Math.PI - ang);
					}
					
				}
				else if(shapeType == 4) {
					if (state == 2) {
						// The apex follows the pointer: side is its distance from vertex 0, and
						// angle is its direction measured from the base, made non-negative once.
						side = (float) Math.sqrt(Math.pow(x - vertices[0].centerX, 2.0)
								+ Math.pow(y - vertices[0].centerY, 2.0));
						angle = Math.atan2(-(y - vertices[0].centerY), x - vertices[0].centerX) - rotation;
						
						if (angle < 0.0)
							angle += 2.0 * Math.PI;
						
						vertices[2].setPosition(vertices[0].centerX + (float) (side * Math.cos(angle + rotation)),
								vertices[0].centerY - (float) (side * Math.sin(angle + rotation)), 5.0f);
					} 
					else {
						// Dragging a base end keeps the opposite base end fixed and projects the
						// pointer onto the base direction to get the new width.
						int oldState = state == 0 ? 1 : 0;
						double newAngle = (state == 0) ? (rotation + Math.PI) : rotation;
						
						double length = Math.sqrt(Math.pow(x - vertices[oldState].centerX, 2.0)
								+ Math.pow(y - vertices[oldState].centerY, 2.0));
						
						width = (float) (length * Math.abs(Math.cos(Math.abs(Math.atan2(-(y - vertices[oldState].centerY), x
												- vertices[oldState].centerX) - newAngle))));
						
						vertices[state].setPosition(vertices[oldState].centerX
								+ (float) (width * Math.cos(newAngle)), vertices[oldState].centerY
								- (float) (width * Math.sin(newAngle)), 5.0f);
						
						// The apex was not moved, so side and angle are re-measured from vertex 0
						// to it; this lets updateLayout rebuild the same apex later.
						side = (float) Math.sqrt(Math.pow(vertices[2].centerX - vertices[0].centerX, 2.0)
								+ Math.pow(vertices[2].centerY - vertices[0].centerY, 2.0));
						angle = Math.atan2(-(vertices[2].centerY - vertices[0].centerY),
								vertices[2].centerX - vertices[0].centerX) - rotation;
						
						if (angle < 0.0)
							angle += 2.0 * Math.PI;
					}
				}
			}
			
			// Every branch ends here: the radius follows the new width, and the label returns to
			// the centroid.
			updateCornerRadius();
			
			if(label != null) {
				float centerPointX = (vertices[0].centerX + vertices[1].centerX + vertices[2].centerX) / 3.0f;
				float centerPointY = (vertices[0].centerY + vertices[1].centerY + vertices[2].centerY) / 3.0f;
				label.setCenter(centerPointX, centerPointY);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Setting shapeType calls updateShape, so switching the type reshapes the apex. The corner
	 * radius is recomputed only after strokeWidth and paintStyle are stored, because it depends on
	 * both.
	 */
	public void setStyle(int strokeColor, int fillColor, float strokeWidth,
			int dashStyle, int paintStyle, int shapeType) {
		try {
			this.strokeColor = strokeColor;
			this.fillColor = fillColor;
			this.strokeWidth = strokeWidth;
			this.dashStyle = dashStyle;
			this.paintStyle = paintStyle;
			this.shapeType = shapeType;
			
			updateShape();
			updateCornerRadius();
			
			if(label != null) {
				float centerX = (vertices[0].centerX + vertices[1].centerX + vertices[2].centerX) / 3.0f;
				float centerY = (vertices[0].centerY + vertices[1].centerY + vertices[2].centerY) / 3.0f;
				label.setCenter(centerX, centerY);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	// mode 1 : miroir horizontal, mode 2 : miroir vertical
	public void mirrorBounds(int mode, int center[]) {
		try {
			if (mode == 1) {
				bounds[0] = center[0] - bounds[0];
				bounds[2] = center[0] - bounds[2];
			} else if (mode == 2) {
				bounds[1] = center[1] - bounds[1];
				bounds[3] = center[1] - bounds[3];
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	// dessiner la forme sur le bitmap
	public void draw(Bitmap bitmap, int textDraw) {
		try {
			Canvas canvas = new Canvas(bitmap);
			draw(canvas, textDraw);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	// dessiner la forme sur le canvas
	public void draw(Canvas canvas, int textDraw) {
		try {
			Paint brush = new Paint(Paint.ANTI_ALIAS_FLAG);
			Paint fillBrush = new Paint(Paint.ANTI_ALIAS_FLAG);
			
			if (paintStyle == 1 || paintStyle == 3) {
				fillBrush.setColor(fillColor);
				fillBrush.setStyle(Paint.Style.FILL);
			}
			
			if (paintStyle == 2 || paintStyle == 3) {
				brush.setColor(strokeColor);
				brush.setStyle(Paint.Style.STROKE);
				brush.setStrokeWidth(strokeWidth);
				
				switch (dashStyle) {
				
				case 2: {
					brush.setPathEffect(new DashPathEffect(new float[] {
							10 * 2.0f, 10 * 2.0f }, 0));
				}
					break;
				case 3: {
					brush.setPathEffect(new DashPathEffect(new float[] {
							strokeWidth,
							2 + (13 * (strokeWidth - 1) / 9) }, 0));
				}
					break;
				default:
					break;
				}
			}
			
			Path path = new Path();
			path.moveTo(vertices[0].centerX, vertices[0].centerY);
			
			// The loop adds all three edges and ends back at vertex 0, so close only seals the
			// join.
			for (int i = 0; i < 3; i++) {
				path.lineTo(vertices[(i + 1) % 3].centerX, vertices[(i + 1) % 3].centerY);
			}
			
			path.close();
			
			if (paintStyle == 1 || paintStyle == 3) {
				canvas.drawPath(path, fillBrush);
			}
			
			if (paintStyle == 2 || paintStyle == 3) {
				canvas.drawPath(path, brush);
			}

			// Text width is width minus the stroke (unless fill-only), floored at 0, minus two
			// corner radii. Example: width 100, stroke 4 and radius 4 give 88.
			if (textDraw == 1) {
				if(label != null)
					label.renderText(canvas, Math.max(width - ((paintStyle == 1) ? 0.0f : strokeWidth), 0.0f) - (2 * cornerRadius));
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	// dessiner le contour transformé de la forme avec les couleurs données
	public void drawWithColors(Canvas canvas, int color, int outColor, int fillInColor) {
		try {
			Paint brush = new Paint(Paint.ANTI_ALIAS_FLAG);
			Paint fillBrush = new Paint(Paint.ANTI_ALIAS_FLAG);
			
			if (paintStyle == 1 || paintStyle == 3) {
				fillBrush.setStyle(Paint.Style.FILL);
			}
			
			if (paintStyle == 2 || paintStyle == 3) {
				brush.setStyle(Paint.Style.STROKE);
				brush.setStrokeWidth(bounds[5]);
				
				switch (dashStyle) {
					case 2:
					{
						brush.setPathEffect(new DashPathEffect(new float[] { (10 * 2.0f) * bounds[5] / strokeWidth,
								(10 * 2.0f) * bounds[5] / strokeWidth }, 0));
					}
					break;
					
					case 3:
					{
						brush.setPathEffect(new DashPathEffect(new float[] { bounds[5],
								(2 + (13 * (strokeWidth - 1) / 9)) * bounds[5] / strokeWidth }, 0));
					}
					break;
					
					default:
					break;
				}
			}
			
			// When the passed outline and fill colours match the stored ones, both the stroke and
			// the fill are painted in color; otherwise each uses its own passed colour.
			if (outColor == strokeColor && fillInColor == fillColor) {
				brush.setColor(color);
				fillBrush.setColor(color);
			}
			else {
				brush.setColor(outColor);
				fillBrush.setColor(fillInColor);
			}
			
			Path path = new Path();
			path.moveTo(outline[0].centerX, outline[0].centerY);
			
			for (int i= 0; i < outline.length; i++) {
				path.lineTo(outline[(i + 1) % outline.length].centerX, outline[(i + 1) % outline.length].centerY);
			}
			
			path.close();
			
			if (paintStyle == 1 || paintStyle == 3) {
				canvas.drawPath(path, fillBrush);
			}
			
			if (paintStyle == 2 || paintStyle == 3) {
				canvas.drawPath(path, brush);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	// créer le text pour la forme
	public void setLabel(String textString, int fontFamilyId,
			float fontScale, int textColor, int fontStyle) {
		try {
			if (textMode == 1) {
				
				float centerX = (vertices[0].centerX + vertices[1].centerX + vertices[2].centerX) / 3.0f;
				float centerY = (vertices[0].centerY + vertices[1].centerY + vertices[2].centerY) / 3.0f;
				
				// stocker le text
				label = new Annotation(textString, fontFamilyId, fontScale, textColor, fontStyle);
				
				label.setMode(0);
				label.bounds = new RectF(centerX, centerY, centerX, centerY);
				label.setCenter(centerX, centerY);
				label.handles = new ControlPoint[4];
				label.createHandles();
			}
			else {
				label = null;
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void setCreating(boolean state) {
		try {
			creating = state;
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Quarter-turn of the box: the new x values come from center[1] minus the old y values, and
	 * the new y values from the old x values. Example: center[1] = 300 and box (10,20,50,80) give
	 * (280,10,220,50) with the flag set to 1.
	 */
	public void rotateBounds(int center[]) {
		try {
			float coords[] = { bounds[0], bounds[1], bounds[2], bounds[3] };
			bounds[0] = center[1] - coords[1];
			bounds[1] = coords[0];
			bounds[2] = center[1] - coords[3];
			bounds[3] = coords[2];
			bounds[4] = (bounds[4] == 0.0f) ? 1.0f : 0.0f;
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	// redimensionner la boite de selection
	public void resizeBounds(int offset[], int scaleStrokeConstant) {
		try {
			if(scaleStrokeConstant == 1) {
				float currentWidth = bounds[2] - bounds[0];
				float oldWidth = savedBounds[2] - savedBounds[0];
				float factor = currentWidth / oldWidth;
				
				savedBounds[0] = savedBounds[0] - (float) offset[0];
				savedBounds[1] = savedBounds[1] - (float) offset[1];
				savedBounds[2] = savedBounds[2] - (float) offset[0];
				savedBounds[3] = savedBounds[3] - (float) offset[1];
				
				bounds[0] = savedBounds[0] * factor;
				bounds[1] = savedBounds[1] * factor;
				bounds[2] = savedBounds[2] * factor;
				bounds[3] = savedBounds[3] * factor;
				bounds[5] = savedBounds[5] * factor;
			}
			else {
				bounds[0] = bounds[0] - (float) offset[0];
				bounds[1] = bounds[1] - (float) offset[1];
				bounds[2] = bounds[2] - (float) offset[0];
				bounds[3] = bounds[3] - (float) offset[1];
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Tests the model vertices directly, unlike isInside, which tests the transformed outline.
	 */
	public boolean contains(float x, float y) {
		boolean contained = false;
		
		try {
			PointF[] points = new PointF[3];
			
			for(int i = 0 ; i < 3 ; i++)
				points[i] = new PointF(vertices[i].centerX, vertices[i].centerY);
			
			contained = new CurvePath(null).isInsidePolygon(points, points.length, new PointF(x, y));
		}
		catch(Exception ex) {
			ex.printStackTrace(); 
		}
		
		return contained;
	}
	
	/**
	 * Edges are tested first, with zero thickness for fill-only shapes. The interior test applies
	 * only to filled styles, and the label is checked last.
	 */
	public boolean hitTest(int x, int y) {
		boolean intersect = false;
		
		try {
			for(int i = 0 ; i < vertices.length ; i++) {
				EditableLine line = new EditableLine(null, vertices[i].centerX, vertices[i].centerY, 
						vertices[(i + 1) % vertices.length].centerX, vertices[(i + 1) % vertices.length].centerY);
				line.setStyle(strokeColor, ((paintStyle == 1) ? 0.0f : strokeWidth), dashStyle);
				
				if(line.intersectsRect(x, y)) {
					intersect = true;
					break;
				}
			}
			
			if(!intersect && (paintStyle == 1 || paintStyle == 3)) {
				CurvePath path = new CurvePath(null);
				
				for(int i = 0 ; i < vertices.length ; i++)
					path.points.add(vertices[i]);
				
				intersect = path.containsInPolygon(((float)x/2.0f), ((float)y/2.0f));
			}
			
			if(!intersect && label != null) {
				intersect = label.containsPoint(x, y);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return intersect;
	}
	
	// mise à jour du border radius
	public void updateCornerRadius() {
		try {
			float w = Math.max(width - ((paintStyle == 1) ? 0.0f : strokeWidth), 0.0f);
			
			if (w >= 16.0f)
				cornerRadius = 4.0f;
			else if (w >= 4.0f && w < 16.0f)
				cornerRadius = (float) Math.floor((double) w * 0.25);
			else if (w < 4.0f)
				cornerRadius = 0.0f;
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	// translater la forme
	public void translate(float tx, float ty) {
		try {
			for (int i = 0; i < vertices.length; i++) {
				vertices[i].setPosition(vertices[i].centerX + tx, vertices[i].centerY + ty, 5.0f);
			}

			if(label != null) {
				label.moveBy(tx, ty);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	// retourner la distance minimum à partir d'un point spécifé
	public double distanceTo(float x, float y) {
		double distance = Integer.MAX_VALUE;
		
		try {
			for(int i = 0 ; i < outline.length ; i++) {
				EditableLine line = new EditableLine(null, outline[i].centerX, outline[i].centerY, 
						outline[(i + 1) % outline.length].centerX, outline[(i + 1) % outline.length].centerY);
				line.setStyle(strokeColor, ((paintStyle == 1) ? 0.0f : bounds[5]), dashStyle);
				
				double localDistance = line.distanceToSegment(x, y);
				
				if(localDistance < distance)
					distance =  localDistance;
			}
			
			if(paintStyle == 1 || paintStyle == 3) {
				PointF[] points = new PointF[outline.length];
				
				for(int i = 0 ; i < outline.length ; i++) {
					points[i] = new PointF(outline[i].centerX, outline[i].centerY);
				}
				
				boolean isInside = new CurvePath(null).isInsidePolygon(points, outline.length, new PointF(x, y));
				
				if(isInside)
					distance = 0.0f;
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return distance;
	}
	
	// le nouveau positionnement de la forme
	public void updateLayout() {
		try {
			if (shapeType == 1) {
				float centerX = (vertices[0].centerX + vertices[1].centerX + vertices[2].centerX) / 3.0f;
				float centerY = (vertices[0].centerY + vertices[1].centerY + vertices[2].centerY) / 3.0f;
				
				// Circumradius of an equilateral triangle. A first vertex at −150° puts the others
				// at −30° and 90°, so with rotation 0 the base lies flat below the centroid.
				float radius = ((float)width / (float)Math.sqrt(3.0));
				// premier sommet à -150° par rapport à la rotation
				double additionalAngle = -2.6179938779914944 + rotation;
				
				for (int i = 0; i < 3; i++) {
					vertices[i].setPosition(
						centerX + (float) (radius * Math.cos(i * 2.0 * Math.PI / 3.0 + additionalAngle)),
						centerY - (float) (radius * Math.sin(i * 2.0 * Math.PI / 3.0 + additionalAngle)), 5.0f);
				}
			}
			else if (shapeType == 2) {
				vertices[1].setPosition(
					vertices[0].centerX + (float) (width * Math.cos(rotation)),
					vertices[0].centerY - (float) (width * Math.sin(rotation)), 5.0f);
				vertices[2].setPosition(
					vertices[0].centerX + (float) (side * Math.cos(rotation + Math.PI / 2.0)),
					vertices[0].centerY - (float) (side * Math.sin(rotation + Math.PI / 2.0)), 5.0f);
			}
			else if (shapeType == 3) {
				float centerX = (vertices[0].centerX + vertices[1].centerX + vertices[2].centerX) / 3.0f;
				float centerY = (vertices[0].centerY + vertices[1].centerY + vertices[2].centerY) / 3.0f;
				
				// Height from base to apex. The centroid sits a third of it above the base
				// midpoint, so the midpoint is found by stepping h/3 in the rotated downward
				// direction. Example: width 60 and side 50 give a height of 40 and a step of about
				// 13.3. A side shorter than half the width makes the height NaN.
				double initialLength = Math.sqrt(Math.pow(side, 2.0) - Math.pow((width / 2.0f), 2.0));
				
				double xProjection = (initialLength / 3.0) * Math.cos((-Math.PI/2.0) + rotation);
				double yProjection = (initialLength / 3.0) * Math.sin((-Math.PI/2.0) + rotation);
					
				float newCenterX = centerX + (float) xProjection;
				float newCenterY = centerY - (float) yProjection;
					
				vertices[0].setPosition(newCenterX + (float) ((width / 2.0f) * Math.cos(rotation + Math.PI)), newCenterY - (float) ((width / 2.0f)
								* Math.sin(rotation + Math.PI)), 5.0f);
				vertices[1].setPosition(newCenterX + (float) ((width / 2.0f) * Math.cos(rotation)), newCenterY
								- (float) ((width / 2.0f) * Math.sin(rotation)), 5.0f);
				vertices[2].setPosition(newCenterX + (float) (initialLength * Math.cos(rotation + Math.PI / 2.0f)), newCenterY
								- (float) (initialLength * Math.sin(rotation + Math.PI / 2.0f)), 5.0f);
			}
			else if (shapeType == 4) {
				float centerX = (vertices[0].centerX + vertices[1].centerX + vertices[2].centerX) / 3.0f;
				float centerY = (vertices[0].centerY + vertices[1].centerY + vertices[2].centerY) / 3.0f;
				
				// Rotates vertex 0 about the centroid by the gap between the stored rotation and
				// the current base direction, then rebuilds the other two vertices from width,
				// side and the field angle. The local angle shadows that field, hence this.angle.
				double initialAngle = Math.atan2(-(vertices[1].centerY - vertices[0].centerY),
						vertices[1].centerX - vertices[0].centerX);
				double additionalAngle = rotation - initialAngle;
				double angle = Math.atan2(-(vertices[0].centerY - centerY),
						vertices[0].centerX - centerX);
				double length = Math.sqrt(Math.pow(vertices[0].centerX
						- centerX, 2.0)
						+ Math.pow(vertices[0].centerY - centerY, 2.0));
				
				double newX = centerX
						+ (float) (length * Math.cos(additionalAngle + angle));
				double newY = centerY
						- (float) (length * Math.sin(additionalAngle + angle));
				
				vertices[0].setPosition((float) newX, (float) newY, 5.0f);
				vertices[1].setPosition(vertices[0].centerX + (float) (width * Math.cos(rotation)),
						vertices[0].centerY - (float) (width * Math.sin(rotation)), 5.0f);
				vertices[2].setPosition(vertices[0].centerX + (float) (side * Math.cos(rotation + this.angle)),
						vertices[0].centerY - (float) (side * Math.sin(rotation + this.angle)), 5.0f);
			}
			
			// mettre à jour la position du text
			if (label != null) {
				float centerPointX = (vertices[0].centerX + vertices[1].centerX + vertices[2].centerX) / 3.0f;
				float centerPointY = (vertices[0].centerY + vertices[1].centerY + vertices[2].centerY) / 3.0f;
				label.setCenter(centerPointX, centerPointY);
				label.updateHandlePositions();
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Offsets each vertex from the top-left of the vertex box, then scales uniformly by the bounds
	 * span over the box width (the height span when the flag is set). Signs flip mirrored axes,
	 * and x and y swap when the flag is 1. Example: a box 100 wide and bounds from 200 to 350 give
	 * a scale of 1.5, so an offset of (100,50) maps to (350, top+75).
	 */
	public void updateOutline() {
		try {
			RectF boundingRect = new RectF(vertices[0].centerX, vertices[0].centerY, vertices[0].centerX, vertices[0].centerY);
			
			for(int i = 1 ; i < vertices.length ; i++) {
				if(vertices[i].centerX < boundingRect.left)
					boundingRect.left = vertices[i].centerX;
				if(vertices[i].centerX > boundingRect.right)
					boundingRect.right = vertices[i].centerX;
				
				if(vertices[i].centerY < boundingRect.top)
					boundingRect.top = vertices[i].centerY;
				if(vertices[i].centerY > boundingRect.bottom)
					boundingRect.bottom = vertices[i].centerY;
			}
			
			PointF points[] = new PointF[3];
			
			for(int i = 0 ; i < vertices.length ; i++) {
				float x = vertices[i].centerX - boundingRect.left;
				float y = vertices[i].centerY - boundingRect.top;
				points[i] = new PointF(x, y);
			}
			
			float scale = Math.abs((bounds[4] == 0.0f) ? (bounds[2] - bounds[0]) : (bounds[3] - bounds[1])) / boundingRect.width();
			int xFlip = (int) Math.signum(bounds[2] - bounds[0]);
			int yFlip = (int) Math.signum(bounds[3] - bounds[1]);
			
			for(int i = 0 ; i < points.length ; i++) {
				PointF point = points[i];
				outline[i] = new ControlPoint(bounds[0] + ((bounds[4] == 0.0f) ? point.x: point.y) * (xFlip * scale),
						bounds[1] + ((bounds[4] == 0.0f) ? point.y: point.x) * (yFlip * scale), 5.0f, null);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * A hit on a corner or near an edge counts for every style from 1 to 3, but the interior
	 * counts only for filled styles. Any other paintStyle returns false.
	 */
	public boolean isInside(float x, float y) {
		boolean intersects = false;
		
		try {
			boolean onVertex = false;
			
			for(int i = 0 ; i < outline.length ; i++) {
				if(outline[i].contains(x, y)) {
					onVertex = true;
					break;
				}
			}
			
			boolean onEdge = false;
			
			for(int i = 0 ; i < outline.length ; i++) {
				EditableLine line = new EditableLine(null, outline[i].centerX, outline[i].centerY, 
						outline[(i + 1) % outline.length].centerX, outline[(i + 1) % outline.length].centerY);
				line.setStyle(strokeColor, ((paintStyle == 1) ? 0.0f : bounds[5]), 
						dashStyle);
				
				if(line.isNearSegment(x, y)) {
					onEdge = true;
					break;
				}
			}
			
			PointF points[] = new PointF[outline.length];
			
			for(int i = 0 ; i < outline.length ; i++) {
				points[i] = new PointF(outline[i].centerX, outline[i].centerY);
			}
			
			boolean isInside = new CurvePath(null).isInsidePolygon(points, outline.length, new PointF(x , y));
			
			if(paintStyle == 3 || paintStyle == 1) {
				intersects = isInside || onEdge || onVertex;
			}
			else if(paintStyle == 2) {
				intersects = onEdge || onVertex;
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return intersects;
	}
	
	/**
	 * Returns six new points: each outline corner followed by the midpoint of the edge to the next
	 * corner, so the order is c0, m01, c1, m12, c2, m20.
	 */
	public ArrayList<ControlPoint> getHandles() {
		ArrayList<ControlPoint> handles = new ArrayList<ControlPoint>();
		
		try {
			for(int i = 0 ; i < outline.length ; i++) {
				handles.add(new ControlPoint(outline[i].centerX, outline[i].centerY, 5.0f, null));
				
				float midX = (outline[i].centerX + outline[(i + 1) % outline.length].centerX) / 2.0f;
				float midY = (outline[i].centerY + outline[(i + 1) % outline.length].centerY) / 2.0f;
				handles.add(new ControlPoint(midX, midY, 5.0f, null));
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return handles;
	}
	
	/**
	 * Allows a 40-unit margin around the box and uses min/max so a mirrored box still tests
	 * correctly.
	 */
	public boolean isOutsideBounds(float x, float y) {
		boolean outside = false;
		
		try {
			if(x < Math.min(bounds[0], bounds[2]) - 40.0f ||
					x > Math.max(bounds[0], bounds[2]) + 40.0f ||
					y < Math.min(bounds[1], bounds[3]) - 40.0f
					|| y > Math.max(bounds[1], bounds[3]) + 40.0f)
				outside = true;
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return outside;
	}
	
	/**
	 * Copies the values so later changes to bounds leave the snapshot intact; updateBounds must
	 * have run first.
	 */
	public void saveBounds() {
		try {
			savedBounds = new float[] { bounds[0], bounds[1], bounds[2], bounds[3], bounds[4], bounds[5] };
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * After this, scaleSavedBounds and mode 1 of resizeBounds fail and only print the exception.
	 */
	public void clearSavedBounds() {
		savedBounds = null;
	}
}
