/*
 * Full-screen viewer that pages through image paths passed in the intent, opening at a given
 * index, with zoom capped by a scale factor also taken from the intent. Each page is a PhotoView
 * filled through ImageLoader, and tapping the photo closes the viewer. A touch that reaches the
 * activity itself also closes it when the rendered screen pixel under the finger is opaque black.
 */
package com.gartavio.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import gartavio.library.layout.GartavioViewPager;
import gartavio.library.layout.CirclePageIndicator;
import gartavio.library.utility.DeviceInfo;

import com.gartavio.core.helper.ImageLoader;
import com.gartavio.lovely.R;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;

import java.util.ArrayList;

public class ImagesActivity extends Activity { 
	public static final String INDEX = "INDEX";
	public static final String PHOTO = "Photo";
	public static final String SCALE_SIZE = "SCALE_SIZE";
	/**
	 * Static, so the value from the most recent launch is what every page reads in
	 * instantiateItem; it is 3 when the extra is absent.
	 */
	public static int scale_size = 3;
	
	int photoIndex;
	ArrayList<String> photoPaths = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product);
		overridePendingTransition(R.anim.activity_hold, R.anim.activity_hold);

		Intent i = getIntent();
		
		if(i != null) {			
			// Defaults to -1 when the caller passes no index.
			photoIndex = i.getIntExtra(INDEX, -1);
			photoPaths = i.getStringArrayListExtra(PHOTO);
			scale_size = i.getIntExtra(SCALE_SIZE, 3);
			
			GartavioViewPager photoPager = (GartavioViewPager) findViewById(R.id.vpPhoto);  
	        photoPager.setAdapter(new PhotoPagerAdapter(photoPaths)); 
	        // The offscreen limit equals the photo count, so every page stays instantiated and is
	        // not reloaded on swiping back, at a memory cost that grows with the number of photos.
	        photoPager.setOffscreenPageLimit(photoPaths.size());
	        photoPager.setCurrentItem(photoIndex);

	        CirclePageIndicator mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
	        mIndicator.setViewPager(photoPager);
	        // With one photo there is nothing to page; INVISIBLE keeps the indicator's space in
	        // the layout.
	        if(photoPaths.size() == 1) {
	        	mIndicator.setVisibility(View.INVISIBLE);
	        }
	        
	        DeviceInfo.setDeviceInfo(this);
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.activity_hold, R.anim.activity_hold);
	}
	
	 private class PhotoPagerAdapter extends PagerAdapter {  
		ArrayList<String> photos;
		
		public PhotoPagerAdapter(ArrayList<String> getPhotos)  
	    {  
			photos = getPhotos;
	    }  
	  
	    @Override  
	    public int getCount()   
	    {  
	    	return photos.size();
	    }  
	  
		@Override  
		public Object instantiateItem(ViewGroup container, int position)   
		{
			PhotoView photoView = new PhotoView(container.getContext());
			photoView.setScaleType(ScaleType.FIT_CENTER);
			photoView.setMaximumScale(scale_size);
			photoView.setOnPhotoTapListener(new OnPhotoTapListener() {
				@Override
				public void onPhotoTap(ImageView view, float x, float y) {
					finish();
				}
			});
			
		    String imagePath = photos.get(position);  
		    ImageLoader.setOriginalImage(photoView, imagePath);
		    // The view itself is returned as the page key, which is why isViewFromObject compares
		    // by identity and destroyItem casts the key back to a View.
		    container.addView(photoView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		    return photoView;  
		}  
		  
		@Override  
		public void destroyItem(ViewGroup container, int position, Object object)   
	    {  
			container.removeView((View)object);  
	    }    
		
		@Override   
		public boolean isViewFromObject(View view, Object object)   
		{  
	    	return view==object;  
		} 
	}
	 
	@SuppressLint("Range")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			int x = (int) event.getX(); //X coordinate of view tapped
			int y = (int) event.getY(); //Y coordinate of view tapped

			// Snapshots the whole window into a device-sized bitmap to read the color under the
			// touch.
			Bitmap bitmapScreen = Bitmap.createBitmap(DeviceInfo.getDeviceWidth(), DeviceInfo.getDeviceHeight(), Bitmap.Config.ARGB_8888);
			getWindow().getDecorView().draw(new Canvas(bitmapScreen));

			// getPixel throws for coordinates outside the bitmap, so out-of-range touches are
			// skipped and reported as unhandled.
			if (x >=0 && y>=0 && x < bitmapScreen.getWidth() && y < bitmapScreen.getHeight()) {
				int pixel = bitmapScreen.getPixel(x, y); //Get the pixel at those coordinates
				// 0xFF000000 is fully opaque black in ARGB.
				if (pixel == 0xFF000000) {
					finish();
				}
				// Any in-bounds press counts as handled, whether or not it closed the viewer.
				handled = true;
			}
		}

		return handled;
	}
}
