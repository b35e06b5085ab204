/*
 * Supplies four fixed upsell pages to a ViewPager. Each page's image and label are filled from two
 * parallel resource arrays indexed by position. The returned page view is also the page key:
 * isViewFromObject compares by identity, and destroyItem removes it from the container. Images are
 * assigned but left invisible.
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

public class UpsellPagerAdapter extends PagerAdapter {
    /**
     * Indexed in step with imageId, whose length getCount returns. Both arrays need the same
     * length, or the later pages throw ArrayIndexOutOfBoundsException.
     */
    private final int[] stringId = new int[] {
            R.string.LabelSalesArgument1,
            R.string.LabelSalesArgument2,
            R.string.LabelSalesArgument3,
            R.string.LabelSalesArgument4
    };
    private final int[] imageId = new int[] {
            R.drawable.ring_pocket,
            R.drawable.ring_exercise,
            R.drawable.ring_grade,
            R.drawable.ring_unlock
    };

    private final Context mContext;

    public UpsellPagerAdapter(Context c) {
        mContext = c;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Requires mContext to be an Activity for this cast to succeed.
        View rootView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.pager_adapter_upsell, container, false);
        if (rootView != null) {
            ImageView imageView = rootView.findViewById(R.id.pager_adapter_upsell_image);
            if (imageView != null) {
                imageView.setImageResource(imageId[position]);
                // The drawable is loaded but hidden, while the view still takes up its space in
                // the layout.
                imageView.setVisibility(View.INVISIBLE);
            }

            TextView textView = rootView.findViewById(R.id.pager_adapter_upsell_label);
            if (textView != null) {
                textView.setText(stringId[position]);
            }
        }

        container.addView(rootView);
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
