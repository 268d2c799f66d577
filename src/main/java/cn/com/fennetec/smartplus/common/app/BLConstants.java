package cn.com.fennetec.smartplus.common.app;

/**
 * Fixed values shared by the remote (RM) screens.
 */
public class BLConstants {

    /**
     * The IV of the encrypted IR/RF code files and scripts of the cloud. Placeholder: the real value
     * is not part of this project.
     */
    public static final byte[] BYTES_RM_CODE_IV = new byte[16];
}
