/*
 * Shows a bundled specification image in an ImageViewTouch. The drawable is decoded into a bitmap
 * when the view is created, and reset is called on that view when the fragment is destroyed.
 */
package com.AltaRel.app.bluetooth;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.AltaRel.application.R;
import com.AltaRel.bt.view.ImageViewTouch;

/**
 * Specification fragment.
 */
public class SpecificationFragment extends BaseControlFragment {
    private ImageViewTouch specificationImage;

    private Bitmap decodeSpecificationImage() {
        // Decodes the whole drawable on each onCreateView call, so a recreated view gets a new
        // bitmap.
        return BitmapFactory.decodeResource(getResources(), R.drawable.specification);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.second_specification_fragment, container, false);
        specificationImage = (ImageViewTouch) parent.findViewById(R.id.image);

        specificationImage.setImageBitmap(decodeSpecificationImage());
        return parent;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Called after the parent's onDestroy() and relies on specificationImage set in onCreateView.
        specificationImage.reset();
    }
}
