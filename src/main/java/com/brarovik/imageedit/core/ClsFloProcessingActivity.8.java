package com.brarovik.imageedit.core;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.brarovik.flo.R;
import com.brarovik.flo.imageedit.CropEffect;
import com.brarovik.flo.imageedit.ResizeEffect;
import com.brarovik.flo.imageviewer.GridMetrics;
import com.brarovik.flo.imageviewer.ImageItem;
import com.brarovik.flo.imageviewer.ImagePanel;
import com.brarovik.flo.imageviewer.ItemStyle;
import com.brarovik.flo.shape2.Annotation;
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
import com.brarovik.flo.shape2.TriangleShape;
import com.brarovik.flo.util.AppHelper;
import com.brarovik.flo.shape2.ControlPoint;
import java.io.IOException;
import java.util.ArrayList;

public class ClsFloProcessingActivity extends FragmentActivity implements OverlayView.OverlayListener, ZoomImageView.ZoomCallback, CanvasSizeDialog.OnCanvasSizeListener, ImagePanel.OnItemSelectedListener {
	ZoomImageView zoomView;
	ImagePanel featureGrid, imageEditor, sub1FeatureGrid;
	View headerView, bottomPanel, sidePanel;
	String artName, artTitle, allowedTools = "text,draw,insertimage", defaultOptions = "withtext=1,imagemultiplier=1.0", artDirectory;
	Bitmap currentBitmap;
	ProgressDialog progressDialog;
	LinearLayout arrowPanel;
	ArrayList<LayerItem> items;
	int actionCounter = 0, boundaryIndex, selectedIndex = -1;
	EditTool currentMode;
	boolean snapEnabled, dirty;
	OverlayView overlayView;
	
	public void renderNextStep() {
		try {
			//A resize, or a crop with ratio 1, that follows an unchanged resize or crop only moves the index on
			if (boundaryIndex > 3 && (items.get(boundaryIndex).layerName.equals("resize") || (items.get(boundaryIndex).layerName.equals("crop") && ((CropEffect) items.get(boundaryIndex).content).cropRatio == 1)) && (items.get(boundaryIndex - 1).layerName.equals("resize") && !((ResizeEffect) items.get(boundaryIndex - 1).content).keepAspect || 
					(items.get(boundaryIndex - 1).layerName.equals("crop") && ((CropEffect) items.get(boundaryIndex - 1).content).cropRatio == 1 && !((CropEffect) items.get(boundaryIndex - 1).content).changed))) {
				refreshPreview(boundaryIndex + 1);
				boundaryIndex++;
				updateObjectsEntry();
			} else {
				zoomView.setImageBitmap(null);//Clear the display
				int steps;
				//Take the following steps up to the next one with a non-zero blend mode and apply them at once
				for (steps = (boundaryIndex < items.size()) ? 1 : 0; boundaryIndex + steps < items.size() && items.get(boundaryIndex + steps).blendMode == 0; steps++) {}
				currentBitmap = new EditReplayer().applyEdits(boundaryIndex, boundaryIndex + steps, items, currentBitmap, overlayView, this);
				
				zoomView.setState(currentBitmap);
				zoomView.zoomMatrix.getValues(zoomView.matrixValues);
				onViewportChanged(currentBitmap.getWidth(), currentBitmap.getHeight(), zoomView.matrixValues[0]);				
				if (overlayView.currentTool.ordinal() > EditTool.RESIZE.ordinal()) {
					overlayView.setBitmap(currentBitmap);
				} else {
					overlayView.baseBitmap = null;
				}
				overlayView.invalidate();
				boundaryIndex += steps;
				updateObjectsEntry();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void onRenderComplete() {
		
	}
	
	public void showProgress() {//For Art opening
		try {
			progressDialog.setCancelable(false);
			progressDialog.setMessage("loading your Art...");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setProgress(0);
			progressDialog.setMax(100);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void hideProgress() {
		try {
			progressDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public int hitTest(float x, float y) {
		int index = -1;
		try {
			index = zoomView.findShapeAt(x, y, items, boundaryIndex, 0, -1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return index;
	}
	
	public int loadArt(String name) {
		int savedType = 1;
		try {
			items = (ArrayList<LayerItem>) new ObjectFileStore().readObjectFromFile(artDirectory + "/" + name + ".art");
			String props = (String) items.get(0).content;
			savedType = Integer.parseInt(props.substring(0, props.indexOf(',')));
			//The stored leading value is always replaced by 5
			props = String.valueOf(5) + props.substring(props.indexOf(','));
			items.get(0).setContent(props);
			artName = (String) items.get(1).content;
			String[] artProps = ((String) items.get(2).content).split(",");
			actionCounter = Integer.parseInt(artProps[0]);
			boundaryIndex = Integer.parseInt(artProps[1]);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return savedType;
	}
	
	public Bitmap rotateBitmap(int rotateIndex, Bitmap bm, boolean recyclePrev) {
		Bitmap rotatedBit = null;
		try {
			Matrix mtx = new Matrix();
			mtx.postRotate(rotateIndex);
			try {
				rotatedBit = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mtx, true);
			} catch (OutOfMemoryError ex) {
				System.gc();
				if (recyclePrev) {
					bm.recycle();
					bm = null;
				}
				return bm;
			}
			if (rotatedBit != bm) {
				bm.recycle();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rotatedBit;
	}
	
	public View createGrid(ArrayList<ImageItem> items, String param) {
		int thumbSize = new AppHelper().getThumbSize(getApplicationContext()), fontSize = new AppHelper().getFontSize(getApplicationContext()), radiusSize = new AppHelper().getCornerRadius(getApplicationContext());
		int hSpace = (int) getResources().getDimension(R.dimen.featuresVp_grid_hor_spacing), vSpace = (int) getResources().getDimension(R.dimen.featuresVp_grid_ver_spacing);
		int dp5Space = (int) getResources().getDimension(R.dimen.menu_grid_padding);
		ItemStyle gridStyle = new ItemStyle(2, 
				R.drawable.sel_border, R.color.selbordercolor, R.color.textcolor, 0, thumbSize, thumbSize, fontSize, radiusSize);
		GridMetrics gridMetrics = new GridMetrics(thumbSize, vSpace, hSpace, R.color.whitecolor, dp5Space);
		switch (param) {
			case "Feature":
				try {
					featureGrid = new ImagePanel(getApplicationContext(), items, gridMetrics, gridStyle);
					featureGrid.setOnItemSelectedListener(this);
					return featureGrid.createView();
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
				break;
			case "SubFeature":
				try {
					imageEditor = new ImagePanel(getApplicationContext(), items, gridMetrics, gridStyle);
					imageEditor.setOnItemSelectedListener(this);
					return imageEditor.createView();
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
				break;
			case "Function":
				try {
					featureGrid = new ImagePanel(getApplicationContext(), items, gridMetrics, gridStyle);
					featureGrid.setOnItemSelectedListener(this);
					return featureGrid.createView();
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
				break;
			case "Sub1Feature":
				try {
					sub1FeatureGrid = new ImagePanel(getApplicationContext(), items, gridMetrics, gridStyle);
					sub1FeatureGrid.setOnItemSelectedListener(this);
					return sub1FeatureGrid.createView();
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
				break;
		}
		return null;
	}
	
	public Annotation getToolShape(EditTool tool) {
		try {
			switch (tool) {
				case BOX:
					if (overlayView.boxTool != null) {
						return overlayView.boxTool.shape;
					}
					break;
				case OVAL:
					if (overlayView.ovalTool != null) {
						return overlayView.ovalTool.shape;
					}
					break;
				case TRIANGLE:
					if (overlayView.triangleTool != null) {
						return overlayView.triangleTool.shape;
					}
					break;
				case RHOMBUS:
					if (overlayView.rhombusTool != null) {
						return overlayView.rhombusTool.shape;
					}
					break;
				case CAPSULE:
					if (overlayView.capsuleTool != null) {
						return overlayView.capsuleTool.shape;
					}
					break;
				case REGULARPOLYGON:
					if (overlayView.regularPolygonTool != null) {
						return overlayView.regularPolygonTool.shape;
					}
					break;
				case STAR:
					if (overlayView.starTool != null) {
						return overlayView.starTool.shape;
					}
					break;
				case CLOUD:
					if (overlayView.cloudTool != null) {
						return overlayView.cloudTool.shape;
					}
					break;
				case FLOWARROW:
					if (overlayView.flowArrowTool != null) {
						return overlayView.flowArrowTool.shape;
					}
					break;
				case ZOOMSELECT:
					if (selectedIndex != -1 && items.get(selectedIndex).layerName.equals("text")) {
						return (Annotation) items.get(selectedIndex).content;
					}
					break;
				case TEXT:
					return overlayView.textShape;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public void onActionAt(int index, float x, float y) {
		
	}

	@Override
	public void onZoomChanged(float scale) {
		try {
			overlayView.setScale(scale);
			if (currentMode != EditTool.RESIZE && overlayView.currentTool != EditTool.CROP) {
				overlayView.setMatrix(zoomView.zoomMatrix);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	@Override
	public void focusPoint(float x, float y, boolean timedMovement) {	
		try {
			if (timedMovement) {			
				if (snapEnabled) {
					zoomView.zoomMatrix.getValues(zoomView.matrixValues);
					//timedMovement only triggers searching and marking of shape handles
					//Mark shape in normal view perspective
					int a = zoomView.findShapeAt((zoomView.matrixValues[0] * x) + zoomView.matrixValues[2], (zoomView.matrixValues[4] * y) + zoomView.matrixValues[5], items, boundaryIndex, 1, selectedIndex);
					int touchRegion = -1;
					ArrayList<ControlPoint> points = null;
					if (a != -1) {
						switch (items.get(a).layerName) {
							case "drawbox":
								RotatableShape box = ((RotatableShape) items.get(a).content);
								points = box.getHandles();
								touchRegion = box.findHandle(points, x, y);
								break;
							case "drawcircle":
								EllipseShape oval = ((EllipseShape) items.get(a).content);
								points = oval.getHandles();
								touchRegion = oval.findHandle(points, x, y);
								break;
							case "drawline":
								EditableLine line = ((EditableLine) items.get(a).content);
								points = line.getHandles();
								touchRegion = line.findHandle(points, x, y);
								break;
							case "triangle":
								TriangleShape triangle = ((TriangleShape) items.get(a).content);
								points = triangle.getHandles();
								touchRegion = triangle.findHandle(points, x, y);
								break;
							case "rhombus":
								QuadShape rhombus = ((QuadShape) items.get(a).content);
								points = rhombus.getHandles();
								touchRegion = rhombus.findHandle(points, x, y);
								break;
							case "capsule":
								CapsuleShape capsule = ((CapsuleShape) items.get(a).content);
								points = capsule.getHandles();
								touchRegion = capsule.findHandle(points, x, y);
								break;	
							case "regularpolygon":
								RegularPolygonShape polygon = ((RegularPolygonShape) items.get(a).content);
								points = polygon.getHandles();
								touchRegion = polygon.findHandle(points, x, y);
								break;
							case "star":
								StarShape star = ((StarShape) items.get(a).content);
								points = star.getHandles();
								touchRegion = star.findHandle(points, x, y);
								break;	
							case "cloud":
								CloudShape cloud = ((CloudShape) items.get(a).content);
								points = cloud.getHandles();
								touchRegion = cloud.findHandle(points, x, y);
								break;
							case "flowarrow":
								FlowArrowShape flowarrow = ((FlowArrowShape) items.get(a).content);
								points = flowarrow.getHandles();
								touchRegion = flowarrow.findHandle(points, x, y);
								break;	
							case "drawpolygon":
								CurvePath path = ((CurvePath) items.get(a).content);
								points = path.copyRenderedPoints();
								touchRegion = path.findHandle(points, x, y);
								break;
							case "point":
								SelectionRect selRect = ((SelectionRect) items.get(a).content);
								points = selRect.createHandles();
								touchRegion = selRect.findHandle(points, x, y);
								break;	
						}
						if (points != null && touchRegion != -1) {
							overlayView.setShapeList(items.get(a).layerType, points, touchRegion);
							overlayView.invalidate();
						}
					} else {
						overlayView.setShapeList(-1, null, -1);
						overlayView.invalidate();
					}
				} else {
					overlayView.setShapeList(-1, null, -1);
					overlayView.invalidate();
				}
			} else {
				overlayView.setShapeList(-1, null, -1);
				overlayView.invalidate();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSizeChange(int width, int height) {
		
	}

	@Override
	public void onViewportChanged(int w, int h, float scale) {
		
	}
}
