/*
 * One layer in the list that the save code serializes to an .art file. Its content is untyped, and
 * the save code tests it for TransformShape, EditableLine and Annotation. New layers start with
 * blend mode 1 and empty link lists.
 */
package com.brarovik.imageedit.core;

import java.util.ArrayList;

public class LayerItem implements java.io.Serializable{
    String layerName;
    int blendMode;
    Object content;
    int layerType;
    ArrayList<Integer> linkedIds,linkedEnds;
    public LayerItem(int layerType,String layerName,Object content){
        this.layerType=layerType;
        this.layerName=layerName;
        this.content=content;
        try{
            this.blendMode=1;
            linkedIds=new ArrayList<Integer>();
            linkedEnds=new ArrayList<Integer>();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    public void setBlendMode(int blendMode){
        this.blendMode=blendMode;
    }
    public void setContent(Object content){
        this.content = content;
    }
}
