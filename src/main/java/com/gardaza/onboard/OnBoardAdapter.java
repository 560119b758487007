/*
 * Supplies a ViewPager with one inflated page per onboarding item, filling an image, title,
 * description and paid marker from that item. It removes the page view when the pager discards it,
 * and the page view itself serves as the pager's key object.
 */
package com.gardaza.onboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.gardaza.R;

import java.util.ArrayList;

public class OnBoardAdapter extends PagerAdapter {
    /**
     * The list passed to the constructor, kept as is. getCount reads its current size.
     */
    ArrayList<OnBoardDataItem> onBoardDataItems;

    private Context mContext;

    public OnBoardAdapter(Context context, ArrayList<OnBoardDataItem> dataitems) {
        mContext = context;
        onBoardDataItems = dataitems;
    }

    @Override
    public int getCount() {
        return onBoardDataItems.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {

        LayoutInflater inflater = LayoutInflater.from(mContext);
        // attachToRoot is false because the view is added to the container explicitly below.
        View layout = inflater.inflate(R.layout.onboard_item, container, false);

        OnBoardDataItem obj = onBoardDataItems.get(position);
        ImageView image = layout.findViewById(R.id.imageView);
        TextView title = layout.findViewById(R.id.textHeader);
        TextView desc = layout.findViewById(R.id.textDescription);
        TextView paidFeature = layout.findViewById(R.id.paidFeature);

        image.setImageResource(obj.getImageId());
        title.setText(obj.getTitle());
        // An empty description is set to GONE so it takes no space. getDesc must not return null
        // here.
        if(obj.getDesc().isEmpty()){
            desc.setVisibility(View.GONE);
        }else{
            desc.setVisibility(View.VISIBLE);
        }
        desc.setText(obj.getDesc());
        // INVISIBLE rather than GONE keeps the marker's space reserved on free pages.
        paidFeature.setVisibility(obj.isPaidFeature() ? View.VISIBLE : View.INVISIBLE);

        container.addView(layout);
        // The returned view is the key that isViewFromObject compares by identity and that
        // destroyItem removes.
        return layout;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);

    }

}
