/*
 * Builds a BLDNADevice with a random did and the given product id and name, then registers it with
 * the BroadLink SDK controller.
 */
package cn.com.fennetec.smartplus.mvp.presenter;

import android.content.Context;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import java.util.UUID;

/**
 * Makes a virtual device: a device of a product that has no hardware of its own, known only to the
 * app and the SDK. Callers put it in a family and room themselves when they create its module.
 */
public class BLVirtualDevPresenter {

    private Context mContext;

    public BLVirtualDevPresenter(Context context) {
        mContext = context;
    }

    /**
     * A new virtual device of the product with a fresh did (32 hex digits), handed to the SDK. The
     * room it is meant for is given by the caller, who files it there. Runs off the main thread.
     */
    public BLDNADevice create(String name, String roomId, String pid) {
        BLDNADevice device = new BLDNADevice();
        // A random UUID with its dashes removed serves as the did, so each call gives a new,
        // practically unique id.
        device.setDid(UUID.randomUUID().toString().replace("-", ""));
        device.setPid(pid);
        device.setName(name);
        // The device is registered before it is returned, so the caller gets a device the SDK
        // already knows.
        BLLet.Controller.addDevice(device);
        return device;
    }
}
