/*
 * Runs the last step of erasing an account: the user enters the verification code that was sent to
 * the phone or email passed in the intent, and confirms in a popup. A Timer thread counts 60
 * seconds down and posts each tick to mHandler, which updates the label on the main thread and
 * stops the timer at zero. Confirming runs delAccountTask with the entered code. It first sends a
 * signed, encrypted request that removes all families, then clears the local device and family
 * data, and then destroys the account. On success it logs out and restarts at AccountMainActivity;
 * on failure it shows a toast naming the step that failed.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.account.AccountMainActivity;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.FamilyHttpPostAccesser;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.InputTextView;

import com.alibaba.fastjson.JSON;

import java.util.Timer;
import java.util.TimerTask;

public class DestoryDataVFCodeActivity extends TitleActivity{

	private InputTextView et_code;									//验证码
	private Button bt_submit;

	private String phone_email;

	/**
	 * Seconds left in the countdown. myTimerTask decrements it on the Timer thread, and the
	 * handler reads it on the main thread, so the label shows 60, then 59, and so on.
	 */
	private int remindtime = 60;
	private Timer timer;
	private myTimerTask task;
	private Handler mHandler;
	private TextView tv_remindtime;
	private TextView tv_state;   //提示文字
	private int updateTime_what = 1;
	/**
	 * Guards startUpdateTime so that a repeated onResume does not create a second Timer; only
	 * stopUpdateTime resets it.
	 */
	private boolean isStart = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_destory_data_vfcode);

		// Starts at full opacity; showWindow later dims the window to 0.5, and the popup's dismiss
		// listener restores it.
		backgroundAlpha(1f);

		// initData must run before initView, because initView formats phone_email into the state
		// text. The handler must also exist before onResume starts the timer.
		initData();
		findView();
		initView();
		setListener();	
	}

	private void findView(){
		tv_state = (TextView) findViewById(R.id.tv_state);
		et_code = (InputTextView)findViewById(R.id.et_code);
		bt_submit = (Button) findViewById(R.id.bt_submit);
		tv_remindtime = (TextView) findViewById(R.id.tv_remindtime);
	}

	private void initView() {
		tv_state.setText(getResources().getString(R.string.str_send_verification_code_format,phone_email));

		et_code.setTextHint(R.string.str_account_hint_verify_code);
		tv_remindtime.setText(getResources().getString(R.string.privacy_destorydata_remindtimee, remindtime));
	}

	private void setListener() {
		bt_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View rootview = DestoryDataVFCodeActivity.this.getWindow().getDecorView(); 
				showWindow(rootview);
			}
		});
	}

	private void initData() {
		phone_email = getIntent().getStringExtra("phone_email");
		mHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what==updateTime_what){
					if(tv_remindtime!=null){
						// After 60 ticks remindtime is no longer positive, so it is set back to 0,
						// the timer is stopped and the label is hidden.
						if(remindtime>0){
							tv_remindtime.setText(getResources().getString(R.string.privacy_destorydata_remindtimee, remindtime));
						}else{
							remindtime = 0;
							stopUpdateTime();
							tv_remindtime.setVisibility(View.INVISIBLE);
						}
					}
				}
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Because of isStart, returning to the screen does not restart the countdown. The timer
		// keeps running while the activity is paused and is stopped only in onDestroy or when the
		// count reaches zero.
		startUpdateTime();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the timer so that no tick messages arrive after the activity is destroyed.
		stopUpdateTime();
	}

	class myTimerTask extends TimerTask{
		@Override
		public void run() {
			remindtime--;
			if(mHandler!=null){
				mHandler.sendEmptyMessage(updateTime_what);
			}
		}
	}

	class delAccountTask extends AsyncTask<String, Void, BLBaseResult>{
		private BLProgressDialog blProgressDialog;
		private Context mContext;
		/**
		 * onPostExecute reads this to pick the failure message. It stays 1 if the timestamp or
		 * family-removal request fails, and becomes 2 once destroyAccount has been called.
		 */
		private int step = 1; //1 清除数据 2 注销账号
		public delAccountTask(Context context){
			this.mContext = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			blProgressDialog = BLProgressDialog.createDialog(DestoryDataVFCodeActivity.this,
					getResources().getString(R.string.privacy_destorydata_exctue));
			blProgressDialog.show();
		}

		@Override
		protected BLBaseResult doInBackground(String... params) {
			BLBaseResult baseResult = null;

			// The timestamp result supplies both the timestamp used in the signature and the key
			// used to encrypt the body. If it is null or has a nonzero error, nothing is sent and
			// null is returned, which leads to the step-1 failure toast.
			RequestTimestampResult result = BLFamilyTimestampPresenter.getTimestamp(mContext);
			if(result != null && result.getError() == 0){
				String uri = ((BLApiUrls.Family.DESTORRY_ALLFAMILY()));
				String bodyString = "{}";
				// The signature is the MD5 of the body, a fixed string, the timestamp and the user
				// id, joined in that order. Any change to the order or the parts changes the
				// signature.
				UserHeadParam baseHeadParam = new UserHeadParam(
					result.getTimestamp(), BLEncryptUtils.MD5String(bodyString + "SIGN_SALT_PLACEHOLDER" + result.getTimestamp() +  AppContents.getUserInfo().getUserId()));
				baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
				baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
				FamilyHttpPostAccesser httpPostAccesser = new FamilyHttpPostAccesser(mContext);
				byte[] postBytes = BLEncryptUtils.aesNoPadding(result.getKey(),bodyString);
				baseResult = httpPostAccesser.execute(uri,baseHeadParam,postBytes,BLBaseResult.class);

				// Local device bindings and family relations are cleared only after the server
				// confirms the family removal. The code the user typed (params[0]) is then passed
				// to destroyAccount together with phone_email.
				if (baseResult != null && baseResult.succeed()) {
					mApplication.mBLDeviceManager.clearUserDevDate();//清除设备绑定关系
					mApplication.mBLFamilyManager.deleteAllFamilyUserFamilyRelation(getHelper());
					step = 2;	
					baseResult = BLLet.Account.destroyAccount(phone_email, null, params[0]);//注销账号
				}
			}
			return baseResult;
		}

		@Override
		protected void onPostExecute(BLBaseResult baseResult) {
			super.onPostExecute(baseResult);
			Log.e("versionCode", "result = "+JSON.toJSONString(baseResult));
			// Skips all UI work if the activity is already finishing.
			if (isFinishing()) {
				return;
			}
			if (baseResult != null && baseResult.getError() == 0) {
				AppContents.getUserInfo().loginOut();
				Toast.makeText(mContext, getResources().getString(R.string.privacy_destorydata_success), Toast.LENGTH_SHORT).show();
				// Keeps the progress dialog up for 3000 ms while the toast shows. It then starts
				// AccountMainActivity with CLEAR_TASK|NEW_TASK, which empties the back stack, and
				// finishes this screen.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {			
						blProgressDialog.dismiss();
						Intent intent =new Intent();
						intent.setClass(mContext,AccountMainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
						DestoryDataVFCodeActivity.this.startActivity(intent);
						DestoryDataVFCodeActivity.this.finish();
					}
				}, 3000);
			} else {
				//注销失败
				blProgressDialog.dismiss();
				if (step == 1) {
					Toast.makeText(mContext, getResources().getString(R.string.privacy_destorydata_fail), Toast.LENGTH_SHORT).show();
				} else if (step == 2) {
					Toast.makeText(mContext, getResources().getString(R.string.privacy_destorydata_logout_fail), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	private void startUpdateTime(){
		// The first tick fires after 1000 ms and then repeats every 1000 ms.
		if(!isStart){
			timer = new Timer();
			task = new myTimerTask();
			timer.schedule(task, 1000, 1000);
			isStart = true;
		}			
	}

	private void stopUpdateTime(){
		// Nulls task and timer after cancelling them, so the next startUpdateTime builds new ones;
		// a cancelled Timer cannot be scheduled again.
		if(task != null){
			task.cancel();
			task = null;
		}
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		isStart = false;
	}

	/**
	 * 显示提示dialog
	 * @param rootview
	 * 		view根布局
	 */
	private PopupWindow popupWindow;
	private Button bt_cancle, bt_sendcode;
	private TextView tv_window_state;
	public void showWindow(View rootview){
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay(); 
		// The popup is 90% of the display width; its height wraps the content.
		int width = (int) (display.getWidth()*0.9);
		int height = (int) (display.getHeight()*0.45);
		/// 加载popupWindow的布局文件
		LayoutInflater mLayoutInflater = LayoutInflater.from(this);
		View contentView = mLayoutInflater.inflate(R.layout.layout_privacycleansure_window, null);
		popupWindow = new PopupWindow(contentView, width, ViewGroup.LayoutParams.WRAP_CONTENT,true);
		// Restores full opacity on every way the popup can close: cancel, confirm, or a touch
		// outside it.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				backgroundAlpha(1f);
			}
		});
		popupWindow.setContentView(contentView);
		popupWindow.setFocusable(true);

		/// 控件初始化
		tv_window_state = (TextView) contentView.findViewById(R.id.tv_state);
		bt_cancle = (Button) contentView.findViewById(R.id.bt_cancle);
		bt_sendcode = (Button) contentView.findViewById(R.id.bt_sendcode);
		tv_window_state.setText(getResources().getString(R.string.privacy_destorydata_alarm2));
		bt_sendcode.setText(getResources().getString(R.string.privacy_destorydata_sure2));
		/// 按钮点击监听
		//取消
		bt_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		//确定
		bt_sendcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The code is read when the user confirms, not when the popup opens. The task
				// starts before the popup is dismissed.
				delAccountTask delaccountTask = new delAccountTask(DestoryDataVFCodeActivity.this);
				delaccountTask.execute(et_code.getTextString());
				popupWindow.dismiss();
			}
		});

		// A background drawable, here fully transparent, lets a focusable PopupWindow close on an
		// outside touch or the back key.
		ColorDrawable dw = new ColorDrawable(0x0);
		popupWindow.setBackgroundDrawable(dw);

		backgroundAlpha(0.5f);

		popupWindow.showAtLocation(rootview, Gravity.CENTER, 0, 0);
	}

	/** 
	 * 设置添加屏幕的背景透明度 
	 * 
	 * @param bgAlpha 
	 */  
	private void backgroundAlpha(float bgAlpha){  
		// Sets the whole window's alpha and adds FLAG_DIM_BEHIND each time; 1f means opaque and
		// 0.5f means half transparent.
		WindowManager.LayoutParams lp = getWindow().getAttributes();  
		lp.alpha = bgAlpha; //0.0-1.0  
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setAttributes(lp);  
	}
}
