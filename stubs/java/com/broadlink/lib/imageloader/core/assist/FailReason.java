// Stand-in for com.broadlink.lib.imageloader.core.assist.FailReason (vendor image loader, not served):
// carries the failure of a Universal Image Loader task.
package com.broadlink.lib.imageloader.core.assist;

public class FailReason extends com.nostra13.universalimageloader.core.assist.FailReason {

    public FailReason(FailType type, Throwable cause) {
        super(type, cause);
    }
}
