/*
 * Shows the first level of a country and province picker, listing the countries that
 * CountryContentProvider loads and handing the choice to CountrySelectActivity. onCreate takes the
 * host activity, the provider singleton and any earlier selection passed as the INTENT_VALUE
 * argument. setContentView then binds the views, attaches listeners, puts the location row into
 * its loading state and starts the provider's data load. When that load reports code 0, the list
 * is refilled and the location names are matched against the loaded data. Tapping a country
 * without provinces saves it at once, while a country with provinces opens ProvinceSelectFragment
 * on the back stack.
 */
package cn.com.fennetec.smartplus.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.CountrySelectActivity;
import cn.com.fennetec.smartplus.mvp.data.CountryInfo;
import cn.com.fennetec.smartplus.mvp.data.MatchCountryProvinceInfo;
import cn.com.fennetec.smartplus.mvp.data.ProvincesInfo;
import cn.com.fennetec.smartplus.mvp.itfs.OnCountryDataDownLoadListener;
import cn.com.fennetec.smartplus.mvp.presenter.CountryContentProvider;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;
import cn.com.fennetec.smartplus.view.OnSingleItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class CountrySelectFragment extends BaseFragment {
    /**
     * 回调Activity
     */
    private CountrySelectActivity mCountrySelectActivity;

    /**
     * 内容提供器
     */
    private CountryContentProvider mCountryContentProvider;

    /**
     * GPS定位Layout
     */
    private LinearLayout mGPSLocationLayout;

    /**
     * 定位成功图标
     */
    private ImageView mLocationPointView;

    /**
     * 加载进度条
     */
    private ProgressBar mLoadingProgressBar;

    /**
     * 定位地址
     */
    private TextView mLocationView;

    /**
     * 地址列表View
     */
    private ListView mCountryListView;

    /**
     * 国家信息列表
     */
    private List<CountryInfo> mCountryList = new ArrayList<CountryInfo>();

    /**
     * 地址Adapter
     */
    private CountryAdapter mCountryAdapter;

    /**
     * 数据过来的国家省份信息
     */
    private MatchCountryProvinceInfo mMatchCountryProvinceInfo;

    /**
     * 定位查询到的国家
     */
    private String mLocationCountry;

    /**
     * 定位查询到的省份
     */
    private String mLocationProvince;

    /**
     * 定位国家省份信息
     */
    private MatchCountryProvinceInfo mLocationMatchCountryProvinceInfo;

    /**
     * 是否初始化国家数据--成功
     */
    private boolean mInitCountrySuccess = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This cast throws ClassCastException under any other activity, so only
        // CountrySelectActivity may host this fragment.
        mCountrySelectActivity = (CountrySelectActivity) getActivity();
        mCountryContentProvider = CountryContentProvider.getInstance(
                getActivity());

        // Arguments are optional. Without them mMatchCountryProvinceInfo stays null and no row is
        // marked as selected.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mMatchCountryProvinceInfo = bundle.getParcelable("INTENT_VALUE");
        }
    }

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.country_select_layout,
                container,
                false);
        // The order matters. Views must be found before listeners and the adapter use them, and
        // initView starts the load whose callback uses the adapter it creates.
        findView(view);
        setListener();
        initLocation();
        initView();
        return view;
    }

    private void findView(View view) {
        mLoadingProgressBar = (ProgressBar) view.findViewById(R.id.loading_view);
        mLocationPointView = (ImageView) view.findViewById(R.id.point_view);
        mGPSLocationLayout = (LinearLayout) view.findViewById(R.id.gps_location_layout);
        mLocationView = (TextView) view.findViewById(R.id.address_view);
        mCountryListView = (ListView) view.findViewById(R.id.country_listview);
    }

    private void setListener() {
        mGPSLocationLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // An empty label means no location has been matched yet, so a tap reruns
                // initLocation instead of saving. A saved location must first have been matched by
                // matchCountryProvinceInfo.
                if (TextUtils.isEmpty(mLocationView.getText().toString())) {
                    initLocation();
                } else {
                    // 确定所选的位置
                    if (mLocationMatchCountryProvinceInfo != null)
                        ((CountrySelectActivity) getActivity())
                                .saveCountryInfo(mLocationMatchCountryProvinceInfo);
                }
            }
        });

        mCountryListView.setOnItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mCountryList directly, which is the same list that backs the
                // adapter, so rows and data stay aligned.
                CountryInfo countryInfo = mCountryList.get(position);
                // 查询城市列表数据
                List<ProvincesInfo> provincesInfoList = mCountryContentProvider
                        .queryProvinceList(countryInfo.getCode());
                // A null or empty province list ends the choice at country level. The earlier
                // selection is replaced by one holding only this country, and it is saved through
                // the activity.
                if (provincesInfoList == null || provincesInfoList.isEmpty()) {
                    // 若没有城市信息--保存国家信息
                    mMatchCountryProvinceInfo = new MatchCountryProvinceInfo();
                    mMatchCountryProvinceInfo.setCountryInfo(countryInfo);
                    ((CountrySelectActivity) getActivity()).saveCountryInfo(mMatchCountryProvinceInfo);
                } else {
                    // 进入下一级选择
                    Bundle bundle = new Bundle();
                    // The tapped country goes under INTENT_OBJECT. The earlier selection is
                    // forwarded under INTENT_VALUE, the same key this fragment reads in onCreate.
                    bundle.putParcelable("INTENT_OBJECT", countryInfo);
                    bundle.putParcelable("INTENT_VALUE", mMatchCountryProvinceInfo);
                    ProvinceSelectFragment provinceSelectFragment = new ProvinceSelectFragment();
                    provinceSelectFragment.setArguments(bundle);
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    // The province list replaces whatever is in R.id.body. addToBackStack lets
                    // Back return to this country list.
                    fragmentManager.beginTransaction().addToBackStack(null).
                            replace(R.id.body, provinceSelectFragment).commit();
                }
            }
        });
    }

    private void initView() {
        // The adapter wraps mCountryList itself, so the list must be changed in place, not
        // reassigned, for notifyDataSetChanged to show new rows.
        mCountryAdapter = new CountryAdapter(getActivity(), mCountryList);
        mCountryListView.setAdapter(mCountryAdapter);

        // 初始化国家数据信息
        mCountryContentProvider.initData(new OnCountryDataDownLoadListener() {
            @Override
            public void onDownLoad(int code) {
                // Any nonzero code leaves the list as it was and mInitCountrySuccess false, and no
                // retry is made here.
                if (code == 0) {
                    mInitCountrySuccess = true;
                    // Clearing first keeps rows from being duplicated if the provider calls back
                    // more than once.
                    mCountryList.clear();
                    mCountryList.addAll(mCountryContentProvider.queryCountrylist());
                    mCountryAdapter.notifyDataSetChanged();

                    // Matching waits until the countries are loaded, because the provider resolves
                    // the location names against that data.
                    matchCountryProvinceInfo();
                }
            }
        });

    }

    private class CountryAdapter extends ArrayAdapter<CountryInfo> {
        public CountryAdapter(Context context, List<CountryInfo> objects) {
            // Resource id 0 is enough because getView inflates its own row layout and never uses
            // the adapter's default.
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are recycled. A row is inflated, and its two TextViews cached in a ViewHolder
            // tag, only when convertView is null; recycled rows reuse the tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getActivity().getLayoutInflater().inflate(R.layout.country_list_item_layout, null);
                viewHolder.addressView = (TextView) convertView.findViewById(R.id.address_view);
                viewHolder.arrowView = (TextView) convertView.findViewById(R.id.arrow_view);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // 地址
            viewHolder.addressView.setText(getItem(position).getCountry());
            // 是否有配置城市列表
            boolean arrow = mCountryContentProvider.containProvinceList(getItem(position).getCode());
            // The arrow drawable goes on the right only when the country has provinces. Passing 0
            // otherwise clears an arrow left on a recycled row.
            viewHolder.arrowView.setCompoundDrawablesWithIntrinsicBounds(0,
                    0, arrow ? R.drawable.arrow : 0, 0);

            // 显示被选中的国家效果
            if (mMatchCountryProvinceInfo != null
                    && mMatchCountryProvinceInfo.getCountryInfo().getCode().equals(getItem(position).getCode())) {
                // The current selection is found by comparing country codes. The else branch
                // clears the label so a recycled row keeps no stale mark.
                viewHolder.arrowView.setText(R.string.str_selected_location);
            } else {
                viewHolder.arrowView.setText(null);
            }

            return convertView;
        }

        /**
         * One holder is stored per row view through setTag, so findViewById runs only when a row
         * is first inflated.
         */
        private class ViewHolder {
            /**
             * 地址View
             */
            TextView addressView;

            /**
             * 箭头View或选择国家标志
             */
            TextView arrowView;
        }
    }

    /**
     * 匹配定位国家名称信息
     */
    private void matchCountryProvinceInfo() {
        // Nothing happens while mLocationCountry is null. The label then stays empty, and a tap on
        // the location row only reruns initLocation.
        if (mLocationCountry != null) {
            // The province name may be null. refreshCountryView ignores a null result.
            mLocationMatchCountryProvinceInfo = mCountryContentProvider
                    .matchCountryProvinceByName(mLocationCountry, mLocationProvince);
            refreshCountryView();
        }
    }

    /**
     * 刷新显示国家信息
     */
    private void refreshCountryView() {
        if (mLocationMatchCountryProvinceInfo != null) {
            // The label is the country name, followed by a space and the province name when one
            // was matched. For example, country A with province B shows "A B".
            mLocationView.setText(mLocationMatchCountryProvinceInfo
                    .getCountryInfo().getCountry());
            if (mLocationMatchCountryProvinceInfo.getProvincesInfo() != null) {
                mLocationView.append(" ");
                mLocationView.append(mLocationMatchCountryProvinceInfo
                        .getProvincesInfo().getProvince());
            }
        }
    }

    /**
     * 初始化位置
     */
    private void initLocation() {
        // Puts the location row into its loading state, showing the progress bar and hiding the
        // point icon.
        mLoadingProgressBar.setVisibility(View.VISIBLE);
        mLocationPointView.setVisibility(View.GONE);
    }
}
