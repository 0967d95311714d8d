/*
 * Models a star polygon with sideCount outer points. Its geometry is kept as a center, an outer
 * and inner radius and a rotation angle, and the alternating outer/inner vertex list is rebuilt
 * from them. Edits such as moveHandle, reshape, scale and translate change those numbers, move the
 * vertices and refresh the gap used to fit an optional Annotation label inside the star. A second
 * coordinate space lives in bounds and savedBounds: updateBounds boxes the vertices, the mirror,
 * rotate, move and scale operations transform that box, and buildOutline maps the vertices into it
 * as the outline list. Drawing and hit queries read either the vertices (drawShape, hitTest,
 * isInsidePolygon) or the outline (drawWithColors, distanceToOutline, isInsideOutline). All
 * methods but clearSavedBounds catch and print their own exceptions, so a failed step leaves the
 * fields as far as it got and returns the default result.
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

public class StarShape  implements Serializable{
	/**
	 * Star center in shape coordinates; radius reaches the outer points (even vertex indexes) and
	 * innerRadius the inner points (odd indexes).
	 */
	public float centerX, centerY, radius, innerRadius;
	/**
	 * Rotation in radians, added to π/2 so that angle 0 puts vertex 0 straight above the center.
	 */
	public double angle;
	public int strokeColor, fillColor;
	public float strokeWidth;
	public int reserved, hasLabel;  //1 - shape has a label, otherwise no label
	public Annotation label;
	/**
	 * Each updateBounds call allocates a new array, so savedBounds never shares it; after
	 * mirrorBounds or rotateBounds left can exceed right or top exceed bottom.
	 */
	public float[] bounds, savedBounds;  //left, top, right, bottom, rotation flag, stroke width
	public int drawMode, dashStyle;  //1 - fill, 2 - stroke, 3 - fill and stroke; 1 - solid, 2 - dotted, 3 - dash
	/**
	 * Number of star points set by updateSideCount; vertices and outline hold twice as many
	 * entries, alternating outer and inner points.
	 */
	public int sideCount;	
	/**
	 * While true, moveHandle sizes the whole star from the pointer instead of dragging a single
	 * handle.
	 */
	public boolean initialized;
	public int shapeType;
	/**
	 * vertices are in shape coordinates; outline is the same polygon fitted into bounds by
	 * buildOutline.
	 */
	public ArrayList<ControlPoint> vertices, outline;
	public ArrayList<Integer> indexList;
	/**
	 * Inset kept between the star and its label text, recomputed by updateGap.
	 */
	public float gap;
	
	/**
	 * Order matters: sideCount must be set before initVertices creates 2 * sideCount points, and
	 * those points must exist before updateGap measures them. All points still sit at the center
	 * and strokeWidth is 0, so the gap comes out as 0. With a shapeType outside 1..7, sideCount
	 * stays 0 and no vertices are created.
	 */
	public StarShape(float centerX, float centerY, float radius, float innerRadius, int shapeType, int hasLabel) {
		try {
			this.centerX = centerX;
			this.centerY = centerY;
			this.radius = radius;
			this.innerRadius = innerRadius;
			this.shapeType = shapeType;
			this.hasLabel = hasLabel;
			this.angle = 0;
			this.updateSideCount();
			this.initialized = true;
			this.vertices = new ArrayList<ControlPoint>();
			this.initVertices();
			this.outline = new ArrayList<ControlPoint>();
			this.updateGap();
			this.indexList = new ArrayList<Integer>();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}	
	
	
	/**
	 * Linear scan of any passed list; returns -1 when it is empty, and on equal distances keeps
	 * the lower index because only a strictly smaller distance replaces the best so far.
	 */
	public int findNearestIndex(ArrayList<ControlPoint> vertices, float pX, float pY) {
		int nearestIndex = -1;
		try {
			if(vertices.size() > 0) {
				double minDist = vertices.get(0).distanceTo(pX, pY);				
				nearestIndex = 0;
				for(int i=1; i<vertices.size(); i++) {
					double nDist = vertices.get(i).distanceTo(pX, pY);
					if(nDist < minDist) {
						minDist = nDist;
						nearestIndex = i;
					}
				}				
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return nearestIndex;
	}
	
	/**
	 * The new list holds the same ControlPoint objects as vertices, so moving an entry moves the
	 * shape's vertex too; once updateVertices replaces the shape's objects, this list no longer
	 * follows the shape.
	 */
	public ArrayList<ControlPoint> copyVertices(Context ctx) {
		ArrayList<ControlPoint> copy = new ArrayList<ControlPoint>();
		try {
			for(int i=0; i<vertices.size(); i++) {
				copy.add(vertices.get(i));
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return copy;
	}
	
	/**
	 * Maps shapeType 1..7 to 3, 4, 5, 6, 7, 8 and 10 points; any other type leaves sideCount as it
	 * was. Callers rebuild the vertices afterwards, as configure does.
	 */
	public void updateSideCount() {
		try {
			//number of star points for each shape type
			switch(this.shapeType) {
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
				sideCount = 10;
				break;
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Wraps with a single 2π step, e.g. 4.0 becomes about -2.283; an input beyond ±3π stays
	 * outside [-π, π]. Vertices are not moved here, while the label takes the new rotation at
	 * once.
	 */
	public void setAngle(double angle) {
		try {
			this.angle = angle;
			if(this.angle > Math.PI) {
				this.angle -= 2 * Math.PI;
			} else if(this.angle < -Math.PI) {
				this.angle += 2 * Math.PI;
			}
			if(this.label != null) {
				this.label.setRotation(this.angle);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds the box and the stroke width (index 5) from savedBounds, e.g. saved left 100 at
	 * factor 1.5 gives 150; index 4, the rotation flag, is left as it is. saveBounds must have run
	 * first.
	 */
	public void scaleBounds(float scalingFactor) {
		try {			
			this.bounds[0] = this.savedBounds[0] * scalingFactor;	
			this.bounds[1] = this.savedBounds[1] * scalingFactor;
			this.bounds[2] = this.savedBounds[2] * scalingFactor;
			this.bounds[3] = this.savedBounds[3] * scalingFactor;
			this.bounds[5] = this.savedBounds[5] * scalingFactor;
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * The center scales per axis, but both radii and the stroke width use the single uniform
	 * factor, so the star keeps its proportions. Vertices must move before updateBounds boxes
	 * them, and buildOutline needs those new bounds; updateBounds also resets the rotation flag to
	 * 0.
	 */
	public void scale(float scalingFactorX, float scalingFactorY, float scalingFactor) {
		try {
			this.centerX *= scalingFactorX;
			this.centerY *= scalingFactorY;
			this.radius *= scalingFactor;
			this.innerRadius *= scalingFactor;
			this.strokeWidth *= scalingFactor;
			this.repositionVertices();
			this.updateBounds(1);
			this.buildOutline();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Moves the existing vertices in place, so sideCount must still match the vertex list;
	 * updateGap runs after repositioning because it measures the vertices. The label is recentered
	 * and its bounds collapsed to the center point before its handles are refreshed.
	 */
	public void reshape(float newCenterX, float newCenterY, float newRadius, float newInnerRadius, double newAngle) {
		try {
			this.centerX = newCenterX;
			this.centerY = newCenterY;
			this.radius = newRadius;
			this.innerRadius = newInnerRadius;
			this.angle = newAngle;
			this.repositionVertices();
			this.updateGap();
			if(this.label != null) {
				this.label.setCenter(newCenterX, newCenterY);
				this.label.bounds.set(newCenterX, newCenterY, newCenterX, newCenterY);				
				this.label.updateHandlePositions();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Boxes the vertex centers only; the stroke width is kept apart at index 5, and with no
	 * vertices the box is all zeros. The rotation flag restarts at 0.
	 */
	public void updateBounds(int updateMode) { //update mode 1 also updates the label
		try {
			this.bounds = new float[6];
			this.bounds[0] = 0.0f;
			this.bounds[1] = 0.0f;
			this.bounds[2] = 0.0f;
			this.bounds[3] = 0.0f;
			if(this.vertices.size() > 0) {
				this.bounds[0] = this.vertices.get(0).centerX;
				this.bounds[1] = this.vertices.get(0).centerY;
				this.bounds[2] = this.vertices.get(0).centerX;
				this.bounds[3] = this.vertices.get(0).centerY;				 
				for(int i=1; i<this.vertices.size(); i++) {				
					if(this.vertices.get(i).centerX < this.bounds[0]) {
						this.bounds[0] = this.vertices.get(i).centerX;
					} 
					if(this.vertices.get(i).centerX > this.bounds[2]) {
						this.bounds[2] = this.vertices.get(i).centerX;
					}
					if(this.vertices.get(i).centerY < this.bounds[1]) {
						this.bounds[1] = this.vertices.get(i).centerY;
					}
					if(this.vertices.get(i).centerY > this.bounds[3]) {
						this.bounds[3] = this.vertices.get(i).centerY;
					}
				}
			}
			this.bounds[4] = 0.0f;
			this.bounds[5] = this.strokeWidth;
			if(updateMode == 1 && this.label != null) { //update label
				this.label.updateCoords();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * In creation mode the pointer distance becomes the outer radius and the inner radius is
	 * derived from it; otherwise an even handleIndex drags an outer point and an odd one an inner
	 * point. Either way every vertex is recomputed from the radii and angle, so the star stays
	 * regular.
	 */
	public void moveHandle(int handleIndex, float pX, float pY) {
		try {
			if(this.initialized) {
				this.radius = (float)Math.sqrt( Math.pow((pX - this.centerX), 2) + Math.pow((pY - this.centerY), 2) );
				double arcAngle = 2 * Math.PI / sideCount;
				// Half the distance from the center to the chord joining two neighbouring outer
				// points: for 5 points and radius 100, cos(36°) ≈ 0.809 gives 40.45.
				this.innerRadius = (float)(this.radius * Math.cos(arcAngle/2))/ 2;
				float currentRadius = 0.0f;
				// Each index steps half an arc clockwise on screen, starting straight above the
				// center at angle 0; y is subtracted because screen y grows downward.
				for(int i=0; i<sideCount * 2; i++) {
					if(i%2 == 0) {
						currentRadius = this.radius;
					} else {
						currentRadius = this.innerRadius;					
					}
					this.vertices.get(i).setPosition(this.centerX + (float)(currentRadius * Math.cos( (Math.PI / 2 + this.angle) - arcAngle * i / 2)),
							this.centerY - (float)(currentRadius * Math.sin( (Math.PI / 2 + this.angle) - arcAngle * i / 2)), 5.0f);
				}
				this.updateGap();
				if(this.label != null) {
					this.label.setCenter(this.centerX, this.centerY);
					this.label.bounds.set(this.centerX, this.centerY, this.centerX, this.centerY);										
					this.label.updateHandlePositions();
				}
			} else {
				 if(handleIndex % 2 == 0) {	//moving outer handle
					// Keeping the inner/outer ratio makes an outer drag resize the whole star
					// evenly.
					float sXD = this.innerRadius / this.radius;
					// Negated y makes these angles counter-clockwise, like the vertex formula.
					double tAngle0 = Math.atan2(-(this.vertices.get(handleIndex).centerY - this.centerY), this.vertices.get(handleIndex).centerX - this.centerX);
					double tAngle1 = Math.atan2(-(pY - this.centerY), pX - this.centerX);
					double tDst = Math.sqrt( Math.pow((pX - this.centerX), 2) + Math.pow((pY - this.centerY), 2) );
					// Only the part of the pointer distance along the handle's direction counts:
					// 100 away at 60° off the handle gives 100 * cos 60° = 50. The absolute value
					// keeps the radius positive when the pointer crosses behind the center.
					this.radius = (float)(tDst * Math.abs(Math.cos(Math.abs(tAngle1 - tAngle0))));
					this.innerRadius = this.radius * sXD;
					double arcAngle = 2 * Math.PI / sideCount;
					float currentRadius = 0.0f;
					for(int i=0; i<sideCount * 2; i++) {
						if(i%2 == 0) {
							currentRadius = this.radius;
						} else {
							currentRadius = this.innerRadius;					
						}
						this.vertices.get(i).setPosition(this.centerX + (float)(currentRadius * Math.cos( (Math.PI / 2 + this.angle) - arcAngle * i / 2)),
								this.centerY - (float)(currentRadius * Math.sin( (Math.PI / 2 + this.angle) - arcAngle * i / 2)), 5.0f);
					}
				 } else {
					double tAngle0 = Math.atan2(-(this.vertices.get(handleIndex).centerY - this.centerY), this.vertices.get(handleIndex).centerX - this.centerX);
					double tAngle1 = Math.atan2(-(pY - this.centerY), pX - this.centerX);
					double tDst = Math.sqrt( Math.pow((pX - this.centerX), 2) + Math.pow((pY - this.centerY), 2) );
					this.innerRadius = (float)(tDst * Math.abs(Math.cos(Math.abs(tAngle1 - tAngle0))));
					double arcAngle = 2 * Math.PI / sideCount;
					float currentRadius = 0.0f;
					// hLimit is the distance from the center to the chord between the two outer
					// points around an inner point, so clamping below it keeps each inner point
					// inside that chord. Up to 20 the range is [hLimit/4, 3*hLimit/4], otherwise
					// [5, hLimit - 5]; for 5 points and radius 100, hLimit ≈ 80.9, giving 5..75.9.
					double hLimit = this.radius * Math.cos(arcAngle / 2);
					if(hLimit <= 20) {				
						this.innerRadius = Math.max((float)hLimit / 4, Math.min(this.innerRadius, (float)hLimit * 3 / 4));
					} else {
						this.innerRadius = Math.max(5, Math.min(this.innerRadius, (float)hLimit - 5));
					}							
					for(int i=0; i<sideCount * 2; i++) {
						if(i%2 == 0) {
							currentRadius = this.radius;
						} else {
							currentRadius = this.innerRadius;	
						}
						this.vertices.get(i).setPosition(this.centerX + (float)(currentRadius * Math.cos( (Math.PI / 2 + this.angle) - arcAngle * i / 2)),
								this.centerY - (float)(currentRadius * Math.sin( (Math.PI / 2 + this.angle) - arcAngle * i / 2)), 5.0f);
					}
				 }
				// Dragging only recenters the label, whereas creation mode also resets its bounds
				// and handles.
				this.updateGap();
				if(this.label != null) {				
					this.label.setCenter(this.centerX, this.centerY);
				}
			}			
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * The vertex list is rebuilt for the new point count before updateGap, which depends on the
	 * new vertices, drawMode and strokeWidth.
	 */
	public void configure(int strokeColor, int fillColor, float strokeWidth, int dashStyle, int drawMode, int shapeType) {
		try {
			this.strokeColor = strokeColor;
			this.fillColor = fillColor;
			this.strokeWidth = strokeWidth;
			this.dashStyle = dashStyle;
			this.drawMode = drawMode;
			this.shapeType = shapeType;			
			this.updateSideCount();
			this.updateVertices();			
			this.updateGap();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * x' = axisPoints[0] - x in mode 1, y' = axisPoints[1] - y in mode 2; other modes do nothing.
	 * With axisPoints[0] = 1000, left 100 and right 300 become 900 and 700, which buildOutline
	 * reads as a negative x direction.
	 */
	public void mirrorBounds(int flipMode, int[] axisPoints) {
		try {
			 if(flipMode == 1) {
					this.bounds[0] = axisPoints[0] - this.bounds[0];					
					this.bounds[2] = axisPoints[0] - this.bounds[2];
				} else if(flipMode == 2) {
					this.bounds[1] = axisPoints[1] - this.bounds[1];								
					this.bounds[3] = axisPoints[1] - this.bounds[3];
				}
		} catch(Exception ex) {
			ex.printStackTrace();
		}	
    }
	
	/**
	 * A Canvas over a Bitmap needs a mutable bitmap; an immutable one throws and is caught here.
	 */
	public void drawToBitmap(Bitmap bitmap, int showLabel) {
		try {
			Canvas canvas = new Canvas(bitmap);
			this.drawShape(canvas, showLabel);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Modes 1 and 3 fill and modes 2 and 3 stroke, with the fill drawn first so the stroke stays
	 * on top; any other mode draws only the label.
	 */
	public void drawShape(Canvas canvas, int renderLabel) {
		try {
			Paint  softOutline = new Paint(Paint.ANTI_ALIAS_FLAG),
					softBackground = new Paint(Paint.ANTI_ALIAS_FLAG);
			if(this.drawMode == 1 || this.drawMode == 3) {
				softBackground.setColor(this.fillColor);		
				softBackground.setStyle(Paint.Style.FILL);
			}
			if(this.drawMode == 2 || this.drawMode == 3) {
				softOutline.setColor(this.strokeColor);
				softOutline.setStyle(Paint.Style.STROKE);
				softOutline.setStrokeWidth(strokeWidth);
				switch(this.dashStyle) {
		        case 1: //solid line
		        	break;
		        case 2: //dotted line
		        	DashPathEffect dPEDotted = new DashPathEffect(new float[]{20,20}, 0);
		    		softOutline.setPathEffect(dPEDotted);
		        	break;
		        case 3: //dash line
		        	// The on length equals the stroke width, and the off length grows from 2 at
		        	// width 1 to 15 at width 10.
		        	DashPathEffect dPEDashed = new DashPathEffect(new float[]{this.strokeWidth, 2 + 13 * (this.strokeWidth - 1) / 9},0);
		    		softOutline.setPathEffect(dPEDashed);       	
		        	break;
		        }
			}
			Path p = new Path();			
			// The loop's last segment already returns to vertex 0 through the modulo; an empty
			// vertex list throws here.
			p.moveTo(this.vertices.get(0).centerX, this.vertices.get(0).centerY);
			for(int i=0; i<this.vertices.size(); i++) {
				p.lineTo(this.vertices.get((i+1)%this.vertices.size()).centerX, this.vertices.get((i+1)%this.vertices.size()).centerY);
			}
			p.close(); //from last point to starting point
			if(this.drawMode == 1 || this.drawMode == 3) {
				canvas.drawPath(p, softBackground);
			}
			if(this.drawMode == 2 || this.drawMode == 3) {
				canvas.drawPath(p, softOutline);
			}
			if(renderLabel == 1 && this.label != null) {
				// Text room is the measured span, less the stroke unless the shape is fill-only,
				// less the gap on both sides: span 190, stroke 4, gap 4 gives 178.
				float rR = Math.max(this.measureRadius() - (this.drawMode == 1 ? 0 : this.strokeWidth), 0) - 2 * this.gap;
				this.label.renderText(canvas, rR);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Draws the outline in bounds coordinates with stroke width bounds[5] and dash lengths scaled
	 * by bounds[5] / strokeWidth, so stroke 4 shown at 2 turns the 20/20 dots into 10/10. No label
	 * is drawn.
	 */
	public void drawWithColors(Canvas canvas, int scolor, int ecolor, int fcolor) { //custom colors
		try {
			Paint  softOutline = new Paint(Paint.ANTI_ALIAS_FLAG),
					softBackground = new Paint(Paint.ANTI_ALIAS_FLAG);			
			if(this.drawMode == 1 || this.drawMode == 3) {				
				softBackground.setStyle(Paint.Style.FILL);
			}
			if(this.drawMode == 2 || this.drawMode == 3) {				
				softOutline.setStyle(Paint.Style.STROKE);
				softOutline.setStrokeWidth(this.bounds[5]);
				switch(this.dashStyle) {
		        case 1: //solid line
		        	break;
		        case 2: //dotted line
		        	DashPathEffect dPEDotted = new DashPathEffect(new float[]{20 * this.bounds[5] / this.strokeWidth,20 * this.bounds[5] / this.strokeWidth}, 0);
		    		softOutline.setPathEffect(dPEDotted);
		        	break;
		        case 3: //dash line
		        	DashPathEffect dPEDashed = new DashPathEffect(new float[]{this.bounds[5], (2 + 13 * (this.strokeWidth - 1) / 9) * this.bounds[5] / this.strokeWidth},0);
		    		softOutline.setPathEffect(dPEDashed);       	
		        	break;		
				}
			}
			// When the passed edge and fill colors equal the shape's own, both are painted with
			// scolor; otherwise ecolor strokes and fcolor fills.
			if(ecolor == this.strokeColor && fcolor == this.fillColor) {
				softOutline.setColor(scolor);
				softBackground.setColor(scolor);
			} else {
				softOutline.setColor(ecolor);
				softBackground.setColor(fcolor);
			}
			Path p = new Path();			
			p.moveTo(this.outline.get(0).centerX, this.outline.get(0).centerY);
			for(int i=0; i<this.outline.size(); i++) {				
				p.lineTo(this.outline.get((i+1)%this.outline.size()).centerX, this.outline.get((i+1)%this.outline.size()).centerY);
			}
			p.close(); //from last point to starting point
			if(this.drawMode == 1 || this.drawMode == 3) {
				canvas.drawPath(p, softBackground);
			}
			if(this.drawMode == 2 || this.drawMode == 3) {
				canvas.drawPath(p, softOutline);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * The label starts as a zero-size rectangle at the star center, and its four handles are
	 * created only after its bounds and center are set.
	 */
	public void createLabel(String text, int fontFamily, float fontSize, int textColor, int fontStyle) {
		try {
			if(this.hasLabel == 1) {
				this.label = new Annotation( text,  fontFamily,  fontSize,  textColor,  fontStyle);
				this.label.setMode(0);				
				this.label.bounds = new RectF(centerX, centerY, centerX, centerY);					
				this.label.setCenter(centerX, centerY);
				this.label.handles = new ControlPoint[4];
				this.label.createHandles();
			} else {
				this.label = null;
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}		
	}
	
	public void setInitialized(boolean nValue) {
		try {
			this.initialized = nValue;
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * A quarter turn x' = axisPoints[1] - y, y' = x, plus toggling the flag that makes
	 * buildOutline swap axes. With axisPoints[1] = 800, (100, 50, 300, 150) becomes (750, 100,
	 * 650, 300).
	 */
	public void rotateBounds(int[] axisPoints) {
		try {
			float bV1 = this.bounds[0];
			this.bounds[0] = axisPoints[1] - this.bounds[1];					
			this.bounds[1] = bV1;
			bV1 = this.bounds[2];
			this.bounds[2] = axisPoints[1] - this.bounds[3];								
			this.bounds[3] = bV1;
			this.bounds[4] = (this.bounds[4] == 0 ? 1 : 0);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * In view mode 1 the vector is subtracted from savedBounds and bounds is rebuilt at the
	 * current zoom, current width over saved width; saved width 200 shown at 300 gives 1.5, so a
	 * vector of 10 moves the shown box by 15. Other modes shift bounds directly.
	 */
	public void moveBounds(int[] vector, int viewMode) {
		try {
			if(viewMode == 1) {
				float scalingFactor = (this.bounds[2] - this.bounds[0]) / (this.savedBounds[2] - this.savedBounds[0]);
				this.savedBounds[0] = this.savedBounds[0] - vector[0];					
				this.savedBounds[1] = this.savedBounds[1] - vector[1];								
				this.savedBounds[2] = this.savedBounds[2] - vector[0];
				this.savedBounds[3] = this.savedBounds[3] - vector[1];
				this.bounds[0] = this.savedBounds[0] * scalingFactor;
				this.bounds[1] = this.savedBounds[1] * scalingFactor;
				this.bounds[2] = this.savedBounds[2] * scalingFactor;
				this.bounds[3] = this.savedBounds[3] * scalingFactor;
				this.bounds[5] = this.savedBounds[5] * scalingFactor;
			} else {
				this.bounds[0] = this.bounds[0] - vector[0];					
				this.bounds[1] = this.bounds[1] - vector[1];								
				this.bounds[2] = this.bounds[2] - vector[0];
				this.bounds[3] = this.bounds[3] - vector[1];
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Tests only the vertex polygon in shape coordinates, ignoring stroke and label.
	 */
	public boolean isInsidePolygon(float pX, float pY) {
		boolean isInside = false;
		try {
			PointF[] vertices = new PointF[this.vertices.size()];
			for(int i=0; i<this.vertices.size(); i++) {
				vertices[i] = new PointF(this.vertices.get(i).centerX, this.vertices.get(i).centerY);
			}
			isInside = (new CurvePath(null)).isInsidePolygon(vertices, vertices.length, new PointF(pX, pY));
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return isInside;
	}
	
	/**
	 * Checks the edges first, widened by the stroke unless fill-only, then the interior for modes
	 * 1 and 3, then the label, stopping at the first hit.
	 */
	public boolean hitTest( int pX, int pY) {
		boolean inRegion = false;
		try {
			for(int i=0; i<this.vertices.size(); i++) {
				EditableLine line = new EditableLine(null, this.vertices.get(i).centerX, this.vertices.get(i).centerY, this.vertices.get((i+1)%this.vertices.size()).centerX, this.vertices.get((i+1)%this.vertices.size()).centerY);
				line.setStyle(this.strokeColor, (this.drawMode == 1 ? 0 : this.strokeWidth) , this.dashStyle);
				if(line.intersectsRect(pX, pY)) {  
					inRegion = true;
					break;
				}
			}			
			if(!inRegion && (this.drawMode == 1 || this.drawMode == 3)) {
				CurvePath cPath = new CurvePath(null);
				for(int i=0; i<this.vertices.size(); i++) {
					cPath.points.add(this.vertices.get(i));
				}
				// The interior test receives the point halved on both axes.
				inRegion = cPath.containsInPolygon((float)pX / 2, (float)pY / 2);
			}
			if(!inRegion && this.label != null) {
				inRegion = this.label.containsPoint(pX, pY);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return inRegion;
	}
	
	/**
	 * Center placeholders: repositionVertices and moveHandle only move existing entries, so the
	 * list must already hold 2 * sideCount points.
	 */
	public void initVertices() {
		try {
			for(int i=0; i<sideCount * 2; i++) {
				this.vertices.add(new ControlPoint(this.centerX, this.centerY, 5.0f, null));
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Bounds and outline stay where they were until updateBounds and buildOutline run.
	 */
	public void translate(float dX, float dY) {
		try {
			this.centerX += dX;
			this.centerY += dY;
			for(int i=0; i<this.vertices.size(); i++) {
				this.vertices.get(i).setPosition(this.vertices.get(i).centerX + dX, this.vertices.get(i).centerY + dY, 5.0f);
			}
			if(this.label != null) {
				this.label.moveBy(dX, dY);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Clamps like an inner-handle drag, then replaces every vertex object, so unlike
	 * repositionVertices it works after sideCount changes. For 3 points at radius 20, hLimit is 10
	 * and the inner radius stays within 2.5..7.5.
	 */
	public void updateVertices() {
		try {
			double arcAngle = 2 * Math.PI / this.sideCount;
			double hLimit = this.radius * Math.cos(arcAngle / 2);
			if(hLimit <= 20) {				
				this.innerRadius = Math.max((float)hLimit / 4, Math.min(this.innerRadius, (float)hLimit * 3 / 4));
			} else {
				this.innerRadius = Math.max(5, Math.min(this.innerRadius, (float)hLimit - 5));
			}				
			this.vertices.clear();
			float currentRadius = 0.0f;
			for(int i=0; i<this.sideCount * 2; i++) {
				if(i%2 == 0) {
					currentRadius = this.radius;
				} else {
					currentRadius = this.innerRadius;				
				}
				this.vertices.add(new ControlPoint(this.centerX + (float)(currentRadius * Math.cos( (Math.PI / 2 + this.angle) - arcAngle * i / 2)),
						this.centerY - (float)(currentRadius * Math.sin( (Math.PI / 2 + this.angle) - arcAngle * i / 2)), 5.0f, null));
			}			
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Inside a filled outline of three or more points the result is 0; a one-point outline gives
	 * the straight distance, an empty one Integer.MAX_VALUE.
	 */
	public double distanceToOutline(float pX, float pY) {
		double distToBorder = Integer.MAX_VALUE;
		try {
			if(this.outline.size() > 1) {
				for(int i=0; i<this.outline.size(); i++) {
					EditableLine line = new EditableLine(null, this.outline.get(i).centerX, this.outline.get(i).centerY, this.outline.get((i+1)%this.outline.size()).centerX, this.outline.get((i+1)%this.outline.size()).centerY);
					line.setStyle(this.strokeColor, (this.drawMode == 1 ? 0 : this.bounds[5]), this.dashStyle);
					double dist = line.distanceToSegment(pX, pY);
					if(dist < distToBorder) {
						distToBorder = dist;
					}
				}
				if((this.drawMode == 1 || this.drawMode == 3) && this.outline.size() > 2) {
					PointF[] polygon = new PointF[this.outline.size()];
					for(int i=0; i<this.outline.size(); i++) {
						polygon[i] = new PointF(this.outline.get(i).centerX, this.outline.get(i).centerY);
					}
					boolean isInside = (new CurvePath(null)).isInsidePolygon(polygon, this.outline.size(), new PointF(pX, pY));
					if(isInside) {
						distToBorder = 0;
					}
				}
			} else if (this.outline.size() == 1) {
				distToBorder = Math.sqrt(Math.pow(pX - this.outline.get(0).centerX, 2) + Math.pow(pY - this.outline.get(0).centerY, 2));
			}
			
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return distToBorder;
	}
	
	/**
	 * Each pIndex is even, so the result is the chord between outer points k = pIndex / 2 arcs
	 * apart, 2 * radius * sin(k * π / sideCount): about 1.902 * radius for 5 points with index 4.
	 */
	public float measureRadius() {  //distance from the first vertex to a vertex chosen by the point count
		float incircleRadius = 0.0f;
		try {
			int pIndex = 4;
			switch(this.sideCount) {		
			case 3:
				pIndex = 2;
				break;
			case 4:
			case 5:
			case 6:
				break;
			case 7:
				pIndex = 6;
				break;
			case 8:
				pIndex = 8;
				break;
			case 10:
				pIndex = 8;
				break;
			default:
				pIndex = 2;
				break;
			}
			incircleRadius = (float)Math.sqrt(Math.pow(this.vertices.get(0).centerX - this.vertices.get(pIndex).centerX, 2) + 
					Math.pow(this.vertices.get(0).centerY - this.vertices.get(pIndex).centerY, 2));		
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return incircleRadius;
	}
	
	/**
	 * Accepts a hit on an outline point, near an edge or inside the polygon for filled modes; mode
	 * 2 ignores the interior and other modes always return false.
	 */
	public boolean isInsideOutline(float pX, float pY) {
		boolean isInside = false;
		try {
			boolean exactHit = false;
			for(int i=0; i<this.outline.size(); i++) {
				if(this.outline.get(i).contains(pX, pY)) {
					exactHit = true;
					break;
				}
			}
			boolean nearHit = false;
			if(this.outline.size() > 1) {
				for(int i=0; i<this.outline.size(); i++) {
					EditableLine line = new EditableLine(null, this.outline.get(i).centerX, this.outline.get(i).centerY, this.outline.get((i+1)%this.outline.size()).centerX, this.outline.get((i+1)%this.outline.size()).centerY);
					line.setStyle(this.strokeColor, (this.drawMode == 1 ? 0 : this.bounds[5]), this.dashStyle);
					boolean isNear = line.isNearSegment(pX, pY);
					if(isNear) {
						nearHit = true;
						break;
					}
				} 
			}
			boolean boundaryHit = false;
			if(this.outline.size() > 2) {
				PointF[] polygon = new PointF[this.outline.size()];
				for(int i=0; i<this.outline.size(); i++) {
					polygon[i] = new PointF(this.outline.get(i).centerX, this.outline.get(i).centerY);
				}
				boundaryHit = (new CurvePath(null)).isInsidePolygon(polygon, this.outline.size(), new PointF(pX, pY));					
			}
			if(this.drawMode == 1 || this.drawMode == 3) {				
				isInside = boundaryHit || nearHit || exactHit;
			} else if(this.drawMode == 2) { //if shape is not filled, use outline/vertex collision
				isInside = nearHit || exactHit;
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return isInside;
	}
	
	/**
	 * Uses the same span as the label fit in drawShape: 16 or more gives 4, 4 up to 16 a quarter
	 * rounded down (10 gives 2), below 4 gives 0.
	 */
	public void updateGap() {
		try {			
				float rR = Math.max(this.measureRadius() - (this.drawMode == 1 ? 0 : this.strokeWidth), 0);
				if(rR >= 16) {
					this.gap = 4.0f;					
				} else if(rR >= 4 && rR < 16) {
					this.gap = (float)Math.floor(rR*0.25);
				} else if(rR < 4) {
					this.gap = 0.0f;
				}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Min and max let a mirrored or rotated box with reversed edges work; the point must lie more
	 * than 40 units outside on some side.
	 */
	public boolean isFarFromBounds(float pX, float pY) {
		boolean isFar = false;
		try {
			if(pX < Math.min(this.bounds[0], this.bounds[2]) - 40 || pX > Math.max(this.bounds[0], this.bounds[2]) + 40 || 
					pY < Math.min(this.bounds[1], this.bounds[3]) - 40 || pY > Math.max(this.bounds[1], this.bounds[3]) + 40) {
				isFar = true;
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return isFar;
	}
	
	/**
	 * Moves the existing objects in place, so outside references to them stay valid.
	 */
	public void repositionVertices() {
		try {
			float currentRadius = 0.0f;
			double arcAngle = 2 * Math.PI / this.sideCount;
			for(int i=0; i<this.sideCount * 2; i++) {
				if(i%2 == 0) {
					currentRadius = this.radius;
				} else {
					currentRadius = this.innerRadius;				
				}
				this.vertices.get(i).setPosition(this.centerX + (float)(currentRadius * Math.cos( (Math.PI / 2 + this.angle) - arcAngle * i / 2)),
						this.centerY - (float)(currentRadius * Math.sin( (Math.PI / 2 + this.angle) - arcAngle * i / 2)), 5.0f);
			}
			if(this.label != null) {
				this.label.updateHandlePositions();
			}			
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Fits the vertex polygon into bounds with one scale factor, keeping its aspect: a vertex box
	 * 200 wide in bounds 100 wide gives 0.5, so offset (40, 60) lands at (left + 20, top + 30).
	 * updateBounds must have run first.
	 */
	public void buildOutline() {
		try {
			float mXX = this.vertices.get(0).centerX, mYY = this.vertices.get(0).centerY, MXX = this.vertices.get(0).centerX, MYY = this.vertices.get(0).centerY;
			
			RectF rect = new RectF(mXX, mYY, MXX, MYY);
			
			for(int i=1; i<this.vertices.size(); i++) {
				if(this.vertices.get(i).centerX < rect.left) {
					rect.left = this.vertices.get(i).centerX;
				}
				if(this.vertices.get(i).centerX > rect.right) {
					rect.right = this.vertices.get(i).centerX;
				}
				if(this.vertices.get(i).centerY < rect.top) {
					rect.top = this.vertices.get(i).centerY;
				}
				if(this.vertices.get(i).centerY > rect.bottom) {
					rect.bottom = this.vertices.get(i).centerY;
				}
			}
			
			ArrayList<PointF> poly = new ArrayList<PointF>();
			for(int i=0; i<this.vertices.size(); i++) {
				poly.add(new PointF(this.vertices.get(i).centerX - rect.left, this.vertices.get(i).centerY - rect.top));
			}
			
			this.outline.clear();			
			float scalingFactor = Math.abs(this.bounds[4] == 0 ? this.bounds[2] - this.bounds[0] : this.bounds[3] - this.bounds[1]) / rect.width();
			// These signs let reversed edges from mirrorBounds or rotateBounds grow the outline
			// toward the opposite side.
			int dX = (int)Math.signum((this.bounds[2] - this.bounds[0]));
			int dY = (int)Math.signum((this.bounds[3] - this.bounds[1]));
			for(int i=0; i<poly.size(); i++) {				
				// With the rotation flag set, the x and y offsets swap roles.
				this.outline.add(new ControlPoint(this.bounds[0]  + dX * scalingFactor * (this.bounds[4] == 0 ? poly.get(i).x : poly.get(i).y), 
						this.bounds[1] + dY * scalingFactor * (this.bounds[4] == 0 ? poly.get(i).y : poly.get(i).x), 5.0f, null));
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Unlike copyVertices, this builds new ControlPoint objects, so later outline rebuilds leave
	 * the copy unchanged.
	 */
	public ArrayList<ControlPoint> copyOutline() {
		ArrayList<ControlPoint> copy = new ArrayList<ControlPoint>();
		try {
			for(int i=0; i<this.outline.size(); i++) {
				copy.add(new ControlPoint(this.outline.get(i).centerX, this.outline.get(i).centerY, 5.0f, null));
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return copy;
	}
	
	/**
	 * Read by scaleBounds and by moveBounds in view mode 1.
	 */
	public void saveBounds() {
		try {
			this.savedBounds = new float[] {this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], this.bounds[4], this.bounds[5]};
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Until saveBounds runs again, scaleBounds and moveBounds in view mode 1 have no saved values
	 * and print the resulting exception.
	 */
	public void clearSavedBounds() {
		this.savedBounds = null;
	}
	
}
