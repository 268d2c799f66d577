/*
 * Base for image-library content pages. Three ready-made click listeners forward to onAdd, onDel
 * and onCli, passing the clicked view's tag so subclasses can tell which item was hit. With
 * ImgGirdAdapter, that tag is the Integer position for the delete icon and the URL String for an
 * image in STATUS_CLI. Subclasses also supply file and filter setup, bitmap processing, status
 * switching and refreshing.
 */
package cn.com.fennetec.smartplus.activity.imagelib.view.fragment;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.com.fennetec.smartplus.activity.imagelib.dao.bean.FileInfo;
import cn.com.fennetec.smartplus.activity.imagelib.dao.bean.FilterInfo;

public abstract class ContentFragment extends Fragment {

    public View.OnClickListener addListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // add
            onAdd();
        }
    };
    public View.OnClickListener delListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // delete
            Object obj = v.getTag();
            onDel(obj);
        }
    };
    public View.OnClickListener cliListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // click to view
            Object obj = v.getTag();
            onCli(obj);
        }
    };

    public abstract void onAdd();

    public abstract void onDel(Object obj);

    public abstract void onCli(Object obj);

    public FilterInfo filterInfo = new FilterInfo();
    public FileInfo fileInfo = new FileInfo();

    public abstract void setFileInfo();

    public abstract void setFilterInfo();

    public abstract Bitmap dealBitmap(Bitmap bitmap);

    public abstract void switchStatus();

    public abstract void onRefrush(boolean force);
}
