/*
 * Static helpers that read and save a device's module record. getModuleInfo looks the module up in
 * the local database. updateModuleInfoCloud copies the module fields and the family version into a
 * JSON body. It builds signed request headers from that body, AES-encrypts the body with a key
 * taken from the header data, and posts it to the module-edit endpoint. When asked, it then writes
 * the new family version and the module to the local database through updateModuleInfoLocal.
 */
package cn.com.fennetec.smartplus.activity.imagelib.service;

import android.util.Log;

import cn.com.fennetec.smartplus.activity.BaseActivity;
import cn.com.fennetec.smartplus.activity.imagelib.dao.bean.HttpHeader;
import cn.com.fennetec.smartplus.activity.imagelib.dao.bean.ModuleBean;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.app.BLSettings;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.http.BLHttpPostAccessor;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.FamilyEditResult;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImgHelper {

	/**
	 * Returns the first module stored for the device id. Returns null when the context or id is
	 * null, when no row matches, or when the query throws.
	 */
	public static BLModuleInfo getModuleInfo(BaseActivity context, String did) {
		BLModuleInfo info = null;
		if (context != null && did != null) {
			try {
				BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(context.getHelper());
				List<BLModuleInfo> blModuleInfos = blModuleInfoDao.queryModuleInfoByDeviceId(did);
				if (blModuleInfos != null && blModuleInfos.size() > 0) {
					// If several rows share the device id, the first one the DAO returns wins.
					info = blModuleInfos.get(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return info;
	}

	public static FamilyEditResult updateModuleInfoCloud(BaseActivity context, BLFamilyInfo mBlFamilyInfo,
			BLModuleInfo mModuleInfo, boolean isUpdateLocal) {
		FamilyEditResult result = null;
		if (mBlFamilyInfo != null && mModuleInfo != null) {
			try {
				ModuleBean moduleBean = new ModuleBean();
				// The request carries the family's current version alongside the module fields.
				moduleBean.setVersion(mBlFamilyInfo.getVersion());
				moduleBean.setModuleinfo(new ModuleBean.ModuleInfo());
				moduleBean.getModuleinfo().setModuleid(mModuleInfo.getModuleId());
				moduleBean.getModuleinfo().setName(mModuleInfo.getName());
				moduleBean.getModuleinfo().setIcon(mModuleInfo.getIconPath());
				moduleBean.getModuleinfo().setFlag(mModuleInfo.getFlag());
				moduleBean.getModuleinfo().setOrder(mModuleInfo.getOrderIndex());
				moduleBean.getModuleinfo().setModuletype(mModuleInfo.getType());
				moduleBean.getModuleinfo().setScenetype(mModuleInfo.getSceneType());
				moduleBean.getModuleinfo().setFollowdev(mModuleInfo.getFollowDev());

				// 转JSON
				Log.e("shmshmshm", "moduleBean = " + JSON.toJSONString(moduleBean));

				// 获取请求头和 请求数据
				HttpHeader headerObj = PicHttpMethod.getHeader(context, JSON.toJSONString(moduleBean));
				Map<String, String> requestHeader = new HashMap<String, String>();
				requestHeader.put("Userid", headerObj.getUserid());
				requestHeader.put("Familyid", headerObj.getFamilyid());
				requestHeader.put("LoginSession", headerObj.getLoginsession());
				requestHeader.put("Timestamp", headerObj.getTimestamp());
				requestHeader.put("Token", headerObj.getToken());

				// The body is encrypted with the key from the header's timestamp result, which
				// ties the ciphertext to the same timestamp sent in the "Timestamp" header.
				byte[] requestBodyBytes = BLEncryptUtils.aesNoPadding(headerObj.getTimestampResult().getKey(),
						JSON.toJSONString(moduleBean));

				// 执行请求菜单修改
				BLHttpPostAccessor httpAccessor = new BLHttpPostAccessor(context);
				result = httpAccessor.execute(BLApiUrls.Family.EDIT_MODULE_NEW(), requestHeader, requestBodyBytes,
						FamilyEditResult.class);

				// There are three outcomes. On server success with isUpdateLocal, the result is
				// kept only if the local save also succeeds. Without isUpdateLocal, the raw result
				// is returned even when it is null or carries an error. With isUpdateLocal and a
				// failed or missing response, null is returned.
				if (result != null && result.getError() == 0 && isUpdateLocal) {
					if (!updateModuleInfoLocal(context, result, mBlFamilyInfo, mModuleInfo))
						result = null;
				} else if (!isUpdateLocal) {
					return result;
				} else
					result = null;
			} catch (Exception e) {
				// Any exception during building, encrypting or posting collapses to null, so
				// callers cannot tell network failures from encryption failures.
				result = null;
			}
		}
		return result;
	}

	// Stores the new family version and the module in the local database
	private static boolean updateModuleInfoLocal(BaseActivity context, FamilyEditResult result,
			BLFamilyInfo mBlFamilyInfo, BLModuleInfo mModuleInfo) {
		// Returns false only when one of the database steps throws. A null version skips the
		// family update, but the module is still saved.
		boolean success = true;
		try {
			if (result.getVersion() != null) {
				// The global room-refresh flag is raised only when the server sent a new family
				// version.
				BLSettings.MEED_REFRESH_ROOM = true;
				mBlFamilyInfo.setVersion(result.getVersion());
				context.mApplication.mBLFamilyManager.updateFamilyInfo(context.getHelper(), mBlFamilyInfo);
			}
			BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(context.getHelper());
			// createOrUpdate stores the module whether or not a row for it already exists.
			blModuleInfoDao.createOrUpdate(mModuleInfo);
		} catch (Exception e) {
			success = false;
		}
		return success;
	}

}
