/*
 * Rewrites a project's layer list to directory/artName.art on an AsyncTask worker thread. It uses
 * the same set-aside .bak swap as ArtExporter but writes no image or thumbnail. Failures never
 * reach the caller, since onPostExecute does nothing. The layers list is the caller's own object
 * and is read on the worker thread while the write runs.
 */
package com.brarovik.imageedit.core;

import android.content.Context;
import android.os.AsyncTask;

import com.brarovik.flo.shape2.Annotation;
import com.brarovik.flo.shape2.EditableLine;
import com.brarovik.flo.shape2.TransformShape;

import java.io.File;
import java.util.ArrayList;

public class ProjectSaveTask extends AsyncTask<String,Void,Void>{
    Context context;
    ArrayList<LayerItem> layers;
    String directory,artName;

    public ProjectSaveTask(Context context,String oldArtName,ArrayList<LayerItem> layers,String directory){
        this.context=context;
        this.layers=layers;
        this.directory=directory;
        this.artName=oldArtName;
    }

    @Override
    protected Void doInBackground(String... strings) {
        try {
            saveProject();
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {

    }

    @Override
    protected void onPostExecute(Void aVoid) {

    }
    /**
     * Sets the existing file aside while writing, so the same name is reused, and puts it back
     * when the write fails. Failures are only logged.
     */
    public void saveProject(){
        try{
            File art=new File(directory+"/"+artName+".art");
            File artBackup=new File(directory+"/"+artName+".art.bak");
            // With no existing file, nothing is set aside. If the write then fails, renaming the
            // absent backup just returns false.
            if(art!=null && art.exists())
                art.renameTo(artBackup);
            if(writeLayers(artName))
                artBackup.delete();
            else
                artBackup.renameTo(art);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Returns false when any step throws or when ObjectFileStore reports a failed write, and true
     * only when the store reports success. saveBounds or saveEndpoints is called on each matching
     * shape layer before serialization; layers with other content are written as they are.
     */
    public boolean writeLayers(String projectName){
        try{
            for(int x=0;x<layers.size();x++){
                if(layers.get(x).content instanceof TransformShape){
                    TransformShape ts=(TransformShape) layers.get(x).content;
                    ts.saveBounds();
                }
                else if(layers.get(x).content instanceof EditableLine){
                    EditableLine ts=(EditableLine) layers.get(x).content;
                    ts.saveEndpoints();
                }
                else if(layers.get(x).content instanceof Annotation){
                    Annotation ts=(Annotation) layers.get(x).content;
                    ts.saveBounds();
                }
            }
            ObjectFileStore writeArt=new ObjectFileStore();
            return writeArt.writeObjectToFile(layers,directory+"/"+projectName+".art");
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }
}
