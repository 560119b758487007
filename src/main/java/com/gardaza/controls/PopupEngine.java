/*
 * Builds and shows in-app menus, toasts and a full-screen overlay inside a PopupContainer that
 * wrapContentView or wrapContentCoordinatorLayout stacks above the app's content. The static entry
 * points find that container among the wrapper's direct children and return silently if there is
 * none. They then build the menu view with constructMenu and hand it to the container, which
 * measures, positions, animates and removes its own children. Some menus are shown instead in a
 * PopupWindow kept in one static field shared by all containers, so only the latest such window
 * can be reached to dismiss it. A MenuListener decides which items open a submenu, which carry a
 * check mark, and receives selections.
 */
package com.gardaza.controls;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.gardaza.R;
import com.gardaza.controls.drawables.FilteredDrawable;
import com.gardaza.controls.drawables.ItemIconDrawable;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;

import junit.framework.Assert;

public class PopupEngine {

	/**
	 * Each call that opens a window overwrites this, and a menu click dismisses whatever it holds
	 * at that moment.
	 */
	private static PopupWindow popupWindow;

	/**
	 * Titles longer than this are shortened; see the title block in constructMenu.
	 */
	public static final int MAX_MENU_TITLE_LENGTH = 25;
	/**
	 * The container is added after the content, so it is drawn on top and receives touches first.
	 * Callers pass the returned wrapper to the other static methods.
	 */
	public static View wrapContentView(View content) {
		FrameLayout layout = new FrameLayout(content.getContext());
		content.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		layout.addView(content);
		layout.addView(new PopupContainer(content.getContext()));
		return layout;
	}

	/**
	 * Same layering as wrapContentView, but the parent is a CoordinatorLayout.
	 */
	public static CoordinatorLayout wrapContentCoordinatorLayout(View content) {
		CoordinatorLayout layout = new CoordinatorLayout(content.getContext());
		content.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		layout.addView(content);
		layout.addView(new PopupContainer(content.getContext()));
		return layout;
	}

	/**
	 * Returns the first direct child that is a PopupContainer. Returns null when the wrapper is
	 * not a ViewGroup or has no such child, and every caller treats null as "do nothing".
	 */
	public static PopupContainer getContainerFromWrapper(View wrapper) {
		PopupContainer container = null;
		if (wrapper instanceof ViewGroup) {
			ViewGroup layout = (ViewGroup) wrapper;
			for (int i = 0; i < layout.getChildCount(); i++) {
				View child = layout.getChildAt(i);
				if (child instanceof PopupContainer) {
					container = (PopupContainer) child;
					break;
				}
			}
		}
		return container;
	}

	public static void showPopupMenu(View wrapper, CharSequence[] labels, int[] ids, final Point position, final MenuDirection direction, MenuListener listener) {
		showPopupMenu(wrapper, null, labels, ids, position, direction, listener);
	}

	/**
	 * Unlike showPopupMenu, the built menu goes into a focusable PopupWindow centred over view
	 * rather than into the container. The window is stored in popupWindow so that a menu click can
	 * dismiss it. position is still passed on, and constructMenu shifts it by the margin.
	 */
	public static void showPopupMenu_New(View view, View wrapper, CharSequence popupTitle, CharSequence[] labels, int[] ids, final Point position, final MenuDirection direction, MenuListener listener) {

		PopupContainer container = getContainerFromWrapper(wrapper);
		if (container == null || labels == null || ids == null) return;

		ViewGroup menu = constructMenu(container, popupTitle, labels, ids, position, direction, listener, false);
		popupWindow = new PopupWindow(menu, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
		popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
	}

	/**
	 * Null labels or ids, or a wrapper without a container, make this a silent no-op. Otherwise
	 * the menu is placed by the container with the SLIDE effect.
	 */
	public static void showPopupMenu(View wrapper, CharSequence popupTitle, CharSequence[] labels, int[] ids, final Point position, final MenuDirection direction, MenuListener listener) {
		PopupContainer container = getContainerFromWrapper(wrapper);
		if (container == null || labels == null || ids == null) return;

		ViewGroup menu = constructMenu(container, popupTitle, labels, ids, position, direction, listener, false);
		container.showPopupMenu(menu, position, direction, listener, MenuEffect.SLIDE);
	}

	public static void showToast(View wrapper, CharSequence text, long duration) {
		showToast(wrapper, text, 0, null, duration);
	}
	/**
	 * An icon of 0 hides the toast's button. If a toast is already showing, its text, button and
	 * timer are updated instead of adding a second toast.
	 */
	public static void showToast(View wrapper, CharSequence text, int icon, Runnable onClick, long duration) {
		PopupContainer container = getContainerFromWrapper(wrapper);
		if (container == null) return;

		if (container.isToastVisible()) {
			container.updateToast(text, icon, onClick, duration);
		} else {
			ToastView toast = new ToastView(wrapper.getContext(), text, icon, onClick);
			container.showToast(toast, duration);
		}
	}

	/**
	 * Dismissal goes through the container's handler, so the fade starts on a later message rather
	 * than during this call.
	 */
	public static void dismissToast(View wrapper) {
		PopupContainer container = getContainerFromWrapper(wrapper);
		if (container == null) return;

		if (container.isToastVisible()) {
			container.dismissToastManual();

		}
	}

	/**
	 * Wraps a vertical LinearLayout in a ScrollView, so a tall menu scrolls within the height the
	 * container allows. labels and ids are parallel arrays; if either is null, the method logs and
	 * returns null. A label that is null, empty or "-" becomes a divider, a label containing "~"
	 * becomes a row of icon buttons, and any other label becomes a text Button. For a top-level
	 * menu, the caller's position Point is changed in place.
	 */
	public static ViewGroup constructMenu(final PopupContainer container, final CharSequence title, CharSequence[] labels, final int[] ids, final Point position,
										  final MenuDirection direction, final MenuListener listener, boolean isSubmenu) {
		if (labels == null) {
			GardaZaLog.logError("PIA3", "PopupEngine.constructMenu() labels is null");
			return null;
		}
		if (ids == null) {
			GardaZaLog.logError("PIA3", "PopupEngine.constructMenu() values is null");
			return null;
		}

		// This junit assertion throws AssertionFailedError when the two arrays differ in length.
		Assert.assertEquals(labels.length, ids.length);

		Context context = container.getContext();

		ScrollView scroller = new ScrollView(context);
		final int MENU_PADDING = Utils.scale(context, 8);
		final int MENU_MARGIN = Utils.scale(context, 8);
		final int DIVIDE_HEIGHT = Utils.scale(context, 1);

		scroller.setBackgroundResource(R.drawable.shadow);
		scroller.setFadingEdgeLength(0);

		// Moves the anchor by MENU_MARGIN: up when the menu opens down-right, down otherwise. For
		// example, with a margin of 16 px, a DOWN_RIGHT point at y 300 becomes y 284. Submenus
		// skip this step because they receive the already shifted Point.
		if (!isSubmenu && position != null) {
			if (direction == MenuDirection.DOWN_RIGHT) position.y -= MENU_MARGIN;
			else position.y += MENU_MARGIN;
		}

		ThemePrefs themePrefs = ThemePrefs.getInstance(context);

		LinearLayout menu = new LinearLayout(context);
		menu.setOrientation(LinearLayout.VERTICAL);
		menu.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		menu.setBackgroundColor(themePrefs.getColor(ThemePrefs.COLOR_BG_MENU));

		if (title != null) {
			SpannableStringBuilder sb = new SpannableStringBuilder();
			// Looks for a space at index 25, then down to index 15, and cuts there; with no space
			// it cuts at 25. In both cases it then appends "...". For a 30-character title whose
			// only space in that range is at index 20, the result is the first 20 characters plus
			// "...". A title of exactly 25 characters is kept whole.
			if (title.length() > MAX_MENU_TITLE_LENGTH) {
				int location = MAX_MENU_TITLE_LENGTH;
				for (int i = MAX_MENU_TITLE_LENGTH; i >= MAX_MENU_TITLE_LENGTH - 10; i--) {
					if (title.charAt(i) == ' ') {
						location = i;
						break;
					}
				}
				sb.append(title, 0, location);
				sb.append("...");
			} else {
				sb.append(title);
			}

			TextView titleView = new TextView(context);
			titleView.setText(sb);
			titleView.setLayoutParams(Utils.fillLineLayout());
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			titleView.setGravity(Gravity.CENTER);
			titleView.setBackgroundColor(themePrefs.getColor(ThemePrefs.COLOR_ICONS));
			titleView.setTextColor(themePrefs.getColor(ThemePrefs.COLOR_BG_MENU));
			// The title uses the item colours reversed: icon colour as its background and menu
			// background colour as its text.
			titleView.setPadding(MENU_PADDING / 2, MENU_PADDING / 4, MENU_PADDING / 2, MENU_PADDING / 4);

			menu.addView(titleView);
		}

		// One listener serves every item and icon button, and the clicked view's id is the menu
		// id. An id with a submenu builds that submenu with the same title, position and listener
		// and passes it to showSubmenu. Any other id is reported through itemSelected, and then
		// the container's menu is dismissed.
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				if (popupWindow != null) popupWindow.dismiss();
				if (listener.hasSubmenu(id)) {
					if (popupWindow != null) popupWindow.dismiss();
					CharSequence[] labels = listener.getSubmenuLabels(id);
					int[] ids = listener.getSubmenuValues(id);

					ViewGroup subMenu = constructMenu(container, title, labels, ids, position, direction, listener, true);
					container.showSubmenu(v, subMenu, position != null ? new Point(position.x, position.y) : new Point(0, 0), direction, listener);
				} else {
					if (listener != null) {
						listener.itemSelected(id);
					}
					container.dismissMenu();
				}
			}
		};
		for (int i = 0; i < labels.length; i++) {
			if (labels[i] == null || labels[i].length() == 0 || labels[i].equals("-")) {
				View view = Utils.getSeparatorView(context, themePrefs.getColor(ThemePrefs.COLOR_SEPARATORS), DIVIDE_HEIGHT);
				menu.addView(view);
				continue;
			}

			// Each part between tildes must parse as an int resource id, or parseInt throws
			// NumberFormatException. Button ids are ids[i] + j, so a row with base id 100 and
			// three icons reports 100, 101 and 102. Those ids must not collide with other items.
			if (labels[i].toString().indexOf("~") != -1) {
				String[] resIds = labels[i].toString().split("~");
				LinearLayout layout = new LinearLayout(context);
				layout.setOrientation(LinearLayout.HORIZONTAL);
				layout.setLayoutParams(Utils.fillLineLayout());
				for (int j = 0; j < resIds.length; j++) {
					int color = themePrefs.getColor(ThemePrefs.COLOR_ICONS);
					ImageButton button = new ImageButton(context);
					button.setBackgroundDrawable(themePrefs.getButtonBg());
					button.setMinimumHeight(0);
					button.setMinimumWidth(0);
					int resId = Integer.parseInt(resIds[j]);
					// For the calendar resource, a Utils.TodayDrawable is shown instead of the
					// plain image.
					if (resId == R.drawable.btn_calendar) {
						Utils.TodayDrawable todayDrawable = new Utils.TodayDrawable(context);
						button.setImageDrawable(todayDrawable);
					} else {
						button.setImageResource(resId);
					}
					button.setColorFilter(color);
					button.setId(ids[i] + j);
					button.setOnClickListener(clickListener);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
					button.setLayoutParams(params);
					layout.addView(button);
				}
				menu.addView(layout);
				// A separator follows every icon row except the last label. It uses
				// COLOR_NH_SEPARATORS at 1 px, unlike explicit dividers, which use
				// COLOR_SEPARATORS and DIVIDE_HEIGHT.
				if (i < labels.length - 1) {
					View view = Utils.getSeparatorView(context, themePrefs.getColor(ThemePrefs.COLOR_NH_SEPARATORS), 1);
					menu.addView(view);
				}
			} else {
				Button menuItem = new Button(context);
				menuItem.setBackgroundDrawable(themePrefs.getButtonBg());
				menuItem.setText(labels[i]);
				// Both minimum heights are cleared: the TextView one and the View one. The item's
				// height then comes only from its text and padding.
				menuItem.setMinHeight(0);
				menuItem.setMinimumHeight(0);
				menuItem.setId(ids[i]);
				menuItem.setTextColor(themePrefs.getColor(ThemePrefs.COLOR_ICONS));
				menuItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				// setAllCaps exists only from ICE_CREAM_SANDWICH onward; turning it off keeps
				// labels in the case they were given.
				if (Utils.isAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
					menuItem.setAllCaps(false);
				}
				menuItem.setTypeface(Typeface.DEFAULT);
				// A multi-line label gets half the vertical padding, so it grows less than two
				// single-line items would.
				if (labels[i].toString().contains("\n"))
					menuItem.setPadding(MENU_PADDING, MENU_PADDING / 2, MENU_PADDING, MENU_PADDING / 2);
				else
					menuItem.setPadding(MENU_PADDING, MENU_PADDING, MENU_PADDING, MENU_PADDING);
				menuItem.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

				// Add checkable and submenu indicator icons
				if (listener.hasSubmenu(ids[i])) {
					menuItem.setCompoundDrawablesWithIntrinsicBounds(null, null, container.mSubmenuDrawable.setLeftAlign(false), null);
				} else if (listener.isCheckable(ids[i])) {
					if (listener.isChecked((ids[i]))) {
						menuItem.setCompoundDrawablesWithIntrinsicBounds(container.mSelectedDrawable, null, null, null);
					} else {
						// An unchecked checkable item gets 21 scaled units of extra left padding
						// in place of the check drawable that a checked item shows at its left.
						menuItem.setPadding(menuItem.getPaddingLeft() + Utils.scale(context, 21), menuItem.getPaddingTop(), menuItem.getPaddingRight(), menuItem.getPaddingBottom());
					}
				}

				menuItem.setOnClickListener(clickListener);
				menu.addView(menuItem);
				if (i < labels.length - 1) {
					View view = Utils.getSeparatorView(context, themePrefs.getColor(ThemePrefs.COLOR_NH_SEPARATORS), 1);
					menu.addView(view);
				}
			}
		}
		scroller.addView(menu);
		return scroller;
	}



	/**
	 * Shows a horizontal bar of white text with an optional icon button. The button's click
	 * handler reads mOnClick at click time, so setButton can change the action of a toast that is
	 * already showing.
	 */
	public static class ToastView extends LinearLayout {

		TextView mText;
		ImageButton mButton;
		Runnable mOnClick;

		public ToastView(Context context, CharSequence message, int icon, Runnable onClick) {
			super(context);

			setOrientation(HORIZONTAL);

			final int PADDING = Utils.scale(getContext(), 8);

			setBackgroundResource(R.drawable.shadow);
			setBackgroundColor(0xff666666);
			setGravity(Gravity.CENTER);

			mText = new TextView(context);
			mText.setTextColor(0xffffffff);
			mText.setText(message);
			mText.setGravity(Gravity.CENTER);
			mText.setPadding(PADDING, PADDING / 2, PADDING, PADDING / 2);
			addView(mText);

			ThemePrefs themePrefs = ThemePrefs.getInstance(context);

			mButton = new ImageButton(context);
			mButton.setBackgroundDrawable(themePrefs.getButtonBg());
			mButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnClick != null) {
						mOnClick.run();
					}
				}
			});
			addView(mButton);

			setButton(icon, onClick);
		}

		public void setText(CharSequence text) {
			mText.setText(text);
		}

		/**
		 * Only a non-zero icon replaces the drawable and the stored action. With 0, the button is
		 * hidden and the previous action stays in mOnClick.
		 */
		public void setButton(int icon, Runnable onClick) {
			mButton.setVisibility(icon == 0 ? View.GONE : View.VISIBLE);
			if (icon != 0) {
				FilteredDrawable drawable = new FilteredDrawable(getContext(), icon, 0xffffffff);
				mButton.setImageDrawable(drawable);
				mOnClick = onClick;
			}
		}

	}

	public enum MenuDirection {DOWN_RIGHT, UP_LEFT}

	;

	public enum MenuEffect {SLIDE, FADE}

	;

	/**
	 * constructMenu and PopupContainer call these methods for each item id while building the menu
	 * and when it is clicked or dismissed.
	 */
	public interface MenuListener {
		void menuDismissed();

		void itemSelected(int menuId);

		boolean hasSubmenu(int menuId);

		/**
		 * Get the submenu labels for the parent with the specified menuId
		 */
		CharSequence[] getSubmenuLabels(int menuId);

		/**
		 * Get the submenu values for the parent with the specified menuId
		 */
		int[] getSubmenuValues(int menuId);

		/**
		 * Whether or not the item with the specified id is checked
		 */
		boolean isChecked(int menuId);

		/**
		 * Whether or not the item with the specified id is checkable
		 */
		boolean isCheckable(int menuId);
	}

	/**
	 * Empty base class for MenuListener
	 */
	public static class BasicMenuListener implements MenuListener {
		@Override
		public void menuDismissed() {
		}

		@Override
		public void itemSelected(int menuId) {
		}

		@Override
		public boolean hasSubmenu(int menuId) {
			return false;
		}

		@Override
		public CharSequence[] getSubmenuLabels(int menuId) {
			return null;
		}

		@Override
		public int[] getSubmenuValues(int menuId) {
			return null;
		}

		@Override
		public boolean isChecked(int menuId) {
			return false;
		}

		@Override
		public boolean isCheckable(int menuId) {
			return false;
		}
	}

	/**
	 * Fills its parent and places each kind of child itself: the menu at mPosition, the
	 * full-screen view between the top and bottom margins, the toast centred near the bottom, and
	 * the logo centred. It holds at most one of each kind at a time. Its touch handling closes the
	 * menu when the user taps outside it.
	 */
	public static class PopupContainer extends ViewGroup {

		private MenuListener mListener;
		View mFullScreenView;
		ViewGroup mMenu;
		ToastView mToast;
		ItemIconDrawable mSubmenuDrawable, mSelectedDrawable;
		Point mPosition;
		ImageView mLogo;
		int mTopMargin, mBottomMargin, mLogoSize;
		Runnable mFullScreenDismissListener;

		/**
		 * Dismisses the toast after a timer expires.
		 */
		private Handler mToastHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Any message dismisses the current toast. Every sender uses what 0, which is also
				// what removeMessages(0) cancels.
				dismissToast();
			}
		};

		/**
		 * The check and submenu drawables are built once per container, tinted with the theme icon
		 * colour, and shared by every menu this container builds.
		 */
		public PopupContainer(Context context) {
			super(context);

			setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			ThemePrefs themePrefs = ThemePrefs.getInstance(context);
			int color = themePrefs.getColor(ThemePrefs.COLOR_ICONS);
			mSubmenuDrawable = new ItemIconDrawable(context).setIcon(R.drawable.submenu);
			mSubmenuDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);

			mSelectedDrawable = new ItemIconDrawable(context).setIcon(R.drawable.selected);
			mSelectedDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// super sets only the container's own size; the children tracked here are measured
			// explicitly. The menu gets unbounded width and a height capped at the container's, so
			// a taller menu makes its ScrollView scroll. The full-screen view is sized exactly to
			// the container minus both margins.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			if (mMenu != null) {
				int widthSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST);
				int heightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST);
				mMenu.measure(widthSpec, heightSpec);
			}

			if (mToast != null) {
				int spec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST);
				mToast.measure(spec, spec);
			}

			if (mLogo != null) {
				int spec = MeasureSpec.makeMeasureSpec(mLogoSize, MeasureSpec.EXACTLY);
				mLogo.measure(spec, spec);
			}

			if (mFullScreenView != null) {
				int widthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
				int heightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight() - mTopMargin - mBottomMargin, MeasureSpec.EXACTLY);
				mFullScreenView.measure(widthSpec, heightSpec);
			}
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			// mPosition is always set by showPopupMenu before mMenu becomes non-null.
			if (mMenu != null) {
				mMenu.layout(mPosition.x, mPosition.y,
						mPosition.x + mMenu.getMeasuredWidth(),
						mPosition.y + mMenu.getMeasuredHeight());
			}

			if (mFullScreenView != null) {
				mFullScreenView.layout(0, mTopMargin, getMeasuredWidth(), getMeasuredHeight() - mBottomMargin);
			}

			// The toast is centred horizontally, with its bottom 48 scaled units above the
			// container's bottom. For example, a 400 px toast in a 1080 px container spans from
			// 340 to 740.
			if (mToast != null) {
				int width = mToast.getMeasuredWidth();
				int height = mToast.getMeasuredHeight();
				int offset = (getMeasuredWidth() - width) / 2;
				int margin = Utils.scale(getContext(), 48);
				mToast.layout(offset, getMeasuredHeight() - height - margin,
						(getMeasuredWidth() + width) / 2, getMeasuredHeight() - margin);
			}

			if (mLogo != null) {
				mLogo.layout((getMeasuredWidth() - mLogoSize) / 2,
						(getMeasuredHeight() - mLogoSize) / 2,
						(getMeasuredWidth() + mLogoSize) / 2,
						(getMeasuredHeight() + mLogoSize) / 2);
			}
		}

		/**
		 * Shows the specified full screen view
		 */
		public void showFullScreen(View full, int top, int bottom, Runnable dismissListener) {
			// A previous full-screen view is removed at once, without the fade used by
			// dismissView.
			if (mFullScreenView != null) {
				removeView(mFullScreenView);
				mFullScreenView = null;
			}
			mTopMargin = top;
			mBottomMargin = bottom;
			mFullScreenView = full;
			mFullScreenDismissListener = dismissListener;
			addView(mFullScreenView);

			AlphaAnimation anim = new AlphaAnimation(0f, 1f);
			anim.setDuration(200);
			mFullScreenView.startAnimation(anim);
		}


		/**
		 * Shows the specified toast view
		 */
		public void showToast(ToastView toast, long duration) {
			// A toast that replaces another appears with a zero-length animation, while a first
			// toast fades in over 200 ms.
			boolean animate;
			if (mToast != null) {
				removeView(mToast);
				mToast = null;
				animate = false;
			} else {
				animate = true;
			}

			mToast = toast;
			addView(mToast);

			AlphaAnimation anim = new AlphaAnimation(0f, 0.8f);
			anim.setDuration(animate ? 200 : 0);
			mToast.startAnimation(anim);

			mToastHandler.sendEmptyMessageDelayed(0, duration);
		}

		public boolean isToastVisible() {
			return mToast != null;
		}

		/**
		 * Removing pending what-0 messages before sending a new one makes the toast last duration
		 * from now, not from when it first appeared.
		 */
		public void updateToast(CharSequence text, int icon, Runnable onClick, long duration) {
			if (mToast == null) {
				ToastView toast = new ToastView(getContext(), text, icon, onClick);
				showToast(toast, duration);
			} else {
				mToast.setText(text);
				mToast.setButton(icon, onClick);
				mToastHandler.removeMessages(0);
				mToastHandler.sendEmptyMessageDelayed(0, duration);
			}
		}

		/**
		 * Cancels the pending timer and queues an immediate dismissal.
		 */
		public void dismissToastManual() {
			mToastHandler.removeMessages(0);
			mToastHandler.sendEmptyMessageDelayed(0, 0);
		}

		/**
		 * Shows the specified PopupMenu.
		 */
		public void showPopupMenu(ViewGroup menu, Point position, MenuDirection direction, MenuListener listener, MenuEffect effect) {
			// Any open menu starts fading out first. The new menu is measured here with the same
			// specs as onMeasure, because its size is needed for placement before layout runs.
			dismissMenu();
			mMenu = menu;
			mListener = listener;

			int widthSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST);
			int heightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST);
			mMenu.measure(widthSpec, heightSpec);

			if (position != null) {
				// Start at the point, or end there when opening up and to the left.
				mPosition = direction == MenuDirection.DOWN_RIGHT ?
						new Point(position.x, position.y) :
						new Point(position.x - mMenu.getMeasuredWidth(), position.y - mMenu.getMeasuredHeight());

			} else {
				// Position not specified so place it at the top left corner
				mPosition = new Point(0, 0);
			}

			// A pivot of 0 makes the slide grow from the menu's top, and 1 from its bottom.
			float scaleYPivot = direction == MenuDirection.DOWN_RIGHT ? 0f : 1f;
			if (mPosition.x < 0) {
				mPosition.x = 0;
			}
			// Case: DOWN_RIGHT at y -300 with a 400 px menu: 300 > 200, so the menu stays at -300;
			// at y -100 it is clamped to 0.
			if (mPosition.y < 0) {
				if (direction == MenuDirection.DOWN_RIGHT) {
					// Keep the requested position if most of the menu is off screen, otherwise clamp to the top
					if (-mPosition.y > mMenu.getMeasuredHeight() / 2) {
						mPosition.y = position.y;
						scaleYPivot = 0f;
					} else {
						mPosition.y = 0;
					}

				} else {
					mPosition.y = 0;
				}
			}

			// The right edge is pulled inside the container; a menu wider than the container ends
			// up with a negative x.
			if (mPosition.x + mMenu.getMeasuredWidth() > getMeasuredWidth()) {
				mPosition.x = getMeasuredWidth() - mMenu.getMeasuredWidth();
			}
			// If the bottom overflows, the menu flips to end at the point and grows from its
			// bottom. If that pushes it above the top, its bottom is pinned to the container's
			// bottom instead. In a 1000 px container, a 400 px menu at y 800 moves to y 400, while
			// a 900 px menu at y 300 goes to -600 and then to 100.
			if (mPosition.y + mMenu.getMeasuredHeight() > getMeasuredHeight()) {
				mPosition.y = mPosition.y - mMenu.getMeasuredHeight();
				if (mPosition.y < 0) {
					mPosition.y = getMeasuredHeight() - mMenu.getMeasuredHeight();
				} else {
					scaleYPivot = 1f;
				}
			}

			addView(mMenu);
			// Resets the container's elevation to 0 each time a menu is shown.
			ViewCompat.setTranslationZ(this, 0);

			AlphaAnimation a = new AlphaAnimation(0, 1);
			a.setDuration(200);

			if (effect == MenuEffect.SLIDE) {
				AnimationSet set = new AnimationSet(true);

				ScaleAnimation s = new ScaleAnimation(1f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, scaleYPivot);
				s.setDuration(200);
				set.addAnimation(a);
				set.addAnimation(s);

				mMenu.startAnimation(set);
			} else {
				mMenu.startAnimation(a);
			}
		}

		/**
		 * The current menu fades out and mMenu is cleared at once. The submenu is not added to the
		 * container; it is shown in a new focusable PopupWindow centred over the anchor and stored
		 * in popupWindow. The position, direction and listener arguments are not used here.
		 */
		public void showSubmenu(final View anchor, ViewGroup menu, Point position, MenuDirection direction, MenuListener listener) {
			dismissView(mMenu, new Runnable() {
				@Override
				public void run() {

				}
			});
			mMenu = null;

			popupWindow = new PopupWindow(menu, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
			popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
		}

		/**
		 * Returns true when the back press closed something, checking the menu first and then the
		 * full-screen view; toasts are not affected.
		 */
		public boolean onBackPressed() {
			if (mMenu != null) {
				dismissMenu();
				return true;
			} else if (mFullScreenView != null) {
				dismissFullScreenView();
				return true;
			}
			return false;
		}

		public boolean dismissMenu() {
			if (mMenu != null) {
				dismissView(mMenu);
				mMenu = null;
				return true;
			}
			return false;
		}

		/**
		 * The dismiss listener runs at once, before the fade ends, and without a null check, so
		 * showFullScreen must have been given a listener.
		 */
		public void dismissFullScreenView() {
			dismissView(mFullScreenView);
			mFullScreenView = null;
			mFullScreenDismissListener.run();
		}

		public void dismissToast() {
			dismissView(mToast);
			mToast = null;
		}

		private void dismissView(final View v) {
			dismissView(v, null);
		}

		/**
		 * Fades v out over 200 ms and removes it only when the animation ends; removal and
		 * onDismiss are posted rather than run inside the callback. Callers clear their field
		 * immediately, so a new view of the same kind can be added while the old one is still
		 * fading.
		 */
		private void dismissView(final View v, final Runnable onDismiss) {
			if (v == null) return;

			AlphaAnimation a = new AlphaAnimation(1, 0);
			a.setDuration(200);
			a.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					post(new Runnable() {
						@Override
						public void run() {
							removeView(v);
							if (onDismiss != null) {
								onDismiss.run();
							}
						}
					});
				}
			});
			v.startAnimation(a);
		}

		/**
		 * Touch coordinates are relative to this container, the same space as the menu's bounds. A
		 * down event outside those bounds dismisses the menu and is consumed, so the content
		 * underneath never receives it. Points on the edges count as inside.
		 */
		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
			// Dismiss the menu if a touch event occurred outside of it.
			if (event.getAction() == MotionEvent.ACTION_DOWN && mMenu != null) {
				int x = (int) event.getX();
				int y = (int) event.getY();
				if (mMenu.getLeft() > x || mMenu.getRight() < x || mMenu.getTop() > y || mMenu.getBottom() < y) {
					dismissMenu();
					if (mListener != null) mListener.menuDismissed();
					return true;
				}
			}
			boolean consumed = super.dispatchTouchEvent(event);

			// An unhandled touch while the menu is up dismisses it and is consumed.
			if (!consumed && event.getAction() == MotionEvent.ACTION_DOWN && mMenu != null) {
				dismissMenu();
				if (mListener != null) mListener.menuDismissed();
				consumed = true;
			}
			return consumed;
		}
	}

}
