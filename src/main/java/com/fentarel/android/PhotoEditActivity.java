/*
 * Lets the user pick one of a set of image filters for a photo and returns the filtered result to
 * the caller. Each onResume reads a photo path and a breadcrumb id from the launching intent,
 * decodes the photo, builds filtered thumbnails for a horizontal gallery, and shows the unfiltered
 * photo. Tapping a thumbnail applies that filter to a full-size copy and makes it the current
 * result. The upload button saves that result and finishes with its path and the same breadcrumb
 * id. onPause frees the bitmaps, so the whole decode and filter pass repeats on every resume.
 */
package com.fentarel.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.fentarel.android.adapters.PhotoEditGalleryAdapter;
import com.fentarel.android.core.FileManager;
import com.fentarel.android.core.ImageDescriptor;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.model.PhotoEditHolder;
import com.fentarel.android.net.FentarelClient;
import com.fentarel.guide.tonga.R;
import com.imaging.core.AndroidImage;
import com.imaging.filters.PhotoFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class PhotoEditActivity extends Activity {
	
	private long imageId;
	/**
	 * Key used both to read the incoming breadcrumb id and to return it unchanged in the result.
	 */
	public static final String RESULT_KEY = "breadcrumbId";
	/**
	 * The incoming extra carries the photo path to edit, and the result reuses the key for the
	 * path of the saved image.
	 */
	public static final String PATH_EXTRA = "image path";
	private String _imagePath;
	public static PhotoEditActivity aPhotoEditActivity=null;
	ArrayList <ImageDescriptor> descriptors;
	/**
	 * aBitmap is the thumbnail source for gallery previews and aBitmapLarge is the full decode.
	 * toConvertedBitmap points at that same decoded bitmap and is the filter input.
	 * aConvertedBitmap is the current edited image that upload saves.
	 */
	Bitmap aBitmap=null,aBitmapLarge=null,aConvertedBitmap=null,toConvertedBitmap=null;
	private BitmapFactory.Options options;
	private int _breadcrumbid;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		aPhotoEditActivity=this;

		// The custom title feature must be requested before setContentView, and its layout set
		// after it.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.photo_editor);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.customtitlebarpostcards);
        ServiceLocator aServiceLocator = ServiceLocator.getInstance();
		FentarelClient fentarelClient =aServiceLocator.getService(FentarelClient.class);
		
		Button button = (Button)findViewById(R.id.uploadbutton);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				  FileManager aFileManager = ServiceLocator.getInstance().getService(FileManager.class);
				  // Saves whatever aConvertedBitmap holds, which is the unfiltered copy made in
				  // makeGallery until a filter is tapped.
				  String uploadPhotoURLpath = aFileManager.saveImageWithThumb(aConvertedBitmap);
					Intent theIntent = new Intent();
					theIntent.putExtra(PATH_EXTRA, uploadPhotoURLpath);
					theIntent.putExtra(RESULT_KEY,_breadcrumbid );
					PhotoEditActivity.this.setResult(RESULT_OK, theIntent);
			
		      	PhotoEditActivity.this.finish();
				
			}

		});
		//menu buttons functions START
		LinearLayout menuItemGuides = (LinearLayout)findViewById(R.id.menuitemguides2);
		menuItemGuides.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				openGuides();
			}
		
		});
		ImageView CreateImage= (ImageView)findViewById(R.id.imagecreate2);
		CreateImage.setImageResource(R.drawable.menucreateorange);
		TextView createText = (TextView) findViewById(R.id.textcreate2);
		createText.setTextColor(Color.WHITE);
		
		LinearLayout menuItemPostcards = (LinearLayout)findViewById(R.id.menuitempostcards2);
		
		menuItemPostcards.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				openPostcards();
			}
		
		});
		
		LinearLayout menuItemMe = (LinearLayout)findViewById(R.id.menuitemme2);
		
		menuItemMe.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				openMe();
			}
		
		});
		//menu button functions END
	}
	
	/**
	 * Each of the three menu helpers starts its activity without finishing this one.
	 */
	private void openMe(){
		Intent anIntent = new Intent();
		anIntent.setClass(this, PhotoListUserActivity.class);
		startActivity(anIntent);
	}
	private void openPostcards(){
		Intent anIntent = new Intent();
		anIntent.setClass(this, PhotoListActivity.class);
		startActivity(anIntent);
	}
	private void openGuides(){
		Intent anIntent = new Intent();
		anIntent.setClass(this, GuidesListActivity.class);
		startActivity(anIntent);
	}
	
	/**
	 * Decodes the photo at _imagePath at full size and derives the thumbnail; it is called only
	 * from mergeFiltersWithImageId.
	 */
	private void setInputImageBitmaps(){
    	FileInputStream fis = null;
		try {
			File image=new File(_imagePath);
			fis = new FileInputStream(image);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
			options = new BitmapFactory.Options();
    		// Gives the decoder a 16 KB scratch buffer.
    		options.inTempStorage = new byte[16 * 1024];

			try {
				
				aBitmapLarge=BitmapFactory.decodeStream(fis,null,options);
				if (aBitmapLarge == null) { // a missing or unreadable image: nothing to edit
					finish();
					return;
				}
				// The thumbnail keeps orientation but not the exact aspect ratio: a 3000x4000
				// portrait photo becomes 125x160, and a 4000x3000 landscape one becomes 160x125.
				if (aBitmapLarge.getHeight()>aBitmapLarge.getWidth())
				{
					aBitmap=Bitmap.createScaledBitmap(aBitmapLarge, 125,160,true);
				}
				else
				{
					aBitmap=Bitmap.createScaledBitmap(aBitmapLarge, 160,125,true);
				}
				
				// This is not a copy, since both fields name one bitmap, so every filter pass
				// starts from a fresh copy of it instead.
				toConvertedBitmap=aBitmapLarge;
			} finally {
				if (fis != null)
					try {
						fis.close();
					} catch (IOException e) {
					}
					
			}
	}
	
	private void makeGallery() {
		// This must run first, because it decodes the photo that the null check below tests.
		ArrayList <PhotoEditHolder> aPhotoEditHolderArraylist= mergeFiltersWithImageId();
		if (aBitmapLarge == null)
			return;
		final Gallery gallery = (Gallery)findViewById(R.id.categorygallery);
		SpinnerAdapter _galleryAdapter = new PhotoEditGalleryAdapter(this, aPhotoEditHolderArraylist);
		gallery.setAdapter(_galleryAdapter);
		gallery.setHorizontalFadingEdgeEnabled(false);
		gallery.setSpacing(3);
		// A mutable copy gives the upload button an image even before any filter is chosen.
		aConvertedBitmap=toConvertedBitmap.copy(Config.ARGB_8888,true);
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
		      public void onItemClick(AdapterView<?> parent, View view, int position,
		          long id) {
		        PhotoEditHolder item = (PhotoEditHolder)parent.getItemAtPosition(position);
				ImageView mainImage = (ImageView) findViewById(R.id.mainimage);
				// apply the chosen filter to a fresh copy of the full-size image
				Bitmap aBitmap=toConvertedBitmap.copy(Config.ARGB_8888,true);
				// The result replaces the current edit, and because each tap starts from the
				// original, filters never stack.
				aConvertedBitmap=item.imageFilter.process(new AndroidImage(aBitmap)).getImage();

				mainImage.setImageBitmap(aConvertedBitmap);
		      }

		    });

		// Position 5 is "Original" in the name list only if all five filters before it loaded,
		// since failed ones are left out of the gallery.
		gallery.setSelection(5);	
	}
	@Override
	protected void onPause() {
	       super.onPause();
		   // Bitmaps are freed here and rebuilt in onResume, so a chosen filter is lost after a
		   // pause.
		   recycleBitmaps();
		    
	}
	
    private void recycleBitmaps() {
	   // A null aBitmapLarge means nothing was decoded; otherwise the main image view is cleared
	   // before recycling so it stops drawing a bitmap about to be freed.
	   if (aBitmapLarge == null)
		   return;
	   ((ImageView) findViewById(R.id.mainimage)).setImageDrawable(null);
	   aBitmap.recycle();
	   aBitmapLarge.recycle();
	   aConvertedBitmap.recycle();
	   toConvertedBitmap.recycle();
	   aBitmap=null;
	   aBitmapLarge=null;
	   aConvertedBitmap=null;


     }
	@Override
	protected void onResume() {
		super.onResume();

		  // Extras are read on each resume, and a missing key leaves the field's previous value.
		  Bundle extras= this.getIntent().getExtras();
		  if (extras != null) {
				if(extras.containsKey(PATH_EXTRA) ) {
					_imagePath = extras.getString(PATH_EXTRA);
				}
			if(extras.containsKey(RESULT_KEY) ) {
						_breadcrumbid = extras.getInt(RESULT_KEY);
					}	
		  }

		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		newOpts.inSampleSize = 2;
		String pathTemp=new String(Environment.getExternalStorageDirectory()+"/"+_imagePath);
		BitmapFactory.decodeFile(pathTemp, newOpts);
		makeGallery();
		ImageView image = (ImageView) findViewById(R.id.mainimage);
		// On first display the unfiltered full image shows; if decoding failed this sets no image.
		image.setImageBitmap(aBitmapLarge);
	
		Button button = (Button)findViewById(R.id.uploadbutton);
		button.setVisibility(View.VISIBLE);
	}
    private ArrayList<PhotoEditHolder> mergeFiltersWithImageId(){
    	
    	// Fills aBitmap before the loop copies it for each filter.
    	setInputImageBitmaps();
    	ArrayList <PhotoEditHolder> aPhotoEditHolderArraylist= new ArrayList <PhotoEditHolder>();
		PhotoFilter aPhotoFilter;
		PhotoEditHolder aPhotoEditHolder;
		Bitmap aBitmapCopy;	     
		String [] photoFilterClassesNameStrings = new String[] {
				"TomFilter", "EdgeFilter", "FrostyWindowFilter", "GreenFilter", "InvertFilter","Original",
		        "NeonFilter",
		        "PixelateFilter",
		        "PostcardFilter",
		        "StampFilter",

		        "HarryVignetteFilter",
		        "BubblesFilter", 
		        "Sepia",
		        "Retro",
		        "Polaroid"};

		// filters are loaded by class name; any that fail to load or process are skipped
		String classesFilterNameFullStrings="com.imaging.filters.";
		for (String eachClassName : photoFilterClassesNameStrings)
		{
			try {
				// Names resolve under com.imaging.filters and need a no-argument constructor; a
				// missing class or failed instantiation lands in the catch.
				aPhotoFilter = (PhotoFilter)Class.forName(classesFilterNameFullStrings+ eachClassName).newInstance();
				aPhotoEditHolder=new PhotoEditHolder();
				// Each filter gets its own mutable ARGB_8888 copy of the thumbnail.
				aBitmapCopy=aBitmap.copy(Config.ARGB_8888,true);
				aPhotoEditHolder.smallImage=aPhotoFilter.process(new AndroidImage(aBitmapCopy)).getImage();
				aPhotoEditHolder.imageFilter=aPhotoFilter;
				aPhotoEditHolderArraylist.add(aPhotoEditHolder);
			} catch (Exception e) {
				// A failed filter shifts later gallery positions down by one. If the photo failed
				// to decode, aBitmap is null, so every copy throws and the list comes back empty.
				continue;			}
						
		}

		return aPhotoEditHolderArraylist;

    }	

}
