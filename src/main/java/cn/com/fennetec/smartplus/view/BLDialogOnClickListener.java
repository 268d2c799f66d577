package cn.com.fennetec.smartplus.view;

/**
 * AlertView点击事件转换辅助类
 */
public abstract class BLDialogOnClickListener implements BLAlert.DialogOnClickListener {
    /**
     * positiveButton点击
     */
    @Override
    public void onPositiveClick() {

    }

    /**
     * negativeButton点击
     */
    @Override
    public void onNegativeClick() {

    }
}
