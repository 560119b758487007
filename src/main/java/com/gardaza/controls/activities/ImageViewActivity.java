/*
 * Shows one image full screen in a zoomable view, with the action bar hidden. `init` takes a
 * bitmap passed under "bitmap", or else loads one from the content "uri". When neither yields an
 * image, it uses a blank square as wide as the display's longer side. The cookie and uri are
 * saved, and so is the bitmap when it came in the launch extras, and they come back through
 * `init`.
 */
package com.gardaza.controls.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;

import com.gardaza.contract.provider.utils.PIContractUtils;
import com.gardaza.controls.PopupEngine;
import com.gardaza.controls.imagezoom.ImageViewTouch;
import com.gardaza.controls.imagezoom.ImageViewTouchBase;
import com.gardaza.shared.Utils;

public class ImageViewActivity extends ActionBarFrameActivity {
	String mCookie;
	Bitmap mBitmap;
	String mUri;
	ImageViewTouch mImageView;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		mActionBar.setVisibility(View.GONE);

		mImageView = new ImageViewTouch(this);
		mImageView.setBackgroundDrawable(null);
		mImageView.setLayoutParams(Utils.fillLayout());
		mImageView.setScaleType(ImageView.ScaleType.CENTER);
		mImageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
		mContainer.addView(mImageView);

		if (savedInstance == null) {
			init(getIntent().getExtras());
		}
	}

	private void init(Bundle in) {
		// The "cookie" key is only read when present, so the field keeps its previous value when
		// the key is absent.
		if (in != null && in.containsKey("cookie")) {
			mCookie = in.getString("cookie");
		}

		Display display = getWindowManager().getDefaultDisplay();
		// The larger display side sizes the fallback square. On a 1080x1920 display this is 1920.
		int bitmapSize = Math.max(display.getWidth(), display.getHeight());

		// A passed bitmap takes priority over the uri. A uri sent with it is still kept, so
		// `onSaveInstanceState` can store it.
		if (in != null && in.containsKey("bitmap")) {
			mBitmap = (Bitmap) in.getParcelable("bitmap");
			if (in.containsKey("uri")) {
				mUri = in.getString("uri");
			}
		}
		else if (in != null && in.containsKey("uri")) {
			mUri = in.getString("uri");
			mBitmap = PIContractUtils.getImageByUri(getContentResolver(), mUri);
		}
		// Covers missing extras, no image keys, or a uri the loader could not turn into a bitmap.
		if (mBitmap == null) {
			mBitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
		}
		mImageView.setImageBitmap(mBitmap);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstance) {
		init(savedInstance);
		super.onRestoreInstanceState(savedInstance);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (mCookie != null) {
			outState.putString("cookie", mCookie);
		}

		// The bitmap itself is parcelled only when it was passed in, so on restore init takes the
		// "bitmap" branch for it and otherwise reloads from the uri or recreates the placeholder.
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("bitmap")) {
			outState.putParcelable("bitmap", mBitmap);
		}
		// The uri is written even when null, so a restore that finds neither a bitmap nor a uri
		// falls back to the blank square.
		outState.putString("uri", mUri);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		return null;
	}
}
