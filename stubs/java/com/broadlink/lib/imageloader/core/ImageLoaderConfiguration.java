// Stand-in for com.broadlink.lib.imageloader.core.ImageLoaderConfiguration (vendor image loader, not served):
// wraps a Universal Image Loader configuration whose downloader sends the HttpHeaderFactoryer headers.
package com.broadlink.lib.imageloader.core;

import android.content.Context;

import com.broadlink.lib.imageloader.download.HeaderImageDownloader;

public final class ImageLoaderConfiguration {

    final com.nostra13.universalimageloader.core.ImageLoaderConfiguration mConfig;

    private ImageLoaderConfiguration(com.nostra13.universalimageloader.core.ImageLoaderConfiguration config) {
        mConfig = config;
    }

    public static ImageLoaderConfiguration createDefault(Context context) {
        return new Builder(context).build();
    }

    public static class Builder {
        private final com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder mBuilder;

        public Builder(Context context) {
            mBuilder = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(context)
                    .imageDownloader(new HeaderImageDownloader(context));
        }

        public Builder threadPoolSize(int size) {
            mBuilder.threadPoolSize(size);
            return this;
        }

        public Builder threadPriority(int priority) {
            mBuilder.threadPriority(priority);
            return this;
        }

        public Builder denyCacheImageMultipleSizesInMemory() {
            mBuilder.denyCacheImageMultipleSizesInMemory();
            return this;
        }

        public Builder memoryCacheSize(int size) {
            mBuilder.memoryCacheSize(size);
            return this;
        }

        public Builder diskCacheSize(int size) {
            mBuilder.diskCacheSize(size);
            return this;
        }

        public Builder defaultDisplayImageOptions(DisplayImageOptions options) {
            mBuilder.defaultDisplayImageOptions(options.mOptions);
            return this;
        }

        public ImageLoaderConfiguration build() {
            return new ImageLoaderConfiguration(mBuilder.build());
        }
    }
}
