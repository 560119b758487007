/*
 * Splits three views with two draggable dividers by nesting: views 0 and 1 go into an inner
 * FlexibleDividerViewGroup, and this outer group divides that inner group from view 2. A
 * TripleRatio holds both ratios, and applyTripleRatio and getTripleRatio move them in and out of
 * the two groups. TripleDividerHistory keeps past TripleRatios keyed by timestamp and stores them
 * in RatioPrefs as one colon-separated string, so a layout that shows a given view can be brought
 * back.
 */
package com.gardaza.controls;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.gardaza.prefs.RatioPrefs;

import java.util.TreeMap;

import junit.framework.Assert;

public class TripleDividerViewGroup extends FlexibleDividerViewGroup {

	public static class TripleRatio {
		public float mSubRatio;
		public float mRatio;
		
		public TripleRatio(float subRatio, float ratio) {
			mSubRatio = subRatio;
			mRatio = ratio;
		}

		/**
		 * Position 0 needs both ratios above 0; position 1 needs a nonzero outer ratio and a
		 * sub-ratio below 1; position 2 needs an outer ratio below 1. For (sub 0, ratio 1) only
		 * position 1 is visible.
		 */
		public boolean isVisible(int position) {
			switch(position) {
			case 0:	return mRatio != 0f && mSubRatio != 0f;
			case 1: return mRatio != 0f && mSubRatio != 1f;
			case 2:	return mRatio != 1f;
			}
			
			return false;
		}
	}
	
	public static class TripleDividerHistory extends TreeMap<Long, TripleRatio> {

		private RatioPrefs mRatioPrefs;
		private String mSetting;

		static public TripleDividerHistory load(RatioPrefs prefs, String setting) {
			String encoded = prefs.getString(setting);
			TripleDividerHistory history = new TripleDividerHistory(encoded);
			history.mRatioPrefs = prefs;
			history.mSetting = setting;
			
			return history;
		}
		
		private void save() {
			if (mRatioPrefs != null && mSetting != null)
				mRatioPrefs.setString(mSetting, toString());
		}
		
		/**
		 * Reads triples of key, sub-ratio and ratio; the encoding ends with a colon, and split
		 * drops the empty piece after it.
		 */
		public TripleDividerHistory(String encoded) {
			if (!TextUtils.isEmpty(encoded)) {

				String values[] = encoded.split(":");
			
				for (int i = 0; i < values.length - 1;) {
					Long key = Long.parseLong(values[i++]);
					
					TripleRatio ratio = new TripleRatio(
							Float.parseFloat(values[i++]),
							Float.parseFloat(values[i++]));

					put(key, ratio);
				}
			}
		}

		@Override
		public String toString() {
			// Trims the oldest entries until 9 remain, so serializing also shortens the history in
			// memory.
			while (size() > 9)
				remove(firstKey());

			StringBuffer buffer = new StringBuffer();
			
			for (Long key : keySet()) {
				buffer.append(key);
				TripleRatio ratio = get(key);
				buffer.append(":");
				buffer.append(ratio.mSubRatio);
				buffer.append(":");
				buffer.append(ratio.mRatio);
				buffer.append(":");
			}
			
			return buffer.toString();			
		}

		public void add(TripleRatio ratio) {
			long time = System.currentTimeMillis();
			
			// Bumps the timestamp by 1 ms until it is free, so two adds in the same millisecond
			// both survive and stay in call order.
			while(containsKey(time))
				time += 1;
			
			put(time, ratio);
			save();
		}
		
		/**
		 * Removes every entry whose two ratios both equal oldVal's, then adds newVal as the newest
		 * entry; the add also saves.
		 */
		public void replace(TripleRatio oldVal, TripleRatio newVal) {
			Long key = isEmpty() ? null : lastKey();
			
			while (key != null)
			{
				TripleRatio val = get(key);
				if (val.mRatio == oldVal.mRatio && val.mSubRatio == oldVal.mSubRatio)
					remove(key);
				
				key = lowerKey(key);
			}

			add(newVal);
		}
		
		/**
		 * Takes the newest ratio that shows the requested position, removes it and adds it back
		 * under a fresh timestamp as the newest entry. If none matches, a default is used that
		 * shows only that position, for example (0, 0) for position 2. A position outside 0 to 2
		 * returns null and adds nothing.
		 */
		public TripleRatio getRecentWithVisible(int visibility) {
			Long key = isEmpty() ? null : lastKey();
			TripleRatio ratio = null;
			
			while(key != null) {
				ratio = get(key);
				
				if (ratio.isVisible(visibility)) {
					remove(key);
					break;
				}
				
				ratio = null;
				key = lowerKey(key);
			}
			
			// If we did not find anything, return a predefined ratio
			if (ratio == null) {
				switch(visibility) {
				case 0:	ratio = new TripleRatio(1f, 1f); break;
				case 1:	ratio = new TripleRatio(0f, 1f); break;
				case 2:	ratio = new TripleRatio(0f, 0f); break;
				}
			}
			
			// In any case, add the ratio at the end of the history, as most recent ratio
			if (ratio != null)
				add(ratio);
				
			return ratio;
		}

	}
	
	protected FlexibleDividerViewGroup mSubGroup;
	private float mSubMaxRatio;
	
	public TripleDividerViewGroup(Context context) {
		super(context);
		mSubGroup = subgroupCreator(context);
	}

	/**
	 * The inner group forwards its drag start and finish to the same hooks as the outer group, so
	 * subclasses get one pair of callbacks for both dividers. This method is called from the
	 * constructor.
	 */
	protected FlexibleDividerViewGroup subgroupCreator(Context context) {
		return new FlexibleDividerViewGroup(context) {
			@Override
			protected void trackingStarted() {
				tripleTrackingStarted();
			}
			
			@Override
			protected void trackingFinished() {
				tripleTrackingFinished();
			}
			
			@Override
			public void setRatio(float ratio) {
				super.setRatio(ratio);
				// Any explicit ratio on the inner group stops dragging of the outer divider;
				// applyTripleRatio restores the outer setting afterwards.
				TripleDividerViewGroup.this.setTrackingAllowed(false);
			}
		};
	}
	
	protected void tripleTrackingStarted() {
		// Hook for subclasses
	}

	protected void tripleTrackingFinished() {
		// Hook for subclasses
	}	
	
	@Override
	protected void trackingStarted() {
		tripleTrackingStarted();
	}

	@Override
	protected void trackingFinished() {
		tripleTrackingFinished();
	}
	
	/**
	 * The inner group is set up first because the outer group's first view is the inner group
	 * itself. Index 0 of each array belongs to the inner divider and index 1 to the outer one.
	 */
	public void init(View views[], Orientation orientation[], float ratio[], float minRatio[], float maxRatio[]) {
		Assert.assertEquals(views.length, 3);
		Assert.assertEquals(orientation.length, 2);
		Assert.assertEquals(ratio.length, 2);
		Assert.assertEquals(minRatio.length, 2);
		Assert.assertEquals(maxRatio.length, 2);
	
		for (int i = 0; i < minRatio.length; ++i) {
			Assert.assertTrue(minRatio[i] >= 0 && minRatio[i] <= 1);
			Assert.assertTrue(maxRatio[i] >= 0 && maxRatio[i] <= 1);
			Assert.assertTrue(minRatio[i] <= maxRatio[i]);
		}

		mSubMaxRatio = maxRatio[0];
		
		View subviews[] = {views[0], views[1]} ;
		mSubGroup.init(subviews,
				orientation[0], ratio[0], minRatio[0], maxRatio[0]);
		
		View outerViews[] = {mSubGroup, views[2]};
		init(outerViews, orientation[1], ratio[1], minRatio[1], maxRatio[1]);
	}
	
	@Override
	public void setRatio(float ratio) {
		super.setRatio(ratio);
		
		// When the outer ratio is exactly 1, the inner maximum is lifted to 1; for any other ratio
		// it goes back to the maximum given to init.
		mSubGroup.setMinMaxRatio(mSubGroup.mMinRatio, ratio == 1f ? 1f : mSubMaxRatio);
	}
	
	public TripleRatio getTripleRatio() {
		return new TripleRatio(mSubGroup.getRatio(), mRatio);
	}

	public void applyTripleRatio(TripleRatio ratio) {
		if (ratio == null)
			return;
			
		// The inner group's setRatio turns off tracking on this outer group, so the earlier
		// setting is saved and put back afterwards. The outer ratio is set first so the inner
		// limits already match it when the sub-ratio is applied.
		boolean allowed = mTrackingAllowed;
		setRatio(ratio.mRatio);
		mSubGroup.setRatio(ratio.mSubRatio);
		setTrackingAllowed(allowed);
	}
	
}
