/*
 * Supplies appliance items to a wheel picker, each item an icon plus a name, and enlarges the item
 * at the chosen position. The base wheel adapter inflates the item layout and fills the name text
 * from getItemText. getItem then loads the icon and sizes both views according to whether the
 * item's index matches the stored selection. setOnSelection stores the index and fires a
 * data-changed event so the wheel can rebuild its items with the new sizes.
 */
package cn.com.fennetec.smartplus.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.http.data.ApplianceInfo;
import cn.com.fennetec.smartplus.view.wheel.AbstractWheelTextAdapter;
import cn.com.fennetec.smartplus.view.wheel.WheelView;

import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class SpApplianceAdapter extends AbstractWheelTextAdapter {

	private List<ApplianceInfo> mApplianceList = new ArrayList<ApplianceInfo>();

	private WheelView mApplianceGallery;

	private int selectionWidth;
	private int selectionHeight;

	private int unSelectionWidth;
	private int unSelectionHeight;
	
	private BLImageLoaderUtils mBlImageLoaderUtils;

	public SpApplianceAdapter(Context context, WheelView cGalleryView, List<ApplianceInfo> applianceList) {
		// The view that receives the item text is set separately, through setItemTextResource
		// below.
		super(context, R.layout.appliance_item_layout, 0);
		this.mApplianceGallery = cGalleryView;
		this.mApplianceList = applianceList;
		
		setItemTextResource(R.id.name);
		// Selected icons are 68 dp square and all others 40 dp, converted to pixels once here for
		// the current screen density.
		selectionWidth = BLCommonUtils.dip2px(context, 68);
		selectionHeight = BLCommonUtils.dip2px(context, 68);
		
		unSelectionWidth = BLCommonUtils.dip2px(context, 40);
		unSelectionHeight = BLCommonUtils.dip2px(context, 40);
		
		mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
	}
	
	/**
	 * Index of the selected item. It starts at 0 until setOnSelection is called, so the first item
	 * is enlarged at start.
	 */
	int postion ; 

	public void setOnSelection(int pos) {
		
		postion = pos;
		// The change event lets the wheel request its items again through getItem, now with the
		// new index.
		notifyDataChangedEvent();
	}

	@Override
	public View getItem(final int index, View cachedView, ViewGroup parent) {

		View view = super.getItem(index, cachedView, parent);

		final ImageView img =  (ImageView) view.findViewById(R.id.icon);
		TextView textView =  (TextView) view.findViewById(R.id.name);
		
		//加载图片
		mBlImageLoaderUtils.displayImage(mApplianceList.get(index).getIcon(), img, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				super.onLoadingComplete(imageUri, view, loadedImage);
				// The wheel is invalidated once the bitmap arrives so that it redraws with the
				// icon in place.
				mApplianceGallery.invalidate();
				((ImageView) view).setImageBitmap(loadedImage);
			}
		});
		
		// Example: after setOnSelection(2), index 2 gets 16 sp text and a 68 dp icon, and every
		// other index gets 13 sp text and a 40 dp icon.
		if( postion == index ) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			// New layout params are set on every call because a cached view may come back carrying
			// the other size.
			img.setLayoutParams(new LinearLayout.LayoutParams(selectionWidth, selectionHeight));
		}else {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			img.setLayoutParams(new LinearLayout.LayoutParams(unSelectionWidth, unSelectionHeight));
		}
		
		return view;
	}

	@Override
	public int getItemsCount() {

		return mApplianceList.size();
	}

	@Override
	protected CharSequence getItemText(int index) {

		return mApplianceList.get(index).getName();
	}

}
