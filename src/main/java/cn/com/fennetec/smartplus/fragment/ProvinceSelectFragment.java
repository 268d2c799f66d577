/*
 * Shows the provinces of one country in a list and reports the chosen one to the hosting activity.
 * onCreate reads the country and the current choice from the arguments and fills mProvinceList
 * once from CountryContentProvider. setContentView binds that same list to a ProvinceAdapter, and
 * each row asks isSelected whether to show the selected mark. A tap builds a new
 * MatchCountryProvinceInfo from the country and the tapped province and hands it to
 * CountrySelectActivity.saveCountryInfo.
 */
package cn.com.fennetec.smartplus.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.CountrySelectActivity;
import cn.com.fennetec.smartplus.mvp.data.CountryInfo;
import cn.com.fennetec.smartplus.mvp.data.MatchCountryProvinceInfo;
import cn.com.fennetec.smartplus.mvp.data.ProvincesInfo;
import cn.com.fennetec.smartplus.mvp.presenter.CountryContentProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Second level of the country/province picker: the provinces of the country passed as
 * "INTENT_OBJECT"; the current choice ("INTENT_VALUE") is marked. A tap saves country and province
 * through CountrySelectActivity.
 */
public class ProvinceSelectFragment extends BaseFragment {

    private CountryInfo mCountryInfo;
    private MatchCountryProvinceInfo mMatchCountryProvinceInfo;
    /**
     * Final and filled only in onCreate, so the adapter and the click handler index the same list.
     * It stays empty when there are no arguments, no country or no provinces.
     */
    private final List<ProvincesInfo> mProvinceList = new ArrayList<ProvincesInfo>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mCountryInfo = bundle.getParcelable("INTENT_OBJECT");
            mMatchCountryProvinceInfo = bundle.getParcelable("INTENT_VALUE");
        }
        if (mCountryInfo != null) {
            // Provinces are looked up by the country's code, not taken from the arguments.
            List<ProvincesInfo> list = CountryContentProvider.getInstance(getActivity()).queryProvinceList(mCountryInfo.getCode());
            if (list != null) {
                mProvinceList.addAll(list);
            }
        }
    }

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.listview_layout, container, false);
        ListView listView = (ListView) view.findViewById(R.id.listview);
        listView.setAdapter(new ProvinceAdapter(getActivity(), mProvinceList));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The fragment must be hosted by CountrySelectActivity, because any other activity
                // makes the cast below fail with a ClassCastException.
                MatchCountryProvinceInfo info = new MatchCountryProvinceInfo();
                info.setCountryInfo(mCountryInfo);
                // position indexes mProvinceList directly, which holds because the adapter was
                // built on this very list.
                info.setProvincesInfo(mProvinceList.get(position));
                ((CountrySelectActivity) getActivity()).saveCountryInfo(info);
            }
        });
        return view;
    }

    /**
     * A row is marked only when the saved choice has both parts and both its country and province
     * codes match. mCountryInfo is not null-checked here, because rows exist only when onCreate
     * found a country, so it is always set whenever the adapter calls this.
     */
    private boolean isSelected(ProvincesInfo provincesInfo) {
        return mMatchCountryProvinceInfo != null
                && mMatchCountryProvinceInfo.getCountryInfo() != null
                && mMatchCountryProvinceInfo.getProvincesInfo() != null
                && mMatchCountryProvinceInfo.getCountryInfo().getCode().equals(mCountryInfo.getCode())
                && mMatchCountryProvinceInfo.getProvincesInfo().getCode().equals(provincesInfo.getCode());
    }

    private class ProvinceAdapter extends ArrayAdapter<ProvincesInfo> {

        public ProvinceAdapter(Context context, List<ProvincesInfo> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a new view is inflated only when ListView has none to reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.country_list_item_layout, null);
            }
            TextView addressView = (TextView) convertView.findViewById(R.id.address_view);
            TextView arrowView = (TextView) convertView.findViewById(R.id.arrow_view);
            addressView.setText(getItem(position).getProvince());
            // Setting null on unmatched rows clears a mark left on a recycled view by an earlier
            // selected province.
            arrowView.setText(isSelected(getItem(position)) ? getString(R.string.str_selected_location) : null);
            return convertView;
        }
    }
}
