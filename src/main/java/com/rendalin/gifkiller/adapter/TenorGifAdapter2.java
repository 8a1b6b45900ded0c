/*
 * Shows Tenor GIF results in a RecyclerView, caching each animation on disk under a name derived
 * from its first media URL and offering favorite, share and full-screen actions. addGif, setGifs
 * and refreshGif change the list under one lock while keeping the id set in step. Binding loads
 * the cached file, or starts a Glide download that copies into the cache and fills the cell if it
 * still belongs to that file. Favorite taps update the store and broadcast, and a cell tap opens
 * GifViewAct and records the selection.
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
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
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

/**
 * knownIds mirrors the ids held in gifs so that repeats can be skipped. The lock guards both
 * collections together.
 */
public class TenorGifAdapter2 extends RecyclerView.Adapter<TenorGifAdapter2.TenorGifViewHolder> implements VisibilityListener {
  private Set<String> knownIds = new TreeSet<>();
  private List<GifBundle> gifs = new ArrayList<>();
  private ReentrantLock lock = new ReentrantLock();
  private DBManager favStore;
  /**
   * Holds -1 until a cell is opened; getSelectedPosition returns this object itself, so callers
   * see later updates and can reset it.
   */
  private AtomicInteger selectedPosition = new AtomicInteger(-1);
  /**
   * Set together with selectedPosition on a cell tap and never cleared in this class.
   */
  private GifBundle selectedGif;
  
  public static class TenorGifViewHolder extends RecyclerView.ViewHolder {
    public final ImageView image;
    public final ImageView favIcon;
    public final ImageView shareIcon;
    
    public TenorGifViewHolder(@NonNull View itemView) {
      super(itemView);
      image = itemView.findViewById(R.id.img);
      favIcon = itemView.findViewById(R.id.fav);
      shareIcon = itemView.findViewById(R.id.share);
    }
  }
  
  public TenorGifAdapter2() {
    // Favorite state is read from this store on every bind.
    favStore = AppMain.getInstance().getFavoriteStore();
  }
  
  /**
   * Adds only when the id is new; a repeat is dropped without a refresh. knownIds is a
   * TreeSet, so a null id throws.
   */
  public void addGif(GifBundle gifBundle) {
    lock.lock();
    if (!knownIds.contains(gifBundle.getId())) {
      knownIds.add(gifBundle.getId());
      gifs.add(gifBundle);
      notifyDataSetChanged();
    }
    lock.unlock();
  }
  
  /**
   * Keeps the given list itself, and later addGif calls append to it. Duplicates inside data stay
   * in gifs, even though knownIds holds each id only once.
   */
  public void setGifs(List<GifBundle> data) {
    lock.lock();
    gifs = data;
    knownIds.clear();
    for (GifBundle b : data)
      knownIds.add(b.getId());
    notifyDataSetChanged();
    lock.unlock();
  }
  
  /**
   * Nothing is removed. The first bundle with a matching id is only rebound, which rereads its
   * favorite state. Unknown ids are ignored.
   */
  public void refreshGif(String tid) {
    lock.lock();
    if (knownIds.contains(tid)) {
      GifBundle match = null;
      for (GifBundle gb : gifs) {
        if (gb.getId().compareTo(tid) == 0) {
          match = gb;
          break;
        }
      }
      if (match != null) notifyItemChanged(gifs.indexOf(match));
    }
    lock.unlock();
  }
  
  @NonNull
  @Override
  public TenorGifViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
    View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_tenor_gif, viewGroup, false);
    return new TenorGifViewHolder(view);
  }
  
  @Override
  public void onBindViewHolder(@NonNull final TenorGifViewHolder holder, int position) {
    final GifBundle gif = gifs.get(position);
    // The same first-item URL always maps to the same file name, so bundles sharing that URL share
    // one cache file.
    final String fileName = CommonUtils.md5Hex(gif.firstItem().getUrl()) + ".gif";
    final File cacheFile = new File(CommonUtils.GIF_DIR + fileName);
    
    // The tag records which cache file this holder is currently bound to; the download callback
    // checks it, because the holder may be recycled for another GIF before the download ends.
    holder.image.setTag(R.id.glide_tag_id, fileName);
    // A zero-length file counts as missing, so it is downloaded again.
    if (cacheFile.exists() && cacheFile.length() > 0) {
      String curFName = (String) holder.image.getTag(R.id.glide_tag_id);
      if (curFName == fileName) {
        holder.favIcon.setVisibility(View.VISIBLE);
        holder.shareIcon.setVisibility(View.VISIBLE);
        
        Glide.with(holder.image.getContext())
            .asGif()
            .apply(GlideOptions.GIF_OPTIONS)
            .load(cacheFile)
            .into(holder.image);
      } else {
        holder.favIcon.setVisibility(View.INVISIBLE);
        holder.shareIcon.setVisibility(View.INVISIBLE);
  
        Glide.with(holder.image.getContext()).clear(holder.image);
      }
    } else {
      // Until the download is ready, the row shows neither the previous item's image nor its icons.
      holder.favIcon.setVisibility(View.INVISIBLE);
      holder.shareIcon.setVisibility(View.INVISIBLE);
      Glide.with(holder.image.getContext()).clear(holder.image);
      // download(...).preload() fetches the file with no view target, so the cell is filled only
      // from the listener.
      Glide.with(holder.image.getContext())
          .download(gif.firstItem().getUrl())
          .listener(new RequestListener<File>() {
            @Override
            public boolean onResourceReady(File resource, Object model, Target<File> target,
                             DataSource dataSource, boolean isFirstResource) {
              // A failed copy leaves the share icon hidden, and its partial file is removed so that it
              // does not count as cached; the downloaded resource is still shown below.
              boolean copied = true;
              try {
                CommonUtils.copyFile(resource, cacheFile);
              } catch (IOException e) {
                e.printStackTrace();
                Log.e("TAG", "rename download gif to locale file failed:: resourceName = " + resource.getName());
                cacheFile.delete();
                copied = false;
              }
              String curFName = (String) holder.image.getTag(R.id.glide_tag_id);
              // Compared by content, so a rebind to the same file still matches; a holder bound to
              // another file since then is left as that bind set it.
              if (fileName.equals(curFName)) {
                holder.favIcon.setVisibility(View.VISIBLE);
                holder.shareIcon.setVisibility(copied ? View.VISIBLE : View.INVISIBLE);
  
                Glide.with(holder.image.getContext())
                    .asGif()
                    .apply(GlideOptions.GIF_OPTIONS)
                    .load(resource)
                    .into(holder.image);
              }
              // Returning false lets Glide carry on with its normal handling of the download.
              return false;
            }
            
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                           Target<File> target, boolean isFirstResource) {
              
              // A failure leaves the cell as this bind set it, with icons hidden and the image
              // cleared until the next bind.
              return false;
            }
          }).preload();
    }
    
    // Read once per bind; the favorite click handler acts on this captured value.
    final boolean isFav = favStore.isFavorite(gif.getId());
    if (isFav) {
      holder.favIcon.setImageResource(R.drawable.ic_fav);
    } else {
      holder.favIcon.setImageResource(R.drawable.ic_fav_border);
    }
    
    holder.favIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String action;
        if (isFav) {
          favStore.removeFavorite(gif.getId());
          action = "TenorGifFavChangedReceiver.ON_TENOR_FIF_UNFAV";
        } else {
          favStore.addFavorite(gif.getId());
          action = "TenorGifFavChangedReceiver.ON_TENOR_FIF_FAV";
        }
        // The rebind rereads isFavorite, so both the icon and the captured flag are flipped before
        // the next tap.
        TenorGifAdapter2.this.notifyItemChanged(holder.getAdapterPosition());
        
        if (holder.image.getContext() != null) {
          Intent intent = new Intent(action);
          intent.putExtra("tid", gif.getId());
          holder.image.getContext().sendBroadcast(intent);
        }
      }
    });
    
    holder.shareIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (holder.image.getContext() != null) {
          // Shares the cache file by name; the share icon stays hidden until that file has been
          // copied or found.
          ShareHelper.shareFile(holder.image.getContext(), new File(CommonUtils.GIF_DIR + fileName));
        }
      }
    });
    
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (holder.image.getContext() != null) {
          // The scene transition needs an Activity, so from any other context the tap opens
          // nothing.
          if (holder.image.getContext() instanceof Activity) {
            Intent intent = new Intent(holder.image.getContext(), GifViewAct.class);
            intent.putExtra("tid", gif.getId());
            // Before Lollipop, GifViewAct starts without the shared-element animation on the image
            // named "img".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
              ActivityOptions options =
                  ActivityOptions.makeSceneTransitionAnimation((Activity) holder.image.getContext(), holder.image, "img");
              holder.image.getContext().startActivity(intent, options.toBundle());
            } else
              holder.image.getContext().startActivity(intent);
            // Recorded after the launch so the caller can find this cell and bundle later through
            // getSelectedPosition and getSelectedGif.
            selectedPosition.set(holder.getAdapterPosition());
            selectedGif = gif;
          }
        }
      }
    });
  }

  public AtomicInteger getSelectedPosition() {
    return selectedPosition;
  }
  
  public GifBundle getSelectedGif() {
    return selectedGif;
  }
  
  @Override
  public int getItemCount() {
    return gifs.size();
  }
  
  @Override
  public void onShow() {
  }
  
  @Override
  public void onHide() {
  }
}
