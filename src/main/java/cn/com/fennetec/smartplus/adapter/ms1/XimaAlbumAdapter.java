/*
 * Lists album entries, with each row showing a cover image from getCover_url_small, the title and
 * the tags. The entries are kept by the ArrayAdapter superclass, so getItem(position) reads from
 * the list passed in. Covers load through BLImageLoaderUtils. When a load completes, the bitmap is
 * redrawn as a circle by BLBitmapUtils.toImageCircle before it is set on the ImageView.
 */
package cn.com.fennetec.smartplus.adapter.ms1;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLBitmapUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.http.data.MS1XiMaAlbumsResult;

import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

public class XimaAlbumAdapter extends ArrayAdapter<MS1XiMaAlbumsResult.XiMaAlbumInfo> {

    private LayoutInflater mInflater;

    private BLImageLoaderUtils mBitmapUtils;

    public XimaAlbumAdapter(Context context, List<MS1XiMaAlbumsResult.XiMaAlbumInfo> objects) {
        // The resource and text view ids are 0 because getView is overridden and inflates its own
        // layout, so the superclass never reads them.
        super(context, 0, 0, objects);
        mBitmapUtils = BLImageLoaderUtils.getInstence(context);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.ms1_xima_album_item_layout, null);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.album_icon);
            viewHolder.name = (TextView) convertView.findViewById(R.id.album_name);
            viewHolder.tags = (TextView) convertView.findViewById(R.id.album_tags);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The listener replaces the image the loader set with a circular copy. The cast assumes
        // the view handed back is the row's icon ImageView.
        mBitmapUtils.displayImage(
                getItem(position).getCover_url_small(),
                viewHolder.icon,
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        ((ImageView) view).setImageBitmap(
                                BLBitmapUtils.toImageCircle(loadedImage));
                    }
                });
        // Title and tags are set on every bind, so a recycled row never keeps the previous album's
        // text.
        viewHolder.name.setText(getItem(position).getTitle());
        viewHolder.tags.setText(getItem(position).getTags());

        return convertView;
    }

    class ViewHolder {

        ImageView icon;

        TextView name;

        TextView tags;
    }

}
