/*
 * Shows one row per search term, with the term as title and a GIF preview, and opens SearchAct
 * with that term when a row is tapped. Items live in a sorted map keyed by term and are copied
 * into a list that RecyclerView reads; addItem and setItems both rebuild that list under a lock
 * and then notify. Binding names a cache file after the image URL, loads it from disk when
 * present, and otherwise downloads it with Glide, copies it into the cache and shows it if the row
 * still belongs to the same item. A tap records the row position and item for callers to read
 * back.
 */
package com.rendalin.gifkiller.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.rendalin.gifkiller.R;
import com.rendalin.gifkiller.act.SearchAct;
import com.rendalin.gifkiller.dialog.CommonUtils;
import com.rendalin.gifkiller.dialog.GlideOptions;
import com.rendalin.gifkiller.callback.VisibilityListener;
import com.rendalin.gifkiller.tenor.model.MediaUrls;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class SearchGifAdapter extends RecyclerView.Adapter implements VisibilityListener {

    /**
     * Keyed by search term, so duplicates collapse and items follow the keys' string order.
     */
    private Map<String, MediaUrls> itemMap = new TreeMap<>();
    /**
     * The list RecyclerView reads; rebuilt from itemMap after each change so positions follow the
     * map's order.
     */
    private List<MediaUrls> items = new ArrayList<>();
    /**
     * Guards itemMap and items together; notifyDataSetChanged is called while it is held.
     */
    private ReentrantLock lock = new ReentrantLock();
    /**
     * Stays -1 until a row is tapped.
     */
    private AtomicInteger clickedPosition = new AtomicInteger(-1);
    /**
     * Null until a row is tapped.
     */
    private MediaUrls selectedItem;

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder only creates SearchGifViewHolder.
        bindViewHolder((SearchGifViewHolder)holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }
    /**
     * 保持排序
     */
    public void addItem(MediaUrls e) {
        // A search term already present is ignored. Each new item rebuilds the whole list, so n
        // additions copy O(n²) entries.
        lock.lock();
        if (!itemMap.containsKey(e.getSearchTerm())) {
            itemMap.put(e.getSearchTerm(), e);
            items.clear();
            for (Map.Entry<String, MediaUrls> item : itemMap.entrySet()) {
                items.add(item.getValue());
            }
            notifyDataSetChanged();
        }
        lock.unlock();
    }

    /**
     * The caller's map becomes itemMap without copying, so later addItem calls write into it, and
     * rows follow that map's iteration order.
     */
    public void setItems(Map<String, MediaUrls> map) {
        lock.lock();
        itemMap = map;
        items.clear();
        for (Map.Entry<String, MediaUrls> item : itemMap.entrySet()) {
            items.add(item.getValue());
        }
        notifyDataSetChanged();
        lock.unlock();
    }

    @NonNull
    public SearchGifViewHolder inflateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_regular_normal_gif, parent, false);
        return new SearchGifViewHolder(view);
    }

    public void bindViewHolder(@NonNull final SearchGifViewHolder holder, final int position) {
        // position must lie within items, which getItemCount reports to RecyclerView.
        final MediaUrls item = items.get(position);
        holder.titleView.setText(item.getSearchTerm());

        // The cache name is md5Hex of the image URL plus ".gif". GIF_DIR is joined directly, so it
        // must end with a separator.
        final String fileName = CommonUtils.md5Hex(item.getImage()) + ".gif";
        final File cacheFile = new File(CommonUtils.GIF_DIR + fileName);
        // Tagging the view with this item's file name before any async work lets the download
        // callback tell whether the view was rebound.
        holder.imageView.setTag(R.id.glide_tag_id, fileName);
        // A zero-length file counts as not cached and is downloaded again.
        if (cacheFile.exists() && cacheFile.length() > 0) {
            if (holder.imageView.getTag(R.id.glide_tag_id) == fileName) {
                Glide.with(holder.imageView.getContext()).asGif()
                        .apply(GlideOptions.DEFAULT_OPTIONS).load(cacheFile).into(holder.imageView);
            } else {
                Glide.with(holder.imageView.getContext()).clear(holder.imageView);
            }
        } else {
            // Until the download is ready, the row does not show the previous item's image.
            Glide.with(holder.imageView.getContext()).clear(holder.imageView);
            // preload fetches the file without a view target; the listener does both the cache
            // copy and the display.
            Glide.with(holder.imageView.getContext()).download(item.getImage())
                    .listener(new RequestListener<File>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException glideException, Object model, Target<File> target, boolean isFirstResource) {
                            // Returning false lets Glide do its default failure handling; the row
                            // stays blank.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                            try {
                                // If the copy fails it is only logged, and the GIF is still shown
                                // from Glide's own file.
                                CommonUtils.copyFile(resource, cacheFile);
                            } catch (IOException e) {
                                e.printStackTrace();
                                Log.e("TAG", "rename download gif to locale file failed:: resourceName = " + resource.getName());
                            }
                            // A view bound to another item since then is left as that bind set it.
                            if (fileName.equals(holder.imageView.getTag(R.id.glide_tag_id))) {
                                Glide.with(holder.imageView.getContext()).asGif()
                                        .apply(GlideOptions.DEFAULT_OPTIONS).load(resource).into(holder.imageView);
                            }
                            // false lets Glide finish its normal handling of the ready file.
                            return false;
                        }
                    }).preload();
        }

        // Set on every bind, so the listener always captures the item bound last.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an Activity context can call overridePendingTransition, so taps from any
                // other context do nothing.
                if (holder.imageView.getContext() != null && (holder.imageView.getContext() instanceof Activity)) {
                    Intent intent = new Intent(holder.imageView.getContext(), SearchAct.class);
                    intent.putExtra("searchKey", item.getSearchTerm());
                    holder.imageView.getContext().startActivity(intent);
                    ((Activity)holder.imageView.getContext()).overridePendingTransition(R.anim.slide_in_right, R.anim.tran_stay);
                    // getAdapterPosition returns RecyclerView.NO_POSITION (-1) when the row is
                    // being removed or laid out.
                    clickedPosition.set(holder.getAdapterPosition());
                    selectedItem = item;
                }
            }
        });


    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onShow() {

    }

    @Override
    public void onHide() {

    }

    /**
     * Returns the live counter, so callers can read or reset it directly.
     */
    public AtomicInteger getClickedPosition() {
        return clickedPosition;
    }

    public MediaUrls getSelectedItem() {
        return selectedItem;
    }

    public static class SearchGifViewHolder extends RecyclerView.ViewHolder {

        public final ImageView imageView;
        public final TextView titleView;

        public SearchGifViewHolder(@NonNull View view) {
            super(view);
            // Both views come from the item_regular_normal_gif layout inflated in
            // inflateViewHolder.
            this.titleView = view.findViewById(R.id.title);
            this.imageView = view.findViewById(R.id.img);
        }
    }
}
