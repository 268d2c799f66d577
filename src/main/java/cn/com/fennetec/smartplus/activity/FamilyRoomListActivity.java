/*
 * Shows one family's rooms in a drag-sortable list and lets a family admin reorder, delete or add
 * rooms. onCreate loads the family from the intent's id, then runs findView, setListener and
 * initView in that order, because the listeners and the adapter use the views and family found
 * first. The adapter reads the shared mMyRoomList and the mInEdit flag to decide how many rows
 * there are and which icons each row shows. Outside edit mode, onResume reloads the list from the
 * local database. Deleting and reordering each run as an AsyncTask that fetches a timestamp and
 * key, posts an encrypted edit request, and on success updates local tables and the stored family
 * version.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLSettings;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.dao.BLRoomInfoDao;
import cn.com.fennetec.smartplus.db.dao.FamilyDeviceRelationDao;
import cn.com.fennetec.smartplus.db.dao.FamilyRoomRelationDao;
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
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLDialogOnClickListener;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;
import com.mobeta.android.dslv.DragSortListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FamilyRoomListActivity extends TitleActivity {

    /**
     * Rooms in display order. queryFamilyRoomData fills this list and drops reorder it in place.
     * EditRoomTask sends this order to the server, and the adapter reads the list directly, so
     * every change must be followed by notifyDataSetChanged.
     */
    private List<BLRoomInfo> mMyRoomList = new ArrayList<BLRoomInfo>();
    private DragSortListView mMyRoomGridView;
    private RoomAdapter mMyRoomAdapter;
    private TextView mMyRoomTView;
    private BLFamilyInfo mBlFamilyInfo;
    /**
     * True while an admin is reordering or deleting rooms. It drives row icons, hides the add row,
     * and stops onResume from reloading, so an unsaved drag order is kept.
     */
    private boolean mInEdit = false;
    /**
     * Holds the result of the last device and module check in deleteRoom; the dialog callback
     * reads it later. It starts true.
     */
    boolean isEmpty = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.family_room_list_layout);
        setTitle(R.string.str_settings_place_room);
        setBackWhiteVisible();
        String familyId = getIntent().getStringExtra("INTENT_FAMILY_ID");
        // The family record for the intent's id; every later step reads its id, name or version.
        mBlFamilyInfo = mApplication.mBLFamilyManager.queryFamilyInfo(familyId);
        findView();
        setListener();
        initView();
    }


    private void findView() {
        mMyRoomTView = (TextView) findViewById(R.id.my_room_view);
        mMyRoomGridView = (DragSortListView) findViewById(R.id.room_listview);
    }

    private void setListener() {
        // Only admins get the Edit/Finish button. The first tap enters edit mode. A tap while
        // mInEdit is set sends the new order through EditRoomTask, and edit mode ends only when
        // that request succeeds.
        if (AppContents.getUserInfo().isFamilyAdmin(mBlFamilyInfo)) {
            setRightButtonOnClickListener(R.string.str_common_edit, getResources().getColor(R.color.green), new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    if (mInEdit) {
                        new EditRoomTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                    } else {
                        intoEdit();
                    }
                }
            });
        }

        mMyRoomGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A position equal to the list size is the extra "add room" row, which exists only
                // for admins outside edit mode. For example, with 3 rooms, positions 0 to 2 are
                // rooms and position 3 opens CloudRoomListActivity.
                if (!mInEdit && position == mMyRoomList.size()){
                    Intent intent = new Intent();
                    intent.setClass(FamilyRoomListActivity.this, CloudRoomListActivity.class);
                    intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                    startActivity(intent);
                }
            }
        });
        mMyRoomGridView.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // Moves the dragged item in the list. For example, with [A,B,C] and a drop from 0
                // to 2, removing A gives [B,C] and inserting at 2 gives [B,C,A]. This changes
                // memory only; nothing is saved until Finish is tapped.
                if (from != to) {
                    BLRoomInfo item = mMyRoomList.get(from);
                    mMyRoomList.remove(item);
                    mMyRoomList.add(to, item);
                    mMyRoomAdapter.notifyDataSetChanged();
                    mMyRoomGridView.moveCheckState(from, to);//将checkstate对应起来，保证拖动前后对应的数据不变
                }
            }
        });
    }

    private void intoEdit() {
        // Notifying the adapter makes getCount drop the add row and makes each row show its drag
        // handle and delete icon.
        mInEdit = true;
        mMyRoomAdapter.notifyDataSetChanged();
        setRightButtonText(R.string.str_common_finish);
    }

    private void existEdit() {
        // Called only after EditRoomTask succeeds. The list is reloaded from the database so it
        // shows the order that was just stored.
        mInEdit = false;
        setRightButtonText(R.string.str_common_edit);
        queryFamilyRoomData();
        mMyRoomAdapter.notifyDataSetChanged();
    }

    private void deleteRoom(final BLRoomInfo blRoomInfo) {
        // A room can be deleted only if it has no devices and no modules in this family. For a
        // room without an id, the checks are skipped and isEmpty keeps its previous value.
        try {
            if(!TextUtils.isEmpty(blRoomInfo.getRoomId())){
                FamilyDeviceRelationDao fdrd = new FamilyDeviceRelationDao(getHelper());
                isEmpty = fdrd.queryDeviceListByRoomId(blRoomInfo.getRoomId()).isEmpty();
                if(isEmpty){
                    BLModuleInfoDao blmi = new BLModuleInfoDao(getHelper());
                    // Modules are checked only when no devices were found, so a room with devices
                    // skips the second query.
                    isEmpty =  blmi.queryModuleListByFamilyId(mBlFamilyInfo.getFamilyId(), blRoomInfo.getRoomId()).isEmpty();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        String msg = isEmpty ? getString(R.string.str_settings_place_confirm_delete_room) : getString(R.string.str_settings_place_cannot_delete_room_with_devices);
        // When the room is not empty, no positive label is passed, and the positive callback
        // checks isEmpty again before it starts DeleteRoomTask.
        BLAlert.showDilog(this, getString(R.string.str_settings_place_delete_room), msg, isEmpty ? getString(R.string.str_common_sure) : null, getString(R.string.str_common_cancel), new BLDialogOnClickListener() {
            @Override
            public void onPositiveClick() {
                super.onPositiveClick();
                if(isEmpty){
                    new DeleteRoomTask().execute(blRoomInfo);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The reload is skipped in edit mode so a dragged order is not lost. Otherwise, returning
        // from CloudRoomListActivity or RoomNameEditActivity shows the latest rooms.
        if (!mInEdit) {
            queryFamilyRoomData();
            mMyRoomAdapter.notifyDataSetChanged();
        }
    }

    private void queryFamilyRoomData() {
        try {
            FamilyRoomRelationDao familyRoomRelationDao = new FamilyRoomRelationDao(getHelper());
            // The list is cleared before the query, so if queryFamilyAllRoomList throws, the list
            // stays empty until the next reload.
            mMyRoomList.clear();
            mMyRoomList.addAll(familyRoomRelationDao.queryFamilyAllRoomList(mBlFamilyInfo.getFamilyId()));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        mMyRoomTView.setText(getString(R.string.str_settings_room_of_host, mBlFamilyInfo.getName()));
        mMyRoomAdapter = new RoomAdapter(this);
        mMyRoomGridView.setAdapter(mMyRoomAdapter);
    }

    /**
     * Removes the room's row from the local room table by id. DeleteRoomTask calls this only after
     * the server has confirmed the delete.
     */
    private void deleteRoomList(BLRoomInfo mBLRoomInfo){
        try{
            BLRoomInfoDao blroomInfoDao = new BLRoomInfoDao(getHelper());
            blroomInfoDao.deleteById(mBLRoomInfo.getRoomId());
        }catch (SQLException e){
            e.printStackTrace();
        }
    }

    /**
     * Writes the whole current list to the local room table. By then EditRoomTask has set each
     * room's orderIndex to its list position.
     */
    private void updateRoomList(){
        try {
            BLRoomInfoDao blroomInfoDao = new BLRoomInfoDao(getHelper());
            blroomInfoDao.updateRoomList(mMyRoomList);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * One row per room, plus an optional trailing "add room" row. Rows are recycled through
     * ViewHolder tags.
     */
    private class RoomAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public RoomAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            int count0 = mMyRoomList.size();
            // For example, an admin outside edit mode with 3 rooms gets 4 rows; in edit mode, or
            // for a non-admin, there are 3.
            int count1 = mInEdit || !AppContents.getUserInfo().isFamilyAdmin(mBlFamilyInfo) ? 0 : 1;
            return count0 + count1;
        }

        @Override
        public BLRoomInfo getItem(int position) {
            return mMyRoomList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids; the position alone identifies the room.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = this.mInflater.inflate(R.layout.my_room_edit_item_layout, null);
                holder.roomNameView = (TextView) convertView.findViewById(R.id.room_name_view);
                holder.deleteView = (ImageView) convertView.findViewById(R.id.delete_view);
                holder.moveView = (ImageView) convertView.findViewById(R.id.drag_handle);
                holder.infoView = (ImageView) convertView.findViewById(R.id.info_view);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.infoView.setVisibility(mInEdit ? View.GONE : View.VISIBLE);
            holder.moveView.setVisibility(mInEdit ? View.VISIBLE : View.GONE);
            holder.deleteView.setVisibility(mInEdit ? View.VISIBLE : View.GONE);
            // This later assignment is the one that takes effect: the info icon is hidden in edit
            // mode, on the add row, and for non-admins.
            holder.infoView.setVisibility(mInEdit || position == mMyRoomList.size() || !AppContents.getUserInfo().isFamilyAdmin(mBlFamilyInfo) ? View.GONE : View.VISIBLE);
            // Listeners are bound again on every getView because a recycled row can show a
            // different position. The click handler captures this call's position.
            holder.deleteView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    BLRoomInfo blRoomInfo = getItem(position);
                    deleteRoom(blRoomInfo);
                }
            });
            holder.infoView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(FamilyRoomListActivity.this, RoomNameEditActivity.class);
                    intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                    // Passes the room object itself, so the edit screen gets the room's id and
                    // name without a database lookup.
                    intent.putExtra("INTENT_ROOM", getItem(position));
                    startActivity(intent);
                }
            });

            // the extra last row (shown to admins outside edit mode) adds a new room
            if (position == mMyRoomList.size()){
                holder.roomNameView.setText(R.string.str_settings_place_add_new_room);
            } else {
                holder.roomNameView.setText(this.getItem(position).getName());
            }

            return convertView;
        }

        class ViewHolder {
            TextView roomNameView;
            ImageView deleteView,infoView;
            ImageView moveView;
        }
    }

    /**
     * Deletes a single room on the server, passed as the only parameter, and then mirrors that
     * change locally.
     */
    private class DeleteRoomTask extends AsyncTask<BLRoomInfo, Void, EditRoomResult> {
        private BLProgressDialog blProgressDialog;
        private BLRoomInfo mBLRoomInfo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A non-cancelable progress dialog blocks the screen until onPostExecute dismisses it.
            blProgressDialog = BLProgressDialog.createDialog(FamilyRoomListActivity.this, null);
            blProgressDialog.setCancelable(false);
            blProgressDialog.show();
        }

        @Override
        protected EditRoomResult doInBackground(BLRoomInfo... params) {
            mBLRoomInfo = params[0];
            // The timestamp result provides the timestamp and the encryption key. If it is null or
            // has a non-zero error, no request is sent and null is returned, so onPostExecute only
            // dismisses the dialog and refreshes the list.
            RequestTimestampResult result = BLFamilyTimestampPresenter.getTimestamp(FamilyRoomListActivity.this);

            EditRoomResult editRoomResult = null;
            if (result != null && result.getError() == 0) {
                EditRoomParam editRoomParam = new EditRoomParam();
                editRoomParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                // Sends the locally stored family version. On success, the version in the response
                // replaces it.
                editRoomParam.setVersion(mBlFamilyInfo.getVersion());
                editRoomParam.setUserid(AppContents.getUserInfo().getUserId());

                    EditRoomInfo editRoomInfo = new EditRoomInfo();
                    editRoomInfo.setName(mBLRoomInfo.getName());
                    editRoomInfo.setRoomid(mBLRoomInfo.getRoomId());
                    editRoomInfo.setType(mBLRoomInfo.getType());
                    // The request carries one manage entry with action "del" for this room.
                    editRoomInfo.setAction("del");
                    editRoomParam.getManageinfo().add(editRoomInfo);
                String content = JSON.toJSONString(editRoomParam);
                // The JSON body is AES-encrypted with the key from the timestamp result. The
                // header carries the timestamp, an MD5 of the body, a fixed string, the timestamp
                // and the user id, plus the session, user id and family id.
                byte[] data = BLEncryptUtils.aesNoPadding(result.getKey(), content);

                UserHeadParam baseHeadParam = new UserHeadParam(result.getTimestamp(), BLEncryptUtils.MD5String(content + "YOUR_MD5_SALT" + result.getTimestamp() + AppContents.getUserInfo().getUserId()));
                baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                baseHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());

                BLHttpPostFileAccessor httpAccessor = new BLHttpPostFileAccessor(FamilyRoomListActivity.this);
                editRoomResult = httpAccessor.execute(BLApiUrls.Family.EDIT_ROOM_LIST(), baseHeadParam, data, EditRoomResult.class);
            }

            return editRoomResult;
        }

        @Override
        protected void onPostExecute(EditRoomResult result) {
            super.onPostExecute(result);
            // On success, the room is removed from the local table and from the list, and the new
            // family version is saved through the family manager. On failure, the list is left
            // unchanged, but the dialog is dismissed either way.
            if (result != null && result.getError() == 0) {
                deleteRoomList(mBLRoomInfo);
                mMyRoomList.remove(mBLRoomInfo);
                mBlFamilyInfo.setVersion(result.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);
            }
            blProgressDialog.dismiss();
            mMyRoomAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends the whole list as "modify" entries whose order is each room's index. This saves the
     * order that the admin set by dragging.
     */
    private class EditRoomTask extends AsyncTask<Void, Void, EditRoomResult> {
        private BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(FamilyRoomListActivity.this, null);
            blProgressDialog.setCancelable(false);
            blProgressDialog.show();
        }

        @Override
        protected EditRoomResult doInBackground(Void... params) {

            RequestTimestampResult result = BLFamilyTimestampPresenter.getTimestamp(FamilyRoomListActivity.this);

            EditRoomResult editRoomResult = null;
            if (result != null && result.getError() == 0) {
                EditRoomParam editRoomParam = new EditRoomParam();
                editRoomParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                editRoomParam.setVersion(mBlFamilyInfo.getVersion());
                editRoomParam.setUserid(AppContents.getUserInfo().getUserId());
                // For example, [B,C,A] becomes B with order 0, C with 1 and A with 2. Each room's
                // orderIndex is also set in memory, so updateRoomList later writes the same order.
                for (int i = 0; i < mMyRoomList.size(); i++) {
                    EditRoomInfo editRoomInfo = new EditRoomInfo();
                    editRoomInfo.setName(mMyRoomList.get(i).getName());
                    editRoomInfo.setOrder(i);
                    editRoomInfo.setRoomid(mMyRoomList.get(i).getRoomId());
                    editRoomInfo.setType(mMyRoomList.get(i).getType());
                    mMyRoomList.get(i).setOrderIndex(i);
                    editRoomInfo.setAction("modify");
                    editRoomParam.getManageinfo().add(editRoomInfo);
                }
                String content = JSON.toJSONString(editRoomParam);
                byte[] data = BLEncryptUtils.aesNoPadding(result.getKey(), content);

                UserHeadParam baseHeadParam = new UserHeadParam(result.getTimestamp(), BLEncryptUtils.MD5String(content + "YOUR_MD5_SALT" + result.getTimestamp() + AppContents.getUserInfo().getUserId()));
                baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                baseHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());

                BLHttpPostFileAccessor httpAccessor = new BLHttpPostFileAccessor(FamilyRoomListActivity.this);
                editRoomResult = httpAccessor.execute(BLApiUrls.Family.EDIT_ROOM_LIST(), baseHeadParam, data, EditRoomResult.class);
            }

            return editRoomResult;
        }

        @Override
        protected void onPostExecute(EditRoomResult result) {
            super.onPostExecute(result);
            if (result != null && result.getError() == 0) {
                // If this family is the one shown on HomePageActivity, a flag is set so that page
                // reloads its rooms.
                if (mBlFamilyInfo.getFamilyId().equals(HomePageActivity.mBlFamilyInfo.getFamilyId())){
                    BLSettings.MEED_REFRESH_ROOM = true;
                }
                updateRoomList();
                mBlFamilyInfo.setVersion(result.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);
                // Edit mode ends only on success. On failure, the screen stays in edit mode with
                // the dragged order, so Finish can be tapped again.
                existEdit();
            }
            blProgressDialog.dismiss();
        }
    }
}
