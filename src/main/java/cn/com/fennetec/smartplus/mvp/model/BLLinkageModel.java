/*
 * Declares linkage management within a family: editing a linkage, deleting one by id and listing
 * all linkages, with each call returning a result object.
 */
package cn.com.fennetec.smartplus.mvp.model;

import cn.com.fennetec.smartplus.http.data.BaseResult;
import cn.com.fennetec.smartplus.http.data.linkage.LinkageAddResult;
import cn.com.fennetec.smartplus.http.data.linkage.LinkageInfo;
import cn.com.fennetec.smartplus.http.data.linkage.QueryLinkageListResult;

public interface BLLinkageModel {

    /***
     * @description:编辑联动
    */
    LinkageAddResult editLinkage(LinkageInfo linkageInfo, String familyId);

    /***
    * @description:删除联动
    */
    BaseResult deleteLinkage(String familyId, String linkageId);

    /***
    * @description:查询联动列表
    */
    QueryLinkageListResult queryLinkageList(String familyId);
}
