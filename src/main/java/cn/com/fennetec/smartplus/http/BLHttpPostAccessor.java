/*
 * Sends requests through the inherited HttpAccessor and reacts to the decoded result before
 * returning it. A BaseResult with a nonzero error, or a BLBaseResult whose succeed() is false,
 * shows an error toast. Four listed codes also sign the user out and open the account screen. A
 * null result or an exception shows a generic network toast, and failed result objects are still
 * returned to the caller.
 */
package cn.com.fennetec.smartplus.http;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.account.AccountMainActivity;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.http.data.BaseResult;

public class BLHttpPostAccessor extends HttpAccessor {
	
	/**
	 * When false, every toast here is skipped; the sign-out handling and the returned value stay
	 * the same.
	 */
	private boolean mToastError = true;
	
	public BLHttpPostAccessor(Context context) {
		super(context, 1);
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public <T> T execute(String url, Object headParam, Object param, Class<T> returnType) {
		T result = super.execute(url, headParam, param, returnType);
		if(result != null) {
			if(result instanceof BaseResult) {
				final BaseResult resultDto = (BaseResult)result;
				if(resultDto != null && resultDto.getError() != 0) {
					
					if(mToastError && resultDto.getError() != -2014) {
						// Posted through the inherited handler so the toast is shown on that
						// handler's thread, not the request thread; -2014 gets no toast but still
						// reaches the checks below.
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(mContext, BLHttpErrCode.getErrorMsg(mContext, resultDto.getError()), Toast.LENGTH_SHORT).show();
							}
						});
					}
					// For -1000, 10011, -1012 or -1009 the user is logged out, the cached family
					// info is cleared and the account screen is started; for example, 10011 both
					// toasts and signs out.
					if(resultDto.getError() == -1000 || resultDto.getError() == 10011 || resultDto.getError() == -1012 || resultDto.getError() == -1009) {
						
						AppContents.getUserInfo().loginOut();
						HomePageActivity.mBlFamilyInfo = null;
						
						Intent intent = new Intent(mContext, AccountMainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// NEW_TASK lets startActivity work when mContext is not an Activity.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(intent);
						
					}
				}
			} else if (result instanceof BLBaseResult) {
				final BLBaseResult resultDto = (BLBaseResult)result;
				// Same handling as the BaseResult branch, keyed on getStatus().
				if(resultDto != null && !resultDto.succeed()) {
					
					if(mToastError && resultDto.getStatus() != -2014) {
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(mContext, BLHttpErrCode.getErrorMsg(mContext, resultDto.getStatus()), Toast.LENGTH_SHORT).show();
							}
						});
					}
					if(resultDto.getStatus() == -1000 || resultDto.getStatus() == 10011 || resultDto.getStatus() == -1012 || resultDto.getStatus() == -1009) {
						
						AppContents.getUserInfo().loginOut();
						HomePageActivity.mBlFamilyInfo = null;
						Intent intent = new Intent(mContext, AccountMainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(intent);
					}
				}
			}
		}
		// A null result carries no server code, so the generic network message is shown.
		if(result == null && mToastError) {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(mContext, R.string.str_err_network, Toast.LENGTH_SHORT).show();
				}
			});
		}
		return result;
	}
	
	@Override
	protected void onException(Exception e) {
		super.onException(e);
		if(mToastError) {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(mContext, R.string.str_err_network, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	public void setToastError(boolean mToastError) {
		this.mToastError = mToastError;
	}

}
