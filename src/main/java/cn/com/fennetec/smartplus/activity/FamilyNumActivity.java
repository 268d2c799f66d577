/*
 * Shows a family's members in a grid and lists the admins by nickname. The launching intent
 * supplies the members' user profiles, which init indexes by user id for every later nickname and
 * icon lookup. initView reads the member list from an intent, fills the grid, and reveals the
 * manage button when the current user is an admin. Managing opens FamilyNumEditActivity; a
 * RESULT_OK reply is fed back through initView to rebuild the screen from the returned member
 * list.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.sdk.result.account.BLGetUserInfoResult;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLBitmapUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.http.data.FamilyNumResult;
import cn.com.fennetec.smartplus.http.data.FamilyNumResult.FamilyNumInfo;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FamilyNumActivity extends TitleActivity {

	/**
	 * Member type value that marks an admin in FamilyNumInfo.getType().
	 */
	public static final int TYPE_ADMIN = 0;

	private GridView mNumGridView;

	private FamilyNumAdapter mFamilyNumAdapter;
	private TextView mAdminlistView;
	private LinearLayout mNumManagerButton;
	private FamilyNumResult mFamilyNumResult;

	private ArrayList<BLGetUserInfoResult.UserInfo> mUserInfoList;

	/**
	 * User id to profile, filled once in init and used for every nickname and icon shown.
	 */
	private HashMap<String, BLGetUserInfoResult.UserInfo> mUserInfoMap = new HashMap<String, BLGetUserInfoResult.UserInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.family_num_layout);
		setTitle(R.string.str_settings_place_members);
		setBackWhiteVisible();

		init();

		findView();

		setListener();

		initView(getIntent());

	}

	private void findView() {
		mNumGridView = (GridView) findViewById(R.id.family_num_gridview);
		mAdminlistView = (TextView) findViewById(R.id.num_list_view);
		mNumManagerButton = (LinearLayout) findViewById(R.id.btn_num_manager);
	}

	private void setListener() {
		mNumManagerButton.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("INTENT_FAMILY", getIntent().getSerializableExtra("INTENT_FAMILY"));
				intent.putExtra("INTENT_ACTION", mFamilyNumResult);
				intent.putExtra("INTENT_ARRAY", mUserInfoList);
				intent.setClass(FamilyNumActivity.this,
						FamilyNumEditActivity.class);
				// Request code 8 must match the check in onActivityResult, or the edited member
				// list is not reloaded.
				startActivityForResult(intent, 8);
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 8
				&& resultCode == RESULT_OK) {
			initView(data);
		}
	}

	private void init() {
		mUserInfoList = getIntent().getParcelableArrayListExtra("INTENT_ARRAY");

		for (BLGetUserInfoResult.UserInfo userNickNameInfo : mUserInfoList) {
			mUserInfoMap.put(userNickNameInfo.getUserid(), userNickNameInfo);
		}

	}

	/**
	 * Used both for the launching intent and for the edit screen's reply, so either one must carry
	 * a FamilyNumResult under "INTENT_ACTION". The adapter is replaced rather than updated.
	 */
	private void initView(Intent data) {
		mFamilyNumResult = (FamilyNumResult) data
				.getSerializableExtra("INTENT_ACTION");
		mFamilyNumAdapter = new FamilyNumAdapter(this,
				mFamilyNumResult.getFamilymember());

		mNumGridView.setAdapter(mFamilyNumAdapter);

		StringBuffer adminList = new StringBuffer();

		for (FamilyNumInfo familyNumInfo : mFamilyNumResult.getFamilymember()) {

			if (familyNumInfo.getType() == TYPE_ADMIN) {
				adminList.append(
						mUserInfoMap.get(familyNumInfo.getUserid())
								.getNickname()).append(",");

				if (familyNumInfo.getUserid().equals(
						AppContents.getUserInfo().getUserId())) {
					mNumManagerButton.setVisibility(View.VISIBLE);
				}
			}
		}

		// Each admin name is followed by a comma, so the last character is dropped. For example,
		// "A,B," (length 4) becomes "A,B". With no admins, the text view keeps its previous
		// content.
		if (adminList.length() > 0) {
			mAdminlistView.setText(adminList.toString().substring(0,
					adminList.length() - 1));
		}

	}

	/**
	 * Grid adapter; the zero resource ids passed to ArrayAdapter are unused because getView
	 * inflates its own item layout.
	 */
	class FamilyNumAdapter extends ArrayAdapter<FamilyNumInfo> {

		private BLImageLoaderUtils mBlImageLoaderUtils;

		public FamilyNumAdapter(Context context,
				List<FamilyNumInfo> familyNumInfos) {
			super(context, 0, 0, familyNumInfos);
			mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHodler hodler = null;
			if (convertView == null) {
				hodler = new ViewHodler();
				convertView = getLayoutInflater().inflate(
						R.layout.family_num_list_item_layout, null);
				hodler.userIconView = (ImageView) convertView
						.findViewById(R.id.user_icon_view);
				hodler.userNameView = (TextView) convertView
						.findViewById(R.id.user_name_view);
				convertView.setTag(hodler);
			} else {
				hodler = (ViewHodler) convertView.getTag();
			}

			hodler.userNameView.setText(mUserInfoMap.get(
					getItem(position).getUserid()).getNickname());

			if (!TextUtils.isEmpty(mUserInfoMap.get(getItem(position)
					.getUserid()).getIcon())) {
				mBlImageLoaderUtils.displayImage(
						mUserInfoMap.get(getItem(position).getUserid())
								.getIcon(), hodler.userIconView,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								super.onLoadingComplete(imageUri, view,
										loadedImage);
								if (loadedImage != null) {
									((ImageView) view)
											.setImageBitmap(BLBitmapUtils
													.toImageCircle(loadedImage));
								}

							}
						});
			} else {
				hodler.userIconView.setImageResource(R.drawable.default_pc);
			}

			return convertView;
		}

		class ViewHodler {
			ImageView userIconView;
			TextView userNameView;
		}

	}

}
