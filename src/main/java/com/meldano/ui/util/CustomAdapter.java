/*
 * Supplies four fixed pages to a ViewPager. Each page is inflated from the sales layout, and its
 * image and label are picked by page index from two parallel resource arrays. instantiateItem
 * builds and attaches a page and returns the view itself as the page key. isViewFromObject matches
 * that key by identity, and destroyItem detaches it.
 */
package com.meldano.ui.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.meldano.R;

public class CustomAdapter extends PagerAdapter {
    /**
     * Paired by index with imageId. getCount returns imageId's length, so this array must be at
     * least as long, or instantiateItem throws ArrayIndexOutOfBoundsException for the later pages.
     */
    private final int[] stringId = new int[] {
            R.string.SalesArgument1,
            R.string.SalesArgument2,
            R.string.SalesArgument3,
            R.string.SalesArgument4
    };
    private final int[] imageId = new int[] {
            R.drawable.ring_pocket,
            R.drawable.ring_unlock,
            R.drawable.ring_grade,
            R.drawable.ring_exercise
    };
    private final Context mContext;

    public CustomAdapter(Context c) {
        mContext = c;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // mContext must be an Activity, or this cast throws ClassCastException. attachToRoot is
        // false because the view is added to container further down.
        View rootView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.pager_adapter_sales, container, false);

        if (rootView != null) {
            ImageView imageView = rootView.findViewById(R.id.pager_adapter_upsell_image);
            if (imageView != null) {
                imageView.setImageResource(imageId[position]);
                imageView.setVisibility(View.VISIBLE);
            }

            TextView textView = rootView.findViewById(R.id.pager_adapter_upsell_label);
            if (textView != null) {
                textView.setText(stringId[position]);
            }

            container.addView(rootView);
        }

        return rootView;
    }

    @Override
    public int getCount() {
        return imageId.length;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (object instanceof View)
            container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
