/*
 * Integer family permission levels: 0 public, 1 apply, 2 private.
 */
package cn.com.fennetec.smartplus.data;

public class BLFamilyPermission {
    public static final int PUBLIC = 0;
    public static final int APPLY = 1;
    public static final int PRIVATE = 2;
}
