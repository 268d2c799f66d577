/*
 * Shows the current family's scenes in a grid, loaded from the local database, with one extra
 * entry at the end that acts as an "add scene" cell. Tapping a scene runs it, or opens the scene
 * editor while edit mode is on. Tapping the last cell opens the editor with no scene. In edit mode
 * each scene gets a delete icon. Deleting sends an encrypted request to the family server on a
 * background task, and on success removes the scene locally and stores the new family version. The
 * list is reloaded whenever the fragment resumes or becomes visible, and an optional listener is
 * told the list size.
 */
package cn.com.fennetec.smartplus.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.scene.SceneEditActivity;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.FamilyHttpPostAccesser;
import cn.com.fennetec.smartplus.db.dao.BLModuleDevTableDao;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.data.BLModuleDevInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.BLCutomSceneCmdItemInfo;
import cn.com.fennetec.smartplus.http.data.FamilyEditResult;
import cn.com.fennetec.smartplus.http.data.ModuleDeleteParam;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.view.BLListAlert;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.BLSceneExecutAlert;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;
import cn.com.fennetec.smartplus.view.OnSingleItemClickListener;

import com.alibaba.fastjson.JSON;
import com.broadlink.lib.imageloader.core.assist.FailReason;
import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SceneListFragment extends BaseFragment {

    /**
     * Shared by the fragment, the adapter (which wraps this same instance) and DeleteModuleTask.
     * After each loadData its last element is the add placeholder.
     */
    private List<BLModuleInfo> mSceneModuleList = new ArrayList<BLModuleInfo>();

    private GridView           mSceneLisView;

    private SceneListAdapter   mSceneListAdapter;

    /**编辑状态*/
    private boolean            mEditStatus      = false;
    
    /**定义接口*/
    private OnModuleDataListener mOnModuleDataListener;

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.scene_list_layout, container, false);

        // findView must run first because setListener attaches to the grid view it finds.
        findView(view);
        setListener();

        // The adapter must exist before loadData, which calls notifyDataSetChanged on it.
        mSceneListAdapter = new SceneListAdapter(getActivity(), mSceneModuleList);
        mSceneLisView.setAdapter(mSceneListAdapter);

        loadData();

        return view;
    }

    private void findView(View view) {
        mSceneLisView = (GridView) view.findViewById(R.id.scene_listview);
    }

    private void setListener() {
        mSceneLisView.setOnItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                // The last position is the placeholder appended by loadData. For example, with 3
                // scenes the size is 4, so position 3 opens SceneEditActivity without an
                // INTENT_MODEL extra, while positions 0 to 2 execute or edit.
                if (position != mSceneModuleList.size() - 1) {
                    if (getEditStatus()) {
                        toEditModuleInfoActivity(mSceneModuleList.get(position));
                    } else {
                        executeScene(mSceneModuleList.get(position));
                    }
                } else {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), SceneEditActivity.class);
                    startActivity(intent);
                }
            }
        });
    }
    
    /**
     * Offers two choices: index 0 (modify) opens the editor for the module at index, and any other
     * choice starts a server delete for it.
     */
    private void deleteCmdItemAlert(final int index) {

        String[] items = { getString(R.string.str_common_modify), getString(R.string.str_common_delete) };

        BLListAlert.showAlert(getActivity(), null, items, new BLListAlert.OnItemClickLister() {
            @Override
            public void onClick(int which) {
                if (which == 0) {
                    toEditModuleInfoActivity(mSceneModuleList.get(index));
                } else {
                    new DeleteModuleTask().execute(mSceneModuleList.get(index));
                }
            }
        });
    }

    /**
     * 跳转到添加、编辑版块页面
     */
    private void toEditModuleInfoActivity(BLModuleInfo moduleInfo) {
        Intent intent = new Intent();
        // The editor receives the module under this key. The add cell starts the same activity
        // without it.
        intent.putExtra("INTENT_MODEL", moduleInfo);
        intent.setClass(getActivity(), SceneEditActivity.class);
        startActivity(intent);
    }

    /**
     * Keeps the fragment flag and the adapter's own copy in step; the adapter redraws to show or
     * hide delete icons. The adapter is only created in setContentView, so this needs the view to
     * exist.
     */
    public void setEditStatus(boolean status) {
        mEditStatus = status;

        mSceneListAdapter.setEditStatus(status);
    }

    public boolean getEditStatus() {
        return mEditStatus;
    }

    private void executeScene(BLModuleInfo moduleInfo) {
        // Any exception from the query or the alert is caught below and ignored, so nothing is
        // shown to the user in that case.
        try {
            Log.e("shmshmshm", "executeScene moduleInfo = " + JSON.toJSONString(moduleInfo));
            
            BLModuleDevTableDao moduleDevTableDao = new BLModuleDevTableDao(getHelper());
            // Device rows stored for this scene's module id; these are what BLSceneExecutAlert
            // runs.
            List<BLModuleDevInfo> moduleList = moduleDevTableDao.queryModuleDevList(moduleInfo.getModuleId());
            
            BLCutomSceneCmdItemInfo cmdItemInfo = null;
            try{
                // If the first row's extend JSON cannot be parsed, a failure toast is shown and
                // the scene is not executed.
                cmdItemInfo = JSON.parseObject(moduleList.get(0).getExtend(), BLCutomSceneCmdItemInfo.class);
            }catch (Exception e) {
                Toast.makeText(getActivity(), R.string.str_add_scene_failed, Toast.LENGTH_SHORT).show();
                Log.e("shmshmshm", "e = " + e);
                return;
            }
            
            if(!moduleList.isEmpty()){
                BLSceneExecutAlert sceneExecutAlert = new BLSceneExecutAlert();
                sceneExecutAlert.executeScene(getActivity(), moduleInfo.getName(), moduleList, false);
                Log.e("shmshmshm", "999999999999999999999999");
            }
        } catch (Exception e) {
        }
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            loadData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        loadData();
    }

    /**
     * Rebuilds the shared list in place, so the adapter, which holds the same list, sees the
     * change on notify. It requires HomePageActivity.mBlFamilyInfo to be set.
     */
    private void loadData() {
        try {
            mSceneModuleList.clear();

            BLModuleInfoDao dao = new BLModuleInfoDao(getHelper());

            mSceneModuleList.addAll(dao.queryFamilyAllModuleList(HomePageActivity.mBlFamilyInfo.getFamilyId(), 5));

            // The placeholder's name and icon path are set equal. The adapter's image callbacks
            // use that equality to tell this cell apart from real scenes.
            BLModuleInfo addModeuleBtn = new BLModuleInfo();
            addModeuleBtn.setName("");
            addModeuleBtn.setIconPath("");
            mSceneModuleList.add(addModeuleBtn);

            if (mOnModuleDataListener != null) {
                // The size includes the placeholder, so 2 scenes report 3.
                mOnModuleDataListener.getModuleListSize(mSceneModuleList.size());
            }
           
            mSceneListAdapter.notifyDataSetChanged();

        } catch (SQLException e) {
            // On a database error the list has already been cleared but no placeholder is added
            // and the adapter is not notified.
            e.printStackTrace();
        }
    }
    
    public void setModuleListDataListener(OnModuleDataListener onModuleDataListener) {
        mOnModuleDataListener = onModuleDataListener;
    }
    
    /**
     * After this, size changes from loadData and from the adapter's delete icon are no longer
     * reported.
     */
    public void removeModuleListDataListener() {
        if (mOnModuleDataListener != null) {
            mOnModuleDataListener = null;
        }
    }
    
    /**
     * @说明 获取模块数
     */
    public interface OnModuleDataListener {
        /**
         * Called with the full list size, add cell included, after every reload and after each
         * delete from the grid.
         */
        void getModuleListSize(int size);
    }

    /**
     * Passes 0 for the layout and text view ids because getView inflates its own layout. It keeps
     * its own edit flag, which setEditStatus on the fragment updates.
     */
    private class SceneListAdapter extends ArrayAdapter<BLModuleInfo> {
        private BLImageLoaderUtils mBlImageLoaderUtils;
        private boolean            mEditStatus = false;

        public SceneListAdapter(Context context, List<BLModuleInfo> objects) {
            super(context, 0, 0, objects);
            mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(getActivity());
        }

        public void setEditStatus(boolean status) {
            mEditStatus = status;

            super.notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;

            // Standard view recycling: a new cell is inflated and its views cached in a ViewHolder
            // tag, and a recycled cell reuses the cached views.
            if (convertView == null) {
                viewHolder = new ViewHolder();

                convertView = getActivity().getLayoutInflater().inflate(R.layout.scene_list_item_layout, null);

                viewHolder.sceneIconView = (ImageView) convertView.findViewById(R.id.scene_icon_view);
                viewHolder.sceneNameView = (TextView) convertView.findViewById(R.id.scene_name_view);
                viewHolder.sceneDeleteView = (ImageView) convertView.findViewById(R.id.sene_delete_view);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Image callbacks receive only the view. The position stored here lets them look up
            // the item the view shows now, even after the view is recycled for another position.
            viewHolder.sceneIconView.setTag(position);

            viewHolder.sceneNameView.setText(getItem(position).getName());

            // Delete icons appear only in edit mode and never on the last cell, the add
            // placeholder.
            if (mEditStatus && position != getCount() - 1) {
                //添加和编辑页面不加此按钮
                viewHolder.sceneDeleteView.setVisibility(View.VISIBLE);
                viewHolder.sceneDeleteView.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void doOnClick(View v) {
                        // The server delete is started and the item is removed locally at once, so
                        // the grid updates before the request finishes. position is the one
                        // captured when this cell was bound.
                        new DeleteModuleTask().execute(mSceneModuleList.get(position));
                        //从本地删除模块
                        mSceneModuleList.remove(position);
                        
                        if (mOnModuleDataListener != null) {
                            mOnModuleDataListener.getModuleListSize(mSceneModuleList.size());
                        }
                        
                        notifyDataSetChanged();
                     
                    }
                });
            } else {
                viewHolder.sceneDeleteView.setVisibility(View.GONE);
            }

            // The listener only supplies fallback icons; a successful bitmap is left as the loader
            // set it.
            mBlImageLoaderUtils.displayImage(getItem(position).getIconPath(), viewHolder.sceneIconView, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);

                    Integer position = (Integer) view.getTag();

                    if (loadedImage == null) {
                        // With no bitmap, the cell whose name equals its icon path (the add
                        // placeholder) gets the plus image, and any other cell gets the default
                        // scene icon.
                        if (getItem(position).getName().equals(getItem(position).getIconPath())) {
                            ((ImageView) view).setImageResource(R.drawable.add_plus);
                        } else {
                            ((ImageView) view).setImageResource(R.drawable.scene_default_icon);
                        }
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    super.onLoadingFailed(imageUri, view, failReason);

                    Integer position = (Integer) view.getTag();

                    // On failure only real scenes get the default icon; the placeholder keeps
                    // whatever the loader left.
                    if (!getItem(position).getName().equals(getItem(position).getIconPath())) {
                        ((ImageView) view).setImageResource(R.drawable.scene_default_icon);
                    }
                }
            });

            return convertView;
        }

        /**
         * Cached child views of one grid cell, stored as the cell's tag.
         */
        private class ViewHolder {
            ImageView sceneDeleteView;
            ImageView sceneIconView;
            TextView  sceneNameView;
        }

    }
    
    /**
     * onPreExecute shows a progress dialog, doInBackground performs the network call off the UI
     * thread, and onPostExecute updates the database and list back on the UI thread.
     */
    public class DeleteModuleTask extends AsyncTask<BLModuleInfo, Void, FamilyEditResult> {

        private BLProgressDialog progressDialog;
        private BLModuleInfo     mModuleInfo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(getActivity(), null);
            progressDialog.show();
        }

        @Override
        protected FamilyEditResult doInBackground(BLModuleInfo... params) {
            FamilyEditResult result = null;
            // Kept in a field because onPostExecute needs the same module to delete it locally.
            mModuleInfo = params[0];
            
            // Each request needs a fresh timestamp and key from the server. If none is returned or
            // its error is non-zero, no request is sent and the null result makes onPostExecute
            // reload the list.
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(getActivity());

            if (timestampResult != null && timestampResult.getError() == 0) {
                ModuleDeleteParam param = new ModuleDeleteParam();
                param.setUserid(AppContents.getUserInfo().getUserId());
                param.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
                param.setModuleid(mModuleInfo.getModuleId());
                // The current family version is sent with the request; it is replaced by the
                // server's new version on success.
                param.setVersion(HomePageActivity.mBlFamilyInfo.getVersion());

                String json = JSON.toJSONString(param);

                // The JSON body is encrypted with the key that came with the timestamp.
                byte[] loginBytes = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), json);

                // The header carries the timestamp and an MD5 signature over the plain JSON, a
                // fixed string, the same timestamp and the user id, which ties the signature to
                // this payload and request.
                UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(), BLEncryptUtils.MD5String(json + "YOUR_SIGN_SALT" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
                baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                baseHeadParam.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());

                FamilyHttpPostAccesser httpAccessor = new FamilyHttpPostAccesser(getActivity());

                // The family id, signed header and encrypted body are posted to the delete-module
                // endpoint, and the reply is parsed into FamilyEditResult.
                result = httpAccessor.execute(BLApiUrls.Family.DELETE_MODULE(), HomePageActivity.mBlFamilyInfo.getFamilyId(), baseHeadParam, loginBytes, FamilyEditResult.class);
            }

            return result;
        }

        @Override
        protected void onPostExecute(FamilyEditResult result) {
            super.onPostExecute(result);
            // The dialog is dismissed before either branch so it closes on success and on failure
            // alike.
            progressDialog.dismiss();

            // The database, list and version change only on success; a null result or a non-zero
            // error leaves the database and version untouched and reloads the list from the
            // database, with no message shown.
            if (result != null && result.getError() == 0) {
                try {
                    //从数据库删除模块
                    BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(getHelper());
                    blModuleInfoDao.deleteModule(mModuleInfo);
                    
                    // Removes by object, so it works whatever the item's current position is.
                    mSceneModuleList.remove(mModuleInfo);
                    mSceneListAdapter.notifyDataSetChanged();

                    // 更新家庭当前版本号
                    HomePageActivity.mBlFamilyInfo.setVersion(result.getVersion());
                    // Persists the new version so the next family request sends the version the
                    // server now expects.
                    mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), HomePageActivity.mBlFamilyInfo);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } else {
                loadData();
            }

        }

    }

}
