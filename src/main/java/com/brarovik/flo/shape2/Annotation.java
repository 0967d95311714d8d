/*
 * Models a rotatable text label on an Android canvas and keeps two descriptions of its box in
 * step. Live editing works on bounds, centerX/centerY, rotation and four corner handles.
 * updateCoords copies the unrotated box and text size into the serializable coords array, which
 * getCorners, drawOutline, flip, rotateCoords and translate then work from. The drawing methods
 * measure text with StaticLayout and resize bounds to the measured height, so a draw call also
 * changes geometry, handles and coords. Hit tests build CurvePath or EditableLine helpers from the
 * rotated corners, and most methods catch and print any exception, leaving state as it stood at
 * the failing step.
 */
package com.brarovik.flo.shape2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.EditText;

import java.io.Serializable;
import java.util.ArrayList;

public class Annotation implements Serializable{
	/**
	 * When placeholder is non-empty, getCorners sizes the stored box to its measured height, and
	 * drawOutline shows it instead of text whenever mode is not 0.
	 */
	public String text,placeholder;
	/**
	 * Four corners, in the order top-left, top-right, bottom-right, bottom-left at zero rotation.
	 * The constructor does not allocate this array, so createHandles and the methods that move
	 * handles need it set with at least four slots first.
	 */
	public ControlPoint[] handles;
	public boolean showText = true;
	// Set once a handle resize has sized the label by hand.
	public boolean manualSize;
	/**
	 * Mode 0 centers the text and keeps the box around a given center. Any other value, 1 by
	 * default, left-aligns the text and anchors on corner 0.
	 */
	public int mode;
	public int textColor,fontFamily,fontStyle;
	/**
	 * textLength, textFlip, textRotation and textHeight are outputs written by drawOutline, not
	 * inputs.
	 */
	public float textSize,centerX,centerY,textLength,textFlip,textRotation,textHeight;
	/**
	 * Angle in radians, counter-clockwise on a y-down screen. This is why canvas rotations use its
	 * negated degree value and y offsets subtract the sine.
	 */
	public double rotation;
	/**
	 * coords holds left, top, right, bottom, text size and a 0/1 quarter-turn flag. savedCoords is
	 * a copy of coords used as the unscaled baseline by scaleOriginal and translate, and
	 * savedBounds is a copy of bounds.
	 */
	public float[] coords,savedCoords,savedBounds;
	/**
	 * Transient, so it is null after deserialization until restoreBounds or other code assigns it.
	 */
	public transient RectF bounds;
	public transient EditText editor;

	/**
	 * Sets only text and style. bounds and handles stay unset, so geometry methods end in their
	 * catch blocks until both are assigned.
	 */
	public Annotation(String text,int font,float size,int color,int style){
		this.text = text;
		this.fontFamily = font;
		this.textSize = size;
		this.textColor = color;
		this.fontStyle = style;
		this.centerX = 0;
		this.centerY = 0;
		this.rotation = 0;
		this.coords = new float[6];
		this.placeholder = "";
		this.mode = 1;
	}
	/**
	 * Copies the handle references into a new list. If handles is null, the exception is caught
	 * and the empty list comes back.
	 */
	public ArrayList<ControlPoint> getHandleList(Context ctx){
        ArrayList<ControlPoint> pnts = new ArrayList<ControlPoint>();
        try{
        for(int i=0;i<this.handles.length;i++){
           pnts.add(this.handles[i]);
        }
        }catch(Exception e){
            e.printStackTrace();
        }
        return pnts;
    }
	
	/**
	 * Always resets the quarter-turn flag coords[5] to 0, since bounds describe an unturned box.
	 * With null bounds the fresh array stays at zeros.
	 */
	public void updateCoords(){
		try {
			this.coords = new float[6];
			this.coords[0] = this.bounds.left;
			this.coords[1] = this.bounds.top;
			this.coords[2] = this.bounds.right;
			this.coords[3] = this.bounds.bottom;
			this.coords[4] = this.textSize;
			this.coords[5] = 0;
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Only one 2π correction is applied, so any input between -3π and 3π ends in range; for
	 * example, 4 becomes about -2.28.
	 */
	public void setRotation(double rotation){
        try{
    	this.rotation = rotation;
        // keep the angle within [-PI, PI]
        if(this.rotation > Math.PI){
        	this.rotation -= 2*Math.PI;
        } else if(this.rotation < -Math.PI){
        	this.rotation += 2*Math.PI;
        }
        } catch(Exception e){
            e.printStackTrace();
        }
    }
	
	/**
	 * Needs saveOriginal first. It scales from that baseline so repeated calls don't compound: a
	 * saved left of 100 with ratio 1.5 gives 150 each time. The flag coords[5] is left as it is.
	 */
	public void scaleOriginal(float ratio){
        try {
        this.coords[0] = this.savedCoords[0] * ratio;
        this.coords[1] = this.savedCoords[1] * ratio;
        this.coords[2] = this.savedCoords[2] * ratio;
        this.coords[3] = this.savedCoords[3] * ratio;
        this.coords[4] = this.savedCoords[4] * ratio;
        } catch(Exception e){
            e.printStackTrace();
        }
    }
	
	public void setCenter(float cx, float cy){
        this.centerX = cx;
        this.centerY = cy;
    }
    /**
     * Box size and text size scale by ratio; for example, a 100×40 box with size 20 and ratio 1.5
     * becomes 150×60 with size 30.
     */
    public void resize(float ratioX,float ratioY,float ratio,float cx,float cy){
        try{
        // Mode 0 re-centers the scaled box on (cx, cy).
        if(this.mode==0){
        float w = this.bounds.width()*ratio, h = this.bounds.height()*ratio;
        this.setCenter(cx, cy);
        this.textSize = this.textSize * ratio;
        this.bounds.set(cx-w/2, cy-h/2, cx+w/2, cy+h/2);
        this.updateHandlePositions();
        } else {
        // Other modes ignore cx and cy and scale the center itself by ratioX and ratioY, so it
        // moves as if scaled about the origin.
        float w = this.bounds.width()*ratio, h = this.bounds.height()*ratio;
        this.centerX *= ratioX;
        this.centerY *= ratioY;
        this.textSize = this.textSize * ratio;
        this.bounds.set(this.centerX-w/2, this.centerY-h/2, this.centerX+w/2, this.centerY+h/2);
        this.updateHandlePositions();
        }
        // Runs after the handles move so that coords match the new bounds.
        this.updateCoords();
        } catch(Exception e){
            e.printStackTrace();
        }
    }
	
	public void setMode(int mode){
    	this.mode = mode;
    }
	
	public void setManualSize(boolean manual){
		this.manualSize = manual;
	}
	
	/**
	 * Dragging handle 0 or 3 measures from handle 1, and any other handle measures from handle 0.
	 * The pointer's offset is projected on the box's rotated x axis and becomes the new width,
	 * keeping left, top and bottom. Example: rotation 0, anchor (100,50), pointer (250,80) gives
	 * distance about 152.97, cosine about 0.981 and width 150.
	 */
	public void stretchHandle(int i, float x, float y){
		int index = 0;
		if(i == 0 || i == 3){
			index = 1;
		} 
		try {
			double a1 = Math.atan2(-(y - this.handles[index].centerY), x - this.handles[index].centerX);
			double h1 = Math.sqrt(Math.pow(y - this.handles[index].centerY, 2) + Math.pow(x - this.handles[index].centerX, 2));
			// abs keeps the width positive when the pointer is on the far side of the anchor.
			this.bounds.set(this.bounds.left, this.bounds.top, this.bounds.left + (float) (h1 * Math.abs(Math.cos(a1 - this.rotation))), this.bounds.bottom);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Orientation 1 mirrors x across uiDimensions[0], 2 mirrors y across uiDimensions[1], and any
	 * other value does nothing. For example, width 1080 turns left 100 into 980. Mirroring
	 * reverses the sign of the diagonal, which getCorners and drawOutline read as a flipped box.
	 */
	public void flip(int orientation, int[] uiDimensions){
		try {
			if(orientation==1){
				this.coords[0] = uiDimensions[0] - this.coords[0];
				this.coords[2] = uiDimensions[0] - this.coords[2];
			} else if(orientation==2){
				this.coords[1] = uiDimensions[1] - this.coords[1];
				this.coords[3] = uiDimensions[1] - this.coords[3];
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void drawSelection(Canvas c){
        try{
        c.save();
        // Negated because rotation is counter-clockwise while Canvas.rotate turns clockwise on
        // screen.
        c.rotate(-(float) Math.toDegrees(this.rotation), this.centerX, this.centerY);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2.5f);
        p.setColor(Color.parseColor("#b2ff59"));
        c.drawRect(this.bounds.left, this.bounds.top, this.bounds.right, this.bounds.bottom, p);
        c.restore();
        } catch(Exception e){
            e.printStackTrace();
        }
    }
		
	/**
	 * Wraps text at width w, centered on (centerX, centerY). It then sets bounds to w by the
	 * measured height and refreshes handles and coords, so calling it also resizes the box.
	 */
	public void renderText(Canvas c, float w){
		try {
			// The first layout is drawn into a throwaway 1×1 bitmap only to get the wrapped height
			// before the real draw.
			Bitmap pb = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			Canvas pc = new Canvas(pb);
			TextPaint pp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			pp.setColor(this.textColor);
			pp.setTextSize(this.textSize);
			Typeface typeface = this.getTypeface();
			pp.setTypeface(typeface);
			StaticLayout p2 = new StaticLayout(this.text, pp, Math.round(w), Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
			p2.draw(pc);
			float h = p2.getHeight();
			pb.recycle();
			c.save();
			c.rotate(-(float) Math.toDegrees(this.rotation), this.centerX, this.centerY);
			c.translate(this.centerX - w/2, this.centerY - h/2);
			TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			// With showText off, the text is still laid out but drawn transparent, so bounds still
			// update.
			tp.setColor(this.showText ? this.textColor : Color.TRANSPARENT);
			tp.setTextSize(this.textSize);
			typeface = this.getTypeface();
			tp.setTypeface(typeface);
			StaticLayout t2 = new StaticLayout(this.text, tp, Math.round(w), Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
			t2.draw(c);
			c.restore();
			this.bounds.set(this.centerX - w/2, this.centerY - h/2, this.centerX + w/2, this.centerY + h/2);
			this.updateHandlePositions();
			this.updateCoords();
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * A canvasColor of -1 skips the reshape pass. Otherwise the text is first laid out invisibly
	 * with relative true, which changes only the bounds height, and reshapeCorners rebuilds the
	 * handles from that height. reshapeCorners receives canvasColor as its index, so any value
	 * other than 0 or 3 anchors at handle 0. The visible pass then re-centers the box, and the
	 * selection frame is drawn on top.
	 */
	public void drawHighlighted(Canvas c, int canvasColor){
		try {
			if(canvasColor != -1){
				
				this.showText = false;
				this.drawTextLayer(c, true);
				this.reshapeCorners(canvasColor);
				this.showText = true;
			}
			this.drawTextLayer(c, false);
			this.drawSelection(c);
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Draws the stored (coords) version of the label. A pivot, a mirror and an angle are derived
	 * from the sign of the box diagonal and the quarter-turn flag, then text or placeholder is
	 * laid out at size coords[4] and drawn over a backdrop or a dashed frame.
	 */
	public void drawOutline(Canvas c, int lineColor, int canvasColor){
		try {
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setColor(lineColor);
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(6f);
			// Dash length scales with the stored-to-live size ratio; for example, coords[4] 40
			// with textSize 20 gives 40 px dashes and gaps.
			p.setPathEffect(new DashPathEffect(new float[]{20f * this.coords[4] / this.textSize, 20f * this.coords[4] / this.textSize},0));
			ControlPoint[] pnts = this.getCorners();
			// The pivot is the box midpoint in mode 0, and otherwise the rotated corner 0 from
			// getCorners.
			float rotX = (this.coords[0] + this.coords[2])/2;
			float rotY = (this.coords[1] + this.coords[3])/2;
			if(this.mode != 0){
				rotX = pnts[0].centerX;
			}
			if(this.mode != 0){
				rotY = pnts[0].centerY;
			}
			// dir1 is the sign of width times height of the stored diagonal, which is negative
			// after a single mirror. dir2 is -1 when that sign and the quarter-turn flag disagree,
			// and it becomes the x scale that mirrors the text.
			int dir1 = (int)Math.signum((this.coords[2] - this.coords[0]) * (this.coords[3] - this.coords[1]));
			float dir2 = dir1 >= 0 ? (this.coords[5] == 1 ? -1 : 1) : (this.coords[5] == 0 ? -1 : 1);
			float dir3 = (int)Math.signum(this.coords[2] - this.coords[0]);
			// Example: an unmirrored, unturned box (positive diagonal, flag 0) gives dir1 1, dir2
			// 1, dir3 1 and tr3 equal to minus the rotation in degrees. A negative x extent adds
			// 180.
			float tr3 = dir1 >= 0 ? -(float) Math.toDegrees(this.rotation) : -90 - (float) Math.toDegrees(this.rotation);
			if(dir3 < 0){
				tr3 += 180;
			}
			if(dir2 < 0){
				tr3 += dir1 * 90;
			}
			// After a quarter turn the text runs along the stored y extent, so its length is taken
			// from there.
			this.textLength = this.coords[5] == 0 ? Math.abs(this.coords[2] - this.coords[0]) : Math.abs(this.coords[3] - this.coords[1]);
			this.textFlip = dir2;
			this.textRotation = dir2 * tr3;
			TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			// Hidden text is transparent. Otherwise it uses canvasColor, unless that equals
			// textColor, in which case it uses lineColor.
			tp.setColor(!this.showText ? Color.TRANSPARENT : (canvasColor != this.textColor ? canvasColor : lineColor));
			tp.setTextSize(this.coords[4]);
			Typeface typeface = this.getTypeface();
			tp.setTypeface(typeface);
			// Mode 0 shows the text centered, and other modes show the placeholder left-aligned.
			// Hidden text is laid out only for its size.
			StaticLayout p2 = new StaticLayout(this.showText ? (this.mode != 0 ? placeholder : text) : text, tp, Math.round(this.textLength), this.mode == 0 ? Alignment.ALIGN_CENTER : Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);
			float h = p2.getHeight();
			this.textHeight = h;
			// In mode 0 the pivot moves from the box center to the layout's top-left corner: half
			// the diagonal h2, at angle π−a2, turned by the text rotation. For example, rotation
			// 0, length 200 and height 50 give an offset of (-100, -25).
			double a2 = Math.atan2(h, this.textLength);
			double h2 = Math.sqrt(Math.pow(this.textLength/2, 2) + Math.pow(h/2, 2));
			rotX += this.mode == 0 ? (float) (h2 * Math.cos((this.textFlip > 0 ? (Math.PI - a2) : a2) + Math.toRadians(-this.textRotation))) : 0;
			rotY += this.mode == 0 ? (float) -(h2 * Math.sin((this.textFlip > 0 ? (Math.PI - a2) : a2) + Math.toRadians(-this.textRotation))) : 0;
			c.save();
			c.translate(rotX, rotY);
			// The order matters: translate to the pivot, mirror x, then rotate, so the mirror acts
			// in the text's own frame.
			c.scale(this.textFlip, 1f, 0, 0);
			c.rotate(tr3, 0, 0);
			// Hidden text gets a solid box in any mode, black when canvasColor is -1 and white
			// otherwise. Outside mode 0, text equal to the placeholder gets only the dashed frame,
			// and other text gets the solid box.
			if(!this.showText){
				Paint op = new Paint(Paint.ANTI_ALIAS_FLAG);
				op.setStyle(Paint.Style.FILL);
				op.setColor(canvasColor == -1 ? Color.BLACK : Color.WHITE);
				c.drawRect(0, 0, this.textLength, h, op);
			} else if(this.placeholder.equals(this.text)){
				if(this.mode != 0){
					c.drawRect(0, 0, this.textLength, h, p);
				}
			} else {
				if(this.mode != 0){
					Paint op = new Paint(Paint.ANTI_ALIAS_FLAG);
					op.setStyle(Paint.Style.FILL);
					op.setColor(canvasColor == -1 ? Color.BLACK : Color.WHITE);
					c.drawRect(0, 0, this.textLength, h, op);
				}
			}
			p2.draw(c);
			c.restore();
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Draws text wrapped to the current bounds width, left-aligned at the box's top-left in the
	 * rotated frame. It then sets the bounds height to the measured text height.
	 */
	public void drawTextLayer(Canvas c, boolean relative){
		try {
			c.save();
			c.rotate(-(float) Math.toDegrees(this.rotation), this.centerX, this.centerY);
			c.translate(this.bounds.left, this.bounds.top);
			TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			tp.setColor(this.showText ? this.textColor : Color.TRANSPARENT);
			tp.setTextSize(this.textSize);
			Typeface typeface = this.getTypeface();
			tp.setTypeface(typeface);
			StaticLayout t2 = new StaticLayout(this.text, tp, Math.round(this.bounds.width()), Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);
			t2.draw(c);
			c.restore();
			float h = t2.getHeight();
			float diff = h - this.bounds.height();
			this.bounds.set(this.bounds.left, this.bounds.top, this.bounds.right, this.bounds.top + h);
			// With relative false, the center shifts by half the height change along the rotated
			// down direction (sin, cos), so the top edge stays put. For example, at rotation 0,
			// growing from 40 to 60 moves centerY down by 10. Handles only read the center and
			// size, so updating them before re-centering bounds gives the same result.
			if(!relative){
				this.setCenter(this.centerX + (float) (diff * Math.sin(this.rotation)/2), this.centerY + (float) (diff * Math.cos(this.rotation)/2));
				this.updateHandlePositions();
				this.bounds.set(this.centerX - this.bounds.width() / 2, this.centerY - this.bounds.height() / 2, this.centerX + this.bounds.width() / 2, this.centerY + this.bounds.height() / 2);
				this.updateCoords();
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void setHint(String hint){
		this.placeholder = hint;
	}
	
	public void setTextStyle(String text, int font, float size, int color, int style){
		this.text = text;
		this.fontFamily = font;
		this.textSize = size;
		this.textColor = color;
		this.fontStyle = style;
	}
	
	/**
	 * Passing true shows text; false makes the drawing methods paint it transparent.
	 */
	public void setEditing(boolean editing){
		this.showText = editing;
	}
	
	/**
	 * Maps each stored corner by x' = H − y and y' = x, with H = uiDimensions[1], which is a
	 * quarter turn of the screen. It also toggles the flag so getCorners pairs the corners the
	 * other way. For example, with H 1920, (100, 300) becomes (1620, 100).
	 */
	public void rotateCoords(int[] uiDimensions){
		try {
			float x1 = this.coords[0];
			float y1 = this.coords[1];
			float x2 = this.coords[2];
			float y2 = this.coords[3];
			this.coords[0] = uiDimensions[1] - y1;
			this.coords[1] = x1;
			this.coords[2] = uiDimensions[1] - y2;
			this.coords[3] = x2;
			this.coords[5] = this.coords[5] == 0 ? 1 : 0;
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Mode 1 moves the saved baseline by delta in unscaled units and reapplies the current scale.
	 * For example, saved 100..300 with a stored width of 400 gives ratio 2, and delta 10 yields
	 * 180..580. Other modes subtract delta from coords directly and leave coords[4] and the flag
	 * untouched.
	 */
	public void translate(int[] delta, int mode){
		try {
			if(mode == 1){
				float ratio = Math.abs(this.coords[2] - this.coords[0]) / Math.abs(this.savedCoords[2] - this.savedCoords[0]);
				this.savedCoords[0] = this.savedCoords[0] - delta[0];
				this.savedCoords[1] = this.savedCoords[1] - delta[1];
				this.savedCoords[2] = this.savedCoords[2] - delta[0];
				this.savedCoords[3] = this.savedCoords[3] - delta[1];
				this.coords[0] = this.savedCoords[0] * ratio;
				this.coords[1] = this.savedCoords[1] * ratio;
				this.coords[2] = this.savedCoords[2] * ratio;
				this.coords[3] = this.savedCoords[3] * ratio;
				this.coords[4] = ratio * this.savedCoords[4];
			} else {
				this.coords[0] = this.coords[0] - delta[0];
				this.coords[1] = this.coords[1] - delta[1];
				this.coords[2] = this.coords[2] - delta[0];
				this.coords[3] = this.coords[3] - delta[1];
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Tests the outline of the rotated stored box through CurvePath.touchesPath. An empty text
	 * never matches.
	 */
	public boolean containsPoint(int x, int y){
        boolean contains = false;
        try{
            ControlPoint[] points = this.getCorners();
            CurvePath newLine = new CurvePath(null);
            newLine.setStyle(textColor, textColor, 0, 1,1);
            for(int i=0;i<points.length;i++){
                newLine.points.add(points[i]);
            }
            newLine.setClosed(true);
            contains = newLine.touchesPath(x, y) &&  !this.text.equals("");
        } catch(Exception e){
            e.printStackTrace();
        }
        return contains;
    }
	
	/**
	 * fontStyle 2, 3 and 4 map to Typeface styles 1, 2 and 3 (BOLD, ITALIC, BOLD_ITALIC), and
	 * anything else maps to NORMAL. fontFamily 1 to 4 picks DEFAULT, MONOSPACE, SERIF or
	 * SANS_SERIF. Any other family returns the plain default normal face and ignores the style.
	 */
	public Typeface getTypeface(){
		Typeface typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
		try {
			int font = 0;
			switch(this.fontStyle){
				case 2: font = 1; break;
				case 3: font = 2; break;
				case 4: font = 3; break;
				default: break;
			}
			switch(this.fontFamily){
				case 1: typeface = Typeface.create(Typeface.DEFAULT, font); break;
				case 2: typeface = Typeface.create(Typeface.MONOSPACE, font); break;
				case 3: typeface = Typeface.create(Typeface.SERIF, font); break;
				case 4: typeface = Typeface.create(Typeface.SANS_SERIF, font); break;
				default: break;
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		return typeface;
	}
	
	/**
	 * Shifts the center, bounds and every handle by the same offset. coords are not updated here.
	 */
	public void moveBy(float rotX, float rotY){
        try{
        this.setCenter(this.centerX + rotX, this.centerY + rotY);
        this.bounds.set(this.centerX - this.bounds.width() / 2, this.centerY - this.bounds.height() / 2, this.centerX + this.bounds.width() / 2, this.centerY + this.bounds.height() / 2);
        for(int i=0;i<this.handles.length;i++){
            this.handles[i].setPosition(this.handles[i].centerX + rotX, this.handles[i].centerY + rotY, 5);
        }
        } catch(Exception e){
            e.printStackTrace();
        }
    }
	
	/**
	 * Keeps one handle fixed: handle 1 for index 0 or 3, and handle 0 otherwise. It rebuilds the
	 * other three from the bounds width, height and rotation, then re-centers bounds on the
	 * midpoint of the new diagonal.
	 */
	public void reshapeCorners(int index){
		try {
			if(index == 0 || index == 3){
				index = 1;
			} else {
				index = 0;
			}
			float w = this.bounds.width();
			float h = this.bounds.height();
			double[] a = new double[3];
			double[] h2 = new double[3];
			// From anchor 0, the three targets lie along the top edge (length w), the diagonal,
			// and the left edge (length h). From anchor 1, they lie down the right edge (h), the
			// diagonal plus π, and back along the top (w, at rotation − π).
			a[1] = this.rotation + (index == 0 ? -1 : 1) * Math.atan2(h, w) + (index == 1 ? 1 : 0) * Math.PI;
			a[0] = index == 0 ? this.rotation : this.rotation - Math.PI / 2;
			a[2] = a[0] - Math.PI/2;
			h2[1] = Math.sqrt(Math.pow(w, 2) + Math.pow(h, 2));
			h2[0] = index % 2 == 0 ? w : h;
			h2[2] = index % 2 == 0 ? h : w;
			float x1 = this.handles[index].centerX;
			float y1 = this.handles[index].centerY;
			// Example: rotation 0, anchor (100,100), w 200 and h 50 put handles 1, 2 and 3 at
			// (300,100), (300,150) and (100,150), and the center at (200,125).
			for(int i=0;i<3;i++){
				this.handles[(index + i + 1) % 4].setPosition(x1 + (float) (h2[i] * Math.cos(a[i])), y1 - (float) (h2[i] * Math.sin(a[i])), 5);
			}
			float sx = (this.handles[(index + 2) % 4].centerX + this.handles[index].centerX)/2;
			float sy = (this.handles[(index + 2) % 4].centerY + this.handles[index].centerY)/2;
			this.setCenter(sx, sy);
			this.bounds.set(this.centerX - w/2, this.centerY - h/2, this.centerX + w/2, this.centerY + h/2);
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Each corner sits at half the diagonal from the center, at the angle of (±w, ±h) plus
	 * rotation. At rotation 0, a 200×50 box centered at (200,125) gets (100,100), (300,100),
	 * (300,150) and (100,150). It writes into the existing array, which needs at least four slots.
	 */
	public void createHandles(){
		try {
			double h = Math.sqrt(Math.pow(this.bounds.width(), 2) + Math.pow(this.bounds.height(), 2))/2;
			double a1 = Math.atan2(this.bounds.height(), -this.bounds.width());
			this.handles[0] = new ControlPoint(centerX + (float) (Math.cos(this.rotation + a1) * h), centerY - (float) (Math.sin(a1 + this.rotation) * h), 5, null);
			a1 = Math.atan2(this.bounds.height(), this.bounds.width());
			this.handles[1] = new ControlPoint(centerX + (float) (Math.cos(this.rotation + a1) * h), centerY - (float) (Math.sin(a1 + this.rotation) * h), 5, null);
			a1 = Math.atan2(-this.bounds.height(), this.bounds.width());
			this.handles[2] = new ControlPoint(centerX + (float) (Math.cos(this.rotation + a1) * h), centerY - (float) (Math.sin(a1 + this.rotation) * h), 5, null);
			a1 = Math.atan2(-this.bounds.height(), -this.bounds.width());
			this.handles[3] = new ControlPoint(centerX + (float) (Math.cos(this.rotation + a1) * h), centerY - (float) (h * Math.sin(a1 + this.rotation)), 5, null);
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Checks whether the point lies inside the quadrilateral spanned by the four handle centers.
	 * It uses copies of the handles, so they are not touched.
	 */
	public boolean hitsHandle(float x, float y){
		boolean hits = false;
		try {
			CurvePath handlePath = new CurvePath(null);
			handlePath.setStyle(textColor, textColor, 1.0f, 1, 2);
			for(int i=0;i<this.handles.length;i++){
				handlePath.points.add(new ControlPoint(this.handles[i].centerX, this.handles[i].centerY, 5, null));
			}
			hits = handlePath.containsInPolygon(x, y);
		} catch(Exception e){
			e.printStackTrace();
		}
		return hits;
	}
	
	/**
	 * Returns the shortest distance to any edge of the rotated stored box, including the closing
	 * edge, or 0 when the point is inside. If something throws, it returns the smallest value
	 * found so far, or Integer.MAX_VALUE if none was found.
	 */
	public double distanceTo(float x, float y){
		double distance = Integer.MAX_VALUE;
		try {
			ControlPoint[] points = this.getCorners();
			for(int i=0;i<points.length-1;i++){
				double distance2 = Integer.MAX_VALUE;
				EditableLine newLine = new EditableLine(null, points[i].centerX, points[i].centerY, points[i+1].centerX, points[i+1].centerY);
				newLine.setStyle(textColor, 0, 1);
				distance2 = newLine.distanceToSegment(x, y);
				distance = distance2 < distance ? distance2 : distance;
			}
			EditableLine newLine = new EditableLine(null, points[points.length-1].centerX, points[points.length-1].centerY, points[0].centerX, points[0].centerY);
			newLine.setStyle(textColor, 0, 1);
			double distance2 = Integer.MAX_VALUE;
			distance2 = newLine.distanceToSegment(x, y);
			distance = distance2 < distance ? distance2 : distance;
			PointF[] coords = new PointF[points.length];
			for(int i=0;i<points.length;i++){
				coords[i] = new PointF(points[i].centerX, points[i].centerY);
			}
			boolean within = false;
			CurvePath p = new CurvePath(null);
			within = p.isInsidePolygon(coords, points.length, new PointF(x,y));
			distance = within ? 0 : distance;
		} catch(Exception e){
			e.printStackTrace();
		}
		return distance;
	}
	
	/**
	 * Uses the same placement as createHandles but moves the existing ControlPoint objects, so
	 * references held elsewhere see the change.
	 */
	public void updateHandlePositions(){
		try {
			double h = Math.sqrt(Math.pow(this.bounds.width(), 2) + Math.pow(this.bounds.height(), 2))/2;
			double a1 = Math.atan2(this.bounds.height(), -this.bounds.width());
			this.handles[0].setPosition(centerX + (float) (Math.cos(this.rotation + a1) * h), centerY - (float) (Math.sin(a1 + this.rotation) * h), 5);
			a1 = Math.atan2(this.bounds.height(), this.bounds.width());
			this.handles[1].setPosition(centerX + (float) (Math.cos(this.rotation + a1) * h), centerY - (float) (Math.sin(a1 + this.rotation) * h), 5);
			a1 = Math.atan2(-this.bounds.height(), this.bounds.width());
			this.handles[2].setPosition(centerX + (float) (Math.cos(this.rotation + a1) * h), centerY - (float) (Math.sin(a1 + this.rotation) * h), 5);
			a1 = Math.atan2(-this.bounds.height(), -this.bounds.width());
			this.handles[3].setPosition(centerX + (float) (Math.cos(this.rotation + a1) * h), centerY - (float) (h * Math.sin(a1 + this.rotation)), 5);
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * With null bounds, the saved copy stays at zeros.
	 */
	public void saveBounds(){
        try{
        this.savedBounds = new float[4];
        if(this.bounds != null){
        	this.savedBounds[0] = this.bounds.left;
            this.savedBounds[1] = this.bounds.top;
            this.savedBounds[2] = this.bounds.right;
            this.savedBounds[3] = this.bounds.bottom;
        }
        } catch(Exception e){
            e.printStackTrace();
        }
    }
	
	public boolean isInside(float x, float y){
        boolean contains = false;
        try{
            ControlPoint[] points = this.getCorners();
            CurvePath newLine = new CurvePath(null);
            newLine.setStyle(textColor, textColor, 0, 1,1);
            for(int i=0;i<points.length;i++){
                newLine.points.add(points[i]);
            }
            newLine.setClosed(true);
            contains = newLine.hitsPoint(x, y) || newLine.hitsOutline(x, y) || newLine.containsInPolygon(x, y);
        } catch(Exception e){
            e.printStackTrace();
        }
        return contains;
    }
	
	/**
	 * Always builds a new RectF, since bounds is transient. Without saved bounds it stays an empty
	 * rectangle at the origin. It also turns text display back on.
	 */
	public void restoreBounds(){
        try{
        this.bounds = new RectF(0,0,0,0);
        if(this.savedBounds != null) this.bounds.set(this.savedBounds[0], this.savedBounds[1], this.savedBounds[2], this.savedBounds[3]);
        this.showText = true;
        } catch(Exception e){
            e.printStackTrace();
        }
    }
	
	/**
	 * Pads the axis-aligned extent of the rotated corners by 40 px on each side. For example,
	 * corners spanning x 100..300 make x 345 far and x 335 not.
	 */
	public boolean isFarFrom(float x, float y){
        boolean far = false;
        try{
        ControlPoint[] pnts = this.getCorners();
        float minX = pnts[0].centerX, maxX = pnts[0].centerX, minY = pnts[0].centerY, maxY = pnts[0].centerY;
        for(int i=1;i<pnts.length;i++){
            if(pnts[i].centerX < minX) minX = pnts[i].centerX;
            if(pnts[i].centerX > maxX) maxX = pnts[i].centerX;
            if(pnts[i].centerY < minY) minY = pnts[i].centerY;
            if(pnts[i].centerY > maxY) maxY = pnts[i].centerY;
        }
        far = x < minX - 40 || x > maxX + 40 || y < minY - 40 || y > maxY + 40;
        } catch(Exception e){
            e.printStackTrace();
        }
        return far;
    }
	
	// Corners of the text box from the stored coordinates, rotated around their center
	public ControlPoint[] getCorners(){
		// The corner order follows the flag. With flag 0 it runs (L,T), (R,T), (R,B), (L,B); with
		// flag 1 the second and fourth corners swap.
		ControlPoint[] points = new ControlPoint[4];
		try {
			float rotXRef = (this.coords[0] + this.coords[2])/2;
			float rotYRef = (this.coords[1] + this.coords[3])/2;
			double h = Math.sqrt(Math.pow(this.coords[0] - rotXRef, 2) + Math.pow(this.coords[1] - rotYRef, 2));
			points[0] = new ControlPoint(this.coords[0], this.coords[1], 5, null);
			points[2] = new ControlPoint(this.coords[2], this.coords[3], 5, null);
			if(this.coords[5] == 0){
				points[1] = new ControlPoint(this.coords[2], this.coords[1], 5, null);
				points[3] = new ControlPoint(this.coords[0], this.coords[3], 5, null);
			} else {
				points[1] = new ControlPoint(this.coords[0], this.coords[3], 5, null);
				points[3] = new ControlPoint(this.coords[2], this.coords[1], 5, null);
			}
			// dir picks the turning direction: +1 when the diagonal's sign matches the flag, and
			// −1 otherwise, so a mirrored box turns the other way. Zero-area boxes decide from
			// their one non-zero extent, and a point box acts as positive. For example, L 980, R
			// 780, T 50, B 150 with flag 0 gives a negative product and dir −1.
			int dir = 1;
			float dir1 = (this.coords[2] - this.coords[0]) * (this.coords[3] - this.coords[1]);
			
			if(dir1 > 0){
				dir = this.coords[5] == 0 ? 1 : -1;
			} else if(dir1 < 0){
				dir = this.coords[5] == 0 ? -1 : 1;
			} else {
				if(this.coords[2] == this.coords[0] && this.coords[3] == this.coords[1]){
					dir = this.coords[5] == 0 ? 1 : -1;
				} else {
					if(this.coords[2] == this.coords[0]){
						if(this.coords[1] < this.coords[3]){
							dir = this.coords[5] == 0 ? 1 : -1;
						} else if(this.coords[5] == 0){
							dir = -1;
						} else {
							dir = 1;
						}
					} else {
						if(this.coords[0] < this.coords[2]){
							dir = this.coords[5] == 0 ? 1 : -1;
						} else if(this.coords[5] == 0){
							dir = -1;
						} else {
							dir = 1;
						}
					}
				}
			}
			// h is the half diagonal, the same for every corner of the box, so each point only
			// changes its angle around the midpoint.
			for(int i=0;i<4;i++){
				double a = Math.atan2(-(points[i].centerY - rotYRef), points[i].centerX - rotXRef);
				points[i].setPosition(rotXRef + (float) (h * Math.cos(dir * this.rotation + a)), rotYRef - (float) (h * Math.sin(a + dir * this.rotation)), 5);
			}
			// A non-empty placeholder replaces the box height with the placeholder's wrapped
			// height at the stored text size.
			if(!this.placeholder.equals("")){
				float w2 = this.coords[5] == 0 ? Math.abs(this.coords[2] - this.coords[0]) : Math.abs(this.coords[3] - this.coords[1]);
				Bitmap pb = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
				Canvas pc = new Canvas(pb);
				TextPaint pp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
				pp.setColor(Color.TRANSPARENT);
				pp.setTextSize(this.coords[4]);
				Typeface typeface = this.getTypeface();
				pp.setTypeface(typeface);
				StaticLayout p2 = new StaticLayout(this.placeholder, pp, Math.round(w2), this.mode == 0 ? Alignment.ALIGN_CENTER : Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);
				p2.draw(pc);
				float h3 = p2.getHeight();
				// Mode 1 keeps corners 0 and 1 and slides corners 3 and 2 along their side edges
				// to that height. Other modes rebuild all four corners around the midpoint, at
				// half the diagonal of the w2 by h3 box, with dir mirroring the angles.
				if(this.mode == 1){
					double a3 = Math.atan2(-(points[3].centerY - points[0].centerY), points[3].centerX - points[0].centerX);
					double a4 = Math.atan2(-(points[2].centerY - points[1].centerY), points[2].centerX - points[1].centerX);
					points[3].setPosition(points[0].centerX + (float) (h3 * Math.cos(a3)), points[0].centerY - (float) (h3 * Math.sin(a3)), 5);
					points[2].setPosition(points[1].centerX + (float) (h3 * Math.cos(a4)), points[1].centerY - (float) (h3 * Math.sin(a4)), 5);
				} else {
					double a3 = Math.atan2(h3, w2);
					double p1 = Math.pow(w2/2, 2);
					double h4 = Math.sqrt(Math.pow(h3/2, 2) + p1);
					double[] angles = new double[4];
					if(dir > 0){
						angles[0] = this.rotation + Math.PI - a3;
						angles[3] = this.rotation - Math.PI + a3;
						angles[1] = this.rotation + a3;
						angles[2] = this.rotation - a3;
					} else {
						angles[0] = -this.rotation + a3;
						angles[3] = -this.rotation - a3;
						angles[1] = -this.rotation + Math.PI - a3;
						angles[2] = -this.rotation - Math.PI + a3;
					}
					for(int i=0;i<4;i++){
						double angle = this.rotation * dir + (i % 2 == 0 ? -dir * a3 : dir * a3);
						if(dir > 0){
							if(i == 0){
								angle += Math.PI;
							} else if(i == 3){
								angle += -Math.PI;
							}
						} else {
							if(i == 2){
								angle += -Math.PI;
							} else if(i == 1){
								angle += Math.PI;
							}
						}
						points[i].setPosition(rotXRef + (float) (h4 * Math.cos(angle)), rotYRef - (float) (h4 * Math.sin(angle)), 5);
					}
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		return points;
	}
	
	/**
	 * Copies all six values into a new array, so later changes to coords leave the baseline
	 * intact.
	 */
	public void saveOriginal(){
        try{
        this.savedCoords = new float[]{this.coords[0],this.coords[1],this.coords[2],this.coords[3],this.coords[4],this.coords[5]};
        } catch(Exception e){
            e.printStackTrace();
        }
    }
	
	/**
	 * After this, scaleOriginal and translate mode 1 end in their catch blocks until saveOriginal
	 * runs again.
	 */
	public void clearOriginal(){
        this.savedCoords = null;
    }	
	
}
