/*
 * Fills a list of sticker packs with one thumbnail per row, each loaded through the shared
 * ImageManager with memory caching and a progress bar. Rows are inflated once and reused through a
 * ViewHolder kept in the view's tag. getView reads packs directly from the list passed to the
 * constructor, the same list ArrayAdapter holds.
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
import com.alvovan.lib.server.entities.StickerPack;

import java.util.ArrayList;

/** Custome adpter for loading the sticker packs list */
public class StickerPackListAdapter extends ArrayAdapter<StickerPack> {

    private Context mContext;
    private ArrayList<StickerPack> mStickerPackList;

    /** View holder for the views we need access to */
    static class ViewHolder {
        public ImageView imageView;
        public ProgressBar progressBar;
    }

    public StickerPackListAdapter(Context context, int resource, ArrayList<StickerPack> objects) {
        super(context, resource, objects);
        mContext = context;
        mStickerPackList = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            rowView = inflater.inflate(R.layout.sticker_pack_item_layout, null);
            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView) rowView.findViewById(R.id.stickerPackImageView);
            viewHolder.progressBar = (ProgressBar) rowView
                    .findViewById(R.id.stickerListItemProgressBar);
            rowView.setTag(viewHolder);
        }

        // fill data
        ViewHolder holder = (ViewHolder) rowView.getTag();
        // Position indexes the constructor's list directly, so it must be below that list's size.
        StickerPack stickerPack = mStickerPackList.get(position);
        // A null entry is skipped: no load starts, and the row keeps whatever image it already
        // had.
        if (stickerPack != null) {
            ImageManager.getInstance().loadImageWithMemoryCacheAndProgressbar(
                    stickerPack.getThumbnail(), holder.imageView, holder.progressBar);
        }
        return rowView;
    }

}
