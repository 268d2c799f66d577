package cn.com.fennetec.smartplus.mvp.view;

//历史能耗查询界面 Listener
public interface BLEnergyConsumptionListener {

}
