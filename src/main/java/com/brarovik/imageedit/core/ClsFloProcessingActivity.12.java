package com.brarovik.imageedit.core;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.brarovik.flo.imageedit.CropEffect;
import com.brarovik.flo.imageedit.ResizeEffect;
import com.brarovik.flo.imageviewer.ImagePanel;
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
import com.brarovik.flo.shape2.StarShape;
import com.brarovik.flo.shape2.TriangleShape;
import java.util.ArrayList;

public class ClsFloProcessingActivity extends FragmentActivity implements OverlayView.OverlayListener, ZoomImageView.ZoomCallback, CanvasSizeDialog.OnCanvasSizeListener, ImagePanel.OnItemSelectedListener {
    Bitmap originalBitmap;
    Bitmap currentBitmap;
    String sourcePath;
    String outputPath;
    String artDirectory;
    String baseName;
    String artFileName;

    int actionCounter = 0;
    ArrayList<LayerItem> items;
    int boundaryIndex;
    boolean isLocked = false;
    int animationDuration = 200;
    int viewWidth;
    int viewHeight;
    int currentStep = 0;

    ZoomImageView zoomView;
    OverlayView overlayView;
    View headerView;
    View bottomPanel;
    View sidePanel;
    ImageView deleteButton;
    ArtExporter autoSaver;
    boolean dirty;
    boolean drawPending;
    int pendingMode;

    /**
     * Export runs only when every path, the item list, the saver and the bitmap are present and
     * animationDuration is nonzero. Otherwise it does nothing and reports nothing. Exceptions are
     * printed, not rethrown.
     */
    public void exportTo(String destinationPath) {
        try {
            if (autoSaver != null && currentBitmap != null && sourcePath != null && outputPath != null &&
                items != null && artDirectory != null && baseName != null && artFileName != null && 
                animationDuration != 0 && destinationPath != null) {
                autoSaver.saveProjectWithPreview(this, currentBitmap, sourcePath, outputPath, items, artDirectory, baseName, artFileName, animationDuration, destinationPath);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void recordAction(String actionType, Object metadata) {
        try {
            // Drop redo entries beyond the current position
            if (boundaryIndex < items.size()) {
                int remove = items.size() - boundaryIndex;
                for (int i = 0; i < remove; i++) items.remove(items.size() - 1);
                if (items.size() > 3) restoreItem(items.get(items.size() - 1).data);
            }
            actionCounter++;
            if (metadata instanceof EditableLine) {
                EditableLine line = (EditableLine) metadata;
                ArrayList<ArrowShape> arrows = line.arrows;
                // Arrows are detached before the line is stored. They become separate "arrow"
                // items appended after it, each with its own fresh id. For example, a line
                // recorded as id 7 with two arrows adds items 7, 8 and 9.
                line.arrows = null;
                LayerItem item = new LayerItem(actionCounter, "drawline", line);
                item.linkedIds.clear(); item.linkedIds.add(line.connectedIds[0]); item.linkedIds.add(line.connectedIds[1]);
                item.linkedEnds.clear(); item.linkedEnds.add(line.connectedEnds[0]); item.linkedEnds.add(line.connectedEnds[1]);
                items.add(item);
                // Index 3 onward holds the user items. Any item that is one of this line's
                // endpoints gets the new line id added as a back-reference, so links stay two-way.
                for (int i = 3; i < items.size(); i++) {
                    int s = line.connectedIds[0], e = line.connectedIds[1];
                    if (items.get(i).id == s || items.get(i).id == e) {
                        items.get(i).linkedIds.add(actionCounter);
                        switch (items.get(i).type) {
                            case "drawbox": ((RotatableShape) items.get(i).data).lineIds.add(actionCounter); break;
                            case "drawcircle": ((EllipseShape) items.get(i).data).lineIds.add(actionCounter); break;
                            case "triangle": ((TriangleShape) items.get(i).data).lineIds.add(actionCounter); break;
                            case "rhombus": ((QuadShape) items.get(i).data).lineIds.add(actionCounter); break;
                            case "capsule": ((CapsuleShape) items.get(i).data).lineIds.add(actionCounter); break;
                            case "regularpolygon": ((RegularPolygonShape) items.get(i).data).lineIds.add(actionCounter); break;
                            case "star": ((StarShape) items.get(i).data).lineIds.add(actionCounter); break;
                            case "cloud": ((CloudShape) items.get(i).data).lineIds.add(actionCounter); break;
                            case "flowarrow": ((FlowArrowShape) items.get(i).data).lineIds.add(actionCounter); break;
                            case "drawline": {
                                // idx is 0 when the item is the start endpoint and 1 otherwise. If
                                // both ends attach to the same item, only the start side is taken.
                                // j is the item's own end slot that this line occupies.
                                int idx = items.get(i).id == s ? 0 : 1;
                                int j = line.connectedEnds[idx];
                                EditableLine lt = (EditableLine) items.get(i).data;
                                lt.connectedIds[j] = actionCounter; lt.connectedEnds[j] = idx;
                                // linkedIds and linkedEnds are rebuilt from scratch to mirror
                                // connectedIds and connectedEnds exactly, instead of being
                                // appended to.
                                items.get(i).linkedIds.clear(); items.get(i).linkedEnds.clear();
                                items.get(i).linkedIds.add(lt.connectedIds[0]); items.get(i).linkedIds.add(lt.connectedIds[1]);
                                items.get(i).linkedEnds.add(lt.connectedEnds[0]); items.get(i).linkedEnds.add(lt.connectedEnds[1]);
                                break;
                            }
                            case "drawpolygon": {
                                int index = items.get(i).id == s ? 0 : 1;
                                int j = line.connectedEnds[index];
                                CurvePath ct = (CurvePath) items.get(i).data;
                                ct.lineIds.set(j, actionCounter); ct.lineEnds.set(j, index);
                                items.get(i).linkedIds.clear(); items.get(i).linkedEnds.clear();
                                // A polygon keeps one link slot per point, so the rebuilt lists
                                // have exactly points.size() entries.
                                for (int cnt = 0; cnt < ct.points.size(); cnt++) {
                                    items.get(i).linkedIds.add(ct.lineIds.get(cnt)); items.get(i).linkedEnds.add(ct.lineEnds.get(cnt));
                                }
                                break;
                            }
                        }
                    }
                }
                for (int i = 0; i < arrows.size(); i++) {
                    actionCounter++;
                    LayerItem arrow = new LayerItem(actionCounter, "arrow", arrows.get(i));
                    arrow.setBlendMode(0); items.add(arrow);
                }
            } else if (metadata instanceof RotatableShape || metadata instanceof EllipseShape ||
                       metadata instanceof TriangleShape || metadata instanceof QuadShape ||
                       metadata instanceof CapsuleShape || metadata instanceof RegularPolygonShape ||
                       metadata instanceof StarShape || metadata instanceof CloudShape ||
                       metadata instanceof FlowArrowShape) {
                // ann and refs start empty, so a shape with no label and no kept links adds one
                // item with no linked ids.
                Annotation ann = null;
                ArrayList<Integer> refs = new ArrayList<>();
                switch (actionType) {
                    case "drawbox":
                        RotatableShape rs = (RotatableShape) metadata;
                        // With textMode 1 the label is split off and recorded as its own "text"
                        // item. It takes the next id, right after the shape.
                        if (rs.textMode == 1) { ann = rs.label; rs.label = null; }
                        if (rs.lineIds.size() > 0) {
                            rs.prepareLinks();
                            // The old itemId has to be passed before it is overwritten with
                            // actionCounter below. Otherwise the lines that point at this shape
                            // cannot be matched and re-pointed to the new id.
                            relinkArrows(rs.lineIds, rs.itemId, rs.getLinkTargets(), actionCounter, drawPending ? 1 : 0);
                            // When no draw is pending the links are dropped, so refs below ends up
                            // empty and the stored item carries no linked ids.
                            if (!drawPending) rs.lineIds.clear();
                        }
                        for (int i = 0; i < rs.lineIds.size(); i++) refs.add(rs.lineIds.get(i));
                        rs.itemId = actionCounter;
                        break;
                    case "drawcircle":
                        EllipseShape es = (EllipseShape) metadata;
                        if (es.textMode == 1) { ann = es.label; es.label = null; }
                        if (es.lineIds.size() > 0) {
                            relinkArrows(es.lineIds, es.itemId, es.getLinkTargets(), actionCounter, drawPending ? 1 : 0);
                            if (!drawPending) es.lineIds.clear();
                        }
                        for (int i = 0; i < es.lineIds.size(); i++) refs.add(es.lineIds.get(i));
                        es.itemId = actionCounter;
                        break;
                    case "triangle":
                        TriangleShape ts = (TriangleShape) metadata;
                        if (ts.textMode == 1) { ann = ts.label; ts.label = null; }
                        if (ts.lineIds.size() > 0) {
                            ts.prepareLinks();
                            relinkArrows(ts.lineIds, ts.itemId, ts.getLinkTargets(), actionCounter, drawPending ? 1 : 0);
                            if (!drawPending) ts.lineIds.clear();
                        }
                        for (int i = 0; i < ts.lineIds.size(); i++) refs.add(ts.lineIds.get(i));
                        ts.itemId = actionCounter;
                        break;
                    case "rhombus":
                        QuadShape qs = (QuadShape) metadata;
                        if (qs.textMode == 1) { ann = qs.label; qs.label = null; }
                        if (qs.lineIds.size() > 0) {
                            qs.prepareLinks();
                            relinkArrows(qs.lineIds, qs.itemId, qs.getLinkTargets(), actionCounter, drawPending ? 1 : 0);
                            if (!drawPending) qs.lineIds.clear();
                        }
                        for (int i = 0; i < qs.lineIds.size(); i++) refs.add(qs.lineIds.get(i));
                        qs.itemId = actionCounter;
                        break;
                    case "capsule":
                        CapsuleShape cs = (CapsuleShape) metadata;
                        if (cs.textMode == 1) { ann = cs.label; cs.label = null; }
                        if (cs.lineIds.size() > 0) {
                            cs.prepareLinks();
                            relinkArrows(cs.lineIds, cs.itemId, cs.getLinkTargets(), actionCounter, drawPending ? 1 : 0);
                            if (!drawPending) cs.lineIds.clear();
                        }
                        for (int i = 0; i < cs.lineIds.size(); i++) refs.add(cs.lineIds.get(i));
                        cs.itemId = actionCounter;
                        break;
                    case "regularpolygon":
                        RegularPolygonShape rps = (RegularPolygonShape) metadata;
                        if (rps.textMode == 1) { ann = rps.label; rps.label = null; }
                        if (rps.lineIds.size() > 0) {
                            rps.prepareLinks();
                            relinkArrows(rps.lineIds, rps.itemId, rps.getLinkTargets(), actionCounter, drawPending ? 1 : 0);
                            if (!drawPending) rps.lineIds.clear();
                        }
                        for (int i = 0; i < rps.lineIds.size(); i++) refs.add(rps.lineIds.get(i));
                        rps.itemId = actionCounter;
                        break;
                    case "star":
                        StarShape ss = (StarShape) metadata;
                        if (ss.textMode == 1) { ann = ss.label; ss.label = null; }
                        if (ss.lineIds.size() > 0) {
                            ss.prepareLinks();
                            relinkArrows(ss.lineIds, ss.itemId, ss.getLinkTargets(), actionCounter, drawPending ? 1 : 0);
                            if (!drawPending) ss.lineIds.clear();
                        }
                        for (int i = 0; i < ss.lineIds.size(); i++) refs.add(ss.lineIds.get(i));
                        ss.itemId = actionCounter;
                        break;
                    case "cloud":
                        CloudShape cls = (CloudShape) metadata;
                        if (cls.textMode == 1) { ann = cls.label; cls.label = null; }
                        if (cls.lineIds.size() > 0) {
                            relinkArrows(cls.lineIds, cls.itemId, cls.getLinkTargets(), actionCounter, drawPending ? 1 : 0);
                            if (!drawPending) cls.lineIds.clear();
                        }
                        for (int i = 0; i < cls.lineIds.size(); i++) refs.add(cls.lineIds.get(i));
                        cls.itemId = actionCounter;
                        break;
                    case "flowarrow":
                        FlowArrowShape fas = (FlowArrowShape) metadata;
                        if (fas.textMode == 1) { ann = fas.label; fas.label = null; }
                        if (fas.lineIds.size() > 0) {
                            fas.prepareLinks();
                            relinkArrows(fas.lineIds, fas.itemId, fas.getLinkTargets(), actionCounter, drawPending ? 1 : 0);
                            if (!drawPending) fas.lineIds.clear();
                        }
                        for (int i = 0; i < fas.lineIds.size(); i++) refs.add(fas.lineIds.get(i));
                        fas.itemId = actionCounter;
                        break;
                }
                LayerItem item = new LayerItem(actionCounter, actionType, metadata);
                item.linkedIds = refs; items.add(item);
                if (ann != null) {
                    actionCounter++;
                    LayerItem txt = new LayerItem(actionCounter, "text", ann);
                    txt.setBlendMode(0); items.add(txt);
                }
            } else if (metadata instanceof CurvePath) {
                CurvePath curve = (CurvePath) metadata;
                ArrayList<ArrowShape> arrows = curve.arrows;
                curve.arrows = null;
                ArrayList<Integer> ids = new ArrayList<>();
                ArrayList<Integer> indices = new ArrayList<>();
                if (curve.lineIds.size() > 0) {
                    curve.prepareLinks();
                    // A curve re-points existing lines only while a draw is pending. Otherwise its
                    // lineIds are kept as they are.
                    if (drawPending) relinkArrows(curve.lineIds, curve.itemId, curve.getLinkTargets(), actionCounter, 1);
                }
                // lineIds and lineEnds must hold at least points.size() entries. They are copied
                // before commitLinks runs, so the item keeps the pre-commit values.
                for (int j = 0; j < curve.points.size(); j++) { ids.add(curve.lineIds.get(j)); indices.add(curve.lineEnds.get(j)); }
                curve.commitLinks();
                curve.itemId = actionCounter;
                LayerItem item = new LayerItem(actionCounter, actionType, metadata);
                item.linkedIds = ids; item.linkedEnds = indices; items.add(item);
                for (int i = 3; i < items.size(); i++) {
                    if (curve.lineIds.contains(items.get(i).id)) {
                        items.get(i).linkedIds.add(actionCounter);
                        switch (items.get(i).type) {
                            case "drawbox": ((RotatableShape) items.get(i).data).lineIds.add(actionCounter); break;
                            case "drawcircle": ((EllipseShape) items.get(i).data).lineIds.add(actionCounter); break;
                            case "triangle": ((TriangleShape) items.get(i).data).lineIds.add(actionCounter); break;
                            case "rhombus": ((QuadShape) items.get(i).data).lineIds.add(actionCounter); break;
                            case "capsule": ((CapsuleShape) items.get(i).data).lineIds.add(actionCounter); break;
                            case "regularpolygon": ((RegularPolygonShape) items.get(i).data).lineIds.add(actionCounter); break;
                            case "star": ((StarShape) items.get(i).data).lineIds.add(actionCounter); break;
                            case "cloud": ((CloudShape) items.get(i).data).lineIds.add(actionCounter); break;
                            case "flowarrow": ((FlowArrowShape) items.get(i).data).lineIds.add(actionCounter); break;
                            case "drawline": {
                                // j is this item's position in the curve's link list, and k is the
                                // end slot it uses. Both come from the curve's lists, which must
                                // already contain this id.
                                int j = curve.lineIds.indexOf(items.get(i).id);
                                int k = curve.lineEnds.get(j);
                                EditableLine lt = (EditableLine) items.get(i).data;
                                lt.connectedIds[k] = actionCounter; lt.connectedEnds[k] = j;
                                items.get(i).linkedIds.clear(); items.get(i).linkedEnds.clear();
                                items.get(i).linkedIds.add(lt.connectedIds[0]); items.get(i).linkedIds.add(lt.connectedIds[1]);
                                items.get(i).linkedEnds.add(lt.connectedEnds[0]); items.get(i).linkedEnds.add(lt.connectedEnds[1]);
                                break;
                            }
                            case "drawpolygon": {
                                int j = curve.lineIds.indexOf(items.get(i).id);
                                int k = curve.lineEnds.get(j);
                                CurvePath ct = (CurvePath) items.get(i).data;
                                ct.lineIds.set(k, actionCounter); ct.lineEnds.set(k, j);
                                items.get(i).linkedIds.clear(); items.get(i).linkedEnds.clear();
                                for (int cnt = 0; cnt < ct.points.size(); cnt++) {
                                    items.get(i).linkedIds.add(ct.lineIds.get(cnt)); items.get(i).linkedEnds.add(ct.lineEnds.get(cnt));
                                }
                                break;
                            }
                        }
                    }
                }
                for (int j = 0; j < arrows.size(); j++) {
                    actionCounter++;
                    LayerItem arrow = new LayerItem(actionCounter, "arrow", arrows.get(j));
                    arrow.setBlendMode(0); items.add(arrow);
                }
            } else {
                // Any other kind of action is stored as a single item with no link bookkeeping.
                LayerItem item = new LayerItem(actionCounter, actionType, metadata);
                items.add(item);
            }
            // After every append the boundary moves to the end of the list. The next call then
            // truncates nothing unless an undo has moved it back.
            boundaryIndex = items.size();
            updateObjectsEntry();
            if (metadata instanceof ResizeEffect || (metadata instanceof CropEffect && pendingMode == 1)) {
                // A resize, or a crop in pending mode 1, locks editing.
                isLocked = true;
                int last = items.size() - 1;
                // Older steps are cleaned up only when the previous entry is not an uncommitted
                // resize or mode-1 crop. A run of uncommitted resizes or crops therefore leaves
                // the earlier steps untouched until one commits. When last is 3, the loop below
                // has no range to run over.
                if (last == 3 || (last > 3 && ((!items.get(last - 1).type.equals("resize") && 
                    (!items.get(last - 1).type.equals("crop") || ((CropEffect) items.get(last - 1).data).mode != 1)) || 
                    (items.get(last - 1).type.equals("resize") && ((ResizeEffect) items.get(last - 1).data).committed) || 
                    (items.get(last - 1).type.equals("crop") && ((CropEffect) items.get(last - 1).data).mode == 1 && 
                    ((CropEffect) items.get(last - 1).data).committed)))) {
                    for (int i = 3; i < last; i++) new EditReplayer().cleanUpStep(items.get(i));
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void refreshPreview(int step) {
        try {
            // The view is cleared before the replay so it does not keep showing the previous
            // bitmap while edits are reapplied.
            zoomView.setImageBitmap(null);
            // Edits are replayed up to step, starting from originalBitmap. The result replaces
            // currentBitmap, which every later call reads from.
            currentBitmap = new EditReplayer().applyEditsWithMemoryFallback(step, items, originalBitmap, currentBitmap, zoomView, overlayView, viewWidth, viewHeight, this);
            zoomView.setState(currentBitmap);
            // The view matrix is read after setState, so scale index 0 reflects the new bitmap.
            zoomView.displayMatrix.getValues(zoomView.matrixValues);
            onViewportChanged(currentBitmap.getWidth(), currentBitmap.getHeight(), zoomView.matrixValues[0]);
            // Only tools ordered after RESIZE in EditTool draw over a copy of the bitmap. For
            // earlier tools the overlay bitmap is dropped.
            if (overlayView.currentTool.ordinal() > EditTool.RESIZE.ordinal()) overlayView.setBitmap(currentBitmap);
            else overlayView.overlayBitmap = null;
            overlayView.invalidate();
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public void onModeExited(EditTool mode) {
        try {
            showFeature(shapeTypeName(mode), false);
            // Text mode stays 1 only when the tool being exited is TEXT. Every other tool resets
            // it to 0.
            overlayView.setTextMode(mode == EditTool.TEXT ? 1 : 0);
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public void onItemAdded(int count) {
        try {
            deleteButton.setVisibility(currentStep == 1 ? View.VISIBLE : count);
        } catch (Exception e) { e.printStackTrace(); }
    }
}
