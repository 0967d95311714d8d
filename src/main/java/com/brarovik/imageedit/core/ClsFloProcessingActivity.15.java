package com.brarovik.imageedit.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brarovik.flo.R;
import com.brarovik.flo.shape.PathStroke;
import com.brarovik.flo.shape.SprayObject;
import com.brarovik.flo.imageviewer.ImageItem;
import com.brarovik.flo.imageviewer.ImagePanel;
import com.brarovik.flo.shape2.Annotation;
import com.brarovik.flo.shape2.CurvePath;
import com.brarovik.flo.shape2.EditableLine;
import com.brarovik.flo.shape2.TransformShape;
import com.brarovik.flo.util.AppHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Editing screen that loads or creates a bitmap, shows it in zoomView with overlayView drawn on
 * top, and keeps the project as a list of LayerItem entries. The first three entries are always
 * built by buildSectionList.
 */
public class ClsFloProcessingActivity extends android.support.v4.a.k implements OverlayView.OverlayListener,
		ZoomImageView.ZoomListener, CanvasSizeDialog.OnCanvasSizeListener, ImagePanel.OnItemSelectedListener {
	View sidePanel, bottomPanel, headerView;

	OverlayView overlayView;
	ZoomImageView zoomView;
	EditTool currentMode;
	RelativeLayout container;// parent
	boolean arrowMenuOpen;
	LinearLayout arrowPanel, bottomBar;
	ImageView backButton, applyButton,  deleteButton, undoButton, redoButton;
	boolean startNew, hasResult, featureSelected;
	boolean autoSave = true;
	String artFileName;
	String artName;
	ArrayList<LayerItem> items;
	RelativeLayout canvasContainer;
	String defaultTitle = "Function";
	boolean clearTempArt;
	ImageView centerButton;

	String fileName;
	String sourcePath;
	String outputPath;
	String artDirectory, baseName;

	DisplayMetrics displayMetrics;
	/**
	 * Comma-separated key=value pairs.
	 */
	String defaultOptions = "withtext=1," + "imagemultiplier=" + "1.0";

	boolean canUndo = false;
	/**
	 * selectedIndex of -1 means no entry is selected. actionCounter and boundaryIndex both become
	 * 3 in buildSectionList, which is the count of its fixed header entries.
	 */
	int boundaryIndex, actionCounter = 0, selectedIndex = -1;
	Bitmap currentBitmap, originalBitmap;
	boolean drawPending;
	ArrayList<ImageItem> currentItems;
	int viewWidth, viewHeight;
	int jpegQuality = 80;
	String cachedPath;
	Timer autoSaveTimer;
	ArtExporter autoSaver;
	ProgressDialog progressDialog;
	/**
	 * Static, so every instance of this screen shares it. When isLocked() is true, the periodic
	 * auto-save is started.
	 */
	public static LayerFlags sToolbox;
	int cropWidth;
	int cropHeight;
	boolean orthoEnabled;
	int antiAliasForErase;
	int croppable;
	int boxAspectRatio;
	int cropBoxAuto;
	int resizableCropBox;
	boolean flagV;
	boolean flagW;
	boolean snapEnabled;
	int withText;


	public void syncBitmapFromOverlay() {
		currentBitmap = overlayView.resultBitmap;
	}

	public void removeSelectedEntry() {
		try {
			if (selectedIndex != -1) {
				removeEntry(selectedIndex);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void refreshSelection() {
		try {
			if (selectedIndex != -1) {
				refreshPreview(boundaryIndex);
				resetToDefaultMode();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Nothing to do here.
	public void onNoAction() {
	}

	@Override
	protected void onActivityResult(int arg0, int arg1, Intent arg2) {
		// Request code 201 toggles the timer and re-arranges the panels, whatever the result code.
		if(arg0==201){
			toggleTimer();
			arrangePanels();
		}
	}

	@Override
	public void onBackPressed() {
		try {
			android.support.v7.app.b.a builder = new android.support.v7.app.b.a(
					this);
			builder.a(false);
			builder.b("Do you want to exit without saving?");
			// positive button
			builder.a("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {

						// finish() sits in finally, so the screen closes even when
						// releaseResources throws. The return in the catch does not skip the
						// finally block.
						releaseResources(false);

					} catch (Exception ex) {
						ex.printStackTrace();
						return;
					} finally {
						finish();
					}
				}
			});
			//negative button
			builder.b("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						dialog.cancel();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			builder.b().show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try{
			// The orientation flag is set before layoutCanvas so the relayout can see it.
			zoomView.setOnOrientationChange(true);
			layoutCanvas();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

/**
 * Sets up the layout, reads the intent extras and initializes the editing views.
 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		try {
			// requestWindowFeature must come before setContentView, or Android throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

		} catch (Exception e) {
			e.printStackTrace();
		}
		setContentView(R.layout.flo_process_activity);
		container = (RelativeLayout)findViewById(R.id.flo_process_parent);
		bottomBar = (LinearLayout)findViewById(R.id.add_panel_linearlayout);
		arrowPanel = (LinearLayout)findViewById(R.id.buttons_linear_layout);
		backButton = (ImageView) this.findViewById(R.id.closeBtn);
		backButton.setOnClickListener(toolClickListener);
		applyButton = (ImageView) this.findViewById(R.id.applyBtn);
		applyButton.setOnClickListener(clickListener);
		deleteButton = (ImageView) this.findViewById(R.id.deleteBtn);
		deleteButton.setOnClickListener(toolClickListener2);
		undoButton = (ImageView) this.findViewById(R.id.undoBtn);
		undoButton.setOnClickListener(prevClickListener);
		redoButton = (ImageView) this.findViewById(R.id.redoBtn);
		redoButton.setOnClickListener(nextClickListener);
		centerButton = (ImageView) this.findViewById(R.id.followUp_Img);
		centerButton.setVisibility(View.GONE);
		try{
			progressDialog = new ProgressDialog(this);
		Bundle  extras = getIntent().getExtras();
		if (extras != null) {

			outputPath = extras.getString("outputFileName");
			String[] pathArray = extras.getStringArray("strDirectioryPaths");
			// Four paths are needed: file, source, art directory and base name. With fewer than
			// four, or none, all four come from AppHelper defaults.
			if(pathArray!=null && pathArray.length>3){
			fileName = pathArray[0];
			sourcePath =pathArray[1];
			artDirectory =pathArray[2];
			baseName = pathArray[3];
			}else{
				AppHelper helper = new AppHelper();
				helper.loadDirectories();
				fileName = helper.fileName;
				sourcePath =helper.sourcePath;
				artDirectory =helper.artDirectory;
				baseName = helper.baseName;
			}
			// selectedFileName is read only for art intents. Otherwise artFileName is "". If there
			// are no extras at all, these fields stay null.
			clearTempArt = extras.getBoolean("isArtIntent", false);
			if(clearTempArt)
			artFileName = extras.getString("selectedFileName");
			else
				artFileName = "";

		}

		canvasContainer = (RelativeLayout) findViewById(R.id.imagelayout);
		zoomView = (ZoomImageView) findViewById(R.id.imgvtest);
		zoomView.setZoomListener(this);
		overlayView = (OverlayView) findViewById(R.id.overlayviewtest);
		overlayView.setOverlayListener(this);

		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		System.gc();
		AppHelper helper = new AppHelper();
		Context context1 = getApplicationContext();
		helper.init(context1);
		File tools = helper.getToolboxFile(context1, AppHelper.toolboxDirectory, AppHelper.toolboxFileName);
		// Without a toolbox file, the defaults are locked=true. That turns on auto-save in
		// initializeWorkspace and showBitmap.
		if(tools!=null && tools.exists()){
		sToolbox = helper.readToolbox(tools);
		}else{
			sToolbox = new LayerFlags();
			sToolbox.setLocked(true);
			sToolbox.setFavorite(false);
		}
		arrangePanels();


		}catch(Exception e){
			e.printStackTrace();
		}

		// This is a separate try block, so option parsing still runs if view or toolbox setup
		// above failed.
		try{
		parseFeatureFlags();
		parseOptions();
		showMainMenu();
		// Set after parseOptions, so this 0 is what reaches the overlay.
		antiAliasForErase = 0;
		overlayView.setResizableCropBox(resizableCropBox);
		overlayView.setBoxAspectRatio(boxAspectRatio);
		overlayView.setCropBoxSize(cropWidth, cropHeight, 1f);
		overlayView.setCropBoxAuto(cropBoxAuto);
		overlayView.setCroppable(croppable);
		overlayView.setAntiAliasForErase(antiAliasForErase);
		overlayView.setWithText(withText);
		orthoEnabled = false;
		snapEnabled = true;
		drawPending = true;
		flagV = false;
		flagW = false;
		overlayView.setOrtho(orthoEnabled?1:0);
		overlayView.setSnap(snapEnabled?1:0);
		// Read after all overlay settings are applied.
		currentMode = overlayView.mode;
		layoutCanvas();

		}catch(Exception e){
			e.printStackTrace();
		}

	}

	public void onPause() {
		// The auto-save task checks this flag and skips exports while the activity is paused.
		canUndo = true; //indicates that app is working in background
		super.onPause();
	}

	@Override
	protected void onResume() {
		canUndo = false;
		super.onResume();
		// The canvas is relaid out on resume only when autoSave is false.
		if (!autoSave) {
			layoutCanvas();
		}
	}

	public void createWorkCanvas() {
		try {
			zoomView.setShadow(true);
			// artName must be "width,height" here; both parts go through parseInt. A
			// NumberFormatException or a short array is caught and logged, and no canvas is
			// created.
			final String[] optionsParsed = artName.split(",");

			final int width = Integer.parseInt(optionsParsed[0]);
			final int height = Integer.parseInt(optionsParsed[1]);
			try {
				originalBitmap = Bitmap.createBitmap(width,
						height, Config.ARGB_8888);
				Canvas canvas = new Canvas(originalBitmap);
				canvas.drawColor(Color.WHITE);
				initializeWorkspace();
			} catch (OutOfMemoryError e) {
				try {
					System.gc();

				} catch (OutOfMemoryError e1) {
					System.gc();
					e1.printStackTrace();
				}
			}

			zoomView.post(new Runnable() {

				@Override
				public void run() {
					zoomView.zoomToFit();
					zoomView.setTouchEnabled(true);
				}
			});


		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void initializeWorkspace() {
		try{
			zoomView.fitBitmap(originalBitmap, viewWidth, viewHeight);
			zoomView.setMatrixScale(zoomView.baseScale);
			// The brush size grows in steps of 20 per 500 px of the shorter side, with a minimum
			// of 20. For 1200x800: max(500,800)/500 = 1.6, which rounds to 2, giving "40.0". For
			// 300x200 it gives "20.0".
			overlayView.setSetting("dimension1", "" + (20f*Math.round(Math.max(500, Math.min(originalBitmap.getWidth(),originalBitmap.getHeight()))/500f)));
			refreshPreview(boundaryIndex);
			copyArtFilesToTemp();
			if(sToolbox!=null && sToolbox.isLocked())
			startAutoSave();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void startAutoSave(){
		autoSaveTimer = new Timer();
		autoSaver = new ArtExporter();
		// runs at once and then every 10 seconds
		autoSaveTimer.scheduleAtFixedRate(new TimerTask() {
			
			@Override
			public void run() {
				// Exports happen only when not paused and when items holds more than the three
				// header entries.
				if (canUndo)
					return;
				else if (items != null && items.size() > 3) {
					exportTo(String.valueOf(jpegQuality));
				}
					
			}
		},0,10*1000);
	}

	public void loadSourceImage() {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDensity = getResources().getDisplayMetrics().densityDpi;
			options.inTargetDensity = getResources().getDisplayMetrics().densityDpi;
			// Bounds-only decode, so no pixels are allocated. A non-positive outWidth or outHeight
			// below means no readable image, and a blank white canvas the size of the view is made
			// instead.
			options.inJustDecodeBounds = true;
			options.inScaled = false;
			BitmapFactory.decodeFile("", options);
			zoomView.setShadow(true);
			BitmapUtils utils = new BitmapUtils();
			if (options.outWidth > 0 && options.outHeight > 0) {
				int orientation = readExifRotation("");
				// Images larger than the screen in either dimension go through decodeBitmapSafely.
				// On OutOfMemoryError it retries at 75% of the decoded size, capped to the screen,
				// and then at 50%, capped to 75% of the screen.
				if (options.outWidth > displayMetrics.widthPixels
						|| options.outHeight > displayMetrics.heightPixels) {
					int iw = 0;
					int ih = 0;
					zoomView.setLargeImage(true);
					try {
						originalBitmap = utils.decodeBitmapSafely(options,"",ClsFloProcessingActivity.this);
						if(originalBitmap!=null){
						iw = originalBitmap.getWidth();
						ih = originalBitmap.getHeight();
						originalBitmap = rotateBitmap(orientation, originalBitmap,false);
						currentBitmap = originalBitmap.copy(Config.ARGB_8888, true);
						showBitmap();
						}
					} catch (OutOfMemoryError e) {
						try {
							System.gc();
							originalBitmap = utils.decodeScaledBitmap(ClsFloProcessingActivity.this,"",
									Math.min(Math.round(iw * .75f), 
											displayMetrics.widthPixels),
											Math.min(Math.round(ih * .75f), 
											displayMetrics.heightPixels),
									true);
							if(originalBitmap!=null){
								originalBitmap = rotateBitmap(orientation, originalBitmap,false);
								currentBitmap = originalBitmap.copy(Config.ARGB_8888, true);
								showBitmap();
								}
						} catch (OutOfMemoryError e2) {	
							try {
								System.gc();
								originalBitmap = utils.decodeScaledBitmap(ClsFloProcessingActivity.this,"",
										Math.min(Math.round(iw * .5f), 
												Math.round(displayMetrics.widthPixels*.75f)),
												Math.min(Math.round(ih * .5f), 
												Math.round(displayMetrics.heightPixels*.75f)),
										true);
								if(originalBitmap!=null){
									originalBitmap = rotateBitmap(orientation, originalBitmap,false);
									currentBitmap = originalBitmap.copy(Config.ARGB_8888, true);
									showBitmap();
									}
							} catch (OutOfMemoryError e3) {
								System.gc();
								e3.printStackTrace();
							}
							
						}

					}

				} else {
					int iw = options.outWidth;
					int ih = options.outHeight;
					zoomView.setLargeImage(false);
					options.inJustDecodeBounds = false;
					try {

						int[] canvasSize = utils.computeMemoryBoundSize((float) options.outWidth / options.outHeight);
						// The image is downscaled only when it exceeds the memory-bound size in
						// both dimensions.
						if (canvasSize[0] < iw && canvasSize[1] < ih) {
							iw = canvasSize[0];
							ih = canvasSize[1];

							originalBitmap = utils
									.decodeScaledBitmap(ClsFloProcessingActivity.this,
											"", iw, ih, true);

						} else {
							originalBitmap = BitmapFactory
									.decodeFile("", options);
						}
						originalBitmap = rotateBitmap(orientation, originalBitmap,false);
						
						currentBitmap = originalBitmap.copy(Config.ARGB_8888, true);
						showBitmap();

					} catch (OutOfMemoryError e) {

						try {
							System.gc();
							// The retry uses 75% of the image, capped to half the screen. Example:
							// 1000x800 on a 1080x1920 screen becomes min(750,540) x min(600,960) =
							// 540x600.
							originalBitmap = utils.decodeScaledBitmap(ClsFloProcessingActivity.this,
									"", Math.min(
											Math.round(iw * .75f), Math.round(displayMetrics.widthPixels*.5f)),
											Math.min(Math.round(ih * .75f), Math.round(displayMetrics.heightPixels*.5f)),true);
							if(originalBitmap!=null){
							originalBitmap = rotateBitmap(orientation, originalBitmap,false);
							currentBitmap = originalBitmap.copy(Config.ARGB_8888, true);
							showBitmap();
							}
						} catch (OutOfMemoryError e2) {
							e2.printStackTrace();
						}

					}
				}
			}else{
				zoomView.setLargeImage(false);
				int iw = viewWidth, ih = viewHeight;
				int[] canvasSize = utils.computeMemoryBoundSize((float) iw / ih);
				if (canvasSize[0] < iw && canvasSize[1] < ih) {
					iw = canvasSize[0];
					ih = canvasSize[1];
				}
				try {
					originalBitmap = Bitmap.createBitmap(iw,
							ih, Config.ARGB_8888);
					Canvas canvas = new Canvas(originalBitmap);
					canvas.drawColor(Color.WHITE);
					currentBitmap = originalBitmap.copy(Config.ARGB_8888, true);
					// Here artName uses "WxH" form, unlike the "W,H" form written in
					// refreshDisplay.
					artName = String.valueOf(originalBitmap.getWidth()) + "x"
							+ String.valueOf(originalBitmap.getHeight());
					showBitmap();
				} catch (OutOfMemoryError e) {
					try {
						System.gc();
						// The retry uses 75% per side, about 56% of the pixels. Example: 1000x800
						// becomes 750x600.
						originalBitmap = Bitmap.createBitmap((int)(iw*.75f),
								(int)(ih*.75f), Config.ARGB_8888);
						Canvas canvas = new Canvas(originalBitmap);
						canvas.drawColor(Color.WHITE);
						currentBitmap = originalBitmap.copy(Config.ARGB_8888, true);
						artName = String.valueOf(originalBitmap.getWidth()) + "x"
		                    + String.valueOf(originalBitmap.getHeight());
						showBitmap();
					} catch (OutOfMemoryError e1) {
						System.gc();
						e1.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void showBitmap() {
		try{
		if (currentBitmap != null) {
			zoomView.fitBitmap(currentBitmap, viewWidth, viewHeight);
			zoomView.setImageBitmap(currentBitmap);
			
			overlayView.setVisibility(View.VISIBLE);
			// matrixValues[0] is the horizontal scale of the zoom matrix.
			zoomView.matrix.getValues(zoomView.matrixValues);
			overlayView.updateLayout(currentBitmap.getWidth(),
					currentBitmap.getHeight(), zoomView.matrixValues[0],
					viewWidth, viewHeight, overlayView.mode);
			// buildSectionList resets this to 3 right after.
			boundaryIndex = 0;
			buildSectionList();
			overlayView.setSetting("dimension1", "" + (20f*Math.round(Math.max(500, Math.min(originalBitmap.getWidth(),originalBitmap.getHeight()))/500f)));
			try{
				// Temp art data is cleared for every newly shown image, before auto-save starts.
				File tempArtDir = new File(Environment.getExternalStorageDirectory(), "/FLO/TempArtData");
				if(tempArtDir.exists()){
					AppHelper helper = new AppHelper();
					helper.deleteDirectory(tempArtDir);
					}
			}catch (IOException e) {
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}
			if(sToolbox!=null && sToolbox.isLocked())
			startAutoSave();
			
			// Posted so zoomToFit runs after the current UI work, once the new bitmap is in place.
			zoomView.post(new Runnable(){

				@Override
				public void run() {
					zoomView.zoomToFit();
					
				}
				
			});
		}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}



	public void buildSectionList() {

		try {
			items = new ArrayList<LayerItem>();

			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyyMMddHHmmss");
			            String timestamp = formatter.format(new Date());
			// Entry 0 is "5,timestamp". The leading 5 is the value ProcessTask compares against
			// when deciding whether to rewrite a loaded project.
			LayerItem item1 = new LayerItem(1, "metadata", String.valueOf(5) +","+ timestamp);
			items.add(item1);

			LayerItem item2 = new LayerItem(2, "image",
					String.valueOf(originalBitmap.getWidth()) + "," + String.valueOf(originalBitmap.getHeight()));
			items.add(item2);
			actionCounter = 3;
			boundaryIndex = 3;
			// Entry 2 is "actionCounter,boundaryIndex,width,height". updateObjectsEntry and
			// refreshDisplay depend on this layout.
			LayerItem item3 = (new LayerItem(
					3,
					"objects",
					String.valueOf(actionCounter) + "," + String.valueOf(boundaryIndex) + "," +
							String.valueOf(originalBitmap.getWidth()) + "," + String.valueOf(originalBitmap.getHeight())));
			items.add(item3);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void updateObjectsEntry() {

		try {
			// Entry 2 must be a String with at least four comma-separated parts. Otherwise the
			// exception is logged and the entry stays unchanged.
			String opt[] = ((String)items.get(2).content).split(",");
			opt[0] = String.valueOf(actionCounter);
			opt[1] = String.valueOf(boundaryIndex);
			items.get(2).setContent(opt[0]+","
								+opt[1]+","
								+opt[2]+","			
								+opt[3]);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}



	public void refreshDisplay() {

		try {
			if (originalBitmap != null && currentBitmap != null) {

				zoomView.fitBitmap(currentBitmap, viewWidth, viewHeight);
				zoomView.setImageBitmap(currentBitmap);
				zoomView.matrix.getValues(zoomView.matrixValues);
				overlayView.updateLayout(currentBitmap.getWidth(),
						currentBitmap.getHeight(), zoomView.matrixValues[0],
						viewWidth, viewHeight, overlayView.mode);
				// Entries 1 and 2 are rewritten from the current original bitmap, so they follow
				// any size change.
				artName = String.valueOf(originalBitmap.getWidth()) + ","
						+ String.valueOf(originalBitmap.getHeight());
				items.get(1).setContent(artName);
				items.get(2).setContent(String.valueOf(actionCounter) + ","
						+ String.valueOf(boundaryIndex) + "," + artName);
				overlayView.setSetting("dimension1", "" + (20f*Math.round(Math.max(500, Math.min(originalBitmap.getWidth(),originalBitmap.getHeight()))/500f)));
				resetToDefaultMode();
				refreshPreview(boundaryIndex);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public void enterZoomSelectMode(){
		try{
			zoomView.setTouchEnabled(false);
			overlayView.setTouchEnabled(true);
			zoomView.matrix.getValues(zoomView.matrixValues);
			overlayView.updateLayout(currentBitmap.getWidth(),
					currentBitmap.getHeight(), zoomView.matrixValues[0],
					viewWidth, viewHeight, EditTool.ZOOMSELECT);
			overlayView.setMatrix(zoomView.matrix);
			overlayView.setMode(EditTool.ZOOMSELECT);
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}

	@Override
	public void onSelectionCleared() {
		
	}

	public void undoStep(){
		try{
			// Decremented before use, so selectedIndex must be at least 1. At 0, get(-1) throws,
			// the exception is caught, and the index stays at -1.
			selectedIndex--;
			
					zoomView.matrix.getValues(zoomView.matrixValues);
					overlayView.updateLayout(currentBitmap.getWidth(),
							currentBitmap.getHeight(), zoomView.matrixValues[0],
							viewWidth, viewHeight, EditTool.BOX);
					overlayView.setMatrix(zoomView.matrix);
			showFeature(toFeatureName(
					items.get(selectedIndex).layerName), false);
			overlayView.invalidate();
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	@Override
	public void onCanvasSizeCancelled() {
		showMainMenu();
		
	}

	public void saveAllEntries(){
		try{
			for(int i=0; i < items.size(); i++){
				// Each loaded object gets this activity as its context, or rebuilds its geometry,
				// before createWorkCanvas draws the canvas.
				if(items.get(i).content instanceof TransformShape){
					((TransformShape) items.get(i).content).setContext(ClsFloProcessingActivity.this);
				}else if(items.get(i).content instanceof EditableLine){
					((EditableLine) items.get(i).content).restoreEndpoints(ClsFloProcessingActivity.this);
				}else if(items.get(i).content instanceof CurvePath){
					((CurvePath) items.get(i).content).setContext(ClsFloProcessingActivity.this);
				}else if(items.get(i).content instanceof PathStroke){
					((PathStroke) items.get(i).content).rebuildPath(ClsFloProcessingActivity.this);
				}else if(items.get(i).content instanceof SprayObject){
					((SprayObject) items.get(i).content).setContext(ClsFloProcessingActivity.this);
				}else if(items.get(i).content instanceof Annotation){
					((Annotation) items.get(i).content).restoreBounds();
				}
			}
			createWorkCanvas();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * loadArt runs off the UI thread. All item and view work waits for onPostExecute on the UI
	 * thread.
	 */
	private class ProcessTask extends AsyncTask<String, Void, String> {
		
		boolean needsSave = false;

		protected String doInBackground(String... string) {
			try{
				int act = loadArt(string[0]);
				// A value below 5 means the loaded project is rewritten with header 5 after
				// loading.
				needsSave = act < 5;
			}catch(Exception e){
				e.printStackTrace();
			}
			
			return "";
		}

		protected void onProgressUpdate(Void... progress) {
			
		}

		
		protected void onPostExecute(String result) {
			try{
				saveAllEntries();
				if(needsSave){
					// Replace the leading number of the metadata entry with 5.
					String content = (String)items.get(0).content;
					// The content must contain a comma, or substring(-1) throws and the catch
					// skips hideProgress. Example: "3,abc" becomes "5,abc".
					String header =  String.valueOf(5) + content.substring(content.indexOf(','));
					items.get(0).setContent(header);
					new ProjectSaveTask(ClsFloProcessingActivity.this.getApplicationContext(), ClsFloProcessingActivity.this.artFileName, items, ClsFloProcessingActivity.this.artDirectory);
				}
			   
			   hideProgress();
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}

		protected void onPreExecute() {
			try{
			showProgress();
			}catch(Exception e){
				e.printStackTrace();
			}
		}


	}

}
