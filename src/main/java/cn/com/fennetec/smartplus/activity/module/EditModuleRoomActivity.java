/*
 * Moves one module to another room of the current family. Each onResume reloads the family's rooms
 * from the local database into a list that the adapter shares, and the adapter highlights the room
 * chosen so far. A row after the last room opens a room-list screen, and the room id it returns is
 * selected on the next reload. Saving with the original room just closes the screen. Saving with a
 * different room runs a background request that fetches a timestamp and key, encrypts and signs
 * the change, and posts it. On success it stores the family's new version, updates the module and
 * device room records, and returns the updated module.
 */
package cn.com.fennetec.smartplus.activity.module;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.CloudRoomListActivity;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.RoomNameEditActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.adapter.RoomSelectAdapter;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLSettings;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.dao.FamilyDeviceRelationDao;
import cn.com.fennetec.smartplus.db.dao.FamilyRoomRelationDao;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.http.BLHttpPostFileAccessor;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.FamilyEditResult;
import cn.com.fennetec.smartplus.http.data.ModifyModuleRoomParam;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class EditModuleRoomActivity extends TitleActivity {

    private ListView mRoomGirdView;
    /**
     * The adapter holds this same list instance, so it is cleared and refilled in place rather
     * than replaced.
     */
    private List<BLRoomInfo> mMyRoomList = new ArrayList<BLRoomInfo>();
    private RoomSelectAdapter mMyRoomAdapter;

    /**
     * Starts as the module's current room, then follows list taps or a newly created room; it must
     * be non-null when onCreate highlights it and whenever save is tapped.
     */
    private BLRoomInfo mChooseRoom = null;
    /**
     * Set in onActivityResult and used once by the next queryFamilyRoomData, which then clears it.
     */
    private String mNewCreatRoomId;
    private BLFamilyInfo mBlFamilyInfo;
    private BLModuleInfo mModuleInfo;
    /**
     * The room the module had on entry; save compares against it to decide whether a request is
     * needed at all.
     */
    private BLRoomInfo mRoomInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_module_room_layout);

        setTitle(R.string.str_appliances_choose_room_please);
        setBackWhiteVisible();

        // Read from a static field on the home page; when it is null, queryFamilyRoomData loads
        // nothing.
        mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
        mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODULE");
        mChooseRoom = mRoomInfo;

        findView();
        setListener();
        init();
        // init must run first because it creates the adapter, and the INTENT_ROOM extra must be
        // present because its room id is read here.
        mMyRoomAdapter.notifyDataSetChanged(mChooseRoom.getRoomId());
    }

    private void findView() {
        mRoomGirdView = (ListView) findViewById(R.id.room_listview);
    }

    private void setListener() {
        mRoomGirdView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // With rooms at positions 0..2, position 3 equals the list size and is the row
                // after the last room; it starts room creation under request code 5, which
                // onActivityResult matches.
                if (position == mMyRoomList.size()) {
                    Intent intent = new Intent();
                    intent.setClass(EditModuleRoomActivity.this, CloudRoomListActivity.class);
                    intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                    startActivityForResult(intent, 5);
                } else {
                    mChooseRoom = mMyRoomList.get(position);
                    mMyRoomAdapter.notifyDataSetChanged(mChooseRoom.getRoomId());
                }
            }
        });

        setRightButtonOnClickListener(R.string.str_common_save, -1, new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Rooms are compared by id, so choosing the original room sends no request and
                // returns no result.
                if (mChooseRoom.getRoomId().equals(mRoomInfo.getRoomId())) {
                    back();
                } else {
                    new SaveTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                }
            }
        });

    }

    private void init() {
        mMyRoomAdapter = new RoomSelectAdapter(this, mBlFamilyInfo, mMyRoomList);
        mMyRoomAdapter.setOnItemMoreClickListener(new RoomSelectAdapter.OnItemMoreClickListener() {
            @Override
            public void click(BLRoomInfo roomInfo) {
                Intent mIntent = new Intent();
                mIntent.setClass(EditModuleRoomActivity.this, RoomNameEditActivity.class);
                mIntent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                mIntent.putExtra("INTENT_ROOM", roomInfo);
                startActivity(mIntent);
            }
        });
        mRoomGirdView.setAdapter(mMyRoomAdapter);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request code 5 is used; the id is kept until onResume, which runs
        // after onActivityResult, reloads the rooms.
        if (resultCode == RESULT_OK && requestCode == 5) {
            mNewCreatRoomId = data.getStringExtra("INTENT_ID");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first show and on return from the room screens, so renamed or newly created
        // rooms appear in the list.
        queryFamilyRoomData();
        mMyRoomAdapter.notifyDataSetChanged();
    }

    private void queryFamilyRoomData() {
        if (mBlFamilyInfo != null) {
            try {
                FamilyRoomRelationDao mRoomRelationDao = new FamilyRoomRelationDao(getHelper());
                mMyRoomList.clear();
                mMyRoomList.addAll(mRoomRelationDao.queryFamilyAllRoomList(mBlFamilyInfo.getFamilyId()));

                // A new room is matched by id and the last match wins; with no id or no rooms the
                // current choice is kept.
                if (!TextUtils.isEmpty(mNewCreatRoomId) && !mMyRoomList.isEmpty()) {
                    for (BLRoomInfo blRoomInfo : mMyRoomList) {
                        if (blRoomInfo.getRoomId().equals(mNewCreatRoomId)) {
                            mChooseRoom = blRoomInfo;
                        }
                    }
                    // Falls back to the last room in the loaded list when nothing is chosen yet.
                    if (mChooseRoom == null) {
                        mChooseRoom = mMyRoomList.get(mMyRoomList.size() - 1);
                    }

                    // Cleared so later resumes do not keep forcing the same selection.
                    mNewCreatRoomId = null;
                    mMyRoomAdapter.notifyDataSetChanged(mChooseRoom.getRoomId());
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Performs the room change on the server and applies it locally only when the server reports
     * error 0.
     */
    private class SaveTask extends AsyncTask<Void, Void, FamilyEditResult> {

        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(EditModuleRoomActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected FamilyEditResult doInBackground(Void... params) {
            Log.e("shmshmshm", "SaveTask mBlFamilyInfo = " + JSON.toJSONString(mBlFamilyInfo));
            Log.e("shmshmshm", "SaveTask mModuleInfo = " + JSON.toJSONString(mModuleInfo));
            // The timestamp request comes first: its key encrypts the body and its timestamp goes
            // into the signature. If it fails, null is returned and onPostExecute only dismisses
            // the dialog.
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(EditModuleRoomActivity.this);
            FamilyEditResult mFamilyEditResult = null;
            if (timestampResult != null && timestampResult.getError() == 0) {
                ModifyModuleRoomParam mParam = new ModifyModuleRoomParam();
                mParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                mParam.setModuleid(mModuleInfo.getModuleId());
                mParam.setRoomid(mChooseRoom.getRoomId());
                mParam.setUserid(AppContents.getUserInfo().getUserId());
                // Sends the family version held locally; on success the version in the response
                // replaces it.
                mParam.setVersion(mBlFamilyInfo.getVersion());
                String json = JSON.toJSONString(mParam);
                Log.e("shmshmshm", "SaveTask json = " + JSON.toJSONString(json));

                // The JSON parameters are AES-encrypted without padding using the key from the
                // timestamp response.
                byte[] loginBytes = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), json);

                // The signature is an MD5 over the JSON, a fixed string, the timestamp and the
                // user id, joined in that order.
                UserHeadParam mUserHead = new UserHeadParam(timestampResult.getTimestamp(),
                        BLEncryptUtils.MD5String(json + "YOUR_SIGN_SALT" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
                mUserHead.setLoginsession(AppContents.getUserInfo().getSession());
                mUserHead.setUserid(AppContents.getUserInfo().getUserId());
                mUserHead.setFamilyid(mBlFamilyInfo.getFamilyId());

                BLHttpPostFileAccessor blHttpPostFileAccessor = new BLHttpPostFileAccessor(EditModuleRoomActivity.this);
                mFamilyEditResult = blHttpPostFileAccessor.execute(BLApiUrls.Family.MODFIY_MODULE_ROOM(), mUserHead,
                        loginBytes, FamilyEditResult.class);
            }

            return mFamilyEditResult;
        }

        @Override
        protected void onPostExecute(FamilyEditResult result) {
            super.onPostExecute(result);
            // The dialog is dismissed on every outcome; on failure the screen stays open and shows
            // no message.
            progressDialog.dismiss();
            Log.e("shmshmshm", "SaveTask result = " + JSON.toJSONString(result));
            if (result != null && result.getError() == 0) {
                // Global flag set so other screens reload their rooms.
                BLSettings.MEED_REFRESH_ROOM = true;
                // The new version is stored and persisted so that the next family edit sends the
                // current value.
                mBlFamilyInfo.setVersion(result.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);

                // Local records are updated before the module is returned, so the caller receives
                // it with the new room id.
                modifyModeInfo();
                Intent data = new Intent();
                data.putExtra("INTENT_MODULE", mModuleInfo);
                setResult(RESULT_OK, data);
                back();
            }
        }
    }


    /**
     * Sets the chosen room on the in-memory module and on its row, keyed by did and sub-device id.
     * When followDev is 1, it also moves the device relation, keyed by subDevId or by did when
     * subDevId is empty. A database error is only printed, and the in-memory room id may already
     * be changed.
     */
    private void modifyModeInfo() {
        try {
            mModuleInfo.setRoomId(mChooseRoom.getRoomId());
            BLModuleInfoDao mBLModuleInfoDao = new BLModuleInfoDao(getHelper());
            mBLModuleInfoDao.updateModuleRoomId(mModuleInfo.getDid(), mModuleInfo.getSubDevId(), mChooseRoom.getRoomId());

            if (mModuleInfo.getFollowDev() == 1) {
                FamilyDeviceRelationDao mFamilyDeviceRelationDao = new FamilyDeviceRelationDao(getHelper());
                mFamilyDeviceRelationDao.updateDeviceRoom(TextUtils.isEmpty(mModuleInfo.getSubDevId()) ? mModuleInfo.getDid() : mModuleInfo.getSubDevId(), mChooseRoom.getRoomId());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


}
