/*
 * Edits a family's postcode and mailing address. The family is loaded from the local family
 * manager when INTENT_FAMILY_ID is given, or otherwise taken from a serialized BLFamilyInfo extra.
 * For a family with no id, saving only hands the two values back to the caller. For a family with
 * an id, saving sends a full edit request to the server built from mBlFamilyInfo. On success the
 * local family takes the new values and the server's version, is stored, and the screen closes.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.FamilyHttpPostAccesser;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.FamilyCreateParam;
import cn.com.fennetec.smartplus.http.data.FamilyEditResult;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

public class FamilyAddressEditActivity extends TitleActivity {
    private TextView mPostCodeView;
    private TextView mAddressView;
    /**
     * Can be null if neither extra supplies a family; initView then leaves both fields empty.
     */
    private BLFamilyInfo mBlFamilyInfo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_family_address_edit_layout);
        setTitle(R.string.str_settings_place_address);
        setBackWhiteVisible();
        String familyId=getIntent().getStringExtra("INTENT_FAMILY_ID");
        // The id extra takes priority; the serialized extra is read only when no id is passed.
        if (familyId!=null){
            mBlFamilyInfo=mApplication.mBLFamilyManager.queryFamilyInfo(familyId);
        }else {
            mBlFamilyInfo=(BLFamilyInfo) getIntent().getSerializableExtra("INTENT_FAMILY");
        }
        findView();
        initView();
        setListener();
    }

    private void findView(){
        mPostCodeView= (TextView) findViewById(R.id.post_code_view);
        mAddressView= (TextView) findViewById(R.id.address_view);
    }

    private void setListener(){
        setRightButtonOnClickListener(R.string.str_common_save, -1, new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The values are read at click time and passed on as plain strings.
                String code=mPostCodeView.getText().toString();
                String address=mAddressView.getText().toString();
                saveFamilyInfo(code,address);
            }
        });
    }

    private void initView(){
        if (mBlFamilyInfo!=null){
            mPostCodeView.setText(mBlFamilyInfo.getPostcode());
            mAddressView.setText(mBlFamilyInfo.getAddress());
        }
    }

    private void saveFamilyInfo(String code,String address){
        // A null or empty family id means no network call. The caller receives the postcode under
        // INTENT_ID and the address under INTENT_ADDRESS, along with RESULT_OK.
        if (TextUtils.isEmpty(mBlFamilyInfo.getFamilyId())){
            Intent intent=new Intent();
            intent.putExtra("INTENT_ID",code);
            intent.putExtra("INTENT_ADDRESS",address);
            setResult(RESULT_OK,intent);
            back();
        }else {
            // Argument order matters: params[0] is the postcode and params[1] the address in
            // doInBackground.
            new SaveFamilyInfoTake().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR,code,address);
        }
    }

    private class SaveFamilyInfoTake extends AsyncTask<String,Void,FamilyEditResult> {

        BLProgressDialog blProgressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(FamilyAddressEditActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected FamilyEditResult doInBackground(String... params) {

            FamilyEditResult createFamilyResult=null;
            //请求timetemp
            RequestTimestampResult requestTimestampResult= BLFamilyTimestampPresenter.getTimestamp(FamilyAddressEditActivity.this);
            if (requestTimestampResult!=null&&requestTimestampResult.getError()==0) {
                //组装数据
                FamilyCreateParam familyCreateParam=new FamilyCreateParam();
                familyCreateParam.setUserid(AppContents.getUserInfo().getUserId());
                // The request resends every field from the local copy and replaces only the
                // postcode and address. The server therefore receives the whole record, including
                // the local version number.
                familyCreateParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                familyCreateParam.setName(mBlFamilyInfo.getName());
                familyCreateParam.setFamilylimit(mBlFamilyInfo.getPermissions());
                familyCreateParam.setPostcode(params[0]);
                familyCreateParam.setMailaddress(params[1]);
                familyCreateParam.setLatitude(mBlFamilyInfo.getLatitude());
                familyCreateParam.setLongitude(mBlFamilyInfo.getLongitude());
                familyCreateParam.setOrder(mBlFamilyInfo.getOrderIndex());
                familyCreateParam.setVersion(mBlFamilyInfo.getVersion());
                familyCreateParam.setCity(mBlFamilyInfo.getCity());
                familyCreateParam.setArea(mBlFamilyInfo.getArea());
                familyCreateParam.setProvince(mBlFamilyInfo.getProvince());
                familyCreateParam.setLocation(mBlFamilyInfo.getLocationObject());
                //序列化
                String jsonParam= JSON.toJSONString(familyCreateParam);
                //加密数据
                UserHeadParam userHeadParam=new UserHeadParam(requestTimestampResult.getTimestamp(), BLEncryptUtils.MD5String(jsonParam+ "YOUR_API_SIGN_KEY"+requestTimestampResult.getTimestamp()+AppContents.getUserInfo().getUserId()));
                userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                // The family id goes in the header as well as to the accessor below, alongside the
                // user id and session.
                userHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());

                // The body is encrypted with the key returned with the timestamp, from the same
                // jsonParam the signature was computed over.
                byte[] dataBytes=BLEncryptUtils.aesNoPadding(BLCommonUtils.parseStringToByte(requestTimestampResult.getKey()),jsonParam);

                FamilyHttpPostAccesser httpAccessor= new FamilyHttpPostAccesser(FamilyAddressEditActivity.this);
                createFamilyResult= httpAccessor.execute(BLApiUrls.Family.EDIT_FAMILY_INFO(),mBlFamilyInfo.getFamilyId(),userHeadParam,dataBytes, FamilyEditResult.class);
            }
            // Null when the timestamp step failed or the accessor returned nothing.
            return createFamilyResult;
        }

        @Override
        protected void onPostExecute(FamilyEditResult createFamilyResult) {
            super.onPostExecute(createFamilyResult);
            blProgressDialog.dismiss();
            // On failure the dialog still closes, but the screen stays open with no message and
            // the local record is left unchanged.
            if (createFamilyResult!=null&&createFamilyResult.getError()==0) {
                // This copies the text currently in the views, not the params that were sent.
                mBlFamilyInfo.setPostcode(mPostCodeView.getText().toString());
                mBlFamilyInfo.setAddress(mAddressView.getText().toString());
                // Storing the server's new version means the next edit sends the current version
                // rather than the stale one.
                mBlFamilyInfo.setVersion(createFamilyResult.getVersion());
                // The change is persisted through the family manager with this activity's database
                // helper before the screen closes.
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(),mBlFamilyInfo);
                back();
            }
        }
    }
}
