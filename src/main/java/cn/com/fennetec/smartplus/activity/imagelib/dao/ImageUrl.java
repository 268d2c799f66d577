/*
 * Builds the image library endpoints by adding an action path to one base url. The common flag
 * chooses between the public collection and the owner-only collection. The two cache folders sit
 * under BLStorageUtils.CACHE_PATH.
 */
package cn.com.fennetec.smartplus.activity.imagelib.dao;

import java.io.File;

import cn.com.fennetec.smartplus.common.app.BLStorageUtils;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;

/**
 * Addresses of the image library service and the local folders it uses.
 * The service runs on the cloud of BLApiUrls; "common" holds the
 * public (official) images, "ownerlimit" the images only their owner may read.
 */
public class ImageUrl {

    /** Compressed images waiting to be uploaded. */
    public static String CHCHE_PATH_IMAGE_UP = BLStorageUtils.CACHE_PATH + File.separator + "imagelib_up";

    /** Images downloaded from the library. */
    public static String CHCHE_PATH_IMAGE_DOWN = BLStorageUtils.CACHE_PATH + File.separator + "imagelib_down";

    public static String getBaseUrl(boolean common) {
        // common true gives CLOUD_NEW_BASE + "/imagelib/common" and false gives CLOUD_NEW_BASE +
        // "/imagelib/ownerlimit"; every other url appends its action to this.
        return BLApiUrls.CLOUD_NEW_BASE + "/imagelib/"
                + (common ? "common" : "ownerlimit");
    }

    /** Multipart upload of an image file; the reply carries the new file's "_id". */
    public static String getAddImgFileUrl(boolean common) {
        return getBaseUrl(common) + "/upload";
    }

    /** Download url of an uploaded image file. */
    public static String getFindImgFileUrlByKey(boolean common, String id) {
        // The id is appended as given, with no URL encoding.
        return getBaseUrl(common) + "/file?id=" + id;
    }

    /** Adds an image record (FileInfo fields, id and url of the uploaded file). */
    public static String getAddImgJsonUrl(boolean common) {
        return getBaseUrl(common) + "/add";
    }

    /** Lists the image records matching a FilterInfo. */
    public static String getQueryImgJsonUrl(boolean common) {
        return getBaseUrl(common) + "/query";
    }

    /** Deletes an image record and its file, body {"id": ...}. */
    public static String getDelImgJsonUrl(boolean common) {
        return getBaseUrl(common) + "/delete";
    }
}
