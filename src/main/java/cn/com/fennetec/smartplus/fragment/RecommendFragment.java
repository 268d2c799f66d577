/*
 * Tab page that only inflates recommend_layout; it holds no data or listeners.
 */
package cn.com.fennetec.smartplus.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.com.fennetec.smartplus.R;

public class RecommendFragment extends BaseFragment {
	
	@Override
	public View setContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.recommend_layout, container, false);
		return view;
	}

}
