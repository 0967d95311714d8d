package com.brarovik.imageedit.core;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brarovik.flo.imageedit.CropEffect;
import com.brarovik.flo.imageedit.ResizeEffect;
import com.brarovik.flo.imageviewer.ImageItem;
import com.brarovik.flo.item.ItemAdapter;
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
import com.brarovik.flo.shape2.StarShape;
import com.brarovik.flo.shape2.TriangleShape;
import java.util.ArrayList;

public class ClsFloProcessingActivity extends android.support.v4.a.k implements OverlayView.OverlayListener, ZoomImageView.ZoomListener, ToolPanel.ToolListener, ItemAdapter.OnItemSelectedListener {
	RelativeLayout container;
	View headerView, bottomPanel, sidePanel;
	ImageView backButton, applyButton, deleteButton, centerButton, undoButton, redoButton;
	LinearLayout arrowPanel, bottomBar;
	ZoomImageView zoomView;
	OverlayView overlayView;

	float baseScale;
	ArrayList<ActionRecord> items;
	Bitmap originalBitmap, currentBitmap;
	String currentFeature, subFeatureKey = "SubFeature", cachedPath;
	DrawMode currentMode;
	/**
	 * selectedIndex -1 means no entry is selected. currentStep 0 is the only step in which a new
	 * shape can be chosen.
	 */
	int boundaryIndex, actionCounter = 0, selectedIndex = -1, currentStep = 0, withText;
	boolean dirty;
	ArrayList<ImageItem> arrowOptions;

	boolean isLocked = false;

	/**
	 * An unlisted feature leaves the button visible with whatever icon it had before.
	 */
	private void setFeatureIcon(String feature) {
		centerButton.setVisibility(View.VISIBLE);
		switch (feature) {
			case "Color":
				centerButton.setImageResource(com.brarovik.flo.R.mipmap.color);
				break;
			case "Color Fill":
				centerButton.setImageResource(com.brarovik.flo.R.mipmap.colorfill);
				break;
			case "Line Width":
				centerButton.setImageResource(com.brarovik.flo.R.mipmap.linewidth);
				break;
			case "Line Style":
				centerButton.setImageResource(com.brarovik.flo.R.mipmap.linestyle);
				break;
			case "Shape Style":
				centerButton.setImageResource(com.brarovik.flo.R.mipmap.shapestyle);
				break;
			case "Shape Type":
				centerButton.setImageResource(com.brarovik.flo.R.mipmap.shapetype);
				break;
			case "Text Font":
				centerButton.setImageResource(com.brarovik.flo.R.mipmap.textfont);
				break;
			case "Text Size":
				centerButton.setImageResource(com.brarovik.flo.R.mipmap.textsize);
				break;
			case "Text Style":
				centerButton.setImageResource(com.brarovik.flo.R.mipmap.textstyle);
				break;
			case "Arrow":
				centerButton.setImageResource(com.brarovik.flo.R.mipmap.arrow1);
				break;
			case "Flip Arrow":
				centerButton.setImageResource(com.brarovik.flo.R.mipmap.fliparrow);
				break;
			case "Ortho":
				centerButton.setImageResource(com.brarovik.flo.R.mipmap.ortho);
				break;
			case "Snap":
				centerButton.setImageResource(com.brarovik.flo.R.mipmap.snap);
				break;
		}
	}

	private void applyShapeStyle(ImageItem item) {
		// Sort order is zero-based and the value passed is one-based: order 0 is sent as 1.
		int position = item.getSortOrder();
		try {
			if (overlayView.currentTool == DrawMode.ZOOMSELECT) {
				// In ZOOMSELECT the tool is rebuilt from cachedPath. An unknown name falls back to
				// ZOOMSELECT.
				DrawMode tool = toShapeMode(cachedPath);
				overlayView.applyToolStyle(
						tool,
						overlayView.color,
						overlayView.fillColor,
						Float.parseFloat(overlayView.getAttribute("linewidth")),
						position + 1,
						Integer.parseInt(overlayView.getAttribute("shapestyle")),
						overlayView.arrowStyle
				);
			} else {
				overlayView.applyToolStyle(
						overlayView.currentTool,
						overlayView.color,
						overlayView.fillColor,
						Float.parseFloat(overlayView.getAttribute("linewidth")),
						position + 1,
						Integer.parseInt(overlayView.getAttribute("shapestyle")),
						overlayView.arrowStyle
				);
			}
			overlayView.invalidate();
		} catch (Exception e) {
			// A non-numeric attribute ends here with no style applied and no redraw.
			e.printStackTrace();
		}
	}

	private void showArrowOptions(String feature) {
		try {
			// Stored before the option lookup, so later style calls know the shape even when no
			// arrow options exist.
			cachedPath = feature;


			arrowOptions = elementsForOption("Arrow");
			if (arrowOptions != null && arrowOptions.size() > 0) {
				currentFeature = "Arrow";
				setFeatureIcon(currentFeature);
				showSubFeaturePanel(arrowOptions);
				arrowPanel.setVisibility(View.VISIBLE);
			}


			// These buttons are shown even when the arrow panel stays hidden.
			applyButton.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void applyLineStyle(ImageItem item) {
		try {
			int position = item.getSortOrder();
			if (overlayView.currentTool == DrawMode.ZOOMSELECT) {
				DrawMode tool = toShapeMode(cachedPath);
				// A Line or Polyline edited under the Arrow feature is styled as ARROW.
				if ((cachedPath.contentEquals("Line") || cachedPath.contentEquals("Polyline")) && currentFeature.contentEquals("Arrow")) {
					tool = DrawMode.ARROW;
				} else {
					tool = toShapeMode(cachedPath);
				}
				overlayView.applyToolStyle(
						tool,
						overlayView.color, overlayView.fillColor,
						Float.parseFloat(overlayView.getAttribute("linewidth")),
						Integer.parseInt(overlayView.getAttribute("linestyle")),
						position + 1,
						overlayView.arrowStyle
				);
			} else {
				DrawMode tool;
				// Outside ZOOMSELECT the arrow substitution needs the live tool and the cached
				// name to agree.
				if (overlayView.currentTool == DrawMode.LINE && cachedPath.contentEquals("Line") && currentFeature.contentEquals("Arrow")) {
					tool = DrawMode.ARROW;
				} else if (overlayView.currentTool == DrawMode.POLYLINE && cachedPath.contentEquals("Polyline") && currentFeature.contentEquals("Arrow")) {
					tool = DrawMode.ARROW;
				} else {
					tool = overlayView.currentTool;
				}
				overlayView.applyToolStyle(
						tool,
						overlayView.color, overlayView.fillColor,
						Float.parseFloat(overlayView.getAttribute("linewidth")),
						Integer.parseInt(overlayView.getAttribute("linestyle")),
						position + 1, overlayView.arrowStyle
				);
			}
			overlayView.invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Choices take effect only when currentStep is 0. Names not listed, such as Image, are
	 * ignored.
	 */
	private void selectShapeMode(String option) {
		switch (option) {
			case "Box":
				if (currentStep == 0) selectShapeType(DrawMode.BOX);
				break;
			case "Circle":
				if (currentStep == 0) selectShapeType(DrawMode.OVAL);
				break;
			case "Line":
				if (currentStep == 0) selectShapeType(DrawMode.LINE);
				break;
			case "Arrow":
				if (currentStep == 0) selectShapeType(DrawMode.ARROW);
				break;

			case "Polyline":
				if (currentStep == 0) selectShapeType(DrawMode.POLYLINE);
				break;
			case "Triangle":
				if (currentStep == 0) selectShapeType(DrawMode.TRIANGLE);
				break;
			case "Rhombus":
				if (currentStep == 0) selectShapeType(DrawMode.RHOMBUS);
				break;
			case "Polygon":
				if (currentStep == 0) selectShapeType(DrawMode.REGULARPOLYGON);
				break;
			case "Capsule":
				if (currentStep == 0) selectShapeType(DrawMode.CAPSULE);
				break;
			case "Star":
				if (currentStep == 0) selectShapeType(DrawMode.STAR);
				break;
			case "Cloud":
				if (currentStep == 0) selectShapeType(DrawMode.CLOUD);
				break;

			case "Flow Arrow":
				if (currentStep == 0) selectShapeType(DrawMode.FLOWARROW);
				break;

			case "Text":
				if (currentStep == 0) refreshSelectionMenu();
				break;
		}
	}

	/**
	 * Maps a stored entry type to the feature name used by the menus. Unknown types give the empty
	 * string.
	 */
	private String toFeatureName(String key) {
		switch (key) {
			case "drawbox":
				return "Box";
			case "drawcircle":
				return "Circle";
			case "drawline":
				return "Line";
			case "arrow":
				return "Arrow";
			case "triangle":
				return "Triangle";
			case "rhombus":
				return "Rhombus";
			case "capsule":
				return "Capsule";
			case "regularpolygon":
				return "Polygon";
			case "star":
				return "Star";
			case "cloud":
				return "Cloud";
			case "flowarrow":
				return "Flow Arrow";
			case "drawpolygon":
				return "Polyline";
			case "text":
				return "Text";
			case "insertimage":
				return "Image";
		}
		return "";
	}

	private void applyShapeId(ImageItem item) {
		try {
			// The title must parse as an int. Otherwise the outer catch drops the change.
			int shapeId = Integer.parseInt(item.getTitle());
			try {
				if (overlayView.currentTool == DrawMode.ZOOMSELECT) {
					DrawMode tool = toShapeMode(cachedPath);
					if ((cachedPath.contentEquals("Line") || cachedPath.contentEquals("Polyline")) && currentFeature.contentEquals("Arrow")) {
						tool = DrawMode.ARROW;
					} else {
						tool = toShapeMode(cachedPath);
					}
					overlayView.applyToolStyle(
							tool,
							overlayView.color,
							overlayView.fillColor,
							Float.parseFloat(overlayView.getAttribute("linewidth")),
							Integer.parseInt(overlayView.getAttribute("linestyle")),
							Integer.parseInt(overlayView.getAttribute("shapestyle")),
							shapeId
					);
				} else {
					DrawMode tool;
					if (overlayView.currentTool == DrawMode.LINE && cachedPath.contentEquals("Line") && currentFeature.contentEquals("Arrow")) {
						tool = DrawMode.ARROW;
					} else if (overlayView.currentTool == DrawMode.POLYLINE && cachedPath.contentEquals("Polyline") && currentFeature.contentEquals("Arrow")) {
						tool = DrawMode.ARROW;
					} else {
						tool = overlayView.currentTool;
					}
					overlayView.applyToolStyle(tool, overlayView.color, overlayView.fillColor,
							Float.parseFloat(overlayView.getAttribute("linewidth")),
							Integer.parseInt(overlayView.getAttribute("linestyle")),
							Integer.parseInt(overlayView.getAttribute("shapestyle")),
							shapeId);
				}
				overlayView.invalidate();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlisted names, including the empty string from toFeatureName, return ZOOMSELECT. A null
	 * name throws.
	 */
	private DrawMode toShapeMode(String feature) {
		DrawMode mode = DrawMode.ZOOMSELECT;
		switch (feature) {
			case "Box":
				mode = DrawMode.BOX;
				break;
			case "Circle":
				mode = DrawMode.OVAL;
				break;
			case "Line":
				mode = DrawMode.LINE;
				break;
			case "Arrow":
				mode = DrawMode.ARROW;
				break;

			case "Polyline":
				mode = DrawMode.POLYLINE;
				break;
			case "Triangle":
				mode = DrawMode.TRIANGLE;
				break;
			case "Rhombus":
				mode = DrawMode.RHOMBUS;
				break;
			case "Polygon":
				mode = DrawMode.REGULARPOLYGON;
				break;
			case "Capsule":
				mode = DrawMode.CAPSULE;
				break;
			case "Star":
				mode = DrawMode.STAR;
				break;
			case "Cloud":
				mode = DrawMode.CLOUD;
				break;
			case "Flow Arrow":
				mode = DrawMode.FLOWARROW;
				break;
			case "Text":
				mode = DrawMode.TEXT;
				break;

			case "Image":
				mode = DrawMode.IMAGE;
				break;
		}
		return mode;
	}

	private void applyTextStyle(ImageItem item) {
		int position = item.getSortOrder();
		try {
			com.brarovik.flo.shape2.Annotation activeShape = getToolShape(overlayView.currentTool);
			// The text colour is used only while a kind-0 text entry is selected in ZOOMSELECT.
			// Otherwise the general colour applies. The checks on selectedIndex short-circuit, so
			// items is not read when nothing is selected.
			int optionsColor = (overlayView.currentTool == DrawMode.ZOOMSELECT && selectedIndex != -1 && items.get(selectedIndex).type.equals("text") && items.get(selectedIndex).kind == 0) ?
					overlayView.textColor : overlayView.color;
			overlayView.setTextStyle(
					position + 1,
					Float.parseFloat(overlayView.getAttribute("textsize")),
					optionsColor,
					Integer.parseInt(overlayView.getAttribute("textstyle"))
			);
			// With an open editor the typeface is pushed to it and editing ends. Without one,
			// editing starts.
			if (activeShape != null) {
				if (activeShape.editor != null) {
					Typeface currTypeface = (overlayView.currentTool == DrawMode.ZOOMSELECT && selectedIndex != -1 && items.get(selectedIndex).type.equals("text")) ?
							overlayView.getCurrEditedTypeface() : activeShape.getTypeface();
					activeShape.editor.setTypeface(currTypeface);
					activeShape.setEditing(false);
				} else activeShape.setEditing(true);
			}
			overlayView.invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void applyTextFont(ImageItem item) {
		try {
			int position = item.getSortOrder();
			com.brarovik.flo.shape2.Annotation activeShape = getToolShape(overlayView.currentTool);
			int optionsColor = (overlayView.currentTool == DrawMode.ZOOMSELECT && selectedIndex != -1 && items.get(selectedIndex).type.equals("text") && items.get(selectedIndex).kind == 0) ?
					overlayView.textColor : overlayView.color;
			overlayView.setTextStyle(
					Integer.parseInt(overlayView.getAttribute("textfont")),
					Float.parseFloat(overlayView.getAttribute("textsize")),
					optionsColor,
					position + 1
			);
			if (activeShape != null) {
				if (activeShape.editor != null) {
					Typeface currTypeface = (overlayView.currentTool == DrawMode.ZOOMSELECT && selectedIndex != -1 && items.get(selectedIndex).type.equals("text")) ?
							overlayView.getCurrEditedTypeface() : activeShape.getTypeface();
					activeShape.editor.setTypeface(currTypeface);
					activeShape.setEditing(false);
				} else activeShape.setEditing(true);
			}
			overlayView.invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void applyTextSize(ImageItem item) {
		String title = item.getTitle();
		try {
			// A title that is not a number throws here, and nothing changes.
			float size = Float.parseFloat(title);
			com.brarovik.flo.shape2.Annotation activeShape = getToolShape(overlayView.currentTool);
			int optionsColor = (overlayView.currentTool == DrawMode.ZOOMSELECT && selectedIndex != -1 && items.get(selectedIndex).type.equals("text") && items.get(selectedIndex).kind == 0) ?
					overlayView.textColor : overlayView.color;
			overlayView.setTextStyle(
					Integer.parseInt(overlayView.getAttribute("textfont")),
					size,
					optionsColor,
					Integer.parseInt(overlayView.getAttribute("textstyle"))
			);
			if (activeShape != null) {
				if (activeShape.editor != null) {
					// The editor takes the size divided by scaledDensity. Example: 48 at
					// scaledDensity 3.0 gives 16.
					activeShape.editor.setTextSize(size / getResources().getDisplayMetrics().scaledDensity);
					activeShape.setEditing(false);
				} else activeShape.setEditing(true);
			}
			overlayView.invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * At step 0 the shape being drawn is committed. Otherwise the edit is cancelled. Both paths
	 * end in the default mode.
	 */
	public void undoEdit() {
		try {
			if (currentStep == 0) {
				overlayView.commitCurrentShape();
			} else {
				cancelEdit();
			}
			resetToDefaultMode();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void cancelEdit() {
		try {
			int index = -1;
			finishTextEdit(overlayView.textTool);
			// clear the label text and detach it from the shape that owns it
			if (selectedIndex != -1 && selectedIndex + 1 < items.size() && items.get(selectedIndex + 1).type.equals("text") && items.get(selectedIndex + 1).kind == 0) {
				((com.brarovik.flo.shape2.Annotation) items.get(selectedIndex + 1).shape).setHint("");
				// Types not listed leave index at -1, so only the label's hint is cleared and the
				// owner keeps its label.
				switch (items.get(selectedIndex).type) {
					case "drawbox":
						index = 0;
						break;
					case "drawcircle":
						index = 1;
						break;
					case "triangle":
						index = 2;
						break;
					case "rhombus":
						index = 3;
						break;
					case "capsule":
						index = 4;
						break;
					case "regularpolygon":
						index = 5;
						break;
					case "star":
						index = 6;
						break;
					case "cloud":
						index = 7;
						break;
					case "flowarrow":
						index = 8;
						break;
				}
				switch (index) {
					case 0:
						((RotatableShape) items.get(selectedIndex).shape).label = null;
						break;
					case 1:
						((EllipseShape) items.get(selectedIndex).shape).label = null;
						break;
					case 2:
						((TriangleShape) items.get(selectedIndex).shape).label = null;
						break;
					case 3:
						((QuadShape) items.get(selectedIndex).shape).label = null;
						break;
					case 4:
						((CapsuleShape) items.get(selectedIndex).shape).label = null;
						break;
					case 5:
						((RegularPolygonShape) items.get(selectedIndex).shape).label = null;
						break;
					case 6:
						((StarShape) items.get(selectedIndex).shape).label = null;
						break;
					case 7:
						((CloudShape) items.get(selectedIndex).shape).label = null;
						break;
					case 8:
						((FlowArrowShape) items.get(selectedIndex).shape).label = null;
						break;
				}
			} else if (selectedIndex != -1 && items.get(selectedIndex).type.equals("text") && items.get(selectedIndex).kind == 0) {
				((com.brarovik.flo.shape2.Annotation) items.get(selectedIndex).shape).setHint("");
				switch (items.get(selectedIndex - 1).type) {
					case "drawbox":
						((RotatableShape) items.get(selectedIndex - 1).shape).label = null;
						break;
					case "drawcircle":
						((EllipseShape) items.get(selectedIndex - 1).shape).label = null;
						break;
					case "triangle":
						((TriangleShape) items.get(selectedIndex - 1).shape).label = null;
						break;
					case "rhombus":
						((QuadShape) items.get(selectedIndex - 1).shape).label = null;
						break;
					case "capsule":
						((CapsuleShape) items.get(selectedIndex - 1).shape).label = null;
						break;
					case "regularpolygon":
						((RegularPolygonShape) items.get(selectedIndex - 1).shape).label = null;
						break;
					case "star":
						((StarShape) items.get(selectedIndex - 1).shape).label = null;
						break;
					case "cloud":
						((CloudShape) items.get(selectedIndex - 1).shape).label = null;
						break;
					case "flowarrow":
						((FlowArrowShape) items.get(selectedIndex - 1).shape).label = null;
						break;
				}
			} else if (selectedIndex != -1 && items.get(selectedIndex).type.equals("drawline")) {
				EditableLine callout = (EditableLine) items.get(selectedIndex).shape;
				callout.setState(-1);
				callout.segments = null;
			} else if (selectedIndex != -1 && items.get(selectedIndex).type.equals("drawpolygon")) {
				CurvePath curve = (CurvePath) items.get(selectedIndex).shape;
				curve.setOffset(-1);
				curve.segments = null;
			}
			// Selection and step are cleared only when nothing above threw.
			selectedIndex = -1;
			currentStep = 0;
			overlayView.setTool(null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void reset() {
		try {
			// The reset runs while the overlay and items still exist. Once items is null, later
			// calls that read it throw inside their own catch blocks.
			resetToDefaultMode();
			zoomView.reset();
			originalBitmap = null;
			currentBitmap = null;
			items = null;
			actionCounter = 0;
			boundaryIndex = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void finishImageInsert() {
		try {
			// Does nothing unless locked; the lock is cleared only after the replay, and an
			// exception leaves it set.
			if (isLocked) {
				Object shape = items.get(items.size() - 1).shape;
				finishTextEdit(shape);
				if (shape instanceof ResizeEffect || shape instanceof CropEffect) {
					// Replays only entries 3 up to, but not including, the last one. With 6
					// entries that is indices 3 and 4.
					for (int i = 3; i < items.size() - 1; i++) {
						new EditReplayer().finishStep(items.get(i));
					}
				}
				isLocked = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void applyBitmap() {
		try {
			// The view lets go of the bitmap before it may be recycled, so it never draws a
			// recycled bitmap.
			zoomView.setImageBitmap(null);
			// Recycling is skipped when the overlay already holds the same object, since that
			// would destroy the bitmap about to be adopted.
			if (currentBitmap != null && currentBitmap != overlayView.bitmap) {
				currentBitmap.recycle();
			}
			currentBitmap = overlayView.bitmap;
			zoomView.setState(currentBitmap);
			finishImageInsert();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void resetToDefaultMode() {
		try {
			if (overlayView.currentTool == DrawMode.TEXT || currentMode == DrawMode.TEXT) {
				finishTextEdit(overlayView.textTool);
				overlayView.resetTool(DrawMode.TEXT);
			}
			// When the overlay is already on the crop mode and the current mode does not come
			// after it, no tool is reset and currentMode is left as it is.
			if (currentMode.ordinal() <= overlayView.cropMode.ordinal() && overlayView.currentTool == overlayView.cropMode) {
			} else {
				// Leaving resize adopts the overlay's bitmap through applyBitmap instead of
				// resetting the tool.
				if (currentMode == DrawMode.RESIZE) {
					applyBitmap();
				} else {
					overlayView.resetTool(currentMode);
					if (overlayView.currentTool != overlayView.cropMode) overlayView.resetTool(overlayView.currentTool);
				}
				currentMode = overlayView.cropMode;
			}
			// A text editor can still be open after the resets above, so it is closed again here.
			if (overlayView.textTool != null && overlayView.textTool.editor != null) finishTextEdit(overlayView.textTool);
			selectedIndex = -1;
			currentStep = 0;

			// From here on touch goes to the zoom view and the overlay ignores it.
			overlayView.setTool(null, null);
			zoomView.setAlpha(1.0f);
			overlayView.setMode(overlayView.cropMode);
			overlayView.setTouchEnabled(false);
			zoomView.setTouchEnabled(true);
			zoomView.setInImageMode(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void removeLastItem() {
		try {
			// Resize, text, image and any tool ordered before BOX leave through a full reset.
			// Other drawing tools only drop a pick selection.
			if (currentMode == DrawMode.RESIZE || overlayView.currentTool.ordinal() < DrawMode.BOX.ordinal() || overlayView.currentTool == DrawMode.TEXT || overlayView.currentTool == DrawMode.IMAGE || currentMode == DrawMode.TEXT) {
				if (overlayView.currentTool == DrawMode.PICK) overlayView.resetTool(DrawMode.PICK);
				resetToDefaultMode();
			} else {
				if (overlayView.currentTool == DrawMode.PICK) {
					onSelectionCleared();
				}
			}
			// step back over the entries with kind 0 before the boundary
			int i = 1;
			// Walks back from the entry just before boundaryIndex until it finds one whose kind is
			// not 0, so a shape and the kind-0 entries stored with it are removed as one step.
			// Example: boundary 5, entries 4 and 3 of kind 0, entry 2 not, so i ends at 3 and the
			// boundary becomes 2. If every earlier entry has kind 0 the index goes below zero, the
			// exception is caught and the boundary stays unchanged.
			while (items.get(boundaryIndex - i).kind == 0x0) {
				i += 1;
			}
			// The preview is refreshed with the new boundary before the field itself is lowered.
			refreshPreview(boundaryIndex - i);
			boundaryIndex -= i;
			updateObjectsEntry();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}
