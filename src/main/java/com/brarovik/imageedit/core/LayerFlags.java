/*
 * Holds a layer's visible and locked switches, both false until set. It is a Serializable object
 * whose fixed serialVersionUID keeps its stream identifier stable when the class is recompiled.
 */
package com.brarovik.imageedit.core;

public class LayerFlags implements  java.io.Serializable{

    boolean visible;
    boolean locked;
    private static final long serialVersionUID = 6529685286267757563L;

    public LayerFlags(){

    }
    public void setLocked(boolean locked){
        this.locked=locked;
    }
    public boolean isLocked(){
        return locked;
    }
    public void setVisible(boolean visible){
        this.visible=visible;
    }
    public boolean isVisible(){
        return this.visible;
    }
}
