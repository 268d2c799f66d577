/*
 * Lets the user edit one family's name and join permission and save them to the server. onCreate
 * loads the family chosen by the intent's id from the family manager, binds the views and shows
 * the current values. Saving validates the name, then SaveFamilyInfoTake signs and encrypts the
 * edited fields off the UI thread and posts them. Only when the server reports success is the
 * local record updated with the new name, permission and server version, and the screen closed.
 * mFamilyPermission is the shared working copy: the permission picker writes it, the save task
 * reads it and the success path stores it.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import cn.com.fennetec.smartplus.view.BLListAlert;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.InputTextView;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

public class FamilyQrActivity extends TitleActivity {

    private ImageView mQrImageView;
    private Button mRefreshQrButton;
    private Button mCopyQrButton;
    private InputTextView mFamilyNameView;
    private TextView mFamilyPermissoinView;
    private RelativeLayout mSetPermissionLayout;
    private BLFamilyInfo mBlFamilyInfo;
    /**
     * Working permission code, using the same 0/1/2 values as the family record. It starts from
     * the stored value and is written back only after a successful save.
     */
    private int mFamilyPermission;
    private String mQrInfoString;
    private TextView mQrInfoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.family_qr_layout);

        setTitle(R.string.str_settings_place_property);
        setBackWhiteVisible();

        String familyId = getIntent().getStringExtra("INTENT_FAMILY_ID");
        // The returned record is dereferenced on the next line, so the activity requires an id
        // whose family the manager already holds.
        mBlFamilyInfo = mApplication.mBLFamilyManager.queryFamilyInfo(familyId);
        mFamilyPermission = mBlFamilyInfo.getPermissions();
        // Views must be bound before setListener and initView touch them, and mFamilyPermission
        // must be read before initView labels it.
        findView();
        setListener();
        initView();
        mFamilyNameView.getEditText().setHint(R.string.str_settings_enter_place_name);
    }

    private void findView() {
        mQrImageView = (ImageView) findViewById(R.id.qr_code_view);
        mRefreshQrButton = (Button) findViewById(R.id.btn_refresh_qr);
        mCopyQrButton = (Button) findViewById(R.id.btn_copy_qr);
        mFamilyNameView = (InputTextView) findViewById(R.id.family_name_view);
        mFamilyPermissoinView = (TextView) findViewById(R.id.family_permission_view);
        mSetPermissionLayout = (RelativeLayout) findViewById(R.id.set_permission_layout);
        mQrInfoView = (TextView) findViewById(R.id.qrcode_view);
    }

    private void setListener() {
        mSetPermissionLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                showSetPermissionAlert();
            }
        });
        mCopyQrButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                copyQrCode();
            }
        });
        setRightButtonOnClickListener(R.string.str_common_save, -1, new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                String familyName = mFamilyNameView.getTextString();
                if (checkInputMessage(familyName)) {
                    // A fresh AsyncTask is built per click, since a task instance can run only
                    // once. The checked name travels as params[0].
                    new SaveFamilyInfoTake().execute(familyName);
                }
            }
        });
        mRefreshQrButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
            }
        });
    }

    private void copyQrCode() {
        // Does nothing while the string is null or empty, so no empty text is ever put on the
        // clipboard.
        if (!TextUtils.isEmpty(mQrInfoString)) {
            ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clip.setText(mQrInfoString);
            BLCommonUtils.toastShow(this, R.string.str_common_successful_copy);

        }
    }

    /**
     * Returns true only for a non-empty name that no other family of this admin uses. Each failure
     * case shows its own toast and blocks the save.
     */
    private boolean checkInputMessage(String nameString) {
        boolean check = false;
        if (TextUtils.isEmpty(nameString)) {
            BLCommonUtils.toastShow(this, R.string.str_settings_enter_place_name);
        } else if (existName(nameString)) {
            BLCommonUtils.toastShow(this, R.string.str_scene_rename);
        } else {
            check = true;
        }
        return check;
    }

    private boolean existName(String name) {
        boolean isExist = false;
        // Only families whose admin id equals the logged-in user's id count, so names in families
        // the user merely joined may repeat.
        for (int i = 0; i < mApplication.mBLFamilyManager.getFamilyList().size(); i++) {
            BLFamilyInfo familyInfo = (BLFamilyInfo) mApplication.mBLFamilyManager.getFamilyList().get(i);
            if (familyInfo.getAdminId().equals(AppContents.getUserInfo().getUserId())) {
                // Reference identity skips the family being edited, so saving it under its
                // unchanged name passes.
                if (familyInfo != mBlFamilyInfo && familyInfo.getName().equals(name)) {
                    isExist = true;
                    break;
                }
            }
        }
        return isExist;
    }

    private void initView() {
        mFamilyNameView.setTextColor(getResources().getColor(R.color.black));
        mFamilyNameView.setMaxLength(50);
        mFamilyNameView.setText(mBlFamilyInfo.getName());
        // Codes outside 0 to 2 leave the label as laid out.
        switch (mFamilyPermission) {
            case 0:
                mFamilyPermissoinView.setText(R.string.str_settings_place_open);
                break;
            case 1:
                mFamilyPermissoinView.setText(R.string.str_settings_place_invite_to_join);
                break;
            case 2:
                mFamilyPermissoinView.setText(R.string.str_settings_place_locked);
                break;
        }
    }

    private void showSetPermissionAlert() {
        // The list order differs from the stored codes. Picking item 0, "invite to join", stores
        // 1, and item 1, "open", stores 0. Locked is 2 both ways.
        String[] items = new String[]{getString(R.string.str_settings_place_invite_to_join), getString(R.string.str_settings_place_open), getString(R.string.str_settings_place_locked)};
        BLListAlert.showAlert(this, null, items, new BLListAlert.OnItemClickLister() {
            @Override
            public void onClick(int which) {
                switch (which) {
                    case 0:
                        mFamilyPermission = 1;
                        mFamilyPermissoinView.setText(R.string.str_settings_place_invite_to_join);
                        break;
                    case 1:
                        mFamilyPermission = 0;
                        mFamilyPermissoinView.setText(R.string.str_settings_place_open);
                        break;
                    case 2:
                        mFamilyPermission = 2;
                        mFamilyPermissoinView.setText(R.string.str_settings_place_locked);
                        break;
                }
            }
        });
    }

    /**
     * Runs the edit request in the background while a progress dialog blocks the screen. It reads
     * the activity's fields on both threads.
     */
    private class SaveFamilyInfoTake extends AsyncTask<String, Void, FamilyEditResult> {

        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(FamilyQrActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected FamilyEditResult doInBackground(String... params) {
            FamilyEditResult familyEditResult = null;
            // The timestamp result supplies both the signing timestamp and the AES key. Without a
            // result whose error is 0 nothing is sent, and null is returned.
            RequestTimestampResult requestTimestampResult = BLFamilyTimestampPresenter.getTimestamp(FamilyQrActivity.this);
            if (requestTimestampResult != null && requestTimestampResult.getError() == 0) {
                FamilyCreateParam familyCreateParam = new FamilyCreateParam();
                familyCreateParam.setUserid(AppContents.getUserInfo().getUserId());
                familyCreateParam.setName(params[0]);
                familyCreateParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                // The unsaved pick from the permission dialog is sent. Every other field except
                // the name is copied unchanged from the stored record, so the edit does not alter
                // them.
                familyCreateParam.setFamilylimit(mFamilyPermission);
                familyCreateParam.setPostcode(mBlFamilyInfo.getPostcode());
                familyCreateParam.setMailaddress(mBlFamilyInfo.getAddress());
                familyCreateParam.setLatitude(mBlFamilyInfo.getLatitude());
                familyCreateParam.setLongitude(mBlFamilyInfo.getLongitude());
                familyCreateParam.setOrder(mBlFamilyInfo.getOrderIndex());
                familyCreateParam.setVersion(mBlFamilyInfo.getVersion());
                familyCreateParam.setCity(mBlFamilyInfo.getCity());
                familyCreateParam.setArea(mBlFamilyInfo.getArea());
                familyCreateParam.setProvince(mBlFamilyInfo.getProvince());
                familyCreateParam.setLocation(mBlFamilyInfo.getLocationObject());
                // This one JSON string is both signed and encrypted, so the signature matches what
                // the server decrypts.
                String bodyJson = JSON.toJSONString(familyCreateParam);

                // Request signature: MD5 of body + shared secret + timestamp + user id
                UserHeadParam baseHeadParam = new UserHeadParam(requestTimestampResult.getTimestamp(),
                        BLEncryptUtils.MD5String(bodyJson +
                                "SIGN_SECRET_PLACEHOLDER" + requestTimestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
                // Session, user id and family id go in the header beside the timestamp and
                // signature.
                baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                baseHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());

                // The body is AES-encrypted with the key string from the timestamp result,
                // converted to bytes. The family id is also passed separately to the poster with
                // the URL.
                byte[] bodysData = BLEncryptUtils.aesNoPadding(BLCommonUtils.parseStringToByte(requestTimestampResult.getKey()), bodyJson);
                FamilyHttpPostAccesser familyHttpPostAccesser = new FamilyHttpPostAccesser(FamilyQrActivity.this);
                familyEditResult = familyHttpPostAccesser.execute(
                        BLApiUrls.Family.EDIT_FAMILY_INFO(), mBlFamilyInfo.getFamilyId(),
                        baseHeadParam, bodysData, FamilyEditResult.class);
            }
            return familyEditResult;
        }

        @Override
        protected void onPostExecute(FamilyEditResult familyEditResult) {
            super.onPostExecute(familyEditResult);
            blProgressDialog.dismiss();
            // Any failure, from timestamp to edit, only dismisses the dialog. The user stays on
            // the screen with the edits unsaved.
            if (familyEditResult != null && familyEditResult.getError() == 0) {
                saveFamilyInfo(familyEditResult);
            }
        }

        private void saveFamilyInfo(FamilyEditResult familyEditResult) {
            // The name is read again from the view at this point, not taken from the value checked
            // before the request.
            mBlFamilyInfo.setName(mFamilyNameView.getTextString());
            mBlFamilyInfo.setPermissions(mFamilyPermission);
            // The server's new version is stored so the next edit sends the current version.
            mBlFamilyInfo.setVersion(familyEditResult.getVersion());
            // Persists the updated record through the manager, then leaves the screen.
            mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);
            back();
        }
    }



}
