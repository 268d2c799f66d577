// Stand-in for com.broadlink.lib.imageloader.core.display.FadeInBitmapDisplayer (vendor image loader, not served):
// the Universal Image Loader fade-in displayer (static animate(View, int) included).
package com.broadlink.lib.imageloader.core.display;

public class FadeInBitmapDisplayer extends com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer {

    public FadeInBitmapDisplayer(int durationMillis) {
        super(durationMillis);
    }
}
