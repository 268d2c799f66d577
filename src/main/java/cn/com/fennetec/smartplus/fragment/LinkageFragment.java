/*
 * Lists the current family's linkage rules in a pull-to-refresh list backed by mLinkageList, which
 * the adapter shares. A pull, or resuming or unhiding the fragment, runs QueryLinkageTask on the
 * application executor and replaces the list on success. A long press asks for confirmation and
 * then runs DeleteLinkageTask, which drops the rule on success; a tap opens the edit screen and
 * the footer row opens trigger selection. The list changes only in onPostExecute, on the main
 * thread, followed by notifyDataSetChanged.
 */
package cn.com.fennetec.smartplus.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.linkage.AddLinkageByAttrActivity;
import cn.com.fennetec.smartplus.activity.linkage.LinkageTeriggerSelectActivity;
import cn.com.fennetec.smartplus.adapter.linkage.LinkageAdapter;
import cn.com.fennetec.smartplus.http.data.BaseResult;
import cn.com.fennetec.smartplus.http.data.linkage.LinkageInfo;
import cn.com.fennetec.smartplus.http.data.linkage.QueryLinkageListResult;
import cn.com.fennetec.smartplus.mvp.model.BLLinkageModel;
import cn.com.fennetec.smartplus.mvp.presenter.BLLinkagePrensenter;
import cn.com.fennetec.smartplus.pull.PtrClassicFrameLayout;
import cn.com.fennetec.smartplus.pull.PtrDefaultHandler;
import cn.com.fennetec.smartplus.pull.PtrFrameLayout;
import cn.com.fennetec.smartplus.pull.PtrHandler;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLDialogOnClickListener;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.List;

public class LinkageFragment extends BaseFragment {

    private ListView mLinkageListView;
    private LinkageAdapter mLinkageAdapter;
    /**
     * Shared with LinkageAdapter by reference, so it is cleared and refilled in place rather than
     * reassigned.
     */
    private List<LinkageInfo> mLinkageList=new ArrayList<LinkageInfo>();
    private BLLinkageModel mLinkageModel;
    public PtrClassicFrameLayout mBLPullToRefreshView;
    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.linkage_layout, container, false);
        // Model used by both background tasks, built from the hosting activity.
        mLinkageModel=new BLLinkagePrensenter(getActivity());
        findView(view);
        setListener();
        // The footer is added before setAdapter, since ListView on older platforms rejects footers
        // added after an adapter is set.
        addListViewFooterView();
        mLinkageAdapter=new LinkageAdapter(getActivity(),getHelper(),mLinkageList);
        mLinkageListView.setAdapter(mLinkageAdapter);
        return view;
    }

    private void findView(View view) {
        mLinkageListView=(ListView)view.findViewById(R.id.linkage_listview);
        mBLPullToRefreshView=(PtrClassicFrameLayout)view.findViewById(R.id.pull_refresh_view);
    }

    private void addListViewFooterView(){

        View addFooterView=getActivity().getLayoutInflater().inflate(R.layout.linkage_add_layout,null);
        mLinkageListView.addFooterView(addFooterView);
        addFooterView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent=new Intent();
                intent.setClass(getActivity(), LinkageTeriggerSelectActivity.class);
                startActivity(intent);
            }
        });

    }

    private void setListener(){
        mBLPullToRefreshView.setLastUpdateTimeRelateObject(this);
        mBLPullToRefreshView.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Allows a pull only when the list is scrolled to its top, so ordinary scrolling
                // is not taken as a refresh.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mLinkageListView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                new QueryLinkageTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
            }
        });
        mLinkageListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showDeleteLinkageAlert(mLinkageList.get(position));
                // Returning true consumes the long press so the item click does not also fire.
                return true;
            }
        });
        mLinkageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toEditLinkage(mLinkageList.get(position));
            }
        });
    }
    /**
     * Rule types 0, 1 and 2 all open AddLinkageByAttrActivity with the rule passed as the
     * INTENT_OBJECT extra; any other type opens nothing.
     */
    private void toEditLinkage(LinkageInfo linkageInfo){
        Intent intent=null;
        if(linkageInfo.getRuletype()==1){
            intent=new Intent(getActivity(), AddLinkageByAttrActivity.class);
        }else if(linkageInfo.getRuletype()==2){
            intent=new Intent(getActivity(), AddLinkageByAttrActivity.class);
        }else if(linkageInfo.getRuletype()==0){
            intent=new Intent(getActivity(), AddLinkageByAttrActivity.class);
        }
        if(intent!=null){
            intent.putExtra("INTENT_OBJECT",linkageInfo);
            startActivity(intent);
        }
    }
    private void showDeleteLinkageAlert(final LinkageInfo linkageInfo){
        BLAlert.showDilog(getActivity(), getString(R.string.str_common_hint), getString(R.string.delete_hint), getString(R.string.str_common_sure), getString(R.string.str_common_cancel), new BLDialogOnClickListener() {
            @Override
            public void onPositiveClick() {
                super.onPositiveClick();
                // Deletion runs only after the user confirms, and the chosen rule is handed to the
                // task.
                new DeleteLinkageTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR,linkageInfo);
            }
        });
    }

    private class QueryLinkageTask extends AsyncTask<Void,Void,QueryLinkageListResult>{

        @Override
        protected QueryLinkageListResult doInBackground(Void... params) {

            // Reads the family id from HomePageActivity's static family info when the task runs.
            return mLinkageModel.queryLinkageList(HomePageActivity.mBlFamilyInfo.getFamilyId());
        }

        @Override
        protected void onPostExecute(QueryLinkageListResult result) {
            super.onPostExecute(result);
            // Called on success and failure alike so the pull header always collapses; a null or
            // failed result keeps the old list.
            mBLPullToRefreshView.refreshComplete();
            if(result!=null&&result.isSuccess()){
                mLinkageList.clear();
                // A successful result with no linkages leaves the list empty.
                if(result.getLinkages()!=null){
                    mLinkageList.addAll(result.getLinkages());
                }
                mLinkageAdapter.notifyDataSetChanged();
            }
        }
    }
    private class DeleteLinkageTask extends AsyncTask<LinkageInfo,Void,BaseResult>{
        private BLProgressDialog progressDialog;
        /**
         * Saved in doInBackground so onPostExecute knows which entry to drop.
         */
        LinkageInfo linkageInfo;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog=BLProgressDialog.createDialog(getActivity(),null);
            progressDialog.show();
        }

        @Override
        protected BaseResult doInBackground(LinkageInfo... params) {
            linkageInfo=params[0];
            return mLinkageModel.deleteLinkage(linkageInfo.getRuleid(),HomePageActivity.mBlFamilyInfo.getFamilyId());
        }

        @Override
        protected void onPostExecute(BaseResult baseResult) {
            super.onPostExecute(baseResult);
            // Skips the dialog and list update when the fragment is no longer attached to an
            // activity.
            if(getActivity()!=null) {
                progressDialog.dismiss();
                if (baseResult != null && baseResult.isSuccess()) {
                    // Removes the entry only after the server reports success, matching it by
                    // LinkageInfo equality.
                    mLinkageList.remove(linkageInfo);
                    mLinkageAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Refreshes each time the fragment becomes visible again, so rules changed elsewhere show
        // up.
        if(!hidden){
            mBLPullToRefreshView.setRefreshing();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also refreshes on resume, which covers returning from the add and edit screens started
        // above.
        mBLPullToRefreshView.setRefreshing();
    }
}
