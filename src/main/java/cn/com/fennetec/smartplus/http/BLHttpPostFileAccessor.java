/*
 * Works like the POST accessor but passes 3 to the base constructor. A BaseResult with a nonzero
 * error toasts the server's own getMsg() text, signs out and opens the account screen on -1000,
 * and is then turned into null. Callers therefore get either a successful result or null. A null
 * result from the base call shows a network toast.
 */
package cn.com.fennetec.smartplus.http;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.account.AccountMainActivity;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.http.data.BaseResult;

public class BLHttpPostFileAccessor extends HttpAccessor {
	
	private boolean mToastError = true;
	
	public BLHttpPostFileAccessor(Context context) {
		super(context, 3);
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public <T> T execute(String url, Object headParam, Object param, Class<T> returnType) {
		T result = super.execute(url, headParam, param, returnType);
		if(result != null && result instanceof BaseResult) {
			final BaseResult resultDto = (BaseResult)result;
			if(resultDto != null && resultDto.getError() != 0) {
				
				// There is no -2014 exemption here, so every failing code is toasted when toasts
				// are enabled.
				if(mToastError) {
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(mContext, resultDto.getMsg(), Toast.LENGTH_SHORT).show();
						}
					});
				}
				if(resultDto.getError() == -1000 ) {
					
					AppContents.getUserInfo().loginOut();
					Intent intent = new Intent(mContext, AccountMainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mContext.startActivity(intent);
				}
				// Returning early skips the network toast below, so a server error shows only its
				// own message.
				return null;
			}
		}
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

	public void setToastError(boolean mToastError) {
		this.mToastError = mToastError;
	}

	
}
