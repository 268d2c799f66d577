/*
 * Feeds a non-clickable list of scene steps, one row per BLModuleDevInfo, showing the step number,
 * command name, delay and execution status. Each item's extend string is parsed from JSON into a
 * BLCutomSceneCmdItemInfo once and then cached by item id. Status codes and delay overrides are
 * also keyed by item id. The setters only store these values, so a row changes only when getView
 * next runs for it. getView reuses row views through the ViewHolder tag and picks one of four
 * display modes from the status code.
 */
package cn.com.fennetec.smartplus.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.db.data.BLModuleDevInfo;
import cn.com.fennetec.smartplus.http.data.BLCutomSceneCmdItemInfo;

import com.alibaba.fastjson.JSON;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class SceneContentAdapter extends BaseAdapter {
    private List<BLModuleDevInfo> items = new ArrayList<>();
    /**
     * The pattern keeps at least two integer digits and exactly two decimals, so a 1500 ms delay
     * becomes 1.5 and shows as "01.50".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#00.00");
    /**
     * Caches the row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    static class ViewHolder {
        TextView stepText;
        TextView stepName;
        TextView stepDelayTime;
        TextView exectueStateValue;
        TextView runResult;
        ImageView exectueStateIcon;
        ProgressBar exectueProgress;
        LinearLayout mbgLayout;
    }
    /**
     * Status code per item id; a missing id counts as 0 (waiting), as getView shows.
     */
    private HashMap<Integer, Integer> mExecuteStateMap = new HashMap<>();
    /**
     * Delay in milliseconds per item id; when present it replaces the delay parsed from the item's
     * JSON.
     */
    private HashMap<Integer,Integer> mCmdDelayTimeMap = new HashMap<>();
    /**
     * Parsed command per item id, filled lazily by getView so each item's JSON is normally parsed
     * only once.
     */
    private HashMap<Integer, BLCutomSceneCmdItemInfo> mCmdMap = new HashMap<>();
    private Context context;

    public SceneContentAdapter(Context context, List<BLModuleDevInfo> sceneContentDataList) {
        this.context = context;
        // The caller's list is kept by reference, so items added to or removed from it change
        // getCount and getItem directly.
        this.items = sceneContentDataList;
    }
    public void setExecuteStateMap(int id,int state) {
        mExecuteStateMap.put(id,state);
    }
    /**
     * Callers must store a delay for the id first, because unboxing a missing entry throws
     * NullPointerException.
     */
    public int getCmdDelayTimeMap(int id) {
        return mCmdDelayTimeMap.get(id);
    }
    public void setCmdDelayTimeMap(int id, int delayTime) {
        mCmdDelayTimeMap.put(id,delayTime);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public BLModuleDevInfo getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so row ids cannot tell items apart.
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // Returning false for every position keeps rows from being clicked or selected.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.scene_exectue_item_layout, null);
            holder.stepText = (TextView) convertView.findViewById(R.id.scene_step);
            holder.stepName = (TextView) convertView.findViewById(R.id.scene_item_name);
            holder.stepDelayTime = (TextView) convertView.findViewById(R.id.delay_time);
            holder.exectueStateValue = (TextView) convertView.findViewById(R.id.exectue_state_value);
            holder.runResult = (TextView) convertView.findViewById(R.id.run_result);
            holder.exectueStateIcon = (ImageView) convertView.findViewById(R.id.exectue_state_icon);
            holder.exectueProgress = (ProgressBar) convertView.findViewById(R.id.executing_progress);
            holder.mbgLayout = (LinearLayout) convertView.findViewById(R.id.item_bg);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The cache and both maps use getId() as the key, so two items with the same id share one
        // parsed command and one status.
        BLCutomSceneCmdItemInfo cmdItemInfo = mCmdMap.get(getItem(position).getId());
        if (cmdItemInfo == null) {
            // A parse that yields null is cached as null and retried on the next call, and that
            // row's views are left as they were.
            cmdItemInfo = JSON.parseObject(getItem(position).getExtend(), BLCutomSceneCmdItemInfo.class);
            mCmdMap.put(getItem(position).getId(), cmdItemInfo);
        }

        if (cmdItemInfo != null) {
            holder.stepText.setText(String.valueOf(position + 1));
            holder.stepName.setText(cmdItemInfo.getName());
            // Clears any highlight left on a recycled row; only state 1 sets a background again
            // below.
            holder.mbgLayout.setBackgroundDrawable(null);
            Integer state = mExecuteStateMap.get(items.get(position).getId());
            Integer delay = mCmdDelayTimeMap.get(getItem(position).getId());
            int delayTime = 0 ;
            if (delay == null){
                 delayTime = cmdItemInfo.getDelay();
            }else {
                 delayTime = delay;
            }
            int executeState = 0 ;
            // An id with no stored status is shown as waiting.
            if (state == null){
                executeState = 0;
            }else {
                executeState = state;
            }
            if (executeState == 0) {
                holder.runResult.setVisibility(View.GONE);//等待执行
                holder.exectueProgress.setVisibility(View.GONE);
                holder.exectueStateValue.setVisibility(View.VISIBLE);
                holder.exectueStateValue.setText(R.string.str_add_scene_waiting);
                holder.stepDelayTime.setVisibility(View.VISIBLE);
                // The delay is converted from milliseconds to seconds, e.g. 2500 gives "02.50s".
                holder.stepDelayTime.setText(decimalFormat.format(((float) delayTime / 1000)) + "s");
                holder.exectueStateIcon.setVisibility(View.GONE);
            } else if (executeState == 1) {
                holder.mbgLayout.setBackgroundColor(context.getResources().getColor(R.color.scene_execute_bg));
                holder.runResult.setVisibility(View.GONE);
                holder.exectueProgress.setVisibility(View.VISIBLE);
                holder.exectueStateValue.setVisibility(View.GONE);
                holder.exectueStateIcon.setVisibility(View.GONE);
                holder.stepDelayTime.setVisibility(View.VISIBLE);
                holder.stepDelayTime.setText(decimalFormat.format(((float) delayTime / 1000)) + "s");
            } else if (executeState == 3) {
                holder.exectueStateIcon.setVisibility(View.VISIBLE);
                holder.exectueStateIcon.setBackgroundResource(R.drawable.icon_chosen);
                holder.exectueProgress.setVisibility(View.GONE);
                holder.exectueStateValue.setVisibility(View.GONE);
                holder.runResult.setVisibility(View.VISIBLE);
                holder.runResult.setTextColor(context.getResources().getColor(R.color.green));
                holder.runResult.setText(R.string.str_add_scene_succeed);
                holder.stepDelayTime.setVisibility(View.GONE);
            } else{
                holder.exectueStateIcon.setVisibility(View.VISIBLE);
                holder.exectueStateIcon.setBackgroundResource(R.drawable.btn_execute_fail);
                holder.exectueProgress.setVisibility(View.GONE);
                holder.exectueStateValue.setVisibility(View.GONE);
                holder.runResult.setTextColor(context.getResources().getColor(R.color.gray));
                holder.runResult.setVisibility(View.VISIBLE);
                holder.runResult.setText(R.string.str_add_scene_failed);
                holder.stepDelayTime.setVisibility(View.GONE);
            }
        }
        return convertView;
    }
}
