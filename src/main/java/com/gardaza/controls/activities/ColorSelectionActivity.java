/*
 * Runs a color picker screen that returns the chosen color and a caller-supplied cookie string as
 * "color" and "cookie" extras of the result intent. The screen has two modes, switched by a radio
 * group and stored in preferences. The simple mode is a grid of fixed palette swatches, and
 * tapping one finishes at once. The custom mode has a hue strip, a saturation/value square and a
 * hex field, and all three read and write the shared mHsv array. Every change to mHsv goes through
 * updateControls or updatePicker, which re-render the hex text, the preview badge and the drawn
 * indicators.
 */
package com.gardaza.controls.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardaza.R;
import com.gardaza.controls.PIRadioGroup;
import com.gardaza.controls.PopupEngine;
import com.gardaza.controls.drawables.FilteredDrawable;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;

public class ColorSelectionActivity extends ActionBarFrameActivity {
	LinearLayout mRoot;
	PIRadioGroup mSelectorType;
	LinearLayout mCustomSelector;
	Button mNoneButton;
	View mBadge;
	EditText mHex;
	LinearLayout mPickerContainer;
	View mHue;
	View mSatValue;
	/**
	 * Current custom color as hue (0..360), saturation and value (0..1); every custom control
	 * reads and writes this one array, and it is turned into the returned color only when the
	 * screen finishes.
	 */
	final float[] mHsv = {1f, 1f, 1f};
	/**
	 * Colors the saturation/value square: only its hue slot is refreshed by updatePicker, while
	 * saturation and value stay 1, so the square's top-right corner always shows the fully
	 * saturated current hue.
	 */
	final float[] mSvColor = {1f, 1f, 1f};
	Drawable mHueIndicator;
	GridView mColorGrid;
	PaletteAdapter mAdapter;

	boolean mAllowNone;
	String mCookie;
	/**
	 * Color picked in simple mode, always stored with full alpha, so it can be compared directly
	 * against the opaque colors the swatches draw.
	 */
	int mColor;
	
	/**
	 * Swatch colors as RGB values without alpha; every reader ORs in 0xff000000 before using one.
	 */
	private final static int[] msPalette = new int[] {
		16777215, 13421772, 10066329, 6710886, 3355443, 16764108, 13408665,
		10053222, 6697779, 3342336, 16751001, 13395558, 13382451, 10040115, 6684672, 16737894, 16724787, 16711680,
		13369344, 10027008, 16750950, 16737843, 16724736, 13382400, 10040064, 16764057, 13408614, 13395507,
		10053171, 6697728, 16750899, 16737792, 16750848, 13395456, 13408563, 16764006, 16763955, 16763904, 13408512,
		10053120, 16777164, 13421721, 10066278, 6710835, 3355392, 16777113, 13421670, 13421619, 10066227, 6710784,
		16777062, 16777011, 16776960, 13421568, 10066176, 13434726, 13434675, 13434624, 10079232, 6723840, 13434777,
		10079334, 10079283, 6723891, 3368448, 10092339, 10092288, 6749952, 6736896, 6736947, 10092390, 6750003,
		3407616, 3394560, 3381504, 13434828, 10079385, 6723942, 3368499, 13056, 10092441, 6736998, 3394611, 3381555,
		26112, 6750054, 3407667, 65280, 52224, 39168, 6750105, 3407718, 65331, 52275, 39219, 10092492, 6737049,
		3394662, 3381606, 26163, 3407769, 65382, 65433, 52326, 3394713, 6750156, 3407820, 65484, 52377, 39270,
		13434879, 10079436, 6723993, 3368550, 13107, 10092543, 6737100, 3394764, 3381657, 26214, 6750207, 3407871,
		65535, 52428, 39321, 6737151, 3394815, 52479, 39372, 26265, 10079487, 6724044, 3381708, 3368601, 13158,
		3381759, 39423, 26367, 26316, 3368652, 6724095, 3368703, 13311, 13260, 13209, 13421823, 10066380, 6710937,
		3355494, 51, 10066431, 6710988, 3355596, 3355545, 102, 6711039, 3355647, 255, 204, 153, 10053375, 6697983,
		3342591, 3342540, 3342489, 13408767, 10053324, 6697932, 6697881, 3342438, 10040319, 6684927, 10027263,
		6684876, 10040268, 13395711, 13382655, 13369599, 10027212, 6684825, 16764159, 13408716, 10053273, 6697830,
		3342387, 16751103, 13395660, 13382604, 10040217, 6684774, 16738047, 16724991, 16711935, 13369548, 10027161,
		16737996, 16724940, 16711884, 13369497, 10027110, 16751052, 13395609, 13382553, 10040166, 6684723, 16724889,
		16711833, 16711782, 13369446, 13382502, 16737945, 16724838, 16711731, 13369395, 10027059
	};

	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Prefs prefs = Prefs.getInstance(this);

		// In custom mode the keyboard is shown at start because the hex field is the text input;
		// in simple mode it is kept hidden.
		if (prefs.getInt("appColorSelector") == Prefs.APP_COLOR_SELECTOR_CUSTOM) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | 
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		} else {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | 
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}

		ThemePrefs theme = ThemePrefs.getInstance(this);

		// Default picker color, kept only until initControls or onRestoreInstanceState overwrites
		// it.
		Color.colorToHSV(0xff333333, mHsv);
		
		mRoot = new LinearLayout(this);
		mRoot.setLayoutParams(Utils.fillLayout());
		mRoot.setOrientation(LinearLayout.VERTICAL);
		mContainer.addView(mRoot);
		
		mActionBar.addButton(mActionBar.getTextButton(true, R.string.button_cancel, 0, new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				setResult(RESULT_CANCELED);
				finish();
			}
		}));

		// Custom mode returns the HSV color. Simple mode returns mColor, except that opaque white
		// counts as "none" (0) when empty is allowed, which matches the white default used when
		// the caller passes no color.
		final View.OnClickListener finishClick = new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent data = new Intent();
				if (mSelectorType.getCheckedControl() == Prefs.APP_COLOR_SELECTOR_CUSTOM) {
					data.putExtra("color", Color.HSVToColor(mHsv));
				} else {
					if (mColor == 0xffffffff && mAllowNone) {
						// none
						data.putExtra("color", 0);
					} else {
						data.putExtra("color", mColor);
					}
				}
				data.putExtra("cookie", mCookie);
				setResult(RESULT_OK, data);
				finish();
				
			}
		};
		
		mActionBar.replaceMenu(mActionBar.getTextButton(false, R.string.button_done, R.drawable.btn_finish, finishClick));

		// Each radio change is saved to preferences, so the next opening starts in the same mode,
		// and then swaps which panel is visible.
		mSelectorType = new PIRadioGroup(this) {
			@Override
			public void radioSelected(int chosen) {
				super.radioSelected(chosen);
				Prefs.getInstance(ColorSelectionActivity.this).setInt("appColorSelector", chosen);
				updateVisibility();
			}
			
		};
		mSelectorType.addControl(Prefs.APP_COLOR_SELECTOR_SIMPLE).setText(R.string.label_recurrence_simple);
		mSelectorType.addControl(Prefs.APP_COLOR_SELECTOR_CUSTOM).setText(R.string.label_recurrence_custom);
		mRoot.addView(mSelectorType);
		mRoot.addView(Utils.getSeparatorView(this, theme.getColor(ThemePrefs.COLOR_SEPARATORS), 1));
		

		int padding = mActionBar.enableLandscapePadding(true);
		mActionBar.enableMenuLandscapePadding(true);
		mContainer.setPadding(padding*3, 0, padding*3, 0);
		
		LinearLayout selector = new LinearLayout(this);
		selector.setOrientation(LinearLayout.HORIZONTAL);
		selector.setGravity(Gravity.CENTER_VERTICAL);
		selector.setLayoutParams(Utils.wrapLayout());
		selector.setPadding(0, 0,  0, Utils.scale(this, 5));

		mHueIndicator = new FilteredDrawable(this, R.drawable.indicator_hue, theme.getColor(ThemePrefs.COLOR_ICONS));
		final Paint indicatorPaint = new Paint();
		indicatorPaint.setAntiAlias(true);
		indicatorPaint.setStyle(Paint.Style.STROKE);
		indicatorPaint.setStrokeWidth(1*Utils.mScale);
		indicatorPaint.setColor(theme.getColor(ThemePrefs.COLOR_ICONS));
		final int radius = Utils.scale(this, 6);
		
		// Draws both indicators after its children so they sit on top of the strip and the square.
		// View positions are relative to mPickerContainer, so its offset is added to reach this
		// layout's coordinates.
		mCustomSelector = new LinearLayout(this) {
			@Override
			protected void dispatchDraw(Canvas canvas) {
				super.dispatchDraw(canvas);

				int hueX = mHue.getLeft()+mPickerContainer.getLeft();
				int hueY = mHue.getTop()+mPickerContainer.getTop();
				// Hue 360 is at the top of the strip and 0 at the bottom; for example, a 200 px
				// strip with hue 270 puts the indicator (360-270)*200/360 = 50 px down.
				if (mHsv[0] != 360) {
					hueY += (int)(((float)mHue.getMeasuredHeight()*(360-mHsv[0]))/360);
				} 
				// The indicator's right edge touches the strip's left edge, and it is centered
				// vertically on the hue position.
				mHueIndicator.setBounds(hueX-mHueIndicator.getIntrinsicWidth(),
						hueY - mHueIndicator.getIntrinsicHeight()/2,
						hueX,
						hueY + mHueIndicator.getIntrinsicHeight()/2);
				mHueIndicator.draw(canvas);

				// The circle marks saturation along x and value along y, with value falling from
				// top to bottom, the inverse of the touch mapping on the square.
				canvas.drawCircle(
						(int)(mSatValue.getLeft()+mPickerContainer.getLeft()+mSatValue.getMeasuredWidth()*mHsv[1]),
						(int)(mSatValue.getTop()+mPickerContainer.getTop()+mSatValue.getMeasuredHeight()*(1f-mHsv[2])),
						radius,
						indicatorPaint);
			}
		};
		mCustomSelector.setOrientation(LinearLayout.VERTICAL);
		mCustomSelector.setLayoutParams(Utils.fillLayout());
		mCustomSelector.setGravity(Gravity.CENTER);

		
		// Preview swatch with a fixed scaled 80x30 size, whatever the parent offers; updatePicker
		// sets its background to the current color.
		mBadge = new View(this) {
			@Override
			protected void onMeasure(int widthMeasureSpec,
					int heightMeasureSpec) {
				Context ctx = getContext();
				setMeasuredDimension(Utils.scale(ctx, 80), Utils.scale(ctx, 30));
			}
		};
		selector.addView(mBadge);
		

		TextView hashLabel = new TextView(this);
		hashLabel.setText("   #");
		hashLabel.setLayoutParams(Utils.wrapLayout());
		selector.addView(hashLabel);

		mHex = new EditText(this);
		mHex.setWidth(Utils.scale(this, 100));
		if (Prefs.getInstance(this).getBoolean("appDarkBgFix")) {
			mHex.setTextColor(ThemePrefs.getInstance(this).getColor(ThemePrefs.COLOR_TEXT));
			mHex.setBackgroundColor(ThemePrefs.getInstance(this).getColor(ThemePrefs.COLOR_BG_MAIN));
		}
		// Keeps only decimal digits and the letters a-f/A-F from each insertion, so a pasted
		// "#1A2b3C" arrives as "1A2b3C".
		InputFilter filter = new InputFilter() {
			
			@Override
			public CharSequence filter(CharSequence arg0, int arg1, int arg2,
					Spanned arg3, int arg4, int arg5) {
				SpannableStringBuilder res = new SpannableStringBuilder();
				int i = arg1;
				while (i < arg2) {
					char c = arg0.charAt(i);
					if (Character.isDigit(c) || "abcdefABCDEF".indexOf(c) != -1) {
						res.append(c);
					}
					i++;
				}
				return res;
			}
		};
		mHex.setFilters(new InputFilter[] {filter});
		mHex.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		mHex.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
				// Only a complete six-digit value is applied, so partial typing leaves the color
				// unchanged.
				if (arg0.length() == 6) {
					int parsed = 0xff000000 | Integer.parseInt(arg0.toString(), 16);
					// Text written by updateText already matches mHsv, so converting it back is
					// skipped; otherwise the round trip could replace the stored hue, for example
					// resetting a gray's hue to 0.
					if (parsed != Color.HSVToColor(mHsv)) {
						Color.colorToHSV(parsed, mHsv);
					}
					updatePicker();
				}
			}
		});
		
		selector.addView(mHex);
		
		mNoneButton = new Button(this);
		mNoneButton.setText(R.string.label_none);
		// Returns 0 at once, without regard to the mode or the current color.
		mNoneButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("color", 0);
				data.putExtra("cookie", mCookie);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		selector.addView(mNoneButton);
		
		mCustomSelector.addView(selector);

		mPickerContainer = new LinearLayout(this);
		mPickerContainer.setOrientation(LinearLayout.HORIZONTAL);
		mPickerContainer.setGravity(Gravity.CENTER_VERTICAL);
		mPickerContainer.setLayoutParams(Utils.wrapLayout());
		mPickerContainer.setPadding(0, 0,  0, Utils.scale(this, 10));
		
		mHue = new View(this);
		mHue.setBackgroundResource(R.drawable.hue);
		LinearLayout.LayoutParams hueLayoutParams = new LinearLayout.LayoutParams(Utils.scale(this, 30), Utils.scale(this, 200));
		hueLayoutParams.leftMargin = Utils.scale(this, 20);
		mHue.setLayoutParams(hueLayoutParams);
		mHue.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent evt) {
				// Down, move and up all set the hue, so a tap and a drag behave the same; other
				// actions are not consumed.
				if (evt.getAction() == MotionEvent.ACTION_MOVE ||
						evt.getAction() == MotionEvent.ACTION_DOWN ||
						evt.getAction() == MotionEvent.ACTION_UP) {
					float y = evt.getY();
					if (y < 0) {
						y = 0;
					}
					
					if (y > mHue.getMeasuredHeight()) {
						y = mHue.getMeasuredHeight();
					}
					// Linear map from the clamped y to hue; for example, a 200 px strip touched at
					// y=50 gives 360 - 1.8*50 = 270.
					float hue = 360 - 360f/(float)mHue.getMeasuredHeight()*y;
					mHsv[0] = hue;
					updateControls();
				} else {
					return false;
				}
				return true;
			}
		});
		
		final Paint svPaint = new Paint();
		
		// Square sized by the scaled 200 in both directions. Its vertical white-to-black gradient
		// is rebuilt in onMeasure to that size and multiplied in onDraw by a horizontal
		// white-to-hue gradient, which gives white at top-left, pure hue at top-right and black
		// along the bottom.
		mSatValue = new View(this) {
			
			android.graphics.LinearGradient mSvGradient;
			
			@Override
			protected void onMeasure(int widthMeasureSpec,
					int heightMeasureSpec) {
				int width = Utils.scale(getContext(), 200);
				mSvGradient = new LinearGradient(0, 0, 0, width, 0xffffffff, 0xff000000, Shader.TileMode.CLAMP);
			    setMeasuredDimension(width, width);
			}
			
			@Override
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);

				int color = Color.HSVToColor(mSvColor);
				Shader shader =  new LinearGradient(0, 0, getMeasuredWidth(), 0, 0xffffffff, color, Shader.TileMode.CLAMP);

				Shader shader2 = new ComposeShader(mSvGradient, shader, PorterDuff.Mode.MULTIPLY);

				svPaint.setShader(shader2);
				canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), svPaint);
			}
		};
		
		mSatValue.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent evt) {
				if (evt.getAction() == MotionEvent.ACTION_MOVE ||
						evt.getAction() == MotionEvent.ACTION_DOWN ||
						evt.getAction() == MotionEvent.ACTION_UP) {
					float x = evt.getX();
					float y = evt.getY();
					
					if (x < 0) {
						x = 0;
					}
					if (x > mSatValue.getMeasuredWidth()) {
						x = mSatValue.getMeasuredWidth();
					}
					if (y < 0) {
						y = 0;
					}
					
					if (y > mSatValue.getMeasuredHeight()) {
						y = mSatValue.getMeasuredHeight();
					}
					// For example, on a 200 px square a touch at (50, 150) gives saturation 0.25
					// and value 1 - 0.75 = 0.25.
					mHsv[1] = 1f/(float)mSatValue.getMeasuredWidth()*x;
					mHsv[2] = 1f - 1f/(float)mSatValue.getMeasuredHeight()*y;
					updateControls();
				} else {
					return false;
				}
				return true;
			}
		});
		
		if (Utils.isAPI(Build.VERSION_CODES.HONEYCOMB)) {
			mSatValue.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		mPickerContainer.addView(mSatValue);
		mPickerContainer.addView(mHue);

		mCustomSelector.addView(mPickerContainer);
		
		

		mRoot.addView(mCustomSelector);
		
		mColorGrid = new GridView(this);
		
		// Twice as many columns in landscape, so each cell stays about the same width.
		mColorGrid.setNumColumns(Utils.isLandscape(this) ? 10 : 5);
		mAdapter = new PaletteAdapter(this);
		mColorGrid.setAdapter(mAdapter);
		mColorGrid.setLayoutParams(Utils.fillLayout());
		mColorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// Stores the swatch as mColor and mHsv, then redraws the grid so the chosen cell
				// is painted without its margin. The 100 ms delay lets that redraw show before
				// finishClick returns the result.
				mColor = 0xff000000 | msPalette[pos];
				Color.colorToHSV(mColor, mHsv);
				mAdapter.notifyDataSetChanged();
				mColorGrid.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						finishClick.onClick(null);
					}
				}, 100);
			}
			
		});
		mRoot.addView(mColorGrid);
		
		

		// On a fresh start the inputs come from the launching intent. After recreation,
		// onRestoreInstanceState supplies them later, so the defaults set above stay only until
		// then.
		if (savedInstanceState == null) {
			mCookie = getIntent().getStringExtra("cookie");
			mAllowNone = getIntent().getBooleanExtra("allowEmpty", false);
			initControls(getIntent().getIntExtra("color", 0xffffffff));
		}

		mSelectorType.checkControl(Prefs.getInstance(this).getInt("appColorSelector"));
		updateVisibility();
	}
		
	
	@Override
	protected void onSaveInstanceState(Bundle outBundle) {
		View focused = this.getCurrentFocus();
		if (focused != null) {
			focused.clearFocus();
		}

		// Saves whichever color the current mode would return, so the restored screen shows the
		// same selection.
		if (mSelectorType.getCheckedControl() == Prefs.APP_COLOR_SELECTOR_CUSTOM) {
			outBundle.putInt("color", Color.HSVToColor(mHsv));
		} else {
			outBundle.putInt("color", mColor);
		}

		outBundle.putBoolean("allowEmpty", mAllowNone);
		outBundle.putString("cookie", mCookie);

		super.onSaveInstanceState(outBundle);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		mCookie = savedInstanceState.getString("cookie");
		mAllowNone = savedInstanceState.getBoolean("allowEmpty");
		// Sets the controls from the saved color before super restores view state.
		initControls(savedInstanceState.getInt("color"));
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Shows exactly one of the two panels; a stored mode other than the two known ones leaves both
	 * panels as they are.
	 */
	private void updateVisibility() {
		switch (mSelectorType.getCheckedControl()) {
		case Prefs.APP_COLOR_SELECTOR_SIMPLE:
			mCustomSelector.setVisibility(View.GONE);
			mColorGrid.setVisibility(View.VISIBLE);
			break;
		case Prefs.APP_COLOR_SELECTOR_CUSTOM:
			mCustomSelector.setVisibility(View.VISIBLE);
			mColorGrid.setVisibility(View.GONE);
			break;
		}
	}
	
	/**
	 * Must run after the views exist, since it writes to the none button, the hex field and the
	 * badge. A caller's 0 ("none") turns into opaque black in both mHsv and mColor because alpha
	 * is ignored or forced.
	 */
	protected void initControls(int initColor) {
		mNoneButton.setVisibility(mAllowNone ? View.VISIBLE : View.GONE);
		Color.colorToHSV(initColor, mHsv);
		mColor = 0xFF000000 | initColor;
		updateControls();			
	}
	
	/**
	 * The text goes first, and its watcher may run updatePicker too; the explicit second
	 * updatePicker covers text that was not six characters or did not change.
	 */
	private void updateControls() {
		updateText();
		updatePicker();
	}
	
	private void updateText() {
		int color = Color.HSVToColor(mHsv);
		// Drops alpha and zero-pads to six digits, so blue becomes "0000ff", which the watcher can
		// parse back.
		mHex.setText(String.format("%06x", color & 0xffffff));
		// Selects the whole value so the next typing replaces it rather than extending it past six
		// characters.
		mHex.setSelection(0, 6);
	}

	private void updatePicker() {
		mBadge.setBackgroundColor(Color.HSVToColor(mHsv));
		mSvColor[0] = mHsv[0];
		// Invalidating the parent redraws the indicators from dispatchDraw; the square needs its
		// own invalidate because its gradient depends on mSvColor.
		mCustomSelector.invalidate();
		mSatValue.invalidate();
	}

	/**
	 * Supplies one ColorView per palette entry and reuses recycled cells, setting only their
	 * color.
	 */
	public class PaletteAdapter extends BaseAdapter {
		private class ColorView extends View {

			public void setColor(int color) {
				mColor = color;
			}

			public ColorView(Context context) {
				super(context);
			}

			int mColor;
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// width comes from the grid column, height is a fixed cell size
				setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), 
						mCellSize
						);
				
				
			}
			
			@Override
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);
				
				mItemPaint.setColor(mColor);
				// The selected swatch fills its whole cell, and the others are inset by mMargin on
				// each side, so with a 40 px cell and a 4 px margin an unselected swatch is 8 px
				// shorter.
				if (ColorSelectionActivity.this.mColor == mColor) {
					canvas.drawRect(0, 0, getWidth(),
							getHeight(), mItemPaint);
				} else {
					canvas.drawRect(mMargin, mMargin, getWidth() - mMargin,
							getHeight() - mMargin, mItemPaint);
				}
			}
		}

		Context mCtx;

		int mCellSize;
		int mMargin;
		Paint mSelectionPaint;
		Paint mItemPaint;

		public PaletteAdapter(Context ctx) {
			// Keeps the application context, but new cells are built with the activity as their
			// context.
			mCtx = ctx.getApplicationContext();
			mSelectionPaint = new Paint();
			mSelectionPaint.setStyle(Paint.Style.STROKE);
			mSelectionPaint.setStrokeWidth(Utils.scale(ctx, 6));
			mSelectionPaint.setColor(0xffcc6600);
			mItemPaint = new Paint();
			mCellSize = Utils.scale(ctx, 40);
			mMargin = Utils.scale(ctx, 4);
		}

		@Override
		public int getCount() {
			return msPalette.length;
		}

		@Override
		public Object getItem(int pos) {
			return msPalette[pos];
		}

		@Override
		public long getItemId(int pos) {
			// Uses the RGB value as the item id, so duplicate palette entries would share an id.
			return msPalette[pos];
		}

		@Override
		public View getView(int pos, View oldView, ViewGroup parent) {
			
			ColorView view;
			if (oldView == null) {
				view = new ColorView(ColorSelectionActivity.this);
			} else {
				view = (ColorView) oldView;
			}
			view.setColor(0xff000000 | msPalette[pos]);
			return view;
		}

		@Override
		public int getItemViewType(int arg0) {
			return 0;
		}
	}
}
