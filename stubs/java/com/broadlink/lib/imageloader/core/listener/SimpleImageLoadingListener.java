// Stand-in for com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener (vendor image loader,
// not served): an ImageLoadingListener that does nothing unless a method is overridden.
package com.broadlink.lib.imageloader.core.listener;

import android.graphics.Bitmap;
import android.view.View;

import com.broadlink.lib.imageloader.core.assist.FailReason;

public class SimpleImageLoadingListener implements ImageLoadingListener {

    @Override
    public void onLoadingStarted(String imageUri, View view) {
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
    }
}
