package cn.com.fennetec.smartplus.activity.account.fragment;

import cn.com.fennetec.smartplus.fragment.BaseFragment;

/**
 * Base of the pages shown inside AccountMainActivity (sign in and the like).
 */
public abstract class AccountBaseFragemt extends BaseFragment {
}
