/*
 * Builds its view in code: a black ImageView with FIT_CENTER scaling, into which Glide loads the
 * Uri from the arguments. createFullscreenIntent puts that Uri in a one-entry bundle and opens
 * this fragment through FragmentContainerActivity.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

/**
 * Shows one image, from the web or from the device, over the whole screen.
 */
public class ImageViewerFragment extends Fragment {
    private static final String ARG_URI = "com.quavaren.wallaby.IMAGE_URI";

    @NonNull
    public static Intent createFullscreenIntent(@NonNull Context context, @NonNull Uri uri) {
        Bundle args = new Bundle(1);
        args.putParcelable(ARG_URI, uri);
        return FragmentContainerActivity.createIntent(context, ImageViewerFragment.class.getName(), args);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = new ImageView(inflater.getContext());
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Glide.with(this) ties the load to this fragment's lifecycle. requireArguments throws if
        // no arguments were set.
        Glide.with(this).load((Uri) requireArguments().getParcelable(ARG_URI)).into(imageView);
        return imageView;
    }
}
