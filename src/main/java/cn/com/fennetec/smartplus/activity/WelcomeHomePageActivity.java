/*
 * Welcome screen that creates a default family on request and then moves on to HomePageActivity.
 * startSmartHome runs CreateDefaultFamilyTask. The task shows a progress dialog and creates the
 * family in the background through the application's family manager. On a non-null family id, it
 * opens the home page and finishes this screen.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.view.BLProgressDialog;

public class WelcomeHomePageActivity extends TitleActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome_home_layout);
	}
	
	public void startSmartHome(View view){
		new CreateDefaultFamilyTask().execute();
	}

	private class CreateDefaultFamilyTask extends AsyncTask<Void, Void, String>{
		BLProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			progressDialog = BLProgressDialog.createDialog(WelcomeHomePageActivity.this);
			// Not cancelable, so the user cannot dismiss it while the family is being created.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
		@Override
		protected String doInBackground(Void... params) {
	    	
	    	return mApplication.mBLFamilyManager.createDefaultFamilyInfo(getHelper());
		}
		
		@Override
		protected void onPostExecute(String createFamilyId) {
			super.onPostExecute(createFamilyId);
			
			progressDialog.dismiss();
			
			// A null id leaves the user on this screen with the dialog closed and no message
			// shown.
			if (createFamilyId != null) {
				//当默认家庭成功建立后，跳转至homePage页面
				Intent intent = new Intent();
				intent.putExtra("INTENT_PAGE_ID", 1);
				intent.setClass(WelcomeHomePageActivity.this, HomePageActivity.class);
				startActivity(intent);
				
				//finish Activity
				finish();
				
			}
		}
	}
}
