/*
 * Shows a grid of GIF bundles, each row with a favorite toggle, a share button and a tap that
 * opens GifViewAct for that id. Rows keep the order in which addItem appends them, with a set of
 * ids to skip duplicates, and all list changes run under a lock. Binding names a cache file after
 * the first item's URL, loads it when it is on disk and otherwise downloads it, copies it into the
 * cache and then shows the image and buttons. The favorite icon is read from the DBManager on each
 * bind; tapping it flips the stored state, rebinds the row and broadcasts the change with the id.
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
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class TenorFavGifAdapter extends RecyclerView.Adapter implements VisibilityListener {

    /**
     * Taken from AppMain in the constructor; if the adapter is built before AppMain.onCreate, it
     * stays null and the isFavorite call in bindViewHolder throws.
     */
    private DBManager favoriteStore;
    private List<GifBundle> items = new ArrayList<>();
    /**
     * Only guards against duplicate ids; the order lives in items.
     */
    private Set<String> itemIds = new TreeSet<>();
    private ReentrantLock lock = new ReentrantLock();
    /**
     * Stays -1 until a row is tapped.
     */
    private AtomicInteger clickedPosition = new AtomicInteger(-1);

    public TenorFavGifAdapter() {
        this.favoriteStore = AppMain.getInstance().getFavoriteStore();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        bindViewHolder((FavGifViewHolder)holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public void addItem(GifBundle e) {
        lock.lock();
        // An id already present is ignored, and new items are appended at the end.
        if (!itemIds.contains(e.getId())) {
            itemIds.add(e.getId());
            items.add(e);
            notifyDataSetChanged();
        }
        lock.unlock();
    }

    /**
     * The caller's list is adopted, not copied, so later addItem calls append to it; duplicate ids
     * in the list are all kept as rows.
     */
    public void setItems(List<GifBundle> list) {
        lock.lock();
        items = list;
        itemIds.clear();
        for (GifBundle item : items) {
            itemIds.add(item.getId());
        }
        notifyDataSetChanged();
        lock.unlock();
    }

    public void refreshItemById(String tid) {
        lock.lock();
        // Looks up the matching row's position and passes it to notifyItemChanged; the item stays in items and
        // itemIds.
        if (itemIds.contains(tid)) {
            GifBundle toBeRemoved = null;
            for (GifBundle item : items) {
                // compareTo returning 0 means the two id strings are equal; the first match wins.
                if (item.getId().compareTo(tid) == 0) {
                    toBeRemoved = item;
                    break;
                }
            }
            if (toBeRemoved != null) {
                // indexOf finds the first element equal to the match under GifBundle.equals.
                int position = items.indexOf(toBeRemoved);
                notifyItemChanged(position);
            }
        }
        lock.unlock();
    }

    @NonNull
    public FavGifViewHolder inflateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_tenor_gif, parent, false);
        return new FavGifViewHolder(view);
    }

    public void bindViewHolder(@NonNull final FavGifViewHolder holder, final int position) {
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
                // Both buttons show only once the GIF is on disk, because share sends the cached
                // file.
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
                            // false lets Glide finish its normal handling of the ready file.
                            return false;
                        }
                    }).preload();
        }
        // Read once per bind and captured by the click listener, so a tap acts on the state seen
        // when the row was bound.
        boolean isFav = favoriteStore.isFavorite(item.getId());
        if (isFav) {
            holder.favButton.setImageResource(R.drawable.ic_fav);
        } else {
            holder.favButton.setImageResource(R.drawable.ic_fav_border);
        }
        holder.favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String action = null;
                // A filled icon means favorited, so a tap removes; an empty one adds.
                if (isFav) {
                    favoriteStore.removeFavorite(item.getId());
                    action = "TenorGifFavChangedReceiver.ON_TENOR_FIF_UNFAV";
                } else {
                    favoriteStore.addFavorite(item.getId());
                    action = "TenorGifFavChangedReceiver.ON_TENOR_FIF_FAV";
                }
                // Rebinding this row reads the store again, so the icon and the captured isFav
                // pick up the new state.
                notifyItemChanged(holder.getAdapterPosition());
                if (holder.imageView.getContext() != null) {
                    // The action is the literal string shown, so a receiver must register for
                    // exactly that text.
                    Intent intent = new Intent(action);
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
                // The cast to Activity for the scene transition needs an Activity context; taps
                // from any other context do nothing.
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
                    // Recorded after the start; getAdapterPosition is -1 when the row is being
                    // removed.
                    clickedPosition.set(holder.getAdapterPosition());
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

    public static class FavGifViewHolder extends RecyclerView.ViewHolder {

        public final ImageView imageView;
        public final ImageView favButton;
        public final ImageView shareButton;
        public FavGifViewHolder(@NonNull View view) {
            super(view);
            // All three views come from the item_tenor_gif layout inflated in inflateViewHolder.
            this.imageView = view.findViewById(R.id.img);
            this.favButton = view.findViewById(R.id.fav);
            this.shareButton = view.findViewById(R.id.share);
        }
    }
}
