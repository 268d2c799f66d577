package cn.com.fennetec.smartplus.http.data;

/**
 * Air conditioner code sets; their content is decrypted with the fixed key (fixkey) of each entry.
 */
public class RmBrandListACResp extends RmBrandListCommonResp {
}
