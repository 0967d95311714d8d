/*
 * Names each editing tool of the library as an enum constant, from zoom selection and cropping to
 * shapes, drawing, text, fill and erase.
 */
package com.brarovik.imageedit.core;

/**
 * Enumeration for the library tools.
 */
public enum EditTool {
	ZOOMSELECT, CROP,RESIZE
		,BOX, OVAL, LINE,TRIANGLE, RHOMBUS, CAPSULE,REGULARPOLYGON,STAR,CLOUD,FLOWARROW,ARROW,LINEWITHARROW,POLYLINE
	, SKETCH, POINT, TEXT, IMAGE,SPRAY
	,FILL,ERASE,PICK,SELECTCROPAREA

}
