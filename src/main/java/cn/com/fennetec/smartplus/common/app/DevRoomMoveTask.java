/*
 * Moves one device into another room of a family. On a background thread it fetches a timestamp
 * and key, then builds a signed, AES-encrypted request and posts it. Back on the UI thread, a
 * success answer does three things: it rewrites the local device-room relation, stores the
 * family's new version and flags rooms for refresh. A progress dialog is shown in onPreExecute and
 * dismissed in onPostExecute. The listener must be set before a success can occur, because
 * success() is called on it without a null check.
 */
package cn.com.fennetec.smartplus.common.app;

import android.os.AsyncTask;

import cn.com.fennetec.smartplus.activity.BaseActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.db.dao.FamilyDeviceRelationDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.FamilyDeviceRelation;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.DevRoomMoveParam;
import cn.com.fennetec.smartplus.http.data.FamilyEditResult;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.view.BLProgressDialog;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;

public class DevRoomMoveTask extends AsyncTask<String, Void, FamilyEditResult> {

	private BLProgressDialog blProgressDialog;
	private BaseActivity context;
	private BLFamilyInfo familyInfo;
	private BLDeviceInfo deviceInfo;
	private String roomId;
	private OnMoveDevRoomListener onMoveDevRoomListener;

	public DevRoomMoveTask(BaseActivity context, BLFamilyInfo familyInfo,
			BLDeviceInfo deviceInfo) {
		this.context = context;
		this.familyInfo = familyInfo;
		this.deviceInfo = deviceInfo;
	}

	public void setOnMoveDevRoomListener(
			OnMoveDevRoomListener onMoveDevRoomListener) {
		this.onMoveDevRoomListener = onMoveDevRoomListener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		blProgressDialog = BLProgressDialog.createDialog(context, null);
		blProgressDialog.show();
	}

	@Override
	protected FamilyEditResult doInBackground(String... params) {
		// The first argument is the target room id. It is kept in a field because udpateInfo,
		// which runs later on the UI thread, needs it.
		roomId = params[0];
		FamilyEditResult result = null;
		RequestTimestampResult timestampResult = BLFamilyTimestampPresenter
				.getTimestamp(context);
		// A missing timestamp or a nonzero error skips the request and returns null, so
		// onPostExecute only dismisses the dialog.
		if (timestampResult != null && timestampResult.getError() == 0) {

			DevRoomMoveParam devRoomMoveParam = new DevRoomMoveParam();
			devRoomMoveParam.setUserid(AppContents.getUserInfo().getUserId());
			devRoomMoveParam.setDid(deviceInfo.getDid());
			devRoomMoveParam.setFamilyid(familyInfo.getFamilyId());
			devRoomMoveParam.setRoomid(roomId);
			// This sends the locally stored family version; a successful answer carries the new
			// version that onPostExecute saves.
			devRoomMoveParam.setVersion(familyInfo.getVersion());

			String json = JSON.toJSONString(devRoomMoveParam);

			// The header carries the timestamp and an MD5 signature over the JSON, a fixed key
			// string, the timestamp and the user id, concatenated in that order.
			UserHeadParam baseHeadParam = new UserHeadParam(
					timestampResult.getTimestamp(), BLEncryptUtils.MD5String(json
							+ "<md5-sign-key>" + timestampResult.getTimestamp()
							+ AppContents.getUserInfo().getUserId()));
			baseHeadParam.setLoginsession(AppContents.getUserInfo()
					.getSession());
			baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
			baseHeadParam.setFamilyid(familyInfo.getFamilyId());
			// The JSON body is AES-encrypted with the key that came back alongside the timestamp,
			// after parsing that key string into bytes.
			byte[] bodyBytes = BLEncryptUtils.aesNoPadding(BLCommonUtils
					.parseStringToByte(timestampResult.getKey()), json);
			// The family id is passed so that, on error -2014, the accessor can offer to reload
			// this family's data.
			FamilyHttpPostAccesser postAccessor = new FamilyHttpPostAccesser(
					context);
			result = postAccessor.execute(BLApiUrls.Family.DEV_ROOM_EDIT(),
					familyInfo.getFamilyId(), baseHeadParam, bodyBytes,
					FamilyEditResult.class);
		}
		return result;
	}

	@Override
	protected void onPostExecute(FamilyEditResult result) {
		super.onPostExecute(result);
		blProgressDialog.dismiss();
		if (result != null && result.getError() == 0) {

			// The local relation is rewritten before the new version is stored and the family is
			// saved.
			udpateInfo();
			familyInfo.setVersion(result.getVersion());
			context.mApplication.mBLFamilyManager.updateFamilyInfo(
					context.getHelper(), familyInfo);
			// This static flag tells room screens to reload their device lists.
			BLSettings.MEED_REFRESH_ROOM = true;
			onMoveDevRoomListener.success();
		}
	}

	/**
	 * Deletes the device's existing room relation, then creates one pointing at roomId. An
	 * SQLException is only printed, so onPostExecute still stores the new version and calls
	 * success.
	 */
	private void udpateInfo() {
		try {
			FamilyDeviceRelationDao familyDeviceRelationDao = new FamilyDeviceRelationDao(
					context.getHelper());
			// 删除家庭设备关系实体
			familyDeviceRelationDao
					.deleteRoomDeviceRelationByDeviceId(deviceInfo.getDid());
			// 创建新的房间设备关系
			FamilyDeviceRelation familyDeviceRelation = new FamilyDeviceRelation();
			familyDeviceRelation.setDeviceInfo(deviceInfo);
			familyDeviceRelation.setFamilyId(familyInfo.getFamilyId());
			familyDeviceRelation.setRoomId(roomId);
			familyDeviceRelationDao.create(familyDeviceRelation);
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	public interface OnMoveDevRoomListener {
		void success();
	}
}
