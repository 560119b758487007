/*
 * Lets the user draw or erase strokes on a bitmap and returns the result as a PNG written through
 * the content resolver. onCreate builds the action bar and image view, then init fills mBitmap
 * from a passed bitmap, a cached file or an image URI and wraps it in mCanvas. onTouch draws onto
 * that canvas with mDrawPaint, whose width and transfer mode updateButtons sets from
 * mActiveButton. onSaveInstanceState writes the bitmap to a cache file that init reloads through
 * the "bitmapFile" key, and mHasChanges decides whether Back asks before discarding.
 */
package com.gardaza.controls.activities;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.gardaza.R;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.utils.PIContractUtils;
import com.gardaza.controls.ActionBarEx;
import com.gardaza.controls.PopupEngine;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class NoteDrawActivity extends ActionBarFrameActivity implements View.OnTouchListener
{
	/**
	 * Values held by mActiveButton; updateButtons maps each one to a stroke width and transfer
	 * mode, and the value is kept in saved state under "active".
	 */
	private static final int BTN_DRAW = 0;
	private static final int BTN_ERASE = 1;

	ActionBarEx.BarButton mDrawBtn, mEraseBtn;

	/**
	 * Opaque value read from the extras and passed back unchanged in the result intent and in
	 * saved state.
	 */
	String mCookie;

	/**
	 * Set by any touch move or up; lets onBackPressed skip the save prompt when nothing was drawn.
	 */
	boolean mHasChanges;
	
	int mActiveButton;
	
	@Override
	protected PopupEngine.MenuListener prepareMenuListener()
	{
		return new PopupEngine.BasicMenuListener()
		{
			@Override
			public void itemSelected(int id)
			{
				// Matches the value registered with the save-and-close menu entry at the end of
				// onCreate.
				if (id == 5002)
				{
					saveAndClose();
				}
			}
		};
	}

	ThemePrefs mTheme;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get theme
		mTheme = ThemePrefs.getInstance(this);

		mHasChanges = false;
		
		mDrawBtn = mActionBar.getIconButton(R.drawable.icon_draw, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mActiveButton = BTN_DRAW;
				updateButtons();				
			}
		});
		mEraseBtn = mActionBar.getIconButton(R.drawable.icon_erase, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mActiveButton = BTN_ERASE;
				updateButtons();				
			}
		});
		
		mDrawBtn.setSelectable(true);
		mEraseBtn.setSelectable(true);
		
		mActionBar.addButton(mDrawBtn);
		mActionBar.addButton(mEraseBtn);

		mImageView = new ImageView(this);
		mImageView.setBackgroundDrawable(null);
		mImageView.setLayoutParams(Utils.fillLineLayout());
		// CENTER shows the bitmap unscaled and centred, which is the layout the offset math in
		// onTouch assumes.
		mImageView.setScaleType(ImageView.ScaleType.CENTER);

		mContainer.addView(mImageView);

		// Init draw surface
		mDrawPaint = new Paint();
		mDrawPaint.setAntiAlias(true);
		mDrawPaint.setStrokeCap(Paint.Cap.ROUND);
		// The pen takes the theme's text color; erase mode does not use it, because CLEAR wipes
		// pixels instead of painting them.
		mDrawPaint.setColor(mTheme.getColor(ThemePrefs.COLOR_TEXT));

		// On recreation this is skipped and init runs from onRestoreInstanceState with the saved
		// bundle.
		if (savedInstanceState == null)
		{
			Bundle bundle = getIntent().getExtras();
			init(bundle);
		}
		mImageView.setOnTouchListener(this);

		// One menu entry: its label and the id that itemSelected checks.
		int[] values = new int[1];
		int[] names = new int[1];

		names[0] = R.string.menu_save_close;
		values[0] = 5002;

		mActionBar.setMenu(names, values);
	}
	
	/**
	 * Chooses the drawing source in priority order: a parcelled "bitmap", then a decoded
	 * "bitmapFile" (the file onSaveInstanceState writes), then an image loaded by "uri". In the
	 * first two cases "uri" is still kept, so a later save writes to the same target.
	 */
	private void init(Bundle bundle)
	{
		if (bundle != null)
		{
			if (bundle.containsKey("cookie"))
			{
				mCookie = bundle.getString("cookie");
			}
		}

		Bitmap base = null;

		Display display = getWindowManager().getDefaultDisplay();

		// The longer screen side; it caps the size of a loaded image and is the side of a blank
		// square canvas.
		int expectedSize = Math.max(display.getWidth(), display.getHeight());

		if (bundle != null && bundle.containsKey("bitmap"))
		{
			mBitmap = (Bitmap) bundle.getParcelable("bitmap");

			if (bundle.containsKey("uri"))
				mUri = bundle.getString("uri");
		}
		else if (bundle != null && bundle.containsKey("bitmapFile"))
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A mutable bitmap is requested because new Canvas(mBitmap) needs one.
			options.inMutable = true;
			mBitmap = BitmapFactory.decodeFile(bundle.getString("bitmapFile"), options);

			if (bundle.containsKey("uri"))
				mUri = bundle.getString("uri");
		}
		else if (bundle != null && bundle.containsKey("uri"))
		{
			ContentResolver resolver = getContentResolver();
			mUri = bundle.getString("uri");
			base = PIContractUtils.getImageByUri(resolver, mUri);

			// Example: a 4000x3000 image with a 1920 screen side gives scale 0.48 and is resized
			// to 1920x1440; a missing image gives 0 and is not scaled.
			int baseDimension = base != null ? Math.max(base.getWidth(), base.getHeight()) : 0;
			if (baseDimension > expectedSize)
			{
				float scale = (float) expectedSize / baseDimension;

				base = Utils.getResizedBitmap(base, (int) (base.getWidth() * scale), (int) (base.getHeight() * scale));
			}
		}

		// Reached in the URI case and after a failed decode; the URI image is not drawn on
		// directly but copied centred onto this blank expectedSize square.
		if (mBitmap == null)
		{
			mBitmap = Bitmap.createBitmap(expectedSize, expectedSize, Bitmap.Config.ARGB_8888);
		}

		mCanvas = new Canvas(mBitmap);

		if (base != null)
		{
			// Centring offsets; for example, a 1920x1440 base on a 1920 square is drawn at (0,
			// 240).
			mCanvas.drawBitmap(base, (mBitmap.getWidth() - base.getWidth()) / 2, (mBitmap.getHeight() - base.getHeight())
					/ 2, new Paint());
		}
		
		mImageView.setImageBitmap(mBitmap);
		
		// A fresh launch without these keys starts in draw mode; restored state brings back the
		// mode and the change flag.
		if (bundle != null && bundle.containsKey("active"))
		{
			mActiveButton = bundle.getInt("active");
		}
		else
			mActiveButton = BTN_DRAW;
		
		if (bundle != null && bundle.containsKey("hasChanges"))
		{
			mHasChanges = bundle.getBoolean("hasChanges");
		}
		
		updateButtons();
	}

	/**
	 * Rebuilds the canvas from the saved bundle before the framework restores view state.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		init(bundle);
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		if (mCookie != null)
			outState.putString("cookie", mCookie);

		// The drawing itself goes to a cache file named in saved state, so strokes survive recreation.
		try
		{
			// The file name is fixed, so each save replaces the previous state image.
			File stateFile = new File(getCacheDir(), "note_draw_state.png");
			FileOutputStream stateStream = new FileOutputStream(stateFile);
			mBitmap.compress(Bitmap.CompressFormat.PNG, 100, stateStream);
			stateStream.close();
			// Set only after the write succeeds; if it fails, the key is absent and init takes one
			// of its other branches.
			outState.putString("bitmapFile", stateFile.getPath());
		}
		catch (IOException e)
		{
			GardaZaLog.logError("PIA3", "Drawing state save exception", e);
		}
		outState.putString("uri", mUri);
		outState.putInt("active", mActiveButton);
		outState.putBoolean("hasChanges", mHasChanges);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Draw mode uses a thin stroke with normal blending; erase uses a wider stroke with CLEAR,
	 * which makes the covered pixels transparent.
	 */
	private void updateButtons()
	{
		mDrawBtn.setActive(mActiveButton == BTN_DRAW);
		mEraseBtn.setActive(mActiveButton == BTN_ERASE);

		if (mActiveButton == BTN_DRAW)
		{
			mDrawPaint.setStrokeWidth(Utils.scaleFloat(this, 4));
			mDrawPaint.setXfermode(null);
		}
		else if (mActiveButton == BTN_ERASE)
		{
			mDrawPaint.setStrokeWidth(Utils.scaleFloat(this, 16));
			mDrawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		}
	}
	
	int mPrevX, mPrevY;
	
	ImageView mImageView;
	
	String mUri;
	Bitmap mBitmap;
	Canvas mCanvas;
	Paint mDrawPaint;

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		int action = event.getAction();

		// Converts view coordinates to bitmap coordinates: with CENTER the bitmap sits centred, so
		// the offset is half the size difference. For example, a 1920-wide bitmap in a 1080-wide
		// view adds 420 to x.
		int x = (int) event.getX(0) + (mBitmap.getWidth() - mImageView.getWidth()) / 2;
		int y = (int) event.getY(0) + (mBitmap.getHeight() - mImageView.getHeight()) / 2;
		
		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
			mPrevX = x;
			mPrevY = y;
			break;

		case MotionEvent.ACTION_MOVE:
			// Batched historical samples are drawn segment by segment, so a fast stroke keeps its
			// path instead of collapsing into one straight line.
			for (int i = 0; i < event.getHistorySize(); i++)
			{
				int hx = (int) event.getHistoricalX(0, i) + (mBitmap.getWidth() - mImageView.getWidth()) / 2;
				int hy = (int) event.getHistoricalY(0, i) + (mBitmap.getHeight() - mImageView.getHeight()) / 2;

				mCanvas.drawLine(mPrevX, mPrevY, hx, hy, mDrawPaint);
				mPrevX = hx;
				mPrevY = hy;
				mHasChanges = true;
			}
			// fall through to draw the last segment
			
		case MotionEvent.ACTION_UP:
			// Draw a separate line using relative metrics
			mCanvas.drawLine(mPrevX, mPrevY, x, y, mDrawPaint);

			// The canvas writes straight into the bitmap, so the view has to be told to redraw.
			mImageView.invalidate();
			mHasChanges = true;
			mPrevX = x;
			mPrevY = y;
			break;
		}

		// Returning true keeps the rest of the gesture's events coming after ACTION_DOWN.
		return true;
	}

	@Override
	public void onBackPressed()
	{
		if (!mHasChanges)
		{
			setResult(RESULT_CANCELED);
			finish();
		}
		else
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);

			dialog.setInverseBackgroundForced(true);

			dialog.setTitle(R.string.title_save_changes);
			dialog.setMessage(R.string.message_save_changes);

			dialog.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The dialog can outlive the activity; this check avoids acting on one that is
					// already finishing or destroyed.
					if (isDestroyed() || isFinishing())
						return;
					setResult(RESULT_CANCELED);
					finish();
				}
			});

			dialog.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (isDestroyed() || isFinishing())
						return;
					saveAndClose();
				}
			});

			// A neutral button with no listener only dismisses the dialog and leaves the drawing
			// open.
			dialog.setNeutralButton(R.string.button_cancel, null);

			dialog.show();
		}
	}

	/**
	 * Writes the bitmap as a PNG into mUri when an existing image is being edited, or otherwise
	 * into a new attachment URI named by a random UUID. On any failure the URI is dropped but the
	 * activity still finishes with RESULT_OK, so the result may lack "uri".
	 */
	private void saveAndClose()
	{
		Intent i = new Intent();

		if (mCookie != null)
			i.putExtra("cookie", mCookie);

		String fileName = UUID.randomUUID().toString();

		Uri uri = null;
		if (mUri == null)
			uri = PIContract.PIAttachments.CONTENT_FILE_URI.buildUpon().appendPath(fileName).build();
		else
			uri = Uri.parse(mUri);

		try
		{
			ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "rw");
			FileOutputStream outStream = new FileOutputStream(pfd.getFileDescriptor());

			mBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			outStream.close();
			pfd.close();
		}
		catch (Exception e)
		{
			GardaZaLog.logError("PIA3", "Drawing save exception", e);

			uri = null;
		}

		if (uri != null)
			i.putExtra("uri", uri.toString());

		setResult(RESULT_OK, i);
		finish();
	}
}
