/*
 * Fills a grid with sticker thumbnails and gives each cell a progress bar alongside its image,
 * which loads through the shared ImageManager. A ViewHolder with the image and progress bar is
 * stored as the view's tag on inflation, so reused cells skip findViewById. getView reads items
 * straight from the list passed to the constructor, which is also ArrayAdapter's backing list.
 */
package com.alvovan.lib.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.alvovan.lib.R;
import com.alvovan.lib.managers.ImageManager;
import com.alvovan.lib.server.entities.Sticker;

import java.util.ArrayList;

/** Custome adpter for loading the stickers to grid view */
public class StickerPackGridAdapter extends ArrayAdapter<Sticker> {

    private Context mContext;
    private ArrayList<Sticker> mStickerList;

    /** View holder for the views we need access to */
    static class ViewHolder {
        public ImageView imageView;
        public ProgressBar progressBar;
    }

    public StickerPackGridAdapter(Context context, int resource, ArrayList<Sticker> objects) {
        super(context, resource, objects);
        mContext = context;
        mStickerList = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            rowView = inflater.inflate(R.layout.sticker_pack_grid_item_layout, null);
            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView) rowView.findViewById(R.id.stickerGridItemImageView);
            viewHolder.progressBar = (ProgressBar) rowView
                    .findViewById(R.id.stickerPackageItemProgressBar);
            rowView.setTag(viewHolder);
        }

        // fill data
        ViewHolder holder = (ViewHolder) rowView.getTag();

        // Runs on every bind, so a recycled cell is given the thumbnail for its new position; the
        // loader also receives the cell's progress bar.
        ImageManager.getInstance().loadImageWithProgressbar(mStickerList.get(position).getThumbnail(),
                holder.imageView, holder.progressBar);

        return rowView;
    }

}
