/*
 * Sets up an air-conditioner sub-module on an RM device in one of three ways, chosen by button.
 * One-touch match learns an IR code, sends it to a cloud recognition service in a background task,
 * and lets the user pick among the matches. It then creates a type-10 module, fetches the code
 * file if it is not stored locally, records the module-to-code link and opens the cloud control
 * screen. Brand choice hands the device and room to a brand list screen, and the custom panel
 * creates a type-23 module. After creation, toActivity opens the target screen and clears the
 * activity stack except for the list screens.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLFileUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLStorageUtils;
import cn.com.fennetec.smartplus.common.rm.RmStudyUtils;
import cn.com.fennetec.smartplus.db.dao.ModuleRelationInfoDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.db.data.ModuleRelationInfo;
import cn.com.fennetec.smartplus.http.BLHttpErrCode;
import cn.com.fennetec.smartplus.http.BLHttpPostAccessor;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.ModuleInfo;
import cn.com.fennetec.smartplus.http.data.RmBrandListACResp;
import cn.com.fennetec.smartplus.http.data.RmCloudAcRecognizeInfo;
import cn.com.fennetec.smartplus.http.data.RmCloudAcRecognizeResponse;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.model.BLModuleModel;
import cn.com.fennetec.smartplus.mvp.presenter.BLCloudAcPrensenter;
import cn.com.fennetec.smartplus.mvp.presenter.BLModulePresenter;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLDialogOnClickListener;
import cn.com.fennetec.smartplus.view.BLListAlert;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

public class RmAcMatchTypeActivity extends TitleActivity
{
    /**
     * One button for each setup path, looked up in findView and wired in setListener.
     */
    private ImageButton mOneKeyBtn, mBandBtn, mCustomBtn;
    /**
     * Device and room come from the launching intent; they are passed on to every later screen and
     * module creation unchanged.
     */
    private BLDeviceInfo mDeviceInfo;
    private BLRoomInfo mSelectRoom;
    private RmStudyUtils mRmStudyUtils;
    private BLModulePresenter mBLModulePresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rmac_match_type_layout);
        setTitle(R.string.str_ac_match_type);
        setBackWhiteVisible();
        mRmStudyUtils = RmStudyUtils.getInstance(this);
        // Built from the family info held statically by HomePageActivity and this activity's
        // database helper; both the matched and the custom paths create modules through it.
        mBLModulePresenter = new BLModulePresenter(this, HomePageActivity.mBlFamilyInfo, getHelper());
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mSelectRoom = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        // findView must run before setListener, because the listeners are attached to the buttons
        // it assigns.
        findView();
        setListener();
    }

    private void findView()
    {
        mOneKeyBtn = (ImageButton) findViewById(R.id.btn_ac_one_touch);
        mBandBtn = (ImageButton) findViewById(R.id.btn_ac_brand);
        mCustomBtn = (ImageButton) findViewById(R.id.btn_ac_panel);
    }

    private void setListener()
    {
        // Each button only calls its own entry point: match by IR learning, browse brands, or
        // build a blank custom panel.
        mOneKeyBtn.setOnClickListener(new OnSingleClickListener()
        {
            @Override
            public void doOnClick(View view)
            {
                mactchCloudAc();
            }
        });

        mBandBtn.setOnClickListener(new OnSingleClickListener()
        {
            @Override
            public void doOnClick(View view)
            {
                toSelectBrandActivity();
            }
        });

        mCustomBtn.setOnClickListener(new OnSingleClickListener()
        {
            @Override
            public void doOnClick(View view)
            {
                createCustomAcModule();
            }
        });
    }

    /**
     * Forwards device and room so the brand list can create the module itself.
     */
    private void toSelectBrandActivity()
    {
        Intent intent = new Intent();
        intent.putExtra("INTENT_NAME", getString(R.string.str_devices_air_conditioner));
        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
        intent.putExtra("INTENT_ROOM", mSelectRoom);
        // Type 10 is the same module type that one-touch matching creates, while the custom panel
        // uses 23.
        intent.putExtra("INTENT_TYPE", 10);
        intent.putExtra("INTENT_IMAGE_PATH", BLApiUrls.Family.RM_AC());
        intent.setClass(this, RMAcTvBrandListActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the IR learning prompt with the "irdastudy" tag; when learning ends, the captured code
     * is handed to QueryCloudAcInfoTask, which treats it as a hex string and converts it to bytes.
     */
    private void mactchCloudAc()
    {
        mRmStudyUtils.irStudy(mDeviceInfo, getString(R.string.str_study_one_match),
            getString(R.string.str_study_one_match_hint), null, "irdastudy",
            new RmStudyUtils.RMStudyIrdaListener()
            {
                @Override
                public void end(String irDa)
                {
                    new QueryCloudAcInfoTask().execute(irDa);
                }
            });

    }

    /**
     * Creates a type-10 module for one recognized code set; the code URL combined with its random
     * key is saved both in the module's extend JSON and, after creation, in the relation table.
     */
    private void createMacthAcModule(final RmCloudAcRecognizeInfo recognizeInfo)
    {
        final String urlKey = BLFileUtils.getNewUrlByUrlKey(recognizeInfo.getUrl(), recognizeInfo.getRandkey());
        ModuleRelationInfo moduleRelationInfo = new ModuleRelationInfo();
        moduleRelationInfo.setCodeUrl(urlKey);
        // Only the code URL is set on this relation object, so the extend JSON carries nothing
        // else yet; the module id is added after creation.
        String extendStr = JSON.toJSONString(moduleRelationInfo);
        mBLModulePresenter.createRmSubModule(getString(R.string.str_devices_air_conditioner), BLApiUrls.Family.RM_AC(),
            10, extendStr, new BLModuleModel.CreateModuleInterfacer()
            {
                @Override
                public BLDNADevice deviceInfo()
                {
                    return mDeviceInfo.cloneBLDNADevice();
                }

                @Override
                public BLRoomInfo selectRoom()
                {
                    return mSelectRoom;
                }

                // Before the module is finished, checks CONCODE_PATH for a file named after the
                // code URL and starts a download only when it is absent, so a code set already on
                // disk is not fetched again.
                @Override
                public void moduleContet(List<ModuleInfo.ModuleContent> contents)
                {
                    //检查本地码库存在不存在
                    String fileName = BLFileUtils.getFileNameByUrlNew(recognizeInfo.getUrl());
                    File file = new File(BLStorageUtils.CONCODE_PATH + File.separator + fileName);
                    if (!file.exists())
                    {
                        //不存在则从云端下载
                        BLCloudAcPrensenter prensenter = BLCloudAcPrensenter.init(RmAcMatchTypeActivity.this, BLFileUtils.getNewUrlByUrlKey(recognizeInfo.getUrl(), recognizeInfo.getRandkey()));
                        prensenter.downLoadIrCodeSyn();
                    }
                }

                @Override
                public void updateFamilyInfo()
                {
                }

                // Links the new module id to the code URL so the control screen can find its code
                // set, then navigates.
                @Override
                public void createSuccess(BLModuleInfo moduleInfo)
                {
                    // A SQLException is only printed; navigation below still runs, so the control
                    // screen opens even if the relation row was not saved.
                    try
                    {
                        //创建一键匹配的云端空调显示控制界面
                        ModuleRelationInfoDao moduleRelationInfoDao = new ModuleRelationInfoDao(getHelper());
                        ModuleRelationInfo blCloudAcInfo = new ModuleRelationInfo();
                        blCloudAcInfo.setCodeUrl(urlKey);
                        blCloudAcInfo.setModuleId(moduleInfo.getModuleId());
                        moduleRelationInfoDao.createOrUpdate(blCloudAcInfo);
                    } catch (SQLException e)
                    {
                        e.printStackTrace();
                    }
                    toActivity(moduleInfo, RMCloudAcControlActivity.class.getName());
                }
            });
    }

    /**
     * Creates a type-23 module with no extend data and no content handling; it is also the
     * fallback when recognition finds no match.
     */
    private void createCustomAcModule()
    {
        mBLModulePresenter.createRmSubModule(getString(R.string.str_devices_air_conditioner), BLApiUrls.Family.RM_AC(),
                23, null, new BLModuleModel.CreateModuleInterfacer()
                {
                    @Override
                    public BLDNADevice deviceInfo()
                    {
                        return mDeviceInfo.cloneBLDNADevice();
                    }

                    @Override
                    public BLRoomInfo selectRoom()
                    {
                        return mSelectRoom;
                    }

                    @Override
                    public void moduleContet(List<ModuleInfo.ModuleContent> contents)
                    {

                    }

                    @Override
                    public void updateFamilyInfo()
                    {
                    }

                    @Override
                    public void createSuccess(BLModuleInfo moduleInfo)
                    {
                        toActivity(moduleInfo, RMCustomAcActivity.class.getName());
                    }
                });
    }

    /**
     * The target screen is chosen by class name, so both creation paths share this method; the
     * name is also passed as INTENT_CLASS.
     */
    private void toActivity(BLModuleInfo moduleInfo, String activityName)
    {
        Intent intent = new Intent();
        intent.putExtra("INTENT_ROOM", mSelectRoom);
        intent.putExtra("INTENT_MODEL", moduleInfo);
        intent.putExtra("INTENT_CLASS", activityName);
        // setClassName with the same string used in the extra keeps the launched screen and the
        // recorded class in step.
        intent.setClassName(this, activityName);
        startActivity(intent);
        // The new screen is started before the stack is cleared and this one is closed, so the
        // user lands on it rather than falling back further.
        cleanActivityList();
        back();
    }

    private void cleanActivityList()
    {
        // Finishes every tracked activity except the home, template list and module list screens,
        // leaving those as the back stack behind the new screen.
        for (Activity activity : mApplication.mActivityList)
        {
            if (!(activity instanceof HomePageActivity) && !(activity instanceof RMTemplateListActivity) && !(activity instanceof RmModuleListActivity))
            {
                activity.finish();
            }
        }
    }


    /**
     * Sends the learned IR code to the cloud recognizer off the main thread and turns the reply
     * into a list of candidate code sets.
     */
    private class QueryCloudAcInfoTask extends AsyncTask<String, Void, RmCloudAcRecognizeResponse>
    {
        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // The progress dialog is shown before the request and dismissed in onPostExecute, but
            // only while the activity is not finishing.
            progressDialog = BLProgressDialog.createDialog(RmAcMatchTypeActivity.this);
            progressDialog.show();
        }

        @Override
        protected RmCloudAcRecognizeResponse doInBackground(String... params)
        {
            RmCloudAcRecognizeResponse result = null;
            UserHeadParam baseHeadParam = new UserHeadParam();
            baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            baseHeadParam.setLanguage(BLCommonUtils.getLanguage());
            baseHeadParam.setLicenseid(BLLet.getLicenseId());
            // The timestamp is in seconds, e.g. 1712345678901 ms becomes "1712345678".
            baseHeadParam.setTimestamp(String.valueOf(System.currentTimeMillis() / 1000));
            // The sign is computed over the URL with its query stripped: the regex removes from
            // the first '?' to the end, e.g. ".../recognize?x=1" becomes ".../recognize"; a lone
            // trailing '?' is kept, since ".+" needs at least one character after it.
            baseHeadParam.setSign(BLApiUrls.IrdaAPI.CLOUD_AC_RECOGNIZE_LIST().replaceAll("\\?.+", ""), null);
            BLHttpPostAccessor postAccessor = new BLHttpPostAccessor(RmAcMatchTypeActivity.this);
            // The request body is the raw bytes of the learned code, decoded from its hex form.
            RmBrandListACResp data = postAccessor.execute(BLApiUrls.IrdaAPI.CLOUD_AC_RECOGNIZE_LIST(), baseHeadParam, BLCommonUtils.hexStringToByte(params[0]), RmBrandListACResp.class);
            // A null reply leaves result null, so onPostExecute only dismisses the dialog and
            // shows no message.
            if (data != null)
            {
                result = new RmCloudAcRecognizeResponse();
                result.setError(data.getError());
                result.setMsg(data.getMsg());
                // Error and message are copied even when there is no body, so a server error still
                // reaches the toast below.
                if (data.getRespbody() != null && data.getRespbody().getDownloadinfo() != null)
                {
                    RmCloudAcRecognizeResponse.RespbodyBean resp = new RmCloudAcRecognizeResponse.RespbodyBean();
                    for (int i = 0; i < data.getRespbody().getDownloadinfo().size(); i++)
                    {
                        RmCloudAcRecognizeInfo blCloudAcInfo = new RmCloudAcRecognizeInfo();
                        // The entry's fixkey is stored as the random key, which
                        // createMacthAcModule later combines with the URL.
                        blCloudAcInfo.setUrl(data.getUrl(i));
                        blCloudAcInfo.setRandkey(data.getFixkey(i));
                        blCloudAcInfo.setName(data.getName(i));
                        resp.getDownloadinfo().add(blCloudAcInfo);
                    }
                    result.setRespbody(resp);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(final RmCloudAcRecognizeResponse result)
        {
            super.onPostExecute(result);
            // Skips all UI work once the activity is finishing, which avoids showing dialogs on a
            // closing screen.
            if (!isFinishing())
            {
                progressDialog.dismiss();
                // Error 0 means success; any other code with a result goes to the toast branch.
                if (result != null && result.getError() == 0)
                {
                    if (result.getData() != null && result.getData().size() >= 1)
                    {
                        // With several matches the user picks by name, e.g. three results give a
                        // three-name list, and tapping index 1 creates the module from the second
                        // entry.
                        if (result.getData().size() > 1)
                        {
                            String[] names = new String[result.getData().size()];
                            for (int i = 0; i < result.getData().size(); i++)
                            {
                                names[i] = result.getData().get(i).getName();
                            }
                            BLListAlert.showAlert(RmAcMatchTypeActivity.this, null, names, new BLListAlert.OnItemClickLister()
                            {
                                @Override
                                public void onClick(int which)
                                {
                                    createMacthAcModule(result.getData().get(which));
                                }
                            });
                        } else
                        {
                            // A single match skips the chooser and creates the module directly.
                            createMacthAcModule(result.getData().get(0));
                        }
                    } else
                    {
                        // No matches: the confirm button falls back to the custom panel, and
                        // cancel leaves the user on this screen.
                        BLAlert.showDilog(RmAcMatchTypeActivity.this, getString(R.string.str_common_hint), getString(R.string.str_devices_match_correct_code_failed),
                                getString(R.string.str_common_sure), getString(R.string.str_common_cancel), new BLDialogOnClickListener()
                                {
                                    @Override
                                    public void onPositiveClick()
                                    {
                                        super.onPositiveClick();
                                        createCustomAcModule();
                                    }
                                });
                    }
                } else if (result != null)
                {
                    // The error code is mapped to a readable message by BLHttpErrCode.
                    BLCommonUtils.toastShow(RmAcMatchTypeActivity.this, BLHttpErrCode.getErrorMsg(RmAcMatchTypeActivity.this, result.getError()));
                }
            }
        }
    }
}
