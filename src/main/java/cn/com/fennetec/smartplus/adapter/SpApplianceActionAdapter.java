/*
 * Binds a list of appliance actions to RecyclerView rows, each showing the action's name and its
 * low-light icon, which the shared image loader fetches asynchronously. onCreateViewHolder
 * inflates the row layout and caches its icon and label views in a ViewHolder, and
 * onBindViewHolder fills them from the list entry at the given position.
 */
package cn.com.fennetec.smartplus.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.http.data.ApplianceActionInfo;

import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

public class SpApplianceActionAdapter extends RecyclerView.Adapter<SpApplianceActionAdapter.ViewHolder> {

	private LayoutInflater mInflater;

	private BLImageLoaderUtils mBlImageLoaderUtils;

	/**
	 * Held by reference, not copied, so the row count follows this list's current size; callers
	 * must notify the adapter after they change it.
	 */
	private List<ApplianceActionInfo> actionList;

	public SpApplianceActionAdapter(Context context, List<ApplianceActionInfo> actionList) {

		super();
		this.mInflater = LayoutInflater.from(context);
		this.mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
		this.actionList = actionList;
	}

	@Override
	public int getItemCount() {

		return actionList.size();
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position) {

		viewHolder.actionName.setText(actionList.get(position).getName());

		// The icon loads asynchronously, so the bind returns before the image is shown.
		mBlImageLoaderUtils.displayImage(actionList.get(position).getLowlighticon(), viewHolder.actionIcon,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

						// When loading finishes, the bitmap is set on the view the loader passes
						// back.
						super.onLoadingComplete(imageUri, view, loadedImage);
						((ImageView) view).setImageBitmap(loadedImage);
					}
				});
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

		ViewHolder holder = null;
		// The parent is passed with attachToRoot false, so the row takes its layout params from
		// the RecyclerView without being added to it; RecyclerView attaches the row itself.
		View convertView = mInflater.inflate(R.layout.appliance_action_item_layout, viewGroup, false);
		holder = new ViewHolder(convertView);
		holder.actionIcon = (ImageView) convertView.findViewById(R.id.action_icon);
		holder.actionName = (TextView) convertView.findViewById(R.id.action_name);
		return holder;
	}

	class ViewHolder extends RecyclerView.ViewHolder {

		public ImageView actionIcon;

		public TextView actionName;

		public ViewHolder(View itemView) {

			super(itemView);
		}

	}
}
