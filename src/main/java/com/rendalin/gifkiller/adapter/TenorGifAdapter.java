/*
 * Shows a grid of GIF bundles in which every row has a filled favorite icon; tapping it removes
 * the favorite from the DBManager, drops the row and broadcasts the unfavorite with the id.
 * Bundles are kept in a map keyed by id and in the list RecyclerView reads, and every change
 * updates both under a lock. Removal by id also rebinds the rows on either side. Binding uses the
 * same cache-or-download path as the other grids, naming the cached file after the first item's
 * URL, and a tap on a row opens GifViewAct and records its position and bundle.
 */
package com.rendalin.gifkiller.adapter;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.rendalin.gifkiller.AppMain;
import com.rendalin.gifkiller.R;
import com.rendalin.gifkiller.act.GifViewAct;
import com.rendalin.gifkiller.dialog.CommonUtils;
import com.rendalin.gifkiller.dialog.GlideOptions;
import com.rendalin.gifkiller.dialog.ShareHelper;
import com.rendalin.gifkiller.callback.VisibilityListener;
import com.rendalin.gifkiller.db.DBManager;
import com.rendalin.gifkiller.tenor.model.GifBundle;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Grid of bundles keyed by GIF id. Each row offers unfavorite and share.
 */
public class TenorGifAdapter extends RecyclerView.Adapter implements VisibilityListener {

    /**
     * Keyed by getId(), so duplicate ids are dropped and addItem keeps items in the keys'
     * string order.
     */
    private Map<String, GifBundle> itemMap = new TreeMap<>();
    /**
     * The list RecyclerView reads; it must hold the same bundles as itemMap for the removals to
     * find their rows.
     */
    private List<GifBundle> items = new ArrayList<>();
    /**
     * Guards itemMap and items together, and the notify calls run while it is held.
     */
    private ReentrantLock lock = new ReentrantLock();
    /**
     * Taken from AppMain in the constructor, so it is null if the adapter is built before
     * AppMain.onCreate.
     */
    private DBManager favoriteStore;
    /**
     * Stays -1 until a row is tapped.
     */
    private AtomicInteger clickedPosition = new AtomicInteger(-1);
    /**
     * Null until a row is tapped.
     */
    private GifBundle selectedItem;

    public TenorGifAdapter() {
        this.favoriteStore = AppMain.getInstance().getFavoriteStore();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        bindViewHolder((TenorGifViewHolder)holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }
    /**
     * 保持排序
     */
    public void addItem(GifBundle e) {
        lock.lock();
        // An id already present is ignored. Otherwise the list is rebuilt from the sorted map,
        // which discards any order set by setItems.
        if (!itemMap.containsKey(e.getId())) {
            itemMap.put(e.getId(), e);
            items.clear();
            for (Map.Entry<String, GifBundle> item : itemMap.entrySet()) {
                items.add(item.getValue());
            }
            notifyDataSetChanged();
        }
        lock.unlock();
    }

    public void setItems(List<GifBundle> list) {
        lock.lock();
        // The caller's list is adopted, not copied, so later removals change it too. With
        // duplicate ids the map keeps the last one while the list keeps both.
        items = list;
        itemMap.clear();
        for (GifBundle item : items) {
            itemMap.put(item.getId(), item);
        }
        notifyDataSetChanged();
        lock.unlock();
    }

    // 注意list item map的同步
    public void removeItemById(String tid) {
        // An id not in itemMap changes nothing and sends no notification.
        lock.lock();
        if (itemMap.containsKey(tid)) {
            itemMap.remove(tid);

            GifBundle toBeRemoved = null;
            // Linear scan; the first bundle whose id equals tid is the one removed.
            for (GifBundle item : items) {
                if (item.getId().compareTo(tid) == 0) {
                    toBeRemoved = item;
                    break;
                }
            }
            if (toBeRemoved != null) {
                int position = items.indexOf(toBeRemoved);
                // The list shrinks before notifyItemRemoved, so the count RecyclerView reads
                // matches the notice.
                items.remove(toBeRemoved);
                notifyItemRemoved(position);
                // The previous neighbour is rebound too; removing index 0 leaves no row before it.
                if (position - 1 >= 0) {
                    notifyItemChanged(position - 1);
                }

                // After the removal the next neighbour sits at position itself; removing index 2
                // of 5 leaves 4 rows, and the old index 3 is now index 2.
                if (position < getItemCount()) {
                    notifyItemChanged(position);
                }
            }
        }
        lock.unlock();
    }

    public void removeItem(@NonNull GifBundle e) {
        lock.lock();
        // Unlike removeItemById, only the removed row is notified and its neighbours are not
        // rebound.
        if (itemMap.containsKey(e.getId())) {
            itemMap.remove(e.getId());
            // items.indexOf matches with GifBundle.equals, while the map matches by id.
            int position = items.indexOf(e);
            // List.remove(Object) drops the first element equal to e.
            items.remove(e);
            notifyItemRemoved(position);
        }
        lock.unlock();
    }

    @NonNull
    public TenorGifViewHolder inflateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_tenor_gif, parent, false);
        return new TenorGifViewHolder(view);
    }

    public void bindViewHolder(@NonNull final TenorGifViewHolder holder, final int position) {
        // position must lie within items, which getItemCount reports to RecyclerView.
        final GifBundle item = items.get(position);

        // The cache name depends only on the first item's URL, so bundles sharing that URL share
        // one cache file.
        final String fileName = CommonUtils.md5Hex(item.firstItem().getUrl()) + ".gif";
        final File cacheFile = new File(CommonUtils.GIF_DIR + fileName);
        // Tagging the view with this file name before any async work lets the download callback
        // tell whether the row was rebound.
        holder.imageView.setTag(R.id.glide_tag_id, fileName);
        // A zero-length file counts as not cached and is downloaded again.
        if (cacheFile.exists() && cacheFile.length() > 0) {
            if (holder.imageView.getTag(R.id.glide_tag_id) == fileName) {
                holder.favButton.setVisibility(View.VISIBLE);
                holder.shareButton.setVisibility(View.VISIBLE);
                Glide.with(holder.imageView.getContext()).asGif()
                        .apply(GlideOptions.DEFAULT_OPTIONS).load(cacheFile).into(holder.imageView);
            } else {
                holder.favButton.setVisibility(View.INVISIBLE);
                holder.shareButton.setVisibility(View.INVISIBLE);
                Glide.with(holder.imageView.getContext()).clear(holder.imageView);
            }
        } else {
            // Until the download is ready, the row shows neither the previous item's image nor its
            // buttons.
            holder.favButton.setVisibility(View.INVISIBLE);
            holder.shareButton.setVisibility(View.INVISIBLE);
            Glide.with(holder.imageView.getContext()).clear(holder.imageView);
            // preload fetches the file without a view target; the listener does the cache copy and
            // the display.
            Glide.with(holder.imageView.getContext()).download(item.firstItem().getUrl())
                    .listener(new RequestListener<File>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException glideException, Object model, Target<File> target, boolean isFirstResource) {
                            // Returning false lets Glide do its default failure handling; the row
                            // stays blank with hidden buttons.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                            // Stays true only when cacheFile now holds a full copy of the
                            // download.
                            boolean copied = true;
                            try {
                                CommonUtils.copyFile(resource, cacheFile);
                            } catch (IOException e) {
                                e.printStackTrace();
                                Log.e("TAG", "rename download gif to locale file failed:: resourceName = " + resource.getName());
                                // A partial copy would count as cached, and share would send it.
                                cacheFile.delete();
                                copied = false;
                            }
                            // A row bound to another item since then is left as that bind set it.
                            if (fileName.equals(holder.imageView.getTag(R.id.glide_tag_id))) {
                                holder.favButton.setVisibility(View.VISIBLE);
                                // The favorite button shows even after a failed copy, while share
                                // stays hidden because no cached file exists.
                                holder.shareButton.setVisibility(copied ? View.VISIBLE : View.INVISIBLE);
                                Glide.with(holder.imageView.getContext()).asGif()
                                        .apply(GlideOptions.DEFAULT_OPTIONS).load(resource).into(holder.imageView);
                            }
                            return false;
                        }
                    }).preload();
        }

        // The icon is always the filled one, and a tap always unfavorites; this adapter has no
        // path that adds a favorite.
        holder.favButton.setImageResource(R.drawable.ic_fav);
        holder.favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store is updated before the row leaves the list.
                favoriteStore.removeFavorite(item.getId());
                // Removes the bound bundle, found through equals, rather than the holder's
                // position.
                removeItem(item);
                if (holder.imageView.getContext() != null) {
                    // The same action string the favorites-toggle grid sends on unfavorite, with
                    // the id under "tid".
                    Intent intent = new Intent("TenorGifFavChangedReceiver.ON_TENOR_FIF_UNFAV");
                    intent.putExtra("tid", item.getId());
                    holder.imageView.getContext().sendBroadcast(intent);
                }
            }
        });
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.imageView.getContext() != null) {
                    // The path is rebuilt from fileName and matches cacheFile; the button is only
                    // visible once that file was copied.
                    ShareHelper.shareFile(holder.imageView.getContext(),
                            new File(CommonUtils.GIF_DIR + fileName));
                }
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.imageView.getContext() != null && (holder.imageView.getContext() instanceof Activity)) {
                    Intent intent = new Intent(holder.imageView.getContext(), GifViewAct.class);
                    intent.putExtra("tid", item.getId());
                    // On API 21 and up the image view is shared into GifViewAct under the
                    // transition name "img"; older versions start without it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ActivityOptions options = ActivityOptions
                                .makeSceneTransitionAnimation((Activity)holder.imageView.getContext(),
                                        holder.imageView, "img");
                        holder.imageView.getContext().startActivity(intent, options.toBundle());
                    } else {
                        holder.imageView.getContext().startActivity(intent);
                    }
                    // getAdapterPosition is -1 when the row is being removed; selectedItem still
                    // gets the bound bundle.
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

    public AtomicInteger getClickedPosition() {
        // Returns the live counter, so callers can read or reset it directly.
        return clickedPosition;
    }

    public GifBundle getSelectedItem() {
        return selectedItem;
    }

    public static class TenorGifViewHolder extends RecyclerView.ViewHolder {

        public final ImageView imageView;
        public final ImageView favButton;
        public final ImageView shareButton;
        public TenorGifViewHolder(@NonNull View view) {
            super(view);
            // All three views come from the item_tenor_gif layout inflated in inflateViewHolder.
            this.imageView = view.findViewById(R.id.img);
            this.favButton = view.findViewById(R.id.fav);
            this.shareButton = view.findViewById(R.id.share);
        }
    }
}
