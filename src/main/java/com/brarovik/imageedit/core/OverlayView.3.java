package com.brarovik.imageedit.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.brarovik.flo.shape2.Annotation;
import com.brarovik.flo.shape2.QuadShape;
import com.brarovik.flo.shape2.StarShape;
import com.brarovik.flo.shape2.TriangleShape;

import java.util.ArrayList;

public class OverlayView extends ImageView
{
	/**
	 * Indices 0 and 1 hold the drag start in view coordinates, not bitmap coordinates, when a
	 * touch hits no handle.
	 */
	float[] cornerOffsets;

	/**
	 * -1 means no pointer is tracked. Otherwise it holds the action index of the pointer that went
	 * down.
	 */
	int activePointer = -1;
	int activePointer2;
	int mode;

	Context context;
	OverlayListener listener;
	com.brarovik.flo.shape2.EditableLine lineShape;
	com.brarovik.flo.shape2.RotatableShape boxShape;
	com.brarovik.flo.shape2.EllipseShape circleShape;
	TriangleShape triangleShape;
	QuadShape rhombusShape;
	com.brarovik.flo.shape2.RegularPolygonShape polygonTool;
	com.brarovik.flo.shape2.CurvePath polygonShape;
	com.brarovik.flo.shape2.CloudShape cloudShape;
	com.brarovik.flo.shape2.FlowArrowShape flowArrowShape;
	StarShape starShape;
	com.brarovik.flo.shape2.TransformShape imageShape;
	com.brarovik.flo.shape2.CapsuleShape capsuleShape;
	com.brarovik.flo.shape2.ArrowShape arrowShape;
	Annotation textTool;
	com.brarovik.flo.fill.FillTool fillTool;

	Matrix imageMatrix;
	float[] matrixValues;

	Bitmap bitmap;
	Canvas canvas;

	Paint fillPaint;

	Object currentObject = null;

	//1 when a handle was hit on touch down, 0 otherwise
	int hitState;
	double dragDistance;
	int snapToPoints;
	int handleIndex;

	float lastTouchX;
	float lastTouchY;

	ArrayList<BoundsPair> edgePairs;

	boolean pendingSave = false;

	/**
	 * One horizontal run of matching pixels. In bounds, top and bottom are both the row, and left
	 * and right are inclusive pixel columns.
	 */
	class BoundsPair
	{
		Rect bounds;//span of matching pixels in one row
		Rect bounds2;//parent span, null for the seed span
		int index;//row step from the parent span

		public boolean extendsLeft()
		{
			// True only when the child reaches at least two columns past the parent's left end, so
			// the back scan range ending at bounds2.left - 2 is never empty. The right side works
			// the same way. Call this only on child spans, because bounds2 is null on the seed
			// span.
			return bounds.left < bounds2.left - 1;
		}
		public boolean extendsRight()
		{
			return bounds.right > bounds2.right + 1;
		}
	}

	String currentToolName;

	/**
	 * Scanline fill that starts from the maximal run of oldColor through point. Each queued span
	 * is drawn with fillPaint and passed to fillTool. The color argument is only passed on to
	 * enqueueSpans. Any exception is printed and the fill stops partway.
	 */
	public void floodFill(Point point, int oldColor, int color)
	{
		try
		{
			edgePairs = new ArrayList<BoundsPair>();

			BoundsPair pair = new BoundsPair();
			pair.bounds = new Rect();

			int left = point.x;
			int right = point.x;
			int y = point.y;

			while(left - 1 >= 0)
			{
				if(bitmap.getPixel(left - 1, y) != oldColor) break;
				else left--;
			}

			while(right + 1 < bitmap.getWidth())
			{
				if(bitmap.getPixel(right + 1, y) != oldColor) break;
				else right++;
			}

			pair.bounds.set(left, y, right, y);
			edgePairs.add(pair);

			while(edgePairs.size() > 0)
			{
				for(int i = 0 ; i < edgePairs.size() ; i++)
				{
					// right + 1 because bounds.right is the last matching pixel and is inclusive.
					// The half pixel puts the line on the centre of the pixel row.
					canvas.drawLine(edgePairs.get(i).bounds.left, edgePairs.get(i).bounds.top + 0.5f, edgePairs.get(i).bounds.right + 1, edgePairs.get(i).bounds.top + 0.5f, fillPaint);

					fillTool.addLine(edgePairs.get(i).bounds);

					//seed span: scan the rows above and below
					if(edgePairs.get(i).bounds2 == null)
					{
						// The seed row has no parent, so both neighbouring rows are scanned over
						// the seed's width with steps -1 and 1.
						if(edgePairs.get(i).bounds.top - 1 >= 0)
							enqueueSpans(new Rect(edgePairs.get(i).bounds.left, edgePairs.get(i).bounds.top - 1, edgePairs.get(i).bounds.right, edgePairs.get(i).bounds.top - 1), edgePairs.get(i).bounds, -1, oldColor, color);

						if(edgePairs.get(i).bounds.top + 1 < bitmap.getHeight())
							enqueueSpans(new Rect(edgePairs.get(i).bounds.left, edgePairs.get(i).bounds.top + 1, edgePairs.get(i).bounds.right, edgePairs.get(i).bounds.top + 1), edgePairs.get(i).bounds, 1, oldColor, color);
					}
					//child span: go on in its direction, and back where it reaches past its parent
					else
					{
						// A child keeps going in its own direction over its whole width. The row
						// behind it is its parent's row, and only the parts past the parent are
						// rescanned there.
						if((edgePairs.get(i).bounds.top + edgePairs.get(i).index >= 0) && (edgePairs.get(i).bounds.top + edgePairs.get(i).index < bitmap.getHeight()))
							enqueueSpans(new Rect(edgePairs.get(i).bounds.left, edgePairs.get(i).bounds.top + edgePairs.get(i).index, edgePairs.get(i).bounds.right, edgePairs.get(i).bounds.top + edgePairs.get(i).index), edgePairs.get(i).bounds, edgePairs.get(i).index, oldColor, color);

						// Example: parent 10..20 and child 5..22 give a back scan of the parent
						// row over 5..8 and 22..22. Columns 9 and 21 sit just outside the parent
						// span, so they were already found not to match and are skipped.
						if((edgePairs.get(i).bounds.top - edgePairs.get(i).index >= 0) && (edgePairs.get(i).bounds.top - edgePairs.get(i).index < bitmap.getHeight()))
						{
							//left(past the parent)
							if(edgePairs.get(i).extendsLeft())
								enqueueSpans(new Rect(edgePairs.get(i).bounds.left, edgePairs.get(i).bounds.top - edgePairs.get(i).index, edgePairs.get(i).bounds2.left - 2, edgePairs.get(i).bounds.top - edgePairs.get(i).index), edgePairs.get(i).bounds, -edgePairs.get(i).index, oldColor, color);

							//right(past the parent)
							if(edgePairs.get(i).extendsRight())
								enqueueSpans(new Rect(edgePairs.get(i).bounds2.right + 2, edgePairs.get(i).bounds.top - edgePairs.get(i).index, edgePairs.get(i).bounds.right, edgePairs.get(i).bounds.top - edgePairs.get(i).index), edgePairs.get(i).bounds, -edgePairs.get(i).index, oldColor, color);
						}
					}

					// Spans queued during this pass, and any shifted past by this removal, are
					// handled on a later pass. The outer while runs until the list is empty.
					edgePairs.remove(i);
				}
			}
		}
		catch(Exception e)
		{
			// Errors are printed and swallowed, so a failed touch leaves the fields set so far
			// unchanged.
			e.printStackTrace();
		}
	}

	/**
	 * Queues every maximal run of oldColor in row bounds.top that starts inside
	 * bounds.left..bounds.right. Each run gets permittedBounds as its parent and index as its row
	 * step.
	 */
	public void enqueueSpans(Rect bounds, Rect permittedBounds, int index, int oldColor, int color)
	{
		try
		{
			int left;
			int right;

			int x;
			for(x = bounds.left ; x <= bounds.right ; x++)
			{
				if(bitmap.getPixel(x, bounds.top) == oldColor)
				{
					BoundsPair pair = new BoundsPair();
					pair.bounds = new Rect();

					left = x;
					right = x;

					// Only the first scan column can have matching pixels to its left. Further
					// right, pixel x - 1 has already been tested and did not match.
					if(x == bounds.left)//span may go on left of the scan range
					{
						while(left - 1 >= 0)
						{
							if(bitmap.getPixel(left - 1, bounds.top) != oldColor) break;
							else left--;
						}
					}

					// A run may reach right beyond the scan range, up to the bitmap edge, so every
					// queued span is maximal on both sides.
					while(right + 1 < bitmap.getWidth())
					{
						if(bitmap.getPixel(right + 1, bounds.top) != oldColor) break;
						else right++;
					}

					pair.bounds.set(left, bounds.top, right, bounds.top);
					pair.bounds2 = permittedBounds;
					pair.index = index;

					edgePairs.add(pair);

					// The loop's x++ then resumes at right + 1, which is already known not to
					// match or to be off the bitmap, so no pixel starts two spans.
					x = right;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void onTouchDown(MotionEvent event, float xx, float yy)
	{
		try
		{
			int toolIndex = -1;

			// Starts above any real distance, so the first contained handle always wins. After
			// that only a strictly closer handle replaces it.
			double minDistance = Integer.MAX_VALUE;

			// This call runs before any hit testing and always passes textTool, whichever object
			// is current.
			if((currentObject != null) && !(currentObject instanceof Annotation))
			{
				listener.onShapeSelected(textTool);
			}

			float x, y;
			imageMatrix.getValues(matrixValues);
			// Turns view coordinates into bitmap coordinates using only scale and translation, so
			// any skew or rotation in the matrix is ignored. Example: scale 2 and translation 100
			// map a touch at 300 to 100.
			x = (xx - matrixValues[2]) / matrixValues[0];
			y = (yy - matrixValues[5]) / matrixValues[4];

			this.dragDistance = 0;

			// Every touch down marks a save as pending, even when nothing is hit.
			pendingSave = true;

			hitState = 0;

			// Hit testing only runs while an object is selected and a tool name is set. An unknown
			// name leaves toolIndex at -1, which tests nothing.
			if((currentObject != null) && (currentToolName != null))
			{
				switch(currentToolName)
				{
					case "drawbox": toolIndex = 0; break;
					case "drawcircle": toolIndex = 1; break;
					case "drawline": toolIndex = 2; break;
					case "triangle": toolIndex = 3; break;
					case "rhombus": toolIndex = 4; break;
					case "capsule": toolIndex = 5; break;
					case "regularpolygon": toolIndex = 6; break;
					case "star": toolIndex = 7; break;
					case "cloud": toolIndex = 8; break;
					case "flowarrow": toolIndex = 9; break;
					case "drawpolygon": toolIndex = 10; break;
					case "arrow": toolIndex = 11; break;
					case "text": toolIndex = 12; break;
					case "insertimage": toolIndex = 13; break;
					default: break;
				}

				switch(toolIndex)
				{
					case 0://box
						if(boxShape != null)
						{
							for(int i = 0 ; i < boxShape.handles.length ; i++)
							{
								if(boxShape.handles[i].contains(x, y))
								{
									double dist = boxShape.handles[i].distanceTo(x, y);

									if(dist < minDistance)
									{
										minDistance = dist;

										hitState = 1;

										handleIndex = i;
										activePointer = event.getActionIndex();
									}
								}
							}

							if(hitState == 0)
							{
								// The drag start keeps the raw view coordinates xx and yy, unlike
								// the bitmap coordinates used for hit testing.
								cornerOffsets[0] = xx;
								cornerOffsets[1] = yy;

								activePointer = event.getActionIndex();
							}
						}

					break;

					case 1://circle
						if(circleShape != null)
						{
							// A border hit does not lower minDistance, so any handle that contains
							// the point still replaces it in the loop below.
							if(circleShape.isNearBorder(x, y))
							{
								hitState = 1;

								handleIndex = 4;

								circleShape.anchor.set(x, y);
								activePointer = event.getActionIndex();
							}

							for(int i = 0 ; i < circleShape.handles.length ; i++)
							{
								if(circleShape.handles[i].contains(x, y))
								{
									double dist = circleShape.handles[i].distanceTo(x, y);

									if(dist < minDistance)
									{
										minDistance = dist;

										hitState = 1;

										handleIndex = i;

										activePointer = event.getActionIndex();
									}
								}
							}

							// A circle with no radius yet is always taken as a border drag from
							// the touch point. This check runs after the handle loop so it
							// overrides any handle hit.
							if((circleShape.radiusX == 0) && (circleShape.radiusY == 0))
							{
								hitState = 1;

								handleIndex = 4;

								circleShape.anchor.set(x, y);
								activePointer = event.getActionIndex();
							}

							if(hitState == 0)
							{
								cornerOffsets[0] = xx;
								cornerOffsets[1] = yy;

								activePointer = event.getActionIndex();
							}
						}

					break;

					case 2://line
						if(lineShape != null)
						{
							int i;
							double dist;

							com.brarovik.flo.shape2.EditableLine testLine = (com.brarovik.flo.shape2.EditableLine)currentObject;

							if(testLine.state == 0)
							{
								//no segment selected: test the two endpoints
								for(i = 0 ; i < 2 ; i++)
								{
									if(lineShape.isNearHandle(i, x, y))
									{
										// A temporary point is used only to measure the distance
										// to the endpoint. Its size of 5 does not affect the
										// distance.
										com.brarovik.flo.shape2.ControlPoint testPoint = new com.brarovik.flo.shape2.ControlPoint(lineShape.endpoints[i].x, lineShape.endpoints[i].y, 5, null);

										dist = testPoint.distanceTo(x, y);
										if(dist < minDistance)
										{
											minDistance = dist;

											hitState = 1;
											handleIndex = i;

											activePointer = event.getActionIndex();
										}
									}
								}
							}
							else if((testLine.state > 0) && (testLine.state <= lineShape.segments.size()))//"state" here is which segment is current so we'll refer to the one only
							{
								//current line snapping
								if(snapToPoints == 1)
								{
									// Segment handles are only tested when snapToPoints is 1.
									// Otherwise no handle can be hit, and every touch resets the
									// segment.
									for(i = 0 ; i < lineShape.segments.get(testLine.state - 1).handles.length ; i++)
									{
										if(lineShape.segments.get(testLine.state - 1).handles[i].contains(x, y))
										{
											dist = lineShape.segments.get(testLine.state - 1).handles[i].distanceTo(x, y);

											if(dist < minDistance)
											{
												minDistance = dist;

												hitState = 1;
												handleIndex = i;
												activePointer = event.getActionIndex();
											}
										}
									}
								}

								// Handle 0 of a mode 4 segment does not count as a hit. The touch
								// then falls through to resetting the segment and to the drag
								// start below.
								if((lineShape.segments.get(testLine.state - 1).mode == 4) && (handleIndex == 0))
								{
									hitState = 0;
									handleIndex = -1;
									activePointer = -1;
								}

								if(hitState == 0)
								{
									//no handle hit: reset the segment to the line's endpoints
									lineShape.segments.get(testLine.state - 1).setEndpoints(lineShape.endpoints[0], lineShape.endpoints[1]);
								}

							}

							if(hitState == 0)
							{
								cornerOffsets[0] = xx;
								cornerOffsets[1] = yy;

								activePointer = event.getActionIndex();
							}
						}

					break;

					case 3://triangle - like box
						if(triangleShape != null)
						{
							for(int i = 0 ; i < triangleShape.vertices.length ; i++)
							{
								if(triangleShape.vertices[i].contains(x, y))
								{
									double dist = triangleShape.vertices[i].distanceTo(x, y);

									if(dist < minDistance)
									{
										minDistance = dist;

										hitState = 1;

										handleIndex = i;
										activePointer = event.getActionIndex();
									}
								}
							}

							if(hitState == 0)
							{
								cornerOffsets[0] = xx;
								cornerOffsets[1] = yy;

								activePointer = event.getActionIndex();
							}
						}

					break;

					case 4://rhombus
						if(rhombusShape != null)
						{
							for(int i = 0 ; i < rhombusShape.handles.length ; i++)
							{
								if(rhombusShape.handles[i].contains(x, y))
								{
									double dist = rhombusShape.handles[i].distanceTo(x, y);

									if(dist < minDistance)
									{
										minDistance = dist;

										hitState = 1;

										handleIndex = i;
										activePointer = event.getActionIndex();
									}
								}
							}

							if(hitState == 0)
							{
								cornerOffsets[0] = xx;
								cornerOffsets[1] = yy;

								activePointer = event.getActionIndex();
							}
						}

					break;

					case 5://capsule
						if(capsuleShape != null)
						{
							for(int i = 0 ; i < capsuleShape.handles.length ; i++)
							{
								if(capsuleShape.handles[i].contains(x, y))
								{
									double dist = capsuleShape.handles[i].distanceTo(x, y);

									if(dist < minDistance)
									{
										minDistance = dist;

										hitState = 1;

										handleIndex = i;
										activePointer = event.getActionIndex();
									}
								}
							}

							if(hitState == 0)
							{
								cornerOffsets[0] = xx;
								cornerOffsets[1] = yy;

								activePointer = event.getActionIndex();
							}
						}

					break;

					case 6://regular polygon
						if(polygonTool != null)
						{
							for(int i = 0 ; i < polygonTool.handles.size() ; i++)
							{
								if(polygonTool.handles.get(i).contains(x, y))
								{
									double dist = polygonTool.handles.get(i).distanceTo(x, y);

									if(dist < minDistance)
									{
										minDistance = dist;

										hitState = 1;
										handleIndex = i;
										activePointer = event.getActionIndex();
									}
								}
							}

							if(hitState == 0)
							{
								cornerOffsets[0] = xx;
								cornerOffsets[1] = yy;

								activePointer = event.getActionIndex();
							}
						}

					break;

					case 7://star
						if(starShape != null)
						{
							for(int i = 0 ; i < starShape.points.size() ; i++)
							{
								if(starShape.points.get(i).contains(x, y))
								{
									double dist = starShape.points.get(i).distanceTo(x, y);

									if(dist < minDistance)
									{
										minDistance = dist;

										hitState = 1;
										handleIndex = i;
										activePointer = event.getActionIndex();
									}
								}
							}

							if(hitState == 0)
							{
								cornerOffsets[0] = xx;
								cornerOffsets[1] = yy;

								activePointer = event.getActionIndex();
							}
						}

					break;

					case 8://cloud
						// A hidden cloud gets no hit test and no drag start, so activePointer
						// keeps its earlier value.
						if((cloudShape != null) && (!cloudShape.hidden))
						{
							for(int i = 0 ; i < cloudShape.handles.length ; i++)
							{
								if(cloudShape.handles[i].contains(x, y))
								{
									double dist = cloudShape.handles[i].distanceTo(x, y);

									if(dist < minDistance)
									{
										minDistance = dist;

										hitState = 1;
										handleIndex = i;
										activePointer = event.getActionIndex();
									}
								}
							}

							if(hitState == 0)
							{
								cornerOffsets[0] = xx;
								cornerOffsets[1] = yy;

								activePointer = event.getActionIndex();
							}
						}

					break;

					case 9://flow arrow
						if(flowArrowShape != null)
						{
							for(int i = 0 ; i < flowArrowShape.handles.length ; i++)
							{
								if(flowArrowShape.handles[i].contains(x, y))
								{
									double dist = flowArrowShape.handles[i].distanceTo(x, y);

									if(dist < minDistance)
									{
										minDistance = dist;

										hitState = 1;
										handleIndex = i;
										activePointer = event.getActionIndex();
									}
								}
							}

							if(hitState == 0)
							{
								cornerOffsets[0] = xx;
								cornerOffsets[1] = yy;

								activePointer = event.getActionIndex();
							}
						}

					break;

					case 10://free polygon
						if(polygonShape != null)
						{
							int i;
							double dist;

							com.brarovik.flo.shape2.CurvePath testPolygon = (com.brarovik.flo.shape2.CurvePath)currentObject;

							if(testPolygon.offset == 0)
							{
								//no segment selected: test the polygon's points
								for(i = 0 ; i < polygonShape.points.size() ; i++)
								{
									if(polygonShape.points.get(i).contains(x, y))
									{
										dist = polygonShape.points.get(i).distanceTo(x, y);

										if(dist < minDistance)
										{
											minDistance = dist;

											hitState = 1;

											handleIndex = i;
											activePointer = event.getActionIndex();
										}
									}
								}

							}
							else if((testPolygon.offset > 0) && (testPolygon.offset <= polygonShape.segments.size()))
							{
								//current line snapping
								if(snapToPoints == 1)
								{
									for(i = 0 ; i < polygonShape.segments.get(testPolygon.offset - 1).handles.length ; i++)
									{
										if(polygonShape.segments.get(testPolygon.offset - 1).handles[i].contains(x, y))
										{
											dist = polygonShape.segments.get(testPolygon.offset - 1).handles[i].distanceTo(x, y);

											if(dist < minDistance)
											{
												minDistance = dist;

												hitState = 1;
												handleIndex = i;
												activePointer = event.getActionIndex();
											}
										}
									}
								}

								if((polygonShape.segments.get(testPolygon.offset - 1).mode == 4) && (handleIndex == 0))
								{
									hitState = 0;
									handleIndex = -1;
									activePointer = -1;
								}

								if(hitState == 0)
								{
									//no handle hit: reset the segment to its two polygon points
									int newTarget = polygonShape.segmentStarts.get(testPolygon.offset - 1);

									PointF startDraw = new PointF(polygonShape.points.get(newTarget).centerX, polygonShape.points.get(newTarget).centerY);
									// The modulo wraps the last segment back to point 0. Example:
									// with 5 points, the segment starting at point 4 ends at point
									// 0.
									PointF endDraw = new PointF(polygonShape.points.get((newTarget + 1) % polygonShape.points.size()).centerX, polygonShape.points.get((newTarget + 1) % polygonShape.points.size()).centerY);

									polygonShape.segments.get(testPolygon.offset - 1).setEndpoints(startDraw, endDraw);
								}
							}

							if(hitState == 0)
							{
								cornerOffsets[0] = xx;
								cornerOffsets[1] = yy;

								activePointer = event.getActionIndex();
							}
						}

					break;

					case 11://arrow
						if(arrowShape != null)
						{
							for(int i = 0 ; i < arrowShape.handles.length ; i++)
							{
								if(arrowShape.handles[i].contains(x, y))
								{
									double dist = arrowShape.handles[i].distanceTo(x, y);

									if(dist < minDistance)
									{
										minDistance = dist;

										hitState = 1;
										handleIndex = i;
										activePointer = event.getActionIndex();
									}
								}
							}

							if(hitState == 0)
							{
								cornerOffsets[0] = xx;
								cornerOffsets[1] = yy;

								activePointer = event.getActionIndex();
							}
						}

					break;

					case 12://text
						if(textTool != null)
						{
							if(textTool.hitsHandle(x, y))
							{
								hitState = 0;
							}

							for(int i = 0 ; i < textTool.handles.length ; i++)
							{
								if(textTool.handles[i].contains(x, y))
								{
									double dist = textTool.handles[i].distanceTo(x, y);

									if(dist < minDistance)
									{
										minDistance = dist;

										hitState = 1;
										handleIndex = i;
										activePointer = event.getActionIndex();
									}
								}
							}

							if(hitState == 0)
							{
								cornerOffsets[0] = xx;
								cornerOffsets[1] = yy;

								activePointer = event.getActionIndex();
							}
						}

					break;

					case 13://image
						if(imageShape != null)
						{
							for(int i = 0 ; i < imageShape.handles.length ; i++)
							{
								if(imageShape.handles[i].contains(x, y))
								{
									double dist = imageShape.handles[i].distanceTo(x, y);

									if(dist < minDistance)
									{
										minDistance = dist;

										hitState = 1;
										handleIndex = i;
										activePointer = event.getActionIndex();
									}
								}
							}

							if(hitState == 0)
							{
								cornerOffsets[0] = xx;
								cornerOffsets[1] = yy;

								activePointer = event.getActionIndex();
							}
						}

					break;

					default:
					break;
				}
			}
			// Recorded in view coordinates for every touch, including touches where no tool is
			// active.
			lastTouchX = xx;
			lastTouchY = yy;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void setListener(OverlayListener listener)
	{
		this.listener = listener;
	}

	public interface OverlayListener
	{
		public void clearSelection();
		public void onItemAdded(int index);
		public void onShapeSelected(Annotation shape);
		public void onModeChanged(EditTool mode);
		public void onModeEntered(EditTool mode);
		public void onModeExited(EditTool mode);
		public int hitTest(float x, float y);
		public void focusPoint(float x, float y, boolean add);
		public void onSizeChange(int width, int height);
		public void onActionAt(int action, float x, float y);
		public void onPropertyChanged(String prop, Object object);
		public void onFillChanged(int fill);
		public void editText(Annotation annotation, int state);
		public void onPropertySet(String prop, Object object);
	}
}
