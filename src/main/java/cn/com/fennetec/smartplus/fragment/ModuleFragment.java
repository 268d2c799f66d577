/*
 * Shows the modules of one family, optionally narrowed to one room, in a grid where the user can
 * open a module, delete it, or drag items to reorder them. Module rows are read from the database
 * into mModuleList on every resume. The adapter holds that same list object, so clearing and
 * refilling it and then notifying the adapter is how the grid refreshes. Tapping an item passes
 * the module, the room and the adapter's current state for that module to the module-device
 * presenter. Leaving drag mode with back saves the new order through EditModuleOderTask, which
 * stores the returned family version and the list locally; a null result offers a retry or a
 * discard that reloads from the database.
 */
package cn.com.fennetec.smartplus.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;

import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.BaseActivity;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.adapter.ModuleAdapter;
import cn.com.fennetec.smartplus.common.app.BLSettings;
import cn.com.fennetec.smartplus.common.app.FamilyDataUpdateSingleTask;
import cn.com.fennetec.smartplus.common.app.FamilyVersionQueryTask;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.http.data.FamilyEditResult;
import cn.com.fennetec.smartplus.mvp.model.BLModuleModel;
import cn.com.fennetec.smartplus.mvp.presenter.BLModuleDevPresenter;
import cn.com.fennetec.smartplus.mvp.presenter.BLModulePresenter;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLDialogOnClickListener;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.DragGridView;
import cn.com.fennetec.smartplus.view.OnSingleItemClickListener;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ModuleFragment extends BaseFragment implements ModuleAdapter.OnDeleteListener {

	private DragGridView mModuleGridView;
	private ModuleAdapter mModuleAdapter;
	/**
	 * One list instance, handed to the adapter and refilled in place, never replaced, so the
	 * adapter always sees the current rows.
	 */
	private List<BLModuleInfo> mModuleList = new ArrayList<BLModuleInfo>();
	/**
	 * Read from the "INTENT_ROOM" argument; when null the query gets a null room id, giving the
	 * family-wide module list.
	 */
	private BLRoomInfo mRoomInfo;
	/**
	 * Copied from HomePageActivity's static field when the view is built; loadModuleData does
	 * nothing while it is null.
	 */
	private BLFamilyInfo mFamilyInfo;
	private BLModuleDevPresenter mBLModuleDevPresenter;
	private BLModulePresenter mModulePresenter;
	private HomePageActivity mHomePageActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments may be absent, in which case mRoomInfo stays null.
		Bundle b = getArguments();
		if (b != null) {
			mRoomInfo = (BLRoomInfo) b.getSerializable("INTENT_ROOM");
		}
	}

	@Override
	public View setContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View addDeviceLayout = inflater.inflate(R.layout.room_module_list_layout,
				container, false);
		mHomePageActivity = (HomePageActivity) getActivity();
		mFamilyInfo = HomePageActivity.mBlFamilyInfo;
		// Both presenters need the database helper from getHelper(), so they are created here with
		// the view rather than in onCreate.
		mBLModuleDevPresenter = new BLModuleDevPresenter(getActivity(), getHelper());
		mModulePresenter = new BLModulePresenter(getActivity(), mFamilyInfo, getHelper());
		findView(addDeviceLayout);
		setListener();
		mModuleAdapter = new ModuleAdapter(mHomePageActivity,
				getHelper(), this, mModuleList);
		mModuleGridView.setAdapter(mModuleAdapter);
		// Long-press dragging is off; drag mode is entered only through intoDrag.
		mModuleGridView.setLongDragEnable(false);
		// Columns are BLSettings.P_WIDTH divided by the module width dimension, truncated; for
		// example 1080 / 320 gives 3 columns.
		int width = (int) getResources().getDimension(R.dimen.home_module_width_size);
		mModuleGridView.setNumColumns(BLSettings.P_WIDTH/width);
		return addDeviceLayout;
	}

	private void findView(View addDeviceLayout) {
		mModuleGridView = (DragGridView) addDeviceLayout
				.findViewById(R.id.module_gridview);
	}

	private void setListener() {

		// One-shot listener: it removes itself before doing anything, so the grid's
		// notifyDataSetChanged runs only on the first draw after layout, and returning true lets
		// that draw go ahead.
		mModuleGridView.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {
						mModuleGridView.getViewTreeObserver()
								.removeOnPreDrawListener(this);

						mModuleGridView.notifyDataSetChanged();
						return true;
					}
				});

		mModuleGridView.setOnItemClickListener(new OnSingleItemClickListener() {

			@Override
			public void doOnClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// The click position indexes mModuleList directly, which relies on the adapter
				// showing items in list order.
				BLModuleInfo moduleInfo = mModuleList.get(position);
				mBLModuleDevPresenter.clickModule(view, moduleInfo, mRoomInfo,
						mModuleAdapter.queryModuleState(moduleInfo
								.getModuleId()));

			}
		});

		// Keeps the adapter's drag flag in step with the grid whenever the grid starts or stops
		// dragging.
		mModuleGridView.setOnDragListener(new DragGridView.OnDragListener() {

			@Override
			public void onDrage(boolean drage) {
				mModuleAdapter.setDrag(drage);
			}
		});
	}

	/**
	 * Queries the family version on the full task executor with a progress dialog around the
	 * query. If there is no update, the module at position is opened the same way as an item
	 * click. If the family no longer exists, it is deleted locally. A positive click on the task's
	 * dialog runs a single-family data update.
	 */
	private void checkFamilyVersion(final BLFamilyInfo fiamily,
			final View view, final int position) {

		FamilyVersionQueryTask familyVersionQueryTask = new FamilyVersionQueryTask(
				getActivity(), mApplication.mBLFamilyManager);

		familyVersionQueryTask
				.setAsyncTaskListener(new FamilyVersionQueryTask.AsyncTaskListener() {
					// Created in onPreExecute, so onPostExecute depends on that callback having
					// run first.
					BLProgressDialog progressDialog;

					@Override
					public void onPreExecute() {
						progressDialog = BLProgressDialog
								.createDialog(getActivity(), null);
						progressDialog.show();
					}

					@Override
					public void onPostExecute() {
						progressDialog.dismiss();
					}

					@Override
					public void noUpdate() {
						BLModuleInfo moduleInfo = mModuleList.get(position);
						Log.e("shmshmshm", "mModuleGridView moduleInfo = " + JSON.toJSONString(moduleInfo));
						mBLModuleDevPresenter.clickModule(view, moduleInfo,
								mRoomInfo, mModuleAdapter.queryModuleState(moduleInfo.getModuleId()));
					}

					@Override
					public void familyNotExist() {
						mApplication.mBLFamilyManager.deleteFamily(
								getHelper(), fiamily.getFamilyId());
					}

				});
		familyVersionQueryTask
				.setBLDialogOnClickListener(new BLDialogOnClickListener() {
					@Override
					public void onPositiveClick() {
						super.onPositiveClick();
						// The update is for the family held by HomePageActivity, not the fiamily
						// argument.
						FamilyDataUpdateSingleTask updateTask = new FamilyDataUpdateSingleTask(
								(BaseActivity) getActivity(),
								mApplication.mBLFamilyManager);
						updateTask.execute(HomePageActivity.mBlFamilyInfo
								.getFamilyId());
						updateTask
								.setOnLoadListener(new FamilyDataUpdateSingleTask.OnLoadListener() {

									@Override
									public void success() {

									}
								});
					}
				});
		familyVersionQueryTask.executeOnExecutor(
				EControlApplication.FULL_TASK_EXECUTOR, fiamily);

	}

	/**
	 * Reloads the shown modules for the current family and room. The list is cleared before the
	 * query, so if the query throws, the list stays empty and only the stack trace is printed.
	 */
	private void loadModuleData() {
		if (mFamilyInfo != null) {
			try {
				BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(
						getHelper());

				mModuleList.clear();
				mModuleList.addAll(blModuleInfoDao
						.queryHomeShowModuleList(mFamilyInfo.getFamilyId(),
								mRoomInfo != null ? mRoomInfo.getRoomId() : null));

				mModuleGridView.invalidate();
				mModuleAdapter.notifyDataSetChanged();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (mRoomInfo != null) {
			Log.e("onHiddenChanged", "" + mRoomInfo.getRoomId());
		} else if (mFamilyInfo != null) {
			Log.e("onHiddenChanged", "" + mFamilyInfo.getFamilyId());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Data is reloaded before the adapter resumes, so the adapter resumes with fresh rows.
		loadModuleData();
		mModuleAdapter.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mModuleAdapter.onPause();

	}

	/**
	 * Puts both the grid and the adapter into drag mode; existDrag and existDragWithOutSave undo
	 * it.
	 */
	public void intoDrag() {
		mModuleGridView.inToDrag(8);
		mModuleAdapter.setDrag(true);
	}

	/**
	 * With modules present, drag mode is left only after the save task finishes (it calls
	 * existDrag(0) on success); with none, there is nothing to save and drag ends at once.
	 */
	private void existDrag() {

		if (!mModuleList.isEmpty()) {
			EditModuleOderTask editModuOder = new EditModuleOderTask();
			editModuOder.execute();
		} else {
			mModuleGridView.existDrag(0);
		}
	}

	public int getModuleSize() {
		return mModuleList.size();
	}

	/**
	 * Leaves drag mode without saving and reloads from the database so the stored order replaces
	 * the dragged one; an empty list does nothing.
	 */
	public void existDragWithOutSave() {

		if (!mModuleList.isEmpty()) {
			mModuleGridView.existDrag(0);
			loadModuleData();
		}
	}

	public boolean isDrag() {
		return mModuleGridView.isDrag();
	}


	/**
	 * Returns true, consuming back, only while dragging, and in that case starts the save.
	 */
	@Override
	public boolean onBackPressed() {
		boolean fag = mModuleGridView.isDrag();
		if (fag) {
			existDrag();
		}
		return fag;
	}

	/**
	 * Saves the dragged order. onPreExecute shows a progress dialog, doInBackground numbers and
	 * uploads the list, and onPostExecute applies the result.
	 */
	private class EditModuleOderTask extends
			AsyncTask<Void, Void, FamilyEditResult> {

		BLProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = BLProgressDialog.createDialog(getActivity());
			progressDialog.show();
		}

		@Override
		protected FamilyEditResult doInBackground(Void... params) {

			// Order index becomes the list position, for example the third module gets 2.
			for (int i = 0; i < mModuleList.size(); i++) {
				mModuleList.get(i).setOrderIndex(i);
			}
			// A fresh presenter is built for this save; its success callback reloads the list and
			// resets the home page's edit button.
			BLModulePresenter modulePresenter = new BLModulePresenter(
					getActivity(), mFamilyInfo, getHelper());
			FamilyEditResult familyEditResult = modulePresenter
					.updateModuleList(mModuleList,
							new FamilyDataUpdateSingleTask.OnLoadListener() {

								@Override
								public void success() {
									loadModuleData();
									HomePageActivity homePageActivity = (HomePageActivity) getActivity();
									HomePageFragment homefragment = homePageActivity
											.getHomePageFragment();
									homefragment.setEditButtonIntoDrag();
								}
							});
			return familyEditResult;
		}

		@Override
		protected void onPostExecute(FamilyEditResult result) {
			super.onPostExecute(result);

			progressDialog.dismiss();
			// A non-null result that is not a success only dismisses the dialog, and drag mode
			// stays on.
			if (result != null) {
				if (result.isSuccess()) {
					// The family version from the server is stored before the module list is
					// written, and drag mode ends only after both.
					mFamilyInfo.setVersion(result.getVersion());
					mApplication.mBLFamilyManager.updateFamilyInfo(
							getHelper(), mFamilyInfo);

					try {
						BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(
								getHelper());
						moduleInfoDao.createOrUpdate(mModuleList);
					} catch (SQLException e) {
						e.printStackTrace();
					}

					mModuleGridView.existDrag(0);
				}
			} else {
				// A null result asks the user to retry, which runs existDrag and a new save, or to
				// cancel, which discards the changes and reloads.
				BLAlert.showDilog(getActivity(), R.string.str_common_hint,
						R.string.str_resave_content, R.string.str_resave,
						R.string.str_common_cancel,
						new BLAlert.DialogOnClickListener() {

							@Override
							public void onPositiveClick() {
								existDrag();
							}

							@Override
							public void onNegativeClick() {
								existDragWithOutSave();
							}
						});
			}

		}
	}

	@Override
	public boolean canScrollVertically(int direction) {
		// Reports false before the view exists.
		return mModuleGridView != null && mModuleGridView.canScrollVertically(direction);
	}

	@Override
	public void delete(int position) {
		deleteModuHint(position);
	}


	/**
	 * Asks for confirmation with the module's name; the module is looked up by position again at
	 * click time, and both delete callbacks reload the list.
	 */
	private void deleteModuHint(final int position) {
		String message = getString(R.string.str_appliances_confirm_delete,
				mModuleList.get(position).getName());
		BLAlert.showDilog(getActivity(), getString(R.string.str_common_hint),
				message, getString(R.string.str_common_sure),
				getString(R.string.str_common_cancel),
				new BLDialogOnClickListener() {

					@Override
					public void onPositiveClick() {
						super.onPositiveClick();
						deleteModule(mModuleList.get(position));
					}
				});
	}


	private void deleteModule(BLModuleInfo moduleInfo) {
		mModulePresenter.deleteModule(moduleInfo, new BLModuleModel.DeleteInterfacer() {

			@Override
			public void onFamilyDataUpdate() {
				loadModuleData();
			}

			@Override
			public void onDeleteSuccess(BLModuleInfo moduleInfo,
					BLDeviceInfo deviceInfo) {
				loadModuleData();
			}
		});
	}

}
