/*
 * Fragment whose view is the upsell page layout, inflated with no image or label assigned in code.
 */
package com.meldano.ui.util;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldano.R;
import com.meldano.ui.base.MLFragment;

/**
 * Displays the upsell page layout.
 */
public class ScreenSlidePageFragment extends MLFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.pager_adapter_upsell, container, false);
    }
}
