package com.brarovik.imageedit.core;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.brarovik.flo.shape.PathStroke;
import com.brarovik.flo.shape.SprayObject;
import com.brarovik.flo.shape2.Annotation;
import com.brarovik.flo.shape2.ArrowShape;
import com.brarovik.flo.shape2.CapsuleShape;
import com.brarovik.flo.shape2.CloudShape;
import com.brarovik.flo.shape2.ControlPoint;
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
import com.brarovik.flo.widget.ToolPanel;
import java.util.ArrayList;

public class ClsFloProcessingActivity extends FragmentActivity implements OverlayView.Listener, ZoomImageView.Listener,
        ShapePanel.Listener, ToolPanel.Listener {
    ArrayList<LayerItem> items;
    View editPanel;
    View toolPanel;
    View menuPanel;
    boolean editMode;
    OverlayView overlayView;

    // Applies the edited style values to the layer at position and, for shapes, to the text label that directly follows it.
    public void onShapeSelected(int position, int strokeColor, int fillColor, int blackColor, String[] outCustomParams) {
        // All seven values are parsed before any layer is touched, so a malformed or missing entry
        // leaves every layer unchanged. An invalid position, a content object of the wrong type or
        // a null layerName also ends in the catch below.
        try {
            // outCustomParams needs at least seven entries, in this order: stroke width, dash
            // type, style mode, shape type, font style, font size, font type.
            float stroke_width=Float.parseFloat(outCustomParams[0]);
            int dashType=Integer.parseInt(outCustomParams[1]);
            int styleMode=Integer.parseInt(outCustomParams[2]);
            int shapeType=Integer.parseInt(outCustomParams[3]);

            int fontStyle=Integer.parseInt(outCustomParams[4]);
            float fontSize=Float.parseFloat(outCustomParams[5]);
            int fontType=Integer.parseInt(outCustomParams[6]);

            LayerItem layerItem=(LayerItem)items.get(position);
            // A layer name not listed below is left unchanged.
            switch (layerItem.layerName)
            {
                case "drawbox":
                    RotatableShape rectShape=(RotatableShape)layerItem.content;
                    rectShape.strokeColor=strokeColor;
                    rectShape.fillColor=fillColor;
                    rectShape.strokeWidth=stroke_width;
                    rectShape.dashStyle=dashType;
                    rectShape.fillMode=styleMode;

                    // A shape's label is the very next layer, and only when it is "text" with
                    // blendMode 0. Text with any other blend mode is a separate layer and is not
                    // restyled here.
                    if(position+1<items.size() && items.get(position+1).layerName.equals("text")
                            && items.get(position+1).blendMode==0)
                    {
                        // Only the local index moves; the caller's position is unaffected.
                        position++;
                        Annotation annotation=(Annotation)items.get(position).content;
                        // An attached label takes blackColor, while a standalone "text" layer
                        // takes strokeColor.
                        annotation.textColor=blackColor;
                        // The text is taken from placeholder and placeholder is then emptied. A
                        // second call without refilling placeholder therefore sets text to "".
                        annotation.text=annotation.placeholder;
                        // Entry 4 goes to fontFamily and entry 6 goes to fontStyle.
                        annotation.fontFamily=fontStyle;
                        annotation.textSize=fontSize;
                        annotation.fontStyle=fontType;
                        annotation.placeholder="";
                    }
                    // The shape's label reference is cleared whether or not a text layer followed
                    // it.
                    rectShape.label=null;
                    break;

                case "drawcircle":

                    EllipseShape oval=(EllipseShape)layerItem.content;
                    oval.strokeColor=strokeColor;
                    oval.fillColor=fillColor;
                    oval.strokeWidth=stroke_width;
                    oval.dashStyle=dashType;
                    oval.paintMode=styleMode;

                    if(position+1<items.size() && items.get(position+1).layerName.equals("text")
                            && items.get(position+1).blendMode==0)
                    {
                        position++;
                        Annotation annotation=(Annotation)items.get(position).content;
                        annotation.textColor=blackColor;
                        annotation.text=annotation.placeholder;
                        annotation.fontFamily=fontStyle;
                        annotation.textSize=fontSize;
                        annotation.fontStyle=fontType;
                        annotation.placeholder="";
                    }
                    oval.label=null;
                    break;

                case "drawline":
                    EditableLine eLine=(EditableLine)layerItem.content;
                    // state 0 means the line itself was edited, a positive state points to one of its arrows
                    if(eLine.state==0)
                    {
                        // Line edits copy their style from overlayView.lineShape, so the colour
                        // and width arguments are not used for lines.
                        eLine.strokeColor=this.overlayView.lineShape.strokeColor;
                        eLine.strokeWidth=this.overlayView.lineShape.strokeWidth;
                        eLine.lineStyle=this.overlayView.lineShape.lineStyle;
                    }
                    else if(eLine.state>0 && eLine.state+position<items.size()
                            && items.get(eLine.state+position).layerName.equals("arrow")
                            && items.get(eLine.state+position).blendMode==0)
                    {
                        // For state n the arrow is the layer n places after the line and matches
                        // overlayView.lineShape.segments entry n - 1. For example, state 2 maps to
                        // layer position + 2 and to segments index 1.
                        ArrowShape eleArrow=(ArrowShape)items.get(eLine.state+position).content;
                        ArrowShape parArrow=overlayView.lineShape.segments.get(eLine.state-1);
                        eleArrow.strokeColor=parArrow.strokeColor;
                        eleArrow.fillColor=parArrow.fillColor;
                        eleArrow.strokeWidth=parArrow.strokeWidth;
                        eleArrow.fillMode=parArrow.fillMode;
                        eleArrow.headStyle=parArrow.headStyle;
                        eleArrow.tailStyle=parArrow.tailStyle;
                        // The arrow is rebuilt only when its angle differs from the edited copy by
                        // more than 0.1.
                        if(Math.abs(eleArrow.angle-parArrow.angle)>0.1)
                            eleArrow.updateArrow();
                    }

                    // The line is reset to state -1 and its segments are dropped on every path,
                    // even when the arrow checks above failed.
                    eLine.setState(-1);
                    eLine.segments=null;
                    break;

                case "triangle":

                    TriangleShape triShape=(TriangleShape)layerItem.content;
                    triShape.strokeColor=strokeColor;
                    triShape.fillColor=fillColor;
                    triShape.strokeWidth=stroke_width;
                    triShape.dashStyle=dashType;
                    triShape.paintStyle=styleMode;
                    // Triangles store the shape type argument as their shapeType.
                    triShape.shapeType=shapeType;
                    if(position+1<items.size() && items.get(position+1).layerName.equals("text")
                            && items.get(position+1).blendMode==0)
                    {
                        position++;
                        Annotation annotation=(Annotation)items.get(position).content;
                        annotation.textColor=blackColor;
                        annotation.text=annotation.placeholder;
                        annotation.fontFamily=fontStyle;
                        annotation.textSize=fontSize;
                        annotation.fontStyle=fontType;
                        annotation.placeholder="";
                    }
                    triShape.label=null;
                    break;

                case "drawpolygon":

                    CurvePath cPath=(CurvePath)layerItem.content;
                    // offset 0 means the polygon itself was edited, a positive offset points to one of its arrows
                    if(cPath.offset==0)
                    {
                        cPath.strokeColor=this.overlayView.polygonShape.strokeColor;
                        cPath.fillColor=this.overlayView.polygonShape.fillColor;
                        cPath.strokeWidth=this.overlayView.polygonShape.strokeWidth;
                        cPath.dashStyle=this.overlayView.polygonShape.dashStyle;
                        cPath.paintMode=this.overlayView.polygonShape.paintMode;
                    }
                    else if(cPath.offset>0 && cPath.offset+position<items.size()
                            && items.get(cPath.offset+position).layerName.equals("arrow")
                            && items.get(cPath.offset+position).blendMode==0)
                    {
                        // For offset n the arrow is the layer n places after the polygon and
                        // matches overlayView.polygonShape.segments entry n - 1.
                        ArrowShape eleArrow=(ArrowShape)items.get(cPath.offset+position).content;
                        ArrowShape parArrow=overlayView.polygonShape.segments.get(cPath.offset-1);
                        eleArrow.strokeColor=parArrow.strokeColor;
                        eleArrow.fillColor=parArrow.fillColor;
                        eleArrow.strokeWidth=parArrow.strokeWidth;
                        eleArrow.fillMode=parArrow.fillMode;
                        eleArrow.headStyle=parArrow.headStyle;
                        eleArrow.tailStyle=parArrow.tailStyle;
                        if(Math.abs(eleArrow.angle-parArrow.angle)>0.1)
                            eleArrow.updateArrow();
                    }
                    // The polygon is reset to offset -1 and its segments are dropped on every
                    // path, even when the arrow checks above failed.
                    cPath.setOffset(-1);
                    cPath.segments=null;
                    break;

                case "arrow":

                    ArrowShape aShape=(ArrowShape)layerItem.content;
                    aShape.strokeColor=strokeColor;
                    aShape.fillColor=fillColor;
                    aShape.strokeWidth=stroke_width;
                    aShape.fillMode=styleMode;
                    // For arrows the shape type argument selects the head style, and the dash type
                    // is not applied.
                    aShape.headStyle=shapeType;
                    // The angle is compared with the overlay's arrowShape, not with another layer.
                    if(Math.abs(aShape.angle-overlayView.arrowShape.angle)>0.1)
                        aShape.updateArrow();
                    break;

                case "point":
                    SelectionRect selection=(SelectionRect)layerItem.content;
                    // Selections, sprays and sketches take only the stroke colour.
                    selection.color=strokeColor;
                    break;

                case "spray":
                    SprayObject sprayObj=(SprayObject)layerItem.content;
                    sprayObj.color=strokeColor;
                    break;

                case "drawsketch":
                    PathStroke pathStroke=(PathStroke)layerItem.content;
                    pathStroke.color=strokeColor;
                    break;

                case "flowarrow":
                    FlowArrowShape fArrowShape=(FlowArrowShape)layerItem.content;
                    fArrowShape.strokeColor=strokeColor;
                    fArrowShape.fillColor=fillColor;
                    fArrowShape.strokeWidth=stroke_width;
                    fArrowShape.fillMode=styleMode;

                    if(position+1<items.size() && items.get(position+1).layerName.equals("text")
                            && items.get(position+1).blendMode==0)
                    {
                        position++;
                        Annotation annotation=(Annotation)items.get(position).content;
                        annotation.textColor=blackColor;
                        annotation.text=annotation.placeholder;
                        annotation.fontFamily=fontStyle;
                        annotation.textSize=fontSize;
                        annotation.fontStyle=fontType;
                        annotation.placeholder="";
                    }
                    fArrowShape.label=null;
                    break;

                case "cloud":
                    CloudShape cloudShape=(CloudShape)layerItem.content;
                    cloudShape.strokeColor=strokeColor;
                    cloudShape.fillColor=fillColor;
                    cloudShape.strokeWidth=stroke_width;
                    cloudShape.dashStyle=dashType;
                    cloudShape.styleMode=styleMode;
                    // For clouds the shape type argument is the bump count. Stars use it as the
                    // point count and regular polygons as the number of sides.
                    cloudShape.bumps=shapeType;
                    if(position+1<items.size() && items.get(position+1).layerName.equals("text")
                            && items.get(position+1).blendMode==0)
                    {
                        position++;
                        Annotation annotation=(Annotation)items.get(position).content;
                        annotation.textColor=blackColor;
                        annotation.text=annotation.placeholder;
                        annotation.fontFamily=fontStyle;
                        annotation.textSize=fontSize;
                        annotation.fontStyle=fontType;
                        annotation.placeholder="";
                    }
                    cloudShape.label=null;
                    break;

                case "star":
                    StarShape starShape=(StarShape)layerItem.content;
                    starShape.strokeColor=strokeColor;
                    starShape.fillColor=fillColor;
                    starShape.strokeWidth=stroke_width;
                    starShape.dashStyle=dashType;
                    starShape.styleMode=styleMode;
                    starShape.pointCount=shapeType;
                    if(position+1<items.size() && items.get(position+1).layerName.equals("text")
                            && items.get(position+1).blendMode==0)
                    {
                        position++;
                        Annotation annotation=(Annotation)items.get(position).content;
                        annotation.textColor=blackColor;
                        annotation.text=annotation.placeholder;
                        annotation.fontFamily=fontStyle;
                        annotation.textSize=fontSize;
                        annotation.fontStyle=fontType;
                        annotation.placeholder="";
                    }
                    starShape.label=null;
                    break;

                case "regularpolygon":
                    RegularPolygonShape polyShape=(RegularPolygonShape)layerItem.content;
                    polyShape.strokeColor=strokeColor;
                    polyShape.fillColor=fillColor;
                    polyShape.strokeWidth=stroke_width;
                    polyShape.dashStyle=dashType;
                    polyShape.styleMode=styleMode;
                    polyShape.sides=shapeType;
                    if(position+1<items.size() && items.get(position+1).layerName.equals("text")
                            && items.get(position+1).blendMode==0)
                    {
                        position++;
                        Annotation annotation=(Annotation)items.get(position).content;
                        annotation.textColor=blackColor;
                        annotation.text=annotation.placeholder;
                        annotation.fontFamily=fontStyle;
                        annotation.textSize=fontSize;
                        annotation.fontStyle=fontType;
                        annotation.placeholder="";
                    }
                    polyShape.label=null;
                    break;

                case "capsule":
                    CapsuleShape capsuleShape=(CapsuleShape)layerItem.content;
                    capsuleShape.strokeColor=strokeColor;
                    capsuleShape.fillColor=fillColor;
                    capsuleShape.strokeWidth=stroke_width;
                    capsuleShape.dashStyle=dashType;
                    capsuleShape.fillMode=styleMode;
                    if(position+1<items.size() && items.get(position+1).layerName.equals("text")
                            && items.get(position+1).blendMode==0)
                    {
                        position++;
                        Annotation annotation=(Annotation)items.get(position).content;
                        annotation.textColor=blackColor;
                        annotation.text=annotation.placeholder;
                        annotation.fontFamily=fontStyle;
                        annotation.textSize=fontSize;
                        annotation.fontStyle=fontType;
                        annotation.placeholder="";
                    }
                    capsuleShape.label=null;
                    break;

                case "rhombus":
                    QuadShape quadShape=(QuadShape)layerItem.content;
                    quadShape.strokeColor=strokeColor;
                    quadShape.fillColor=fillColor;
                    quadShape.strokeWidth=stroke_width;
                    quadShape.dashType=dashType;
                    quadShape.styleMode=styleMode;
                    if(position+1<items.size() && items.get(position+1).layerName.equals("text")
                            && items.get(position+1).blendMode==0)
                    {
                        position++;
                        Annotation annotation=(Annotation)items.get(position).content;
                        annotation.textColor=blackColor;
                        annotation.text=annotation.placeholder;
                        annotation.fontFamily=fontStyle;
                        annotation.textSize=fontSize;
                        annotation.fontStyle=fontType;
                        annotation.placeholder="";
                    }
                    quadShape.label=null;
                    break;

                case "text":

                    Annotation annotation=(Annotation)layerItem.content;
                    annotation.textColor=strokeColor;
                    annotation.text=annotation.placeholder;
                    annotation.fontFamily=fontStyle;
                    annotation.textSize=fontSize;
                    annotation.fontStyle=fontType;
                    annotation.placeholder="";
                    break;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Scales every layer after the first three to the new image size. Lines and polygons are
    // refitted in a second pass, once the shapes they are attached to have been moved.
    public void rescaleShapes(int oriImgW, int imgWidth, int oriImgH, int imgHeight)
    {
       // Any exception stops the walk. Layers handled before it stay rescaled, and if it happens
       // in the first pass, no line or polygon is refitted.
       try{
            float scale, ratio, minScale;
            // The ratios only ever shrink layers. With oriImgW 800 and imgWidth 1600, scale is
            // 0.5; with oriImgW 2000 it is clamped to 1.0. A zero imgWidth gives Infinity and
            // clamps to 1.0, unless oriImgW is also 0, which gives NaN.
            scale=Math.min(oriImgW/(float)imgWidth, 1.0f);
            ratio=Math.min(oriImgH/(float)imgHeight, 1.0f);
            // minScale is the smaller of the two axis ratios; for example, 0.5 and 0.8 give 0.5.
            minScale=Math.min(scale, ratio);
            // The first three layers are never rescaled here.
            int i=3, textIdx;
            while (i<items.size())
            {
               LayerItem layerItem=(LayerItem)items.get(i);
               switch (layerItem.layerName)
               {
                   case "insertimage":
                       ((TransformShape)layerItem.content).scale(scale, ratio, minScale);
                       break;

                   // Sketch and point layers keep their coordinates.
                   case "sketch":
                   case "point":
                       break;
                   case "drawbox":
                       RotatableShape rectShape=(RotatableShape)layerItem.content;
                       rectShape.scale(scale, ratio, minScale);

                       if(i+1<items.size() && items.get(i+1).layerName.equals("text")
                            && items.get(i+1).blendMode==0)
                       {
                             // Advancing i keeps the label from being visited again by the "text"
                             // case, which would resize it a second time around 0,0.
                             i++;
                             Annotation anotion=(Annotation)items.get(i).content;
                             // The label is resized about the shape's centre after the shape
                             // itself was scaled, so it follows the new centre.
                             anotion.resize(scale, ratio, minScale, rectShape.centerX, rectShape.centerY);
                       }
                       break;

                    case "drawcircle":
                        EllipseShape ovalShape=(EllipseShape)layerItem.content;
                        ovalShape.scale(scale, ratio, minScale);

                        if(i+1<items.size() && items.get(i+1).layerName.equals("text")
                            && items.get(i+1).blendMode==0)
                        {
                            i++;
                            Annotation anotion=(Annotation)items.get(i).content;
                            anotion.resize(scale, ratio, minScale, ovalShape.centerX, ovalShape.centerY);
                        }
                        break;

                   case "triangle":
                       TriangleShape triShape=(TriangleShape)layerItem.content;
                       triShape.scale(scale, ratio, minScale);

                       if(i+1<items.size() && items.get(i+1).layerName.equals("text")
                            && items.get(i+1).blendMode==0)
                       {
                            i++;
                            Annotation anotion=(Annotation)items.get(i).content;
                            // Triangle labels centre on the average of the three vertices: x
                            // values of 0, 30 and 60 give 30.
                            anotion.resize(scale, ratio, minScale,
                                (triShape.vertices[0].centerX+triShape.vertices[1].centerX+triShape.vertices[2].centerX)/3.0f,
                                (triShape.vertices[0].centerY+triShape.vertices[1].centerY+triShape.vertices[2].centerY)/3.0f);
                       }
                       break;

                   case "drawpolygon":
                       CurvePath cPath=(CurvePath)layerItem.content;
                       // The arrows that follow a polygon (the run of "arrow" layers with
                       // blendMode 0) are skipped in this pass, so they are not scaled as
                       // standalone arrows. The second pass refits them together with the polygon.
                       textIdx=i+1;
                       while (textIdx<items.size() && items.get(textIdx).layerName.equals("arrow")
                               && items.get(textIdx).blendMode==0)
                           textIdx++;
                       // i is set to the last skipped arrow because the loop's ++i steps past it.
                       i=textIdx-1;
                       break;

                    case "drawline":
                        EditableLine eLine=(EditableLine)layerItem.content;
                        // The arrows that follow a line are skipped here for the same reason, and
                        // the second pass refits them with the line.
                        textIdx=i+1;
                        while (textIdx<items.size() && items.get(textIdx).layerName.equals("arrow")
                                && items.get(textIdx).blendMode==0)
                            textIdx++;
                        i=textIdx-1;
                        break;

                    case "arrow":
                        ArrowShape aShape=(ArrowShape)layerItem.content;
                        // Only arrows not following a line or polygon reach this case.
                        aShape.scale(scale, ratio, minScale);
                        break;

                   case "rhombus":
                       QuadShape quadShape=(QuadShape)layerItem.content;
                       quadShape.scale(scale, ratio, minScale);

                       if(i+1<items.size() && items.get(i+1).layerName.equals("text")
                            && items.get(i+1).blendMode==0)
                       {
                            i++;
                            Annotation anotion=(Annotation)items.get(i).content;
                            anotion.resize(scale, ratio, minScale, quadShape.centerX, quadShape.centerY);
                       }
                       break;

                   case "capsule":
                       CapsuleShape capsuleShape=(CapsuleShape)layerItem.content;
                       capsuleShape.scale(scale, ratio, minScale);

                       if(i+1<items.size() && items.get(i+1).layerName.equals("text")
                            && items.get(i+1).blendMode==0)
                       {
                            i++;
                            Annotation anotion=(Annotation)items.get(i).content;
                            anotion.resize(scale, ratio, minScale, capsuleShape.centerX, capsuleShape.centerY);
                       }
                       break;

                   case "regularpolygon":
                       RegularPolygonShape polyShape=(RegularPolygonShape)layerItem.content;
                       polyShape.scale(scale, ratio, minScale);

                       if(i+1<items.size() && items.get(i+1).layerName.equals("text")
                            && items.get(i+1).blendMode==0)
                       {
                            i++;
                            Annotation anotion=(Annotation)items.get(i).content;
                            anotion.resize(scale, ratio, minScale, polyShape.centerX, polyShape.centerY);
                       }
                       break;

                   case "star":
                       StarShape starShape=(StarShape)layerItem.content;
                       starShape.scale(scale, ratio, minScale);

                       if(i+1<items.size() && items.get(i+1).layerName.equals("text")
                            && items.get(i+1).blendMode==0)
                       {
                            i++;
                            Annotation anotion=(Annotation)items.get(i).content;
                            anotion.resize(scale, ratio, minScale, starShape.centerX, starShape.centerY);
                       }
                       break;

                   case "cloud":
                       CloudShape cloudShape=(CloudShape)layerItem.content;
                       cloudShape.scale(scale, ratio, minScale);

                       if(i+1<items.size() && items.get(i+1).layerName.equals("text")
                            && items.get(i+1).blendMode==0)
                       {
                            i++;
                            Annotation anotion=(Annotation)items.get(i).content;
                            anotion.resize(scale, ratio, minScale, cloudShape.centerX, cloudShape.centerY);
                       }
                       break;

                   case "flowarrow":
                       FlowArrowShape fArrowShape=(FlowArrowShape)layerItem.content;
                       fArrowShape.scale(scale, ratio, minScale);

                       if(i+1<items.size() && items.get(i+1).layerName.equals("text")
                          && items.get(i+1).blendMode==0)
                       {
                          i++;
                          Annotation anotion=(Annotation)items.get(i).content;
                          // Flow arrow labels centre halfway between point 0 and the midpoint of
                          // points 3 and 4. For example, x values of 0, 100 and 60 give (0 + 80) /
                          // 2 = 40.
                          anotion.resize(scale, ratio, minScale,
                                  (fArrowShape.points[0].centerX+((fArrowShape.points[3].centerX+fArrowShape.points[4].centerX)/2.0f))/2.0f,
                                  (fArrowShape.points[0].centerY+(fArrowShape.points[3].centerY+fArrowShape.points[4].centerY)/2.0f)/2.0f);
                       }
                       break;

                    case "text":
                        Annotation annotation=(Annotation)layerItem.content;
                        // Only text not attached to a shape gets here, and it is resized about
                        // 0,0.
                        annotation.resize(scale, ratio, minScale, 0.0f, 0.0f);
                        break;

                   default:
                       break;
               }
               ++i;
            }

            // The second pass runs only after every shape has been scaled, so findShapeHandle
            // returns handles at their new positions and the attached ends follow them.
            i=3;
            while (i<items.size())
            {
                LayerItem layerItem=(LayerItem)items.get(i);
                switch (layerItem.layerName)
                {
                    case "drawpolygon":
                        CurvePath cPath=(CurvePath)layerItem.content;
                        cPath.segments=new ArrayList<ArrowShape>();

                        ArrayList<ControlPoint> arrayPoints=new ArrayList<ControlPoint>();
                        // A point is attached only when neither of its ids is -1; otherwise null
                        // is passed for it. attachA and attachB need at least points.size()
                        // entries.
                        for(int k=0;k<cPath.points.size();k++)
                            arrayPoints.add((cPath.attachA.get(k).intValue()==-1 || cPath.attachB.get(k).intValue()==-1)?
                               null:this.overlayView.findShapeHandle(items, cPath.attachA.get(k).intValue(), cPath.attachB.get(k).intValue()));

                        textIdx=i+1;
                        while (textIdx<items.size() && items.get(textIdx).layerName.equals("arrow")
                                && items.get(textIdx).blendMode==0)
                        {
                            ArrowShape eleArrow=(ArrowShape)items.get(textIdx).content;
                            cPath.segments.add(eleArrow);
                            textIdx++;
                        }
                        // resizeTo reaches the arrows through the temporary segments list, which
                        // is cleared and nulled right after the call.
                        cPath.resizeTo(scale, ratio, minScale, arrayPoints);

                        cPath.segments.clear();
                        cPath.segments=null;
                        i=textIdx-1;
                        break;
                    case "drawline":
                        EditableLine eLine=(EditableLine)layerItem.content;
                        eLine.segments=new ArrayList<ArrowShape>();

                        // Each end is attached only when neither its handle id nor its handle
                        // index is -1; otherwise that end is null.
                        ControlPoint attachA=(eLine.handleIds[0].intValue()==-1 || eLine.handleIndexes[0].intValue()==-1)?
                                null:this.overlayView.findShapeHandle(items, eLine.handleIds[0].intValue(), eLine.handleIndexes[0].intValue());

                        ControlPoint attachB=(eLine.handleIds[1].intValue()==-1 || eLine.handleIndexes[1].intValue()==-1)?
                                null:this.overlayView.findShapeHandle(items, eLine.handleIds[1].intValue(), eLine.handleIndexes[1].intValue());

                        textIdx=i+1;
                        while (textIdx<items.size() && items.get(textIdx).layerName.equals("arrow")
                                && items.get(textIdx).blendMode==0)
                        {
                            ArrowShape eleArrow=(ArrowShape)items.get(textIdx).content;
                            eLine.segments.add(eleArrow);
                            textIdx++;
                        }

                        // stretchBetween reaches the arrows through the temporary segments list,
                        // which is cleared and nulled right after the call.
                        eLine.stretchBetween(scale, ratio, minScale, attachA, attachB);

                        eLine.segments.clear();
                        eLine.segments=null;
                        // i is set to the last gathered arrow because the loop's ++i steps past
                        // it.
                        i=textIdx-1;
                        break;

                    default:
                        break;
                }
                ++i;
            }
       }catch (Exception e)
       {
           e.printStackTrace();
       }
    }

}
