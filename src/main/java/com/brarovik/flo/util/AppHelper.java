/*
 * Collects instance helpers used across the app. They resolve color resources on old and new API
 * levels, and decode drawable resources at reduced size with fallbacks when memory runs out. They
 * also save and load a serialized LayerFlags object in the app's external documents folder, create
 * the app's folders on external storage, copy and delete files, build timestamped image names, and
 * pick screen-size-specific dimensions through ScreenSize. The only instance state is the four
 * path fields, which createAppDirectories fills and no other method reads. Most failures are
 * printed and turned into a null, default or empty result rather than thrown.
 */
package com.brarovik.flo.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import com.brarovik.flo.R;
import com.brarovik.imageedit.core.LayerFlags;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppHelper {

    /**
     * Shared, mutable static names. createAppDataDirectory uses settingsFolder as a subfolder of
     * the documents directory.
     */
    public static String settingsFolder = "Settings";
    public static String settingsFileName = "Settings.txt";

    /**
     * Null until createAppDirectories runs.
     */
    public String rootPath, imagesPath, artDataPath, thumbnailPath;

    /**
     * On Android M and later, ContextCompat resolves the color against the context's theme; older
     * versions use the unthemed Resources.getColor. An unknown id throws
     * Resources.NotFoundException.
     */
    public final int colorFromResource(Context context, int resId) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            return ContextCompat.getColor(context, resId);

        }
        else {

            return context.getResources().getColor(resId);

        }

    }

    /**
     * Picks a downsampling factor from the bounds already in options. It first takes the smaller
     * of the rounded height and width ratios, then raises the factor one step at a time until the
     * sampled pixel count is at most twice the requested area. Example: 4000×3000 into 1000×1000
     * gives ratios 3 and 4, so the factor is 3; 12,000,000 / 9 ≈ 1,333,333 is under the 2,000,000
     * cap, so 3 is returned. The result need not be a power of two.
     */
    public int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            try {

                // Calculate ratios of height and width to requested height and width
                final int heightRatio = Math.round((float) height / (float) reqHeight);
                final int widthRatio = Math.round((float) width / (float) reqWidth);

                // Choose the smallest ratio as inSampleSize value, this will guarantee
                // a final image with both dimensions larger than or equal to the
                // requested height and width.
                inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

            }
            catch (Exception ex){
                ex.printStackTrace();
                return inSampleSize;
            }

        }

        final float totalPixels = width * height;

        // Anything more than 2x the requested pixels we'll sample down further
        final float totalReqPixelsCap = reqWidth * reqHeight * 2;

        // A ratio that rounds to zero makes this division infinite, so the loop lifts the factor
        // to at least 1. Example: 2000×100 into 1000×1000 gives ratios 0 and 2, so the factor
        // starts at 0; 200,000 / 0 is infinite, giving 1, and 200,000 is under the cap, so the
        // loop stops there.
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }

        return inSampleSize;

    }

    /**
     * Decodes resId to fit within requestedWidth × requestedHeight while keeping its aspect ratio,
     * using RGB_565 to halve the memory per pixel. A bounds-only pass reads the size, the target
     * box is narrowed to the image's ratio, and calculateSampleSize picks the factor. Returns null
     * for non-positive requested sizes or on an exception. When the bounds come back empty, it
     * returns a white placeholder instead.
     */
    public Bitmap decodeScaledResource(Activity activity, int resId, int requestedWidth, int requestedHeight) {

        Bitmap scaledBitmap = null;

        if (requestedWidth <= 0 || requestedHeight <= 0)
            return scaledBitmap;

        try {

            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Equal source and target densities keep the decoder from rescaling for screen
            // density, so only inSampleSize shrinks the image.
            options.inDensity = activity.getResources().getDisplayMetrics().densityDpi;
            options.inTargetDensity = activity.getResources().getDisplayMetrics().densityDpi;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // The bounds pass fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(activity.getResources(), resId, options);

            int height = options.outHeight;
            int width = options.outWidth;

            if (width > 0 && height > 0) {

                // Fits the image into the requested box. Example: 2000×1000 (ratio 2) into 500×500
                // (ratio 1) is the wider shape, so a scale of 0.25 gives 500×250. Images already
                // inside the box keep their size.
                float imgRatio = (float) width / (float) height;
                float reqRatio = (float) requestedWidth / (float) requestedHeight;

                if (height > requestedHeight || width > requestedWidth) {

                    if (imgRatio < reqRatio) {

                        float scale = (float) requestedHeight / (float) height;
                        width = (int) (width * scale);
                        height = requestedHeight;

                    }
                    else if (imgRatio > reqRatio) {

                        float scale = (float) requestedWidth / (float) width;
                        height = (int) (scale * height);
                        width = requestedWidth;

                    }
                    else {

                        width = requestedWidth;
                        height = requestedHeight;

                    }

                }

                try {

                    // calculateSampleSize still reads the full image's outWidth and outHeight. In
                    // the 2000×1000 example against 500×250, both ratios are 4, and 2,000,000 / 16
                    // = 125,000 is within the 250,000 cap, so the factor is 4.
                    options.inSampleSize = calculateSampleSize(options, width, height);
                    options.inJustDecodeBounds = false;
                    options.inPurgeable = true;
                    options.inInputShareable = true;
                    // 16 KB scratch buffer for the decoder.
                    options.inTempStorage = new byte[16 * 1024];
                    return BitmapFactory.decodeResource(activity.getResources(), resId, options);

                }
                catch (final OutOfMemoryError outOfMemoryError) {

                    try {

                        // On out of memory, retries against half the screen's pixel size. The
                        // width and height used here are the box already fitted by the first
                        // attempt.
                        System.gc();
                        int tempWidth = Math.round(activity.getResources().getDisplayMetrics().widthPixels / 2.0f);
                        int tempHeight = Math.round(activity.getResources().getDisplayMetrics().heightPixels / 2.0f);

                        imgRatio = (float) width / (float) height;
                        reqRatio = (float) tempWidth / (float) tempHeight;

                        if (height <= tempHeight && width <= tempWidth) {

                            tempHeight = height;

                        }
                        else if (imgRatio < reqRatio) {

                            float scale = (float) tempHeight / (float) height;
                            width = (int) (width * scale);

                        }
                        else if (imgRatio > reqRatio) {

                            float scale = (float) tempWidth / (float) width;
                            tempHeight = (int) (scale * height);
                            width = tempWidth;

                        }
                        else {

                            width = tempWidth;

                        }

                        // inJustDecodeBounds is still false from the first attempt, so this call
                        // decodes pixels.
                        options.inSampleSize = calculateSampleSize(options, width, tempHeight);

                        return BitmapFactory.decodeResource(activity.getResources(), resId, options);

                    }
                    catch (final OutOfMemoryError retryError) {

                        // A second out-of-memory error gives null.
                        System.gc();
                        retryError.printStackTrace();

                        return scaledBitmap;

                    }

                }

            }

        }
        catch (Exception ex) {
            ex.printStackTrace();
            return scaledBitmap;
        }

        // Image bounds unavailable: fall back to a blank white bitmap
        try {

            // Reached only when the bounds pass reported a zero width or height.
            scaledBitmap = Bitmap.createBitmap(requestedWidth, requestedHeight, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(scaledBitmap);
            canvas.drawColor(Color.WHITE);

            return scaledBitmap;

        }
        catch (OutOfMemoryError outOfMemoryError) {

            try {

                System.gc();
                // If even the placeholder does not fit, a white bitmap half the screen size is
                // tried; a further out-of-memory error returns null.
                int tempWidth = Math.round(activity.getResources().getDisplayMetrics().widthPixels / 2.0f);
                int tempHeight = Math.round(activity.getResources().getDisplayMetrics().heightPixels / 2.0f);
                scaledBitmap = Bitmap.createBitmap(tempWidth, tempHeight, Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(scaledBitmap);
                canvas.drawColor(Color.WHITE);

                return scaledBitmap;

            }
            catch (Exception ex){ ex.printStackTrace(); }
            catch (OutOfMemoryError retryError){

                try { System.gc(); }
                catch (Exception ex){
                    ex.printStackTrace();
                    return scaledBitmap;
                }

                retryError.printStackTrace();

                return null;

            }

        }
        catch (Exception ex) { ex.printStackTrace(); }

        return scaledBitmap;

    }

    /**
     * Decodes resId with a power-of-two sample size from calculateInSampleSize. On out of memory
     * it halves the requested size and retries, then halves it once more. A third failure, or any
     * exception, leaves the result null.
     */
    public Bitmap decodeSampledResource(Resources res, int resId, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        Bitmap bitmap = null;

        try {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, resId, options);

            try {

                options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeResource(res, resId, options);

            }
            catch (OutOfMemoryError ex) {

                try {

                    System.gc();

                    // Halving the target lets calculateInSampleSize double its factor: 4000×3000
                    // against 500×500 gives 4, and against 250×250 gives 8.
                    reqWidth = Math.round(reqWidth / 2.0f);
                    reqHeight = Math.round(reqHeight / 2.0f);

                    options.inSampleSize = 1;
                    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

                    options.inJustDecodeBounds = false;
                    bitmap = BitmapFactory.decodeResource(res, resId, options);

                }
                catch (final OutOfMemoryError outOfMemoryError2) {

                    try {

                        System.gc();

                        int tempWidth = Math.round(reqWidth / 2.0f);
                        int tempHeight = Math.round(reqHeight / 2.0f);

                        options.inSampleSize = 1;
                        options.inSampleSize = calculateInSampleSize(options, tempWidth, tempHeight);

                        options.inJustDecodeBounds = false;
                        bitmap = BitmapFactory.decodeResource(res, resId, options);

                    }
                    catch (final OutOfMemoryError outOfMemoryError) {

                        System.gc();
                        outOfMemoryError.printStackTrace();

                    }

                }

            }

        }
        catch (Exception ex){ ex.printStackTrace(); }

        return bitmap;

    }

    /**
     * Writes settings with Java serialization to relativeFolderPath/fileName under the app's
     * external documents folder, replacing earlier content, and returns that File. With null
     * settings nothing is written, but the File is still returned. Write errors are printed, and
     * the File is returned anyway.
     */
    public File saveSerializedObject(Context context, LayerFlags settings, String relativeFolderPath, String fileName) {

        File documentsFolder = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        File settingsFolder = new File(documentsFolder, relativeFolderPath);

        File file = null;

        try {

            if (settingsFolder.exists()) {

                file = new File(settingsFolder, fileName);

            }
            else { // create settings folder

                File appDataFolder = new File(documentsFolder, relativeFolderPath);
                // mkdir creates only the last folder level, so a nested relativeFolderPath whose
                // parent is missing is not created, and the write then fails.
                appDataFolder.mkdir();
                file = new File(appDataFolder, fileName);

            }

            if (settings != null) {

                if (!file.exists()) {

                    file.createNewFile();

                }

                try {

                    FileOutputStream f_out = new FileOutputStream(file);
                    ObjectOutputStream obj_out = new ObjectOutputStream(f_out);

                    obj_out.writeObject(settings);
                    // Closing the object stream also closes f_out.
                    obj_out.close();
                    f_out.close();

                } catch (FileNotFoundException e) {

                    System.out.println(e.getMessage());

                } catch (IOException e) {

                    System.out.println(e.getMessage());

                }

            }

        }
        catch(Exception ex) { ex.printStackTrace(); }

        return file;

    }

    /**
     * Returns the File for fileName inside relativePath under the documents folder, without
     * checking that the file exists. Returns null when external storage is unavailable or the
     * subfolder is missing.
     */
    public File findDocumentFile(Context context, String relativePath, String fileName) {

        File documentsFolder = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        File settingsFile = null;

        if (documentsFolder != null) {

            File subFolder = new File(documentsFolder, relativePath);
            if (subFolder != null && subFolder.exists() && subFolder.isDirectory()) {

                settingsFile = new File(subFolder, fileName);

            }

        }

        return settingsFile;

    }

    /**
     * The name has one-second resolution, so two calls in the same second return the same name.
     * Returns an empty string if formatting fails.
     */
    public String generateImageFileName(Context context) {

        String result = "";

        try {

            SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd_HHmmss");
            result = "Image_" + s.format(new Date()) + ".jpg";

        } catch (Exception ex) { ex.printStackTrace(); }

        return result;

    }

    /**
     * Creates FLO, FLO/Images, FLO/ArtData and FLO/ArtData/Thumbnail under the external storage
     * root and records their paths in the fields. Call it before reading rootPath, imagesPath,
     * artDataPath or thumbnailPath.
     */
    public void createAppDirectories() {

        rootPath = Environment.getExternalStorageDirectory().getPath() + "/FLO";

        File rootFile = new File(rootPath);

        if (!rootFile.exists()) {
            rootFile.mkdirs();
        }

        imagesPath = rootPath + "/Images";

        File imagesFile = new File(imagesPath);

        if (!imagesFile.exists()){
            imagesFile.mkdirs();
        }

        artDataPath = rootPath + "/ArtData";

        File dataFile = new File(artDataPath);

        if (!dataFile.exists()) {
            dataFile.mkdirs();
        }

        // Thumbnail sits inside ArtData, so its path is built from artDataPath.
        thumbnailPath = artDataPath + "/Thumbnail";

        File thumbnailsFile = new File(thumbnailPath);

        if (!thumbnailsFile.exists()){
            thumbnailsFile.mkdirs();
        }

    }

    /**
     * Copies src to dst in a single transferTo call, overwriting dst. Closing each channel also
     * closes the stream it came from.
     */
    public void copyFile(File src, File dst) throws IOException {

        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = new FileOutputStream(dst).getChannel();

        try {

            inChannel.transferTo(0, inChannel.size(), outChannel);

        } finally {

            if (inChannel != null) {
                inChannel.close();
            }

            if (outChannel != null) {
                outChannel.close();
            }

        }

    }

    /**
     * Deletes the entries directly inside dir, then dir itself. A subfolder with contents of its
     * own is not emptied, so its delete and the final dir.delete both fail and leave them in
     * place. Returns true whenever no exception occurs, including when dir is not a directory or a
     * delete fails.
     */
    public boolean deleteRecursively(File dir) {

        boolean success = false;

        try {

            if (dir.isDirectory()) {

                // list returns null on an I/O error; the NullPointerException that follows is
                // caught, and false is returned.
                String[] children = dir.list();

                for (int i = 0; i < children.length; i++) {
                    new File(dir, children[i]).delete();
                }

                dir.delete();

            }

            success = true;

        }
        catch (Exception ex) { ex.printStackTrace(); }

        return success;

    }

    /**
     * Maps the screen-size bucket to a dimen resource, converted to pixels and truncated to int.
     * Only one bucket check can match; for an undefined size none does, and the fallback of 18 is
     * returned.
     */
    public int getTextSizeForScreen(Context context) {

        int textSize = 18;

        ScreenSize screen = new ScreenSize();

        if (screen.isSmallScreen(context)){
            textSize = (int)context.getResources().getDimension(R.dimen.small_textsize);
        }
        else if (screen.isNormalScreen(context)){
            textSize = (int)context.getResources().getDimension(R.dimen.normal_textsize);
        }
        else if (screen.isLargeScreen(context)){
            textSize = (int)context.getResources().getDimension(R.dimen.large_textsize);
        }
        else if (screen.isXLargeScreen(context)){
            textSize = (int)context.getResources().getDimension(R.dimen.xlarge_textsize);
        }

        return textSize;

    }

    /**
     * Doubles the factor for as long as both halved dimensions, divided by it, stay at or above
     * the request. Example: 4000×3000 against 500×500 halves to 2000×1500. Factor 2 gives
     * 1000×750, factor 4 gives 500×375, and 375 < 500 stops the loop, so 4 is returned. Images
     * already within the request return 1.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        try {

            if (height > reqHeight || width > reqWidth) {

                final int halfHeight = height / 2;
                final int halfWidth = width / 2;

                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width larger than the requested height and width.
                while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                    inSampleSize *= 2;
                }

            }

        }
        catch (Exception ex){ ex.printStackTrace(); }

        return inSampleSize;

    }

    /**
     * Reads one LayerFlags object, as written by saveSerializedObject. A missing file, a read
     * error or an unknown class is printed and gives null. A file holding some other type throws
     * ClassCastException to the caller.
     */
    public LayerFlags readSerializedObject(File file) {

        LayerFlags settings = null;

        try {

            FileInputStream f_in = new FileInputStream(file);
            ObjectInputStream obj_in = new ObjectInputStream(f_in);
            settings = (LayerFlags) obj_in.readObject();
            obj_in.close();
            f_in.close();

        }
        catch (FileNotFoundException e) {

            System.out.println(e.getMessage());

        }
        catch (IOException e) {

            System.out.println(e.getMessage());

        }
        catch (ClassNotFoundException e) {

            System.out.println(e.getMessage());

        }

        return settings;

    }

    /**
     * Creates FLO and then FLO/AppData under the external storage root. mkdir makes one level at a
     * time, so the parent is created first.
     */
    public void createFLODirectories() {

        File sdDirectory = Environment.getExternalStorageDirectory();
        File floFolder = new File(sdDirectory, "/FLO/");
        if (!floFolder.exists()){
            floFolder.mkdir();
        }

        File appDataFolder = new File(sdDirectory, "/FLO/AppData");
        if (!appDataFolder.exists()){
            appDataFolder.mkdir();
        }

    }

    /**
     * Same bucket lookup as getTextSizeForScreen, for art dialog grid cells; falls back to 40.
     */
    public int getArtDialogGridItemSize(Context context) {

        int result = 40;

        ScreenSize screen = new ScreenSize();

        if (screen.isSmallScreen(context)){
            result = (int)context.getResources().getDimension(R.dimen.small_artDialog_griditemsize);
        }
        else if (screen.isNormalScreen(context)){
            result = (int)context.getResources().getDimension(R.dimen.normal_artDialog_griditemsize);
        }
        else if (screen.isLargeScreen(context)){
            result = (int)context.getResources().getDimension(R.dimen.large_artDialog_griditemsize);
        }
        else if (screen.isXLargeScreen(context)){
            result = (int)context.getResources().getDimension(R.dimen.xlarge_artDialog_griditemsize);
        }

        return result;

    }

    /**
     * Same bucket lookup, for feature icons; falls back to 28.
     */
    public int getFeaturesIconSize(Context context) {

        int result = 28;

        ScreenSize screen = new ScreenSize();

        if (screen.isSmallScreen(context)){
            result = (int)context.getResources().getDimension(R.dimen.small_featuresVp_iconsize);
        }
        else if (screen.isNormalScreen(context)){
            result = (int)context.getResources().getDimension(R.dimen.normal_featuresVp_iconsize);
        }
        else if (screen.isLargeScreen(context)){
            result = (int)context.getResources().getDimension(R.dimen.large_featuresVp_iconsize);
        }
        else if (screen.isXLargeScreen(context)){
            result = (int)context.getResources().getDimension(R.dimen.xlarge_featuresVp_iconsize);
        }

        return result;

    }

    /**
     * Same bucket lookup, for feature grid cells; falls back to 40.
     */
    public int getFeaturesGridItemSize(Context context) {

        int result = 40;

        ScreenSize screen = new ScreenSize();

        if (screen.isSmallScreen(context)){
            result = (int)context.getResources().getDimension(R.dimen.small_featuresVp_griditemsize);
        }
        else if (screen.isNormalScreen(context)){
            result = (int)context.getResources().getDimension(R.dimen.normal_featuresVp_griditemsize);
        }
        else if (screen.isLargeScreen(context)){
            result = (int)context.getResources().getDimension(R.dimen.large_featuresVp_griditemsize);
        }
        else if (screen.isXLargeScreen(context)){
            result = (int)context.getResources().getDimension(R.dimen.xlarge_featuresVp_griditemsize);
        }

        return result;

    }

    /**
     * Creates the single-level folder named by the static settingsFolder inside the app's external
     * documents folder, which is shared by all instances.
     */
    public void createAppDataDirectory(Context context){

        File documentsFolder = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        File settingsFolder = new File(documentsFolder, this.settingsFolder);
        if (!settingsFolder.exists()){
            settingsFolder.mkdir();
        }

    }

}
