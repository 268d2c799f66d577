/*
 * Lets the user pick a country and an optional province for one family, and saves a changed choice
 * to the server. The family is loaded by the id in the intent, and any current selection is handed
 * to a CountrySelectFragment. The fragment's choice comes back through saveCountryInfo, which
 * compares it with the selection from the intent. If nothing changed, the screen just goes back.
 * Otherwise SaveFamilyInfoTake rebuilds the family's edit request with the new location, then
 * signs, encrypts and posts it. On success it updates the local family record and returns the
 * choice as the activity result.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.FamilyHttpPostAccesser;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.fragment.CountrySelectFragment;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.FamilyCreateParam;
import cn.com.fennetec.smartplus.http.data.FamilyEditResult;
import cn.com.fennetec.smartplus.http.data.FamilyLocation;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.data.MatchCountryProvinceInfo;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.view.BLProgressDialog;

import com.alibaba.fastjson.JSON;

public class CountrySelectActivity extends TitleActivity{
    private CountrySelectFragment mCountrySelectFragment;
    /**
     * Family looked up by the "INTENT_FAMILY_ID" extra; its stored fields fill the edit request,
     * and it is written back after a successful edit.
     */
    private BLFamilyInfo mBlFamilyInfo;
    /**
     * Selection received in "INTENT_VALUE"; when it is null, saveCountryInfo treats every choice
     * as a change.
     */
    private MatchCountryProvinceInfo mMatchCountryProvinceInfo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.str_common_area);
        setBackWhiteVisible();
        String familyId = getIntent().getStringExtra("INTENT_FAMILY_ID");

        mBlFamilyInfo = mApplication.mBLFamilyManager.queryFamilyInfo(familyId);

        initLocation();
        mMatchCountryProvinceInfo = getIntent().getParcelableExtra("INTENT_VALUE");
        mCountrySelectFragment = new CountrySelectFragment();
        if(mMatchCountryProvinceInfo != null){
            Bundle bundle = new Bundle();
            bundle.putParcelable("INTENT_VALUE", mMatchCountryProvinceInfo.copy());
            mCountrySelectFragment.setArguments(bundle);
        }
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().add(R.id.body, mCountrySelectFragment).commit();
    }

    public void initLocation() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void back() {
        // Inner fragment screens pushed onto the back stack are popped one at a time; only when
        // the stack is empty does back leave the activity.
        if(getSupportFragmentManager().getBackStackEntryCount() <= 0){
            super.back();
        }else{
            getSupportFragmentManager().popBackStack();
        }
    }

    public void saveCountryInfo(MatchCountryProvinceInfo info){
        // The choice counts as unchanged only when the country codes match and the provinces are
        // either both absent or both present with equal codes. Example: the old value is a country
        // with no province and the new value is the same country plus a province; the second
        // clause holds, so the request is sent.
        if(mMatchCountryProvinceInfo != null
                && (mMatchCountryProvinceInfo.getCountryInfo().getCode().equals(info.getCountryInfo().getCode())
                    && !((mMatchCountryProvinceInfo.getProvincesInfo() == null && info.getProvincesInfo() != null)
                        || (mMatchCountryProvinceInfo.getProvincesInfo() != null && info.getProvincesInfo() == null)
                        || (mMatchCountryProvinceInfo.getProvincesInfo() != null && info.getProvincesInfo() != null && !mMatchCountryProvinceInfo.getProvincesInfo().getCode().equals(info.getProvincesInfo().getCode()))))){
            // Calls the base back() directly, skipping the back-stack check above, so the activity
            // closes without setting a result.
            super.back();
        }else{
            new SaveFamilyInfoTake().execute(info);
        }
    }

    /**
     * Runs the family edit off the UI thread: onPreExecute shows a progress dialog, doInBackground
     * builds and posts the request, and onPostExecute applies the server's answer.
     */
    private class SaveFamilyInfoTake extends AsyncTask<MatchCountryProvinceInfo, Void, FamilyEditResult>{
        BLProgressDialog blProgressDialog;
        FamilyCreateParam familyCreateParam;
        MatchCountryProvinceInfo matchCountryProvinceInfo;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(CountrySelectActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected FamilyEditResult doInBackground(MatchCountryProvinceInfo... params) {
            FamilyEditResult result = null;
            // The timestamp response supplies both the timestamp used in the signature and the key
            // used for encryption; if it is missing or its error is not 0, no request is made and
            // null is returned.
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(CountrySelectActivity.this);
            if(timestampResult != null && timestampResult.getError() == 0){
                // Every field is copied from the stored family, so the edit changes only the
                // location while keeping name, limits, address and version.
                familyCreateParam = new FamilyCreateParam();
                familyCreateParam.setUserid(AppContents.getUserInfo().getUserId());
                familyCreateParam.setName(mBlFamilyInfo.getName());
                familyCreateParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                familyCreateParam.setFamilylimit(mBlFamilyInfo.getPermissions());
                familyCreateParam.setPostcode(mBlFamilyInfo.getPostcode());
                familyCreateParam.setLatitude(mBlFamilyInfo.getLatitude());
                familyCreateParam.setLongitude(mBlFamilyInfo.getLongitude());
                familyCreateParam.setOrder(mBlFamilyInfo.getOrderIndex());
                familyCreateParam.setVersion(mBlFamilyInfo.getVersion());
                familyCreateParam.setCity(mBlFamilyInfo.getCity());
                familyCreateParam.setArea(mBlFamilyInfo.getArea());
                familyCreateParam.setProvince(mBlFamilyInfo.getProvince());
                familyCreateParam.setMailaddress(mBlFamilyInfo.getAddress());
                matchCountryProvinceInfo = params[0];
                FamilyLocation location = new FamilyLocation();
                location.setCountry(matchCountryProvinceInfo.getCountryInfo().getCode());
                // The province is optional; a location may carry the country code alone.
                if(matchCountryProvinceInfo.getProvincesInfo() != null){
                    location.setProvince(matchCountryProvinceInfo.getProvincesInfo().getCode());
                }
                familyCreateParam.setLocation(location);
                String bodyString = JSON.toJSONString(familyCreateParam);
                // The signature is the MD5 of the body, a fixed string, the timestamp and the user
                // id joined in that order; the same bodyString is then encrypted, so both must
                // come from one serialization.
                UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(),
                        BLEncryptUtils
                                .MD5String(bodyString + "SIGN_KEY_PLACEHOLDER" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
                baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                baseHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());

                // The JSON body is AES-encrypted without padding, using the key bytes parsed from
                // the timestamp response.
                byte[] params1 = BLEncryptUtils.aesNoPadding(BLCommonUtils.parseStringToByte(timestampResult
                        .getKey()), bodyString);
                FamilyHttpPostAccesser httpAccessor = new FamilyHttpPostAccesser(CountrySelectActivity.this);
                result = httpAccessor.execute(BLApiUrls.Family.EDIT_FAMILY_INFO(), mBlFamilyInfo.getFamilyId(),
                        baseHeadParam, params1, FamilyEditResult.class);
            }
            return result;
        }

        @Override
        protected void onPostExecute(FamilyEditResult familyEditResult) {
            super.onPostExecute(familyEditResult);
            blProgressDialog.dismiss();
            // On a null result or a non-zero error, only the dialog is closed; the activity stays
            // open and the local record is untouched.
            if(familyEditResult != null && familyEditResult.getError() == 0){
                // Stores the version returned by the server, so that the next edit of this family
                // sends the current version.
                mBlFamilyInfo.setVersion(familyEditResult.getVersion());
                if(familyCreateParam.getLocation() != null){
                    mBlFamilyInfo.setLocation(JSON.toJSONString(familyCreateParam.getLocation()));
                }
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);
                Intent intent = new Intent();
                // Hands the chosen country and province back to the caller together with
                // RESULT_OK.
                intent.putExtra("INTENT_VALUE", matchCountryProvinceInfo);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }
}
