/*
 * Shows the installed app's version name and, when a company image exists in the external cache,
 * loads it into the page.
 */
package cn.com.fennetec.smartplus.activity.set;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;

import com.broadlink.lib.imageloader.core.assist.FailReason;
import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;

/**
 * 关于我们页面
 */
public class AboutUsActivity extends TitleActivity {

	private ImageView companyIV;
	private Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us_layout);
		
		setTitle(R.string.str_settings_about);
		setBackWhiteVisible();

		mContext = this;

		TextView version = (TextView) findViewById(R.id.about_tv_version);
		PackageManager manager = mContext.getPackageManager();
		try {
			// Version name comes from the package manager for this package; if the lookup fails
			// the text view keeps its layout text.
			PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
			String appVersionName = info.versionName;
			version.setText(appVersionName);
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		companyIV = (ImageView) findViewById(R.id.company_msg);
		// The image sits under the external cache dir at data/companyinfo; when the file is absent
		// no load starts and the view keeps its layout content.
		File zipfile = new File(mContext.getExternalCacheDir().getPath() + File.separator + "data" + File.separator + "companyinfo/back_640x1136.png");
		if(zipfile.exists()){
			BLImageLoaderUtils.getInstence(this).displayImage(zipfile.getAbsolutePath(), companyIV,new SimpleImageLoadingListener() {
				
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
				}

				// The bitmap is set explicitly on completion, while a failed or cancelled load
				// does nothing.
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					// 显示图片
					companyIV.setImageBitmap(loadedImage);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
		}
	}
	
}
