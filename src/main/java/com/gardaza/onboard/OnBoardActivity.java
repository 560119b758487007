/*
 * Shows a paged onboarding walkthrough built from four fixed items, with a row of dot images that
 * marks the current page. A touch listener on the pager watches horizontal drags. A leftward drag
 * on the last page marks onboarding complete in Prefs and opens the signup screen for a result.
 * onActivityResult then routes onward: a successful signup opens the settings sync page, and a
 * cancel at either step, or success on the settings page, starts the main screen and closes this
 * one. setupUIPageViewController builds the dot array, and onPageSelected uses it with
 * previousDotPos to redraw the indicator.
 */
package com.gardaza.onboard;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.prefs.Prefs;
import com.gardaza.settings.SettingsActivity;
import com.gardaza.sync.ui.signup.SignupActivity;

import java.util.ArrayList;

public class OnBoardActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {
    ArrayList<OnBoardDataItem> onBoardDataItems = new ArrayList<>();
    private OnBoardAdapter onBoardAdapter;
    private ViewPager onBoardPager;
    private LinearLayout pagerIndicator;
    /**
     * Holds one indicator image per page. The images are created in setupUIPageViewController and
     * restyled in onPageSelected, and dotsCount holds the array length.
     */
    private ImageView[] dots;
    private int dotsCount;
    /**
     * X position recorded at ACTION_DOWN and compared with later ACTION_MOVE positions to tell
     * which way the finger is dragging.
     */
    float mStartDragX;
    /**
     * One-based position (position + 1) of the last selected page, and 0 before any selection.
     */
    private int previousDotPos = 0;
    /**
     * Set on the first drag past the last page, so the many ACTION_MOVE events of one gesture
     * start signup only once. It is cleared when a result comes back.
     */
    private boolean mSwipedOutAtEnd = false;
    private static int REQUEST_CODE_REGISTER = 1005;
    Prefs mPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_board);
        mPrefs = Prefs.getInstance(OnBoardActivity.this);

        onBoardPager = findViewById(R.id.viewPager);
        pagerIndicator = findViewById(R.id.viewPagerDots);
        // loadData must fill the list before the adapter is built, because the adapter keeps this
        // list and takes the page count from its size.
        loadData();
        onBoardAdapter = new OnBoardAdapter(this, onBoardDataItems);
        onBoardPager.setAdapter(onBoardAdapter);
        onBoardPager.setCurrentItem(0);
        onBoardPager.addOnPageChangeListener(this);
        onBoardPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float x = event.getX();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mStartDragX = x;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // A start X smaller than the current X means the finger moved right, and a
                        // larger one means it moved left. For example, touching down at x=300 and
                        // moving to x=200 on the last page calls onSwipeOutAtEnd.
                        if (mStartDragX < x && onBoardPager.getCurrentItem() == 0) {
                            onSwipeOutAtStart();
                        } else if (mStartDragX > x && onBoardPager.getCurrentItem() == onBoardAdapter.getCount() - 1) {
                            onSwipeOutAtEnd();
                        }

                        break;
                }
                // Returning false leaves the event unconsumed, so the ViewPager still does its own
                // paging.
                return false;
            }
        });

        // Runs after the adapter is set, because the number of dots comes from the adapter.
        setupUIPageViewController();
    }

    public void onSwipeOutAtEnd() {
        if (mSwipedOutAtEnd) {
            return;
        }
        mSwipedOutAtEnd = true;
        // onPreExecute and onPostExecute run on the main thread and doInBackground does nothing.
        // The task therefore just marks onboarding complete and then launches signup.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mPrefs.onBoardComplete();
            }

            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                launchHomeScreen();
            }
        }.execute();
    }

    public void onSwipeOutAtStart() {

    }

    private void setupUIPageViewController() {
        dotsCount = onBoardAdapter.getCount();
        dots = new ImageView[dotsCount];
        for (int i = 0; i < dotsCount; i++) {
            dots[i] = new ImageView(this);
            dots[i].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.non_selected_item_dot));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins are in pixels: 12 on each side of every dot.
            params.setMargins(12, 0, 12, 0);
            pagerIndicator.addView(dots[i], params);
        }
        // The first dot starts selected to match setCurrentItem(0). This needs at least one page,
        // because dots[0] is indexed here unconditionally.
        dots[0].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.selected_item_dot));
    }

    private void loadData() {
        // The four arrays are parallel, so index i of each forms item i. The loop bound comes from
        // description, so every array must have the same length.
        int[] headerTitle = {R.string.onboard_header_1, R.string.onboard_header_2, R.string.onboard_header_3, R.string.onboard_header_4};

        String[] description = new String[]{getResources().getString(R.string.onboard_desc_1), getResources().getString(R.string.onboard_desc_2), getResources().getString(R.string.onboard_desc_3), getResources().getString(R.string.onboard_desc_4)};

        int[] imageId = {R.drawable.onboard_image_1, R.drawable.onboard_image_2, R.drawable.onboard_image_3, R.drawable.onboard_image_4};
        // The first page is the only one not flagged as paid. The adapter shows the paid marker on
        // the other three.
        boolean[] isPaidFeature = {false, true, true, true};
        OnBoardDataItem obj;

        for (int i = 0; i < description.length; i++) {
            obj = new OnBoardDataItem();
            obj.setImageId(imageId[i]);
            obj.setTitle(getResources().getString(headerTitle[i]));
            obj.setDesc(description[i]);
            obj.setPaidFeature(isPaidFeature[i]);
            onBoardDataItems.add(obj);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Clears every dot before highlighting the new one, so exactly one dot is shown as
        // selected.
        for (int i = 0; i < dotsCount; i++) {
            dots[i].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.non_selected_item_dot));
        }
        dots[position].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.selected_item_dot));
        // With four pages, moving from index 2 (previousDotPos 3) to index 3 gives 4 == 4 and 3 ==
        // 3, which calls showAnimation. Moving back from index 3 (previousDotPos 4) to index 2
        // gives 3 == 3 and 4 == 4, which calls hideAnimation.
        if (position + 1 == dotsCount && previousDotPos == dotsCount - 1) {
            showAnimation();
        } else if (position + 1 == dotsCount - 1 && previousDotPos == dotsCount) {
            hideAnimation();
        }
        previousDotPos = position + 1;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }


    private void launchHomeScreen() {
        Intent intent = new Intent(OnBoardActivity.this, SignupActivity.class);
        intent.putExtra("signupWindow", 11000);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Started for a result, so the reply reaches onActivityResult with REQUEST_CODE_REGISTER.
        startActivityForResult(intent, REQUEST_CODE_REGISTER);
    }

    private void showAnimation() {
        AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
    }

    private void hideAnimation() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("result called", "req code " + requestCode);
        // Reset so that after returning here, another drag past the last page can open signup
        // again.
        mSwipedOutAtEnd = false;

        // Result codes other than OK and CANCELED cause no navigation and leave the user on the
        // walkthrough.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_REGISTER) {
                Intent intent = new Intent(this, SettingsActivity.class);
                intent.putExtra("page", SettingsActivity.PAGE_SYNC);
                // Request code 100 marks the settings step, so its OK result leads to goToMain.
                startActivityForResult(intent, 100);
            } else if (requestCode == 100) {
                goToMain();
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            goToMain();
        }
    }

    private void goToMain() {
        startActivity(new Intent(this, MainActivity.class));
        // finish removes this screen, so pressing back from the main screen does not return to
        // onboarding.
        finish();
    }
}
