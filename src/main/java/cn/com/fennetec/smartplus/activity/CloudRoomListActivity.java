/*
 * Fills the list at once from the locally cached room types. It then refreshes that cache from the
 * server in the background and redraws if the refresh succeeds. Tapping a row posts an add request
 * for that type. mCloudRoomList and mNameList are kept index-aligned, and only showLocalRooms
 * changes them, on the main thread. The added room is written to the local room table, and the
 * family's new version is saved, before the activity returns.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.db.dao.BLRoomInfoDao;
import cn.com.fennetec.smartplus.db.dao.CloudRoomInfoDao;
import cn.com.fennetec.smartplus.db.dao.FamilyRoomRelationDao;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.db.data.CloudRoomInfo;
import cn.com.fennetec.smartplus.http.BLHttpPostAccessor;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.EditRoomInfo;
import cn.com.fennetec.smartplus.http.data.EditRoomResult;
import cn.com.fennetec.smartplus.http.data.QueryCloudRoomResult;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.view.BLProgressDialog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Adds a room to the family "INTENT_FAMILY_ID" from the cloud's room types (cached in the local
 * table, refreshed from the server). The new room's id is returned as "INTENT_ID".
 */
public class CloudRoomListActivity extends TitleActivity {

    /**
     * Null when the family id extra is missing or unknown; taps are then ignored and nothing is
     * posted.
     */
    private BLFamilyInfo mBlFamilyInfo;
    /**
     * Kept in the same order as mNameList, which backs the adapter, so list position n is
     * mCloudRoomList.get(n).
     */
    private final List<CloudRoomInfo> mCloudRoomList = new ArrayList<CloudRoomInfo>();
    private final List<String> mNameList = new ArrayList<String>();
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_layout);
        setTitle(R.string.str_room_add);
        setBackWhiteVisible();
        mBlFamilyInfo = mApplication.mBLFamilyManager.queryFamilyInfo(getIntent().getStringExtra("INTENT_FAMILY_ID"));

        ListView listView = (ListView) findViewById(R.id.listview);
        // The adapter holds mNameList itself, so refilling that list and calling
        // notifyDataSetChanged redraws the rows without a new adapter.
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mNameList);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mBlFamilyInfo != null) {
                    new AddRoomTask().execute(mCloudRoomList.get(position));
                }
            }
        });

        // Cached types are shown first so the list works offline; the server query replaces them
        // only if it returns a non-empty list.
        showLocalRooms();
        new QueryCloudRoomTask().execute();
    }

    /**
     * Reloads both lists from the cache table; on a database error the rows already shown stay as
     * they were.
     */
    private void showLocalRooms() {
        try {
            List<CloudRoomInfo> list = new CloudRoomInfoDao(getHelper()).queryRoomByType();
            mCloudRoomList.clear();
            mCloudRoomList.addAll(list);
            mNameList.clear();
            for (CloudRoomInfo roomInfo : list) {
                mNameList.add(roomInfo.getName());
            }
            mAdapter.notifyDataSetChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the cached room types from the server.
     */
    private class QueryCloudRoomTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // Each request needs a fresh timestamp and key; without one the cache is left
            // untouched and false is returned.
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(CloudRoomListActivity.this);
            if (timestampResult == null || timestampResult.getError() != 0) {
                return false;
            }
            // The body is the text "{}" encrypted with the timestamp key. The header signature
            // hashes that same text with the salt constant, the timestamp and the user id, so both
            // must be built from the same string.
            byte[] postByte = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), "{}");
            UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(),
                    BLEncryptUtils.MD5String("{}" + "YOUR_MD5_SALT" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
            baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            QueryCloudRoomResult result = new BLHttpPostAccessor(CloudRoomListActivity.this).execute(
                    BLApiUrls.Family.GET_CLOUD_ROOM_LIST(), baseHeadParam, postByte, QueryCloudRoomResult.class);
            // A missing or empty list counts as failure, so an empty reply never wipes the cached
            // types.
            if (result == null || result.getError() != 0 || result.getDefineroom() == null || result.getDefineroom().isEmpty()) {
                return false;
            }
            try {
                CloudRoomInfoDao dao = new CloudRoomInfoDao(getHelper());
                // Clearing first drops types the server no longer lists. If clearing or inserting
                // throws, false is returned and the old rows stay on screen.
                dao.clearTable();
                dao.intsertCloudData(result.getDefineroom());
                return true;
            } catch (SQLException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean refreshed) {
            super.onPostExecute(refreshed);
            if (refreshed && !isFinishing()) {
                showLocalRooms();
            }
        }
    }

    /**
     * Adds one room of the given type while a dialog blocks the screen. Its result is the new room
     * id, or null on any server failure.
     */
    private class AddRoomTask extends AsyncTask<CloudRoomInfo, Void, String> {
        private BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(CloudRoomListActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected String doInBackground(CloudRoomInfo... params) {
            CloudRoomInfo cloudRoomInfo = params[0];
            int order = 0;
            try {
                // The new room goes at the end: a family with 3 rooms gives order 3. If the count
                // query fails, order stays 0.
                order = new FamilyRoomRelationDao(getHelper()).queryFamilyAllRoomList(mBlFamilyInfo.getFamilyId()).size();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            EditRoomInfo editRoomInfo = new EditRoomInfo();
            editRoomInfo.setName(cloudRoomInfo.getName());
            editRoomInfo.setType(cloudRoomInfo.getType());
            editRoomInfo.setOrder(order);
            editRoomInfo.setAction("add");
            EditRoomResult result = RoomNameEditActivity.postRoomEdit(CloudRoomListActivity.this, mBlFamilyInfo, editRoomInfo);
            if (result == null || result.getError() != 0 || result.getAddroom() == null || result.getAddroom().isEmpty()) {
                return null;
            }
            // Only the first returned room is used; the server's name is preferred, and the type's
            // name is used when the server gives none.
            EditRoomInfo addRoom = result.getAddroom().get(0);
            BLRoomInfo roomInfo = new BLRoomInfo();
            roomInfo.setRoomId(addRoom.getRoomid());
            roomInfo.setName(addRoom.getName() != null ? addRoom.getName() : cloudRoomInfo.getName());
            roomInfo.setType(cloudRoomInfo.getType());
            roomInfo.setOrderIndex(order);
            try {
                List<BLRoomInfo> list = new ArrayList<BLRoomInfo>();
                list.add(roomInfo);
                // A local write failure is only logged; the room already exists on the server and
                // its id is still returned.
                new BLRoomInfoDao(getHelper()).createRoomList(list, mBlFamilyInfo.getFamilyId());
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // The version from the reply is stored so the next room edit sends the current family
            // version.
            RoomNameEditActivity.saveFamilyVersion(CloudRoomListActivity.this, getHelper(), mBlFamilyInfo, result.getVersion());
            return roomInfo.getRoomId();
        }

        @Override
        protected void onPostExecute(String roomId) {
            super.onPostExecute(roomId);
            blProgressDialog.dismiss();
            // A null id means the server step failed; the screen stays open with a network error
            // toast.
            if (roomId != null) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_ID", roomId);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                BLCommonUtils.toastShow(CloudRoomListActivity.this, R.string.str_err_network);
            }
        }
    }
}
