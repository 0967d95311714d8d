/*
 * Saves an edited image and its project files on a background thread while a spinner that cannot
 * be cancelled covers the screen. onPreExecute shows the spinner, and doInBackground hands every
 * constructor argument to ArtExporter.saveProjectWithPreview. onPostExecute then removes the
 * spinner and reports the outcome through saveFailed, the one field the worker thread writes for
 * the UI thread.
 */
package com.brarovik.imageedit.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import com.brarovik.flo.R;
import com.brarovik.flo.startup.ClsFloMainActivity;

import java.util.ArrayList;

public class SaveImageTask extends AsyncTask<String,Void,Void>{
    Context context;

    Bitmap bitmap;
    String imagesDir,outputFileName;
    ArrayList<LayerItem> layers;
    String artDataDir,thumbnailDir,oldArtName,quality;
    int thumbnailMaxSize;
    Activity activity;
    ProgressDialog progressDialog;
    boolean finishAfterSave=false;
    boolean saveFailed=false;
    public SaveImageTask(Context context,Bitmap bitmap,String imagesDir,String outputFileName,
                         ArrayList<LayerItem> layers,String artDataDir,String thumbnailDir,String oldArtName,
                         int thumbnailMaxSize,String quality,boolean finishAfterSave){
        this.context=context;
        this.bitmap=bitmap;
        this.imagesDir=imagesDir;
        this.outputFileName=outputFileName;
        this.layers=layers;
        this.artDataDir=artDataDir;
        this.thumbnailDir=thumbnailDir;
        this.oldArtName=oldArtName;
        this.thumbnailMaxSize=thumbnailMaxSize;
        this.quality=quality;
        // The cast requires context to be a ClsFloProcessingActivity; any other Context makes the
        // constructor throw ClassCastException.
        this.activity=(ClsFloProcessingActivity)context;
        this.finishAfterSave=finishAfterSave;
    }

    @Override
    protected Void doInBackground(String... strings) {
        try {
            // saveProjectWithPreview is static and synchronized, so two tasks started together
            // write one after the other. It throws when the .art or thumbnail step fails, which
            // sets saveFailed. A failure while writing the full image is logged inside saveImage
            // and does not reach this catch.
            ArtExporter art = new ArtExporter();
            art.saveProjectWithPreview(
                    context,
                    bitmap,
                    imagesDir,
                    outputFileName,
                    layers,
                    artDataDir,
                    thumbnailDir,
                    oldArtName,
                    thumbnailMaxSize,
                    quality
            );
        } catch (Exception e) {
            e.printStackTrace();
            saveFailed=true;
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {

    }

    @Override
    protected void onPreExecute() {
        showProgress();
    }

    /**
     * The "Image saved" toast appears only when the save succeeded; on failure an error toast
     * is shown and the user stays on this screen. When
     * finishAfterSave is false, the user is sent to the main screen and this activity is closed.
     * When it is true, the user stays on this screen.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        try {
            dismissProgress();
            if(saveFailed) {
                Toast.makeText(context,"Image could not be saved", Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(context,"Image saved", Toast.LENGTH_SHORT).show();
            if(!finishAfterSave) {
                Intent intent = new Intent(activity, ClsFloMainActivity.class);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                activity.finish();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * The dialog is indeterminate, so the progress and max values set here are not shown. It
     * cannot be cancelled and stays until dismissProgress runs in onPostExecute.
     */
    public void showProgress(){
        try{
            progressDialog=new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Saving...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setProgress(0);
            progressDialog.setMax(100);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    public void dismissProgress(){
        try {
            // progressDialog is null when showProgress never ran or when its constructor call
            // threw.
            if(progressDialog!=null)
                progressDialog.dismiss();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
