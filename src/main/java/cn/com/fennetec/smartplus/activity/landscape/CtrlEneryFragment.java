/*
 * Energy page of the landscape control centre; it only inflates its layout and adds no behaviour
 * of its own.
 */
package cn.com.fennetec.smartplus.activity.landscape;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.fragment.BaseFragment;

public class CtrlEneryFragment extends BaseFragment {
	
	@Override
	public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.ctrl_energy_layout, container, false);
		
		return view;
	}
}
