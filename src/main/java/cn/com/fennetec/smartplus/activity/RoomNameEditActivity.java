/*
 * Shows one edit field seeded with the room's current name and a save button in the title bar.
 * Saving starts RenameRoomTask, which posts a modify action through postRoomEdit and, on success,
 * updates the room row and the family version locally. postRoomEdit and saveFamilyVersion are
 * package-level static helpers that CloudRoomListActivity also uses for adding rooms. The request
 * format and version handling are therefore shared by both screens.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.dao.BLRoomInfoDao;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.http.BLHttpPostFileAccessor;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.EditRoomInfo;
import cn.com.fennetec.smartplus.http.data.EditRoomParam;
import cn.com.fennetec.smartplus.http.data.EditRoomResult;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Renames a room ("INTENT_ROOM") of the family "INTENT_FAMILY_ID" on the server, then in the
 * local database.
 */
public class RoomNameEditActivity extends TitleActivity {

    /**
     * Looked up by id; null when the id is missing or unknown, and then saving just leaves the
     * screen.
     */
    private BLFamilyInfo mBlFamilyInfo;
    private BLRoomInfo mRoomInfo;
    private EditText mNameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBlFamilyInfo = mApplication.mBLFamilyManager.queryFamilyInfo(getIntent().getStringExtra("INTENT_FAMILY_ID"));
        mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");

        LinearLayout layout = new LinearLayout(this);
        int padding = BLCommonUtils.dip2px(this, 16);
        layout.setPadding(padding, padding, padding, padding);
        mNameView = new EditText(this);
        mNameView.setSingleLine(true);
        if (mRoomInfo != null) {
            mNameView.setText(mRoomInfo.getName());
            // Puts the cursor after the old name so it can be edited at once.
            mNameView.setSelection(mNameView.length());
        }
        layout.addView(mNameView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);

        setTitle(R.string.str_room_name_edit);
        setBackWhiteVisible();
        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.bl_white), new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Trimmed first, so " Kitchen " is saved as "Kitchen" and a name of only spaces
                // counts as empty.
                String name = mNameView.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    BLCommonUtils.toastShow(RoomNameEditActivity.this, R.string.str_room_name_empty);
                    return;
                }
                // There is nothing to send when the room or family is unknown or the name is
                // unchanged, so the screen just closes.
                if (mRoomInfo == null || mBlFamilyInfo == null || name.equals(mRoomInfo.getName())) {
                    back();
                    return;
                }
                new RenameRoomTask().execute(name);
            }
        });
    }

    /**
     * Sends one room change of the family to the server (signed with the request timestamp, body
     * encrypted with its key). Returns null when no timestamp could be had or the request failed.
     */
    static EditRoomResult postRoomEdit(Context context, BLFamilyInfo familyInfo, EditRoomInfo editRoomInfo) {
        RequestTimestampResult result = BLFamilyTimestampPresenter.getTimestamp(context);
        if (result == null || result.getError() != 0) {
            return null;
        }
        EditRoomParam editRoomParam = new EditRoomParam();
        editRoomParam.setFamilyid(familyInfo.getFamilyId());
        // The stored family version goes with every change; saveFamilyVersion keeps it current
        // after each success.
        editRoomParam.setVersion(familyInfo.getVersion());
        editRoomParam.setUserid(AppContents.getUserInfo().getUserId());
        // Each request carries exactly one room change, although the param holds a list.
        editRoomParam.getManageinfo().add(editRoomInfo);
        String content = JSON.toJSONString(editRoomParam);
        // The body is the JSON text encrypted with the timestamp key. The header signature hashes
        // the same plain JSON with the salt constant, the timestamp and the user id, so both use
        // one content string.
        byte[] data = BLEncryptUtils.aesNoPadding(result.getKey(), content);
        UserHeadParam baseHeadParam = new UserHeadParam(result.getTimestamp(), BLEncryptUtils.MD5String(content + "YOUR_MD5_SALT" + result.getTimestamp() + AppContents.getUserInfo().getUserId()));
        baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
        baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
        // This header also names the family, which the room type query does not.
        baseHeadParam.setFamilyid(familyInfo.getFamilyId());
        return new BLHttpPostFileAccessor(context).execute(BLApiUrls.Family.EDIT_ROOM_LIST(), baseHeadParam, data, EditRoomResult.class);
    }

    /**
     * Stores the new family version after a room change, since the next change sends it.
     */
    static void saveFamilyVersion(BaseActivity activity, DatabaseHelper helper, BLFamilyInfo familyInfo, String version) {
        // Also updates the caller's family object, so later requests from the same screen send the
        // new version without a reload.
        familyInfo.setVersion(version);
        activity.mApplication.mBLFamilyManager.updateFamilyInfo(helper, familyInfo);
    }

    private class RenameRoomTask extends AsyncTask<String, Void, EditRoomResult> {
        private BLProgressDialog blProgressDialog;
        private String name;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(RoomNameEditActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected EditRoomResult doInBackground(String... params) {
            name = params[0];
            EditRoomInfo editRoomInfo = new EditRoomInfo();
            // Id, type and order are copied unchanged, so only the name differs from the stored
            // room.
            editRoomInfo.setRoomid(mRoomInfo.getRoomId());
            editRoomInfo.setName(name);
            editRoomInfo.setType(mRoomInfo.getType());
            editRoomInfo.setOrder(mRoomInfo.getOrderIndex());
            editRoomInfo.setAction("modify");
            EditRoomResult result = postRoomEdit(RoomNameEditActivity.this, mBlFamilyInfo, editRoomInfo);
            // Local data changes only after the server accepts the rename; on failure mRoomInfo
            // keeps its old name and the database is untouched.
            if (result != null && result.getError() == 0) {
                mRoomInfo.setName(name);
                try {
                    List<BLRoomInfo> list = new ArrayList<BLRoomInfo>();
                    list.add(mRoomInfo);
                    // If this write throws it is only logged; the version is still saved and the
                    // result still counts as success.
                    new BLRoomInfoDao(getHelper()).updateRoomList(list);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                saveFamilyVersion(RoomNameEditActivity.this, getHelper(), mBlFamilyInfo, result.getVersion());
            }
            return result;
        }

        @Override
        protected void onPostExecute(EditRoomResult result) {
            super.onPostExecute(result);
            blProgressDialog.dismiss();
            // Any null or error result gets the same network toast, and the field keeps the typed
            // name for another try.
            if (result != null && result.getError() == 0) {
                back();
            } else {
                BLCommonUtils.toastShow(RoomNameEditActivity.this, R.string.str_err_network);
            }
        }
    }
}
