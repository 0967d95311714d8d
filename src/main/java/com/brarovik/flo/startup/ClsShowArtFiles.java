/*
 * Grid screen that lists saved artworks as thumbnails, built from the name and thumbnail-path
 * lists sent by ClsFloMainActivity. A tap with nothing selected opens the artwork through
 * OpenArtTask, which reads its .art file in the background and either opens
 * ClsFloProcessingActivity or shows a toast. A long press, or a tap while anything is selected,
 * toggles an item's bordered flag; selectedCount follows these flags and controls the open and
 * delete buttons. Deleting removes the selected items from the grid at once and deletes their
 * files in DeleteArtTask. Back returns to a new ClsFloMainActivity.
 */
package com.brarovik.flo.startup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarovik.flo.R;
import com.brarovik.imageedit.core.ClsFloProcessingActivity;
import com.brarovik.imageedit.core.ObjectFileStore;
import com.brarovik.flo.imageviewer.GridMetrics;
import com.brarovik.flo.imageviewer.ImageItem;
import com.brarovik.flo.imageviewer.ItemStyle;
import com.brarovik.flo.util.AppHelper;

import java.io.File;
import java.util.ArrayList;

public class ClsShowArtFiles extends Activity implements
        ArtFileGridAdapter.SelectionListener {
    ImageView openArtButton;
    ImageView deleteArtButton;
    GridView artGrid;
    ArtFileGridAdapter artAdapter;
    ArrayList<String> thumbnailPaths;
    ArrayList<String> artNames;

    /**
     * Backing list for the grid adapter; an item's bordered flag marks it as selected.
     */
    ArrayList<ImageItem> artItems = new ArrayList<ImageItem>();
    /**
     * Number of items whose bordered flag is true; kept by toggleSelection and reset to 0 only in
     * onDeleteFinished.
     */
    int selectedCount;

    AppHelper artStorage;
    /**
     * Written in the background by checkOlderVersion and read on the UI thread in onOpenFinished.
     */
    public boolean olderVersion = false;

    View.OnClickListener backClickListener = new View.OnClickListener() {

        public void onClick(View v) {

            // Go back to the main screen
            Intent startOverIntent = new Intent(getApplicationContext(),
                    ClsFloMainActivity.class);
            startActivity(startOverIntent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            ClsShowArtFiles.this.finish();
        }

    };

    /**
     * The open button is visible only when exactly one item is selected, so the first bordered
     * item is that item.
     */
    View.OnClickListener openClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            openFirstSelectedArt();
        }

    };

    View.OnClickListener deleteClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            // Both buttons are hidden right away because the selection is about to be removed.
            deleteArtButton.setVisibility(View.GONE);
            openArtButton.setVisibility(View.GONE);
            // The selected items leave the grid here, on the UI thread; the task deletes their files.
            ArrayList<String> names = new ArrayList<String>();
            // Runs from the last index down, so removing an item does not shift the items still to
            // be checked.
            for (int i = artItems.size() - 1; i >= 0; i--) {
                if (artItems.get(i).isBordered()) {
                    names.add(artItems.remove(i).getTitle());
                }
            }
            artAdapter.notifyDataSetChanged();
            new DeleteArtTask().execute(names.toArray(new String[0]));

        }

    };

    /**
     * Flips one item's bordered flag and sets the buttons from the new count: one selection shows
     * open and delete, two or more show only delete, none hides both.
     */
    private void toggleSelection(int itemIndex) {

        if (artItems.get(itemIndex).isBordered()) {
            artItems.get(itemIndex).setBordered(false);
            selectedCount--;
        } else {
            artItems.get(itemIndex).setBordered(true);
            selectedCount++;
        }

        if (artAdapter != null)
            artAdapter.notifyDataSetChanged();
        if (selectedCount == 1) {
            openArtButton.setVisibility(View.VISIBLE);
            deleteArtButton.setVisibility(View.VISIBLE);
        } else if (selectedCount > 1) {
            openArtButton.setVisibility(View.GONE);
            deleteArtButton.setVisibility(View.VISIBLE);
        } else {
            openArtButton.setVisibility(View.GONE);
            deleteArtButton.setVisibility(View.GONE);
        }

    }

    private void setupGrid(ItemStyle itemStyle) {
        artAdapter = new ArtFileGridAdapter(this, this, artItems,
                itemStyle);
        artGrid.setAdapter(artAdapter);

        artGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> adapter, View view,
                                    int position, long id) {

                // Once anything is selected, taps change the selection instead of opening.
                if (selectedCount > 0) {
                    toggleSelection(position);
                } else {

                    String selectedFileName = artItems.get(position)
                            .getTitle();

                    new OpenArtTask().execute(selectedFileName);
                }
            }


        });

        artGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> parent, View v,
                                           int pos, long id) {

                toggleSelection(pos);

                // Returning true consumes the long press, so the same gesture does not also
                // produce an item click.
                return true;
            }

        });
    }

    private void applyGridLayout(GridMetrics gridMetrics) {
        artGrid.setColumnWidth(gridMetrics.columnWidth);
        artGrid.setVerticalSpacing(gridMetrics.verticalSpacing);
        artGrid.setHorizontalSpacing(gridMetrics.horizontalSpacing);
        // A backgroundColor of 0 keeps the layout's own background; any other value is a color
        // resource ID.
        if (gridMetrics.backgroundColor != 0) {
            artGrid.setBackgroundColor(new AppHelper().colorFromResource(
                    this, gridMetrics.backgroundColor));
        }
    }

    class OpenArtTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            String filename = params[0];

            checkOlderVersion(filename);
            return filename;
        }

        @Override
        protected void onPreExecute() {
            // Shows a non-cancelable spinner until onOpenFinished closes it.
            showProgress();
        }

        protected void onPostExecute(String result) {
            onOpenFinished(result);
        }

        protected void onProgressUpdate(Void... values) {
        }

        protected void onOpenFinished(String fileName) {
            // A file that reads as null is not opened; otherwise openArt launches the editor and
            // finishes this activity.
            if (olderVersion) {
                Toast.makeText(getApplicationContext(),
                        "Cannot open this artwork from older version",
                        Toast.LENGTH_SHORT).show();
            } else {
                openArt(fileName);
            }
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

        }

    }

    private void deleteIfExists(String filePath) {
        File fileToDelete = new File(filePath);
        // A missing file is skipped, and the boolean from delete() is ignored.
        if (fileToDelete.exists()) {
            fileToDelete.delete();
        }
    }

    /**
     * Delete the art design, which is not to be displayed anymore
     *
     *
     * @param artName
     *            : Name of the art design
     */
    public void deleteArtFiles(String artName) {
        // Each artwork has up to three files: images/<name>.jpg, artData/<name>.art and
        // thumbnails/<name>.jpg.
        if (artStorage != null) {
            deleteIfExists(artStorage.imagesPath + "/" + artName + ".jpg");
            deleteIfExists(artStorage.artDataPath + "/" + artName + ".art");
            deleteIfExists(artStorage.thumbnailPath + "/" + artName + ".jpg");
        }
    }

    class DeleteArtTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Runs off the UI thread; the names come from deleteClickListener, whose items have
            // already left the grid.
            return deleteSelected(params);
        }

        @Override
        protected void onPreExecute() {
            // Reuses the same dialog as opening, with its "Opening Art..." message.
            showProgress();
        }

        protected void onPostExecute(String result) {
            onDeleteFinished(result);
        }

        protected void onProgressUpdate(Void... values) {
            reportProgress(values);
        }

    }

    private void openFirstSelectedArt() {
        try {
            for (int i = 0; i < artItems.size(); i++) {
                if (artItems.get(i).isBordered()) {
                    String selectedFileName = artItems.get(i).getTitle();
                    new OpenArtTask().execute(selectedFileName);
                    return;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * isArtIntent and selectedFileName ask the editor to load an existing artwork; a new
     * outputFileName and the same four directory paths as startProcessing are also sent.
     */
    private void openArt(String selectedFileName) {
        try {
            // Open the ClsFloProcessingActivity screen with the design loaded
            initStorage();
            Intent processImgIntent = new Intent(getApplicationContext(), ClsFloProcessingActivity.class);
            processImgIntent.putExtra("isArtIntent", true);
            processImgIntent.putExtra("selectedFileName", selectedFileName);
            String outputFileName = artStorage.generateImageFileName(getApplicationContext());
            processImgIntent.putExtra("outputFileName", outputFileName);
            processImgIntent.putExtra("strDirectioryPaths", new String[] {artStorage.rootPath,
                    artStorage.imagesPath, artStorage.artDataPath,
                    artStorage.thumbnailPath});
            startActivity(processImgIntent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            finish();
        } catch(NullPointerException ex) {
            ex.printStackTrace();
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initStorage()
    {
        artStorage.createAppDirectories();
    }

    protected String deleteSelected(String... param) {

        for (String nameToDelete : param) {

            deleteArtFiles(nameToDelete);

        }

        // The returned empty string is passed to onDeleteFinished, which ignores it.
        return "";
    }

    protected void onDeleteFinished(String result) {
        // The items were already removed on click; this refresh, the count reset and the
        // empty-list message finish the delete.
        artAdapter.notifyDataSetChanged();
        selectedCount = 0;
        if (artItems.size() <= 0) {
            TextView textview = (TextView) findViewById(R.id.noFilesTextview);
            textview.setVisibility(View.VISIBLE);
        }
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

    }

    protected void reportProgress(Void[] items) {
    }

    /**
     * Builds one ImageItem per name, from the last index to the first, so the grid shows the names
     * in reverse sorted order.
     */
    public ArrayList<ImageItem> loadArtItems() {
        artItems = new ArrayList<ImageItem>();

        // artItems was just replaced with an empty list, so this block always runs.
        if (artItems.size() <= 0) {
            for (int i = artNames.size() - 1; i >= 0; i--) {
                ImageItem item = new ImageItem();

                item.setTitle(artNames.get(i));
                item.setImageResId(-1);
                // sortOrder keeps the item's index in the list it came from.
                item.setSortOrder(i);
                // The caption holds the thumbnail path at the same index as the name, which
                // assumes both lists match in length and order.
                item.setCaption(thumbnailPaths.get(i));
                item.setHighlighted(false);
                item.setBordered(false);
                artItems.add(item);
            }
        }

        return artItems;
    }

    public void configureGrid() {

        int gridSize = new AppHelper().getArtDialogGridItemSize(this);
        // Thumbnails are 5 pixels smaller than the grid cell; for example, a 200-pixel cell gives
        // 195-pixel thumbnails.
        int thumbSize = new AppHelper().getArtDialogGridItemSize(this) - 5;
        int horizontalSpacing = (int) getResources().getDimension(
                R.dimen.art_grid_hor_spacing);
        int verticalSpacing = (int) getResources().getDimension(
                R.dimen.art_grid_ver_spacing);
        ItemStyle itemStyle = new ItemStyle(
                1,
                R.drawable.sel_border,
                R.color.selbordercolor,
                R.color.textcolor,
                0,
                gridSize,
                gridSize,
                0, thumbSize);
        GridMetrics gridMetrics = new GridMetrics(gridSize, verticalSpacing,
                horizontalSpacing, R.color.verylight_grey, 0);
        applyGridLayout(gridMetrics);
        // setupGrid hands the current artItems to the adapter, so loadArtItems must have built the
        // list before this is called.
        setupGrid(itemStyle);

    }

    public void checkOlderVersion(String filename) {
        try {
            ObjectFileStore objectfile = new ObjectFileStore();
            // A null read sets olderVersion true; if the read or the ArrayList cast throws, the
            // exception is only logged and olderVersion keeps its earlier value, which starts as
            // false.
            ArrayList list = (ArrayList) objectfile
                    .readObjectFromFile(artStorage.artDataPath + "/" + filename + ".art");
            if (list != null) {
                olderVersion = false;
            } else {
                olderVersion = true;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch(Exception ex) {
            ex.printStackTrace();
        }

    }

    public ProgressDialog progressDialog;

    public void showProgress() {
        try {
            // Each call makes a new dialog and replaces the field, and only the newest one is
            // dismissed later.
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false); // set cancelable to false
            progressDialog.setMessage("Opening Art..."); // set message
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // set
            // progress
            // style
            // as
            // spinner
            progressDialog.setProgress(0); // set progress to zero
            progressDialog.setMax(100); // set maximum progress
            progressDialog.setIndeterminate(true);
            progressDialog.show(); // show progress dialog
        }catch(IllegalStateException ex) {
            ex.printStackTrace();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back always starts a fresh main screen and finishes this one, rather than returning to
        // an earlier activity.
        startActivity(new Intent(getApplicationContext(), ClsFloMainActivity.class));
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }catch(Exception ex) {
            ex.printStackTrace();
        }

        // artStorage must exist before any open or delete, because openArt, deleteArtFiles and
        // checkOlderVersion read its paths.
        artStorage = new AppHelper();
        artStorage.createAppDirectories();

        setContentView(R.layout.show_artfiles_activity);

        ImageView backButton = (ImageView) findViewById(R.id.backBtn);
        artGrid = (GridView) findViewById(R.id.artGridview);

        backButton.setOnClickListener(backClickListener);
        openArtButton = (ImageView) findViewById(R.id.openArtImg);
        openArtButton.setOnClickListener(openClickListener);
        deleteArtButton = (ImageView) findViewById(R.id.deleteArt);
        deleteArtButton.setOnClickListener(deleteClickListener);

        Bundle extras = getIntent().getExtras();
        // Without extras, both lists stay null.
        if (extras != null) {
            thumbnailPaths = new ArrayList<String>();
            artNames = new ArrayList<String>();
            thumbnailPaths = extras.getStringArrayList("thumbnailsList");
            artNames = extras.getStringArrayList("artNamesList");
        }

        // Builds the items before configureGrid passes them to the adapter.
        loadArtItems();

        configureGrid();


    }

}
