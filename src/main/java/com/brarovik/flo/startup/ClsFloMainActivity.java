/*
 * Main menu with two image buttons, one that starts a new drawing and one that browses saved
 * artwork. onCreate sizes and fills both buttons, then initControls creates the shared AppHelper
 * field and attaches the click listeners. On API 23 and above, a click records its choice in
 * pendingAction and, if storage write permission is missing, asks for it;
 * onRequestPermissionsResult then resumes that choice. startProcessing opens
 * ClsFloProcessingActivity, and openShowArtFiles opens ClsShowArtFiles with two matching lists of
 * names and thumbnail paths. Both finish this activity after launching the next screen.
 */
package com.brarovik.flo.startup;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.brarovik.flo.R;
import com.brarovik.imageedit.core.ClsFloProcessingActivity;
import com.brarovik.flo.util.AppHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class ClsFloMainActivity extends Activity {

    ImageView newCanvasView;
    ImageView continueArtView;
    AppHelper artStorage;
    public final int storagePermissionRequestCode = 2;
    /**
     * Holds which button asked for permission (actionNewCanvas or actionContinueArt), so the
     * permission result knows what to resume; 0 means nothing is pending.
     */
    private int pendingAction = 0;
    private final int actionNewCanvas = 1;
    private final int actionContinueArt = 2;
    public boolean busy = false;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // A grant runs the recorded action, and every outcome clears pendingAction; a grant
            // that arrives with pendingAction at 0 does nothing.
            case storagePermissionRequestCode: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (pendingAction == actionContinueArt) {

                        // Opening the art list is posted to the main-thread Handler and runs one
                        // second later, not at once.
                        new Handler().postDelayed(new Runnable() {

                            public void run() {
                                openShowArtFiles();
                            }
                        }, 1000);
                        pendingAction = 0;
                    }
                    else if (pendingAction == actionNewCanvas) {
                        startProcessing();
                        pendingAction = 0;
                    }
                } else {
                    // An empty grantResults is treated as a denial.
                    Toast.makeText(getApplicationContext(),
                            "Camera needs permission to use this function",
                            Toast.LENGTH_LONG).show();
                    pendingAction = 0;

                }
                return;
            }
        }
    }

    View.OnClickListener newCanvasClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            try {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // pendingAction is set before the check, so it is already recorded whether the
                    // permission dialog is shown or skipped.
                    pendingAction = actionNewCanvas;
                    if (ActivityCompat.checkSelfPermission(ClsFloMainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(ClsFloMainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                storagePermissionRequestCode);
                        // Returning here leaves startProcessing to onRequestPermissionsResult once
                        // the user answers.
                        return;
                    }
                }
                // Below API 23, or when the permission is already held, the action runs at once.
                startProcessing();
            }catch (Exception ex) {
                ex.printStackTrace();
            }

        }

    };

    View.OnClickListener continueArtClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            try {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Same flow as newCanvasClickListener, but the resumed action is
                    // openShowArtFiles.
                    pendingAction = actionContinueArt;
                    if (ActivityCompat.checkSelfPermission(ClsFloMainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(ClsFloMainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                storagePermissionRequestCode);
                        return;
                    }
                }
                openShowArtFiles();
            }catch (Exception ex) {
                ex.printStackTrace();
            }

        }

    };

    /**
     * Relies on the artStorage field that initControls creates; if it is null, initStorage throws
     * a NullPointerException that the catch below only logs.
     */
    private void startProcessing() {
        try {
            initStorage();
            Intent processImgIntent = new Intent(this, ClsFloProcessingActivity.class);

            // The new file name is made here and passed on, so the next screen saves under a name
            // this screen chose.
            String outputFileName = artStorage.generateImageFileName(getApplicationContext());
            processImgIntent.putExtra("outputFileName", outputFileName);
            // The four directory paths go as one array in this order: root, images, art data,
            // thumbnails. openArt in ClsShowArtFiles sends them in the same order.
            processImgIntent.putExtra("strDirectioryPaths", new String[]{artStorage.rootPath, artStorage.imagesPath,
                    artStorage.artDataPath,
                    artStorage.thumbnailPath});
            startActivity(processImgIntent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            // Finishing removes the menu, so leaving the next screen does not return here.
            finish();
        } catch(NullPointerException ex) {
            ex.printStackTrace();
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        } catch(Exception ex) {
            ex.printStackTrace();
        }

    }

    private void loadThumbnails() {
        try {
            Resources res = getResources();
            // This local AppHelper hides the field of the same name, which is still unset because
            // onCreate calls loadThumbnails before initControls.
            AppHelper artStorage = new AppHelper();
            // Both buttons get the same square size; a result of 0 gives zero-sized views.
            int thumbSize = computeThumbnailSize();

            ViewGroup.LayoutParams viewParams = newCanvasView.getLayoutParams();
            viewParams.height = thumbSize;
            viewParams.width = thumbSize;
            newCanvasView.setLayoutParams(viewParams);
            // The drawable is decoded at the target width and height, not at its full resource
            // size.
            Bitmap newCanvasThumb = artStorage.decodeSampledResource(res, R.mipmap.newcanvas, viewParams.width,
                    viewParams.height);
            newCanvasView.setImageBitmap(newCanvasThumb);

            ViewGroup.LayoutParams continueViewParams = continueArtView.getLayoutParams();
            continueViewParams.height = thumbSize;
            continueViewParams.width = thumbSize;
            continueArtView.setLayoutParams(continueViewParams);
            Bitmap continueArtBitmap = artStorage.decodeSampledResource(res, R.mipmap.editartwork,
                    continueViewParams.width, continueViewParams.height);
            continueArtView.setImageBitmap(continueArtBitmap);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private int computeThumbnailSize() {

        try {
            // Example: a 1080 x 1920 screen gives screenSize 1080 and minPixels 432, and the first
            // entry not above 432 is 384.
            int[] thumbnailSizes = {576, 384, 288, 192, 144, 96};
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int screenWidth = displayMetrics.widthPixels;
            int screenHeight = displayMetrics.heightPixels;
            int screenSize = screenWidth;
            // Takes the smaller screen side, so the size does not change between portrait and
            // landscape.
            if(screenWidth >= screenHeight)
                screenSize = screenHeight;
            int orientation = getResources().getConfiguration().orientation;

            int minPixels = 0;
            // Both branches use the same 40 percent factor, so orientation does not change the
            // result.
            if(orientation == Configuration.ORIENTATION_PORTRAIT) {
                minPixels = (int)(screenSize * 0.4);
            } else {
                minPixels = (int)(screenSize * 0.4);
            }


            // thumbnailSizes must stay in descending order so that the first match is the largest
            // fitting size.
            for (int size : thumbnailSizes) {
                if (minPixels >= size) return size;
            }
        }catch(Exception ex) {
            ex.printStackTrace();
        }
        // Reached when minPixels is below 96 (a smaller side under 240 pixels) or when reading the
        // metrics throws.
        return 0;
    }

    private void initStorage()
    {
        artStorage.createAppDirectories();
    }

    /**
     * Returns the names of the .art files in directoryPath, sorted and without the extension; the
     * list is empty, never null, when the folder is missing or unreadable.
     */
    public ArrayList<String> listArtNames(String directoryPath) {
        ArrayList<String> artNames = new ArrayList<String>();

        try {

            File dir = new File(directoryPath);

            String artFileName;

            // A missing folder and a null listing both show the same toast and return the empty
            // list.
            if (dir.exists()) {
                String[] fileNames = dir.list();

                if (fileNames != null) {
                    // Sorting happens on full file names before the extension is removed, so the
                    // output follows that order.
                    Arrays.sort(fileNames);

                    for (int i = 0; i < fileNames.length; i++) {
                        try {
                            if (fileNames[i].endsWith(".art")) {
                                // Removes the 4-character ".art" extension, for example
                                // "sketch1.art" becomes "sketch1".
                                artFileName = fileNames[i].substring(0,
                                        (fileNames[i].length() - 4));
                                artNames.add(artFileName);

                            }
                        } catch (StringIndexOutOfBoundsException ex) {
                            ex.printStackTrace();
                        } catch(Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "No art files available", Toast.LENGTH_SHORT)
                            .show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "No art files available", Toast.LENGTH_SHORT)
                        .show();
            }

        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }catch(Exception ex) {
            ex.printStackTrace();
        }

        return artNames;
    }


    void initControls()
    {
        try {
            // The field must be set here before initStorage, startProcessing or openShowArtFiles
            // use it; onCreate calls this after loadThumbnails.
            artStorage = new AppHelper();
            initStorage();
            newCanvasView.setOnClickListener(newCanvasClickListener);
            continueArtView.setOnClickListener(continueArtClickListener);
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public void openShowArtFiles()
    {
        try {
            // The null checks cover artStorage and both directory paths, which a failed
            // initControls could leave unset.
            if (artStorage == null || artStorage.artDataPath == null || artStorage.thumbnailPath == null) {

                        Toast.makeText(getApplicationContext(),
                                "No drawings available",
                                Toast.LENGTH_SHORT).show();

            } else {
                // Keep only the art files that have a thumbnail
                ArrayList<String> artNames = listArtNames(
                        artStorage.artDataPath);
                // thumbnailPaths and the filtered artNames must stay the same length and in the
                // same order, because ClsShowArtFiles pairs them by index.
                ArrayList<String> thumbnailPaths = new ArrayList<String>();
                ArrayList<Integer> invalidImgIndices = new ArrayList<Integer>();
                for (int i = 0; i < artNames.size(); i++) {
                    File thumbFile = new File(artStorage.thumbnailPath + "/" + artNames.get(i) + ".jpg");
                    if (thumbFile.exists()) {
                        thumbnailPaths.add(thumbFile.getAbsolutePath());
                    }
                    else {
                        // Example: names [a, b, c] where only b has no b.jpg gives thumbnailPaths
                        // [a.jpg, c.jpg] and records index 1 for removal.
                        invalidImgIndices.add(i);
                    }
                }
                // Removal runs from the highest index down, so removing one entry does not shift
                // the indices still waiting to be removed.
                for (int i = invalidImgIndices.size() - 1; i >= 0; i--) {
                    // intValue() selects remove(int), which removes by position; passing the
                    // Integer would call remove(Object) and search for a matching element instead.
                    artNames.remove(invalidImgIndices.get(i).intValue());
                }
                invalidImgIndices.clear();
                // Nothing is launched when no art file has a thumbnail.
                if (thumbnailPaths.size() > 0) {
                    Bundle extras = new Bundle();
                    extras.putStringArrayList("thumbnailsList", thumbnailPaths);
                    extras.putStringArrayList("artNamesList", artNames);
                    Intent intent = new Intent(getApplicationContext(),
                             ClsShowArtFiles.class);
                    intent.putExtras(extras);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    this.finish();
                } else {
                    Toast.makeText(getApplicationContext(),
                            "No drawings available",
                            Toast.LENGTH_SHORT).show();
                }

            }

        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch(Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // requestWindowFeature must run before setContentView, which is why the window is set
            // up first.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }catch(Exception ex) {
            ex.printStackTrace();
        }
        setContentView(R.layout.flo_main_activity);

        newCanvasView = (ImageView)findViewById(R.id.new_canvas);
        continueArtView = (ImageView)findViewById(R.id.continue_artwork);

        // Runs before initControls, while the artStorage field is still null.
        loadThumbnails();
        initControls();
    }

}
