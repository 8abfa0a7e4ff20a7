/*
 * Keeps view-group snapshots in one static map shared app-wide: snip stores a bitmap under a key,
 * paste shows it, and clear recycles every stored bitmap and empties the map.
 */
package com.privotra.app.util;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.HashMap;

/**
 * Captures views as bitmaps under a key and pastes them into image views.
 */
public class Snippet {
	
	public static HashMap<String, Bitmap> screencap = new HashMap<String, Bitmap>();
	
	public static void snip(ViewGroup v, String k) {
		v.setDrawingCacheEnabled(true);
		screencap.put(k, Bitmap.createBitmap(v.getDrawingCache()));
		v.setDrawingCacheEnabled(false);
	}
	
	public static void paste(ImageView iv, String k) {
		// An unknown key gives null from the map, so the view is left without an image.
		iv.setImageBitmap(screencap.get(k));
	}
	
	public static void clear() {
		if(screencap.size() > 0) {
			Object[] keys = screencap.keySet().toArray();
			for(Object key : keys) {
				Bitmap bitmap = screencap.get(key);
				bitmap.recycle();
			}
			screencap.clear();
		}
	}

}
