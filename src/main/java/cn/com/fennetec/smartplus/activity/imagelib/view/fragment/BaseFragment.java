/*
 * Base for image-library pages: holds a fixed default page index, -1 when none, and the content
 * fragment currently shown.
 */
package cn.com.fennetec.smartplus.activity.imagelib.view.fragment;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
    private int defaultPage = -1;
    public volatile ContentFragment mCurrentFragment;

    public int getDefaultPage() {
        return defaultPage;
    }

    public void setDefaultPage(int defaultPage) {
        this.defaultPage = defaultPage;
    }
}
