package com.brarovik.imageedit.core;

import android.content.Context;
import android.graphics.Bitmap;

import com.brarovik.flo.imageedit.ResizeEffect;
import com.brarovik.flo.shape2.Annotation;
import com.brarovik.flo.shape2.EditableLine;
import com.brarovik.flo.shape2.TransformShape;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * saveImage catches and logs its own exceptions. The project saves log a failure and rethrow it,
 * so the caller learns that the .art file was not written.
 */
public class ArtExporter {
    public static void saveImage(Context context,Bitmap bitmap, String directoryPath, String fileName, String quality){
        try {
            BitmapUtils bu=new BitmapUtils();
            bu.saveBitmapToFile(context,bitmap,directoryPath,fileName, quality);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Synchronized on the class, so two saves started through this method do not interleave their
     * deletes and writes. Calls made straight to the other methods are not covered by this lock.
     */
    public static synchronized void saveProjectWithPreview(Context context,Bitmap bitmap,String imagesDir,String outputFileName,
                                      ArrayList<LayerItem> layers,String artDataDir,
                                      String thumbnailDir,String oldArtName,int thumbnailMaxSize, String quality){
        try {
            saveImage(context,bitmap,imagesDir,outputFileName,quality);
            saveLayersAndImage(context,layers,artDataDir, thumbnailDir, oldArtName, outputFileName, bitmap,thumbnailMaxSize, quality);
        }catch(Exception e){
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
    /**
     * The old .art file is set aside while the new one is written, put back if the write fails
     * and removed once it succeeds, so the new name may equal the old one. The .art name is
     * newProjectName without its last four characters: "sketch.jpg" gives "sketch". A name
     * shorter than four characters throws.
     */
    public static void saveLayersAndImage(Context context,ArrayList<LayerItem> layers,String artDataDir,String thumbnailDir,
                                        String oldProjectName,String newProjectName,
                                        Bitmap bitmap,int thumbnailMaxSize, String quality){
        File art=new File(artDataDir+"/"+oldProjectName+".art");
        File artBackup=new File(artDataDir+"/"+oldProjectName+".art.bak");
        try{
            if(art!=null && art.exists())
                art.renameTo(artBackup);
            writeArtFile(artDataDir,layers,newProjectName.substring(0,newProjectName.length()-4));
            artBackup.delete();
            File jpg=new File(thumbnailDir+"/"+oldProjectName+".jpg");
            if(jpg!=null && jpg.exists())
                jpg.delete();
            ResizeEffect resizeEffect=new ResizeEffect();
            Bitmap resizedBitmap=resizeEffect.resizeToLimit(bitmap, thumbnailMaxSize, context);
            BitmapUtils bu=new BitmapUtils();
            bu.saveBitmapToFile(context,resizedBitmap,thumbnailDir,newProjectName, quality);
        }catch(Exception e){
            // Only a failed .art write leaves the set-aside file, which is put back.
            if(artBackup.exists())
                artBackup.renameTo(art);
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
    /**
     * Each shape first copies its current geometry into its own fields so the serialized list
     * reflects what is on screen. The inner try lets the list still be written if that step fails.
     */
    public static void writeArtFile(String path,ArrayList<LayerItem> layers,String projectName){
        try {
            try {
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
            } catch (Exception e) {
                e.printStackTrace();
            }
            ObjectFileStore writeArt=new ObjectFileStore();
            if(!writeArt.writeObjectToFile(layers, path+"/"+projectName+".art"))
                throw new IOException(projectName+".art was not written");
        }catch(Exception e){
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
}
