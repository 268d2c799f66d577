/*
 * Shows an air conditioner remote's custom button list and lets the user edit it, open its timers
 * or open its properties. onCreate reads the module, room and optional action name from the
 * intent, looks up the device by the module's did, builds the presenter and adds
 * RMCustomAcFragment into ac_body_layout. Picking a button stacks RMCustomAcBtnEditFragment over
 * the hidden list. Both back() and a successful save in end() pop that editor and reload the list.
 * The list fragment reports its size through getBtnListListenerSize, which decides whether the
 * title's right and back buttons show.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.activity.rm.fragemnt.RMCustomAcBtnEditFragment;
import cn.com.fennetec.smartplus.activity.rm.fragemnt.RMCustomAcFragment;
import cn.com.fennetec.smartplus.adapter.TitleMoreAdapter;
import cn.com.fennetec.smartplus.common.app.BLAppStatsticUtils;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.http.data.FamilyEditResult;
import cn.com.fennetec.smartplus.mvp.presenter.RMBtnEditPresenter;
import cn.com.fennetec.smartplus.mvp.view.RMBtnEditListener;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.util.HashMap;
import java.util.List;

public class RMCustomAcActivity extends TitleActivity
        implements RMBtnEditListener, RMCustomAcFragment.OnBtnListListener {

    private RMCustomAcFragment mCustomAcFragment;

    private RMCustomAcBtnEditFragment mRMCustomAcBtnEditFragment;

    public RMBtnEditPresenter mRMBtnEditPresenter;

    private BLProgressDialog mProgressDialog;

    //模板信息
    public BLModuleInfo mModuleInfo;

    public BLDeviceInfo mDeviceInfo;

    /**
     * Set from the INTENT_ACTION extra; when it is non-null the title's more button is never
     * installed.
     */
    public String mComponentName;

    private BLRoomInfo mRoomIno;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rm_custom_ac_body_layout);

        setBackWhiteVisible();

        mComponentName = getIntent().getStringExtra("INTENT_ACTION");
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        mRoomIno = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");

        // mModuleInfo must have come with the intent, since its did is read here; the device is
        // looked up in the device manager's cache by that did.
        mDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(mModuleInfo.getDid());

        // The presenter reports its progress back through start() and end() on this activity.
        mRMBtnEditPresenter = new RMBtnEditPresenter(this, getHelper(), HomePageActivity.mBlFamilyInfo,
                mModuleInfo, this);

        setListener();

        setMoreAdapter(new MoreAdapter(this));

        initFragment();

        initView();
    }

    private void setListener() {
        setRightSelectWindowListener();
    }

    private void setRightSelectWindowListener() {
        // Only without an INTENT_ACTION does the title get the more button. Each tap records a
        // dev_more_option statistics event carrying the module id and did, then opens the popup
        // built from MoreAdapter.
        if (mComponentName == null) {
            setRightButtonOnClickListener(R.drawable.btn_more, new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    HashMap<String, String> dataMap = new HashMap<>();
                    dataMap.put("moduleId", mModuleInfo.getModuleId());
                    dataMap.put("did", mModuleInfo.getDid());
                    BLAppStatsticUtils.setEventOnClick("dev_more_option", dataMap);
                    RMCustomAcActivity.this.showMoreSelectWindow();
                }
            });
        }
    }

    private void initView() {
        setBackVisibility(View.GONE);
    }

    @Override
    public void onMoreItemClick(int position, Object object) {
        super.onMoreItemClick(position, object);
        // Positions follow MoreAdapter: 0 is edit, 1 is timer and anything else is properties.
        // Edit mode hides back and turns the right button into a done button; tapping done leaves
        // edit mode and reinstalls the more button through setRightSelectWindowListener.
        if (position == 0) {
            mCustomAcFragment.setInEditBtn();
            setBackVisibility(View.GONE);
            setRightButtonOnClickListener(getString(R.string.str_done),
                    getResources().getColor(R.color.e7e7e7), null, new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    mCustomAcFragment.exitInEditBtn();
                    setRightSelectWindowListener();
                    setBackVisibility(View.VISIBLE);
                }
            });
        } else if (position == 1) {//定时
            Intent intent = new Intent();
            intent.putExtra("INTENT_MODEL", mModuleInfo);
            intent.putExtra("INTENT_ROOM", mRoomIno);
            intent.setClass(RMCustomAcActivity.this, RMTimerListActivity.class);
            RMCustomAcActivity.this.startActivity(intent);
        } else {
            // The properties screen gets the cached device as well as the module and room, and is
            // started for a result with request code 5.
            Intent intent = new Intent();
            intent.putExtra("INTENT_DEVICE", mDeviceInfo);
            intent.putExtra("INTENT_MODEL", mModuleInfo);
            intent.putExtra("INTENT_ROOM", mRoomIno);
            intent.setClass(RMCustomAcActivity.this, RMModuleMoreActivity.class);
            RMCustomAcActivity.this.startActivityForResult(intent, 5);
        }
    }

    private void initFragment() {
        mCustomAcFragment = new RMCustomAcFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The list fragment reports its button count to this activity through the listener set on
        // the next line.
        fragmentTransaction.add(R.id.ac_body_layout, mCustomAcFragment).commit();
        mCustomAcFragment.setBtnListListener(this);
    }

    /**
     * Opens the button editor for btnInfo, passing idData under the same INTENT_CODE and
     * INTENT_OBJECT keys that the editor activity reads from its intent. The back and right title
     * buttons stay hidden until the list reports its size again.
     */
    public void toEditButtonFragment(BLRmButtonInfo btnInfo, String idData) {
        Bundle bundle = new Bundle();
        bundle.putString("INTENT_CODE", idData);
        bundle.putSerializable("INTENT_OBJECT", btnInfo);
        mRMCustomAcBtnEditFragment = new RMCustomAcBtnEditFragment();
        mRMCustomAcBtnEditFragment.setArguments(bundle);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.addToBackStack(null);
        // The list fragment is hidden in the same transaction, so popping it shows the list again.
        fragmentTransaction.hide(mCustomAcFragment);
        fragmentTransaction.add(R.id.ac_body_layout, mRMCustomAcBtnEditFragment).commit();

        setBackVisibility(View.GONE);
        setRightVisibility(View.GONE);
    }

    public void showCustomAcFragment() {
        // Undoes the add-and-hide transaction from toEditButtonFragment. Clearing the reference
        // tells end() that no editor is open any more.
        getSupportFragmentManager().popBackStack();
        mRMCustomAcBtnEditFragment = null;
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.show(mCustomAcFragment);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setTitle(mModuleInfo.getName());
    }

    @Override
    protected void back() {
        // Back steps out one level at a time: first edit mode, then an open button editor, and
        // only then the default back behaviour.
        if (mCustomAcFragment.isInEditBtn()) {
            mCustomAcFragment.exitInEditBtn();
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            showCustomAcFragment();
            // Reloading the list reports its size, which restores the title buttons.
            mCustomAcFragment.initView();
        } else {
            super.back();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the listener so the fragment stops reporting sizes to this activity once it is
        // destroyed.
        mCustomAcFragment.removeBtnListListener();
    }

    @Override
    public void getBtnListListenerSize(int size) {
        // Example: with 3 buttons outside edit mode, both title buttons show. In edit mode back
        // stays hidden, so only done is offered. With 0 buttons the right button is hidden and
        // back is shown.
        if (size > 0) {
            setRightVisibility(View.VISIBLE);
            if (mCustomAcFragment.isInEditBtn()) {
                setBackVisibility(View.GONE);
            } else {
                setBackVisibility(View.VISIBLE);
            }
        } else {
            setRightVisibility(View.GONE);
            setBackVisibility(View.VISIBLE);
        }
    }

    //更新数据
    @Override
    public void start() {
        // A dialog that is already showing is reused, so repeated start() calls open only one.
        if (mProgressDialog == null) {
            mProgressDialog = BLProgressDialog.createDialog(RMCustomAcActivity.this, null);
            mProgressDialog.show();
        }
    }

    @Override
    public void end(List<BLRmButtonInfo> btnList, FamilyEditResult result) {
        // Closes the dialog opened by start(). On a result with error 0 the list is reloaded and
        // any open editor is popped; a failed or null result leaves the screen as it is.
        mProgressDialog.dismiss();
        mProgressDialog = null;
        if (result != null && result.getError() == 0) {
            mCustomAcFragment.initView();
            if (null != mRMCustomAcBtnEditFragment) {
                showCustomAcFragment();
            }
        }
    }

    /**
     * Three entries, whose order must match the position checks in onMoreItemClick.
     */
    private class MoreAdapter extends TitleMoreAdapter {

        public MoreAdapter(Context context) {
            super(context);
        }

        @Override
        public int getItemCount() {
            return 3;
        }

        @Override
        public void getView(int position, TitleMoreAdapter.TitleViewHolder viewHolder) {
            if (position == 0) {
                viewHolder.moreIconView.setImageResource(R.drawable.btn_edit);
                viewHolder.moreTextView.setText(R.string.str_common_edit);
            } else if (position == 1) {
                viewHolder.moreIconView.setImageResource(R.drawable.icon_timer_white);
                viewHolder.moreTextView.setText(R.string.str_appliances_more_timing);
            } else if (position == 2) {
                viewHolder.moreIconView.setImageResource(R.drawable.icon_set_white);
                viewHolder.moreTextView.setText(R.string.str_common_properties);
            }
        }
    }
}
