// Stand-in for com.broadlink.lib.imageloader.core.DisplayImageOptions (vendor image loader, not served):
// wraps Universal Image Loader display options.
package com.broadlink.lib.imageloader.core;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

public final class DisplayImageOptions {

    final com.nostra13.universalimageloader.core.DisplayImageOptions mOptions;

    private DisplayImageOptions(com.nostra13.universalimageloader.core.DisplayImageOptions options) {
        mOptions = options;
    }

    public static DisplayImageOptions createSimple() {
        return new DisplayImageOptions(com.nostra13.universalimageloader.core.DisplayImageOptions.createSimple());
    }

    public static class Builder {
        private final com.nostra13.universalimageloader.core.DisplayImageOptions.Builder mBuilder =
                new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();

        public Builder showImageOnLoading(int imageRes) {
            mBuilder.showImageOnLoading(imageRes);
            return this;
        }

        public Builder showImageForEmptyUri(int imageRes) {
            mBuilder.showImageForEmptyUri(imageRes);
            return this;
        }

        public Builder showImageOnFail(int imageRes) {
            mBuilder.showImageOnFail(imageRes);
            return this;
        }

        public Builder cacheInMemory(boolean cacheInMemory) {
            mBuilder.cacheInMemory(cacheInMemory);
            return this;
        }

        public Builder cacheOnDisk(boolean cacheOnDisk) {
            mBuilder.cacheOnDisk(cacheOnDisk);
            return this;
        }

        public Builder considerExifParams(boolean considerExifParams) {
            mBuilder.considerExifParams(considerExifParams);
            return this;
        }

        public Builder bitmapConfig(Bitmap.Config bitmapConfig) {
            mBuilder.bitmapConfig(bitmapConfig);
            return this;
        }

        public Builder displayer(BitmapDisplayer displayer) {
            mBuilder.displayer(displayer);
            return this;
        }

        public DisplayImageOptions build() {
            return new DisplayImageOptions(mBuilder.build());
        }
    }
}
