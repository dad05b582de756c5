/*
 * Shows one preview page built from a drawable resource id. newInstance stores the id in the
 * fragment arguments, and onCreateView reads it back to fill a plain ImageView. Keeping the id in
 * arguments lets a fragment recreated by the fragment manager, which restores arguments, show the
 * same image.
 */
package com.norletor.pq.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * One page of the preview pager: a sample image filling the page behind the dialog.
 */
public class PreviewFragment extends Fragment {
    private static final String ARG_DRAWABLE = "drawable";

    public static PreviewFragment newInstance(int drawableRes) {
        final PreviewFragment fragment = new PreviewFragment();
        final Bundle args = new Bundle();
        args.putInt(ARG_DRAWABLE, drawableRes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final ImageView image = new ImageView(inflater.getContext());
        image.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // CENTER_CROP scales the image to cover the whole page and cuts off whatever overflows, so
        // no empty bands show.
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // requireArguments throws IllegalStateException when the fragment was made without
        // newInstance and has no arguments.
        image.setImageResource(requireArguments().getInt(ARG_DRAWABLE));
        return image;
    }
}
