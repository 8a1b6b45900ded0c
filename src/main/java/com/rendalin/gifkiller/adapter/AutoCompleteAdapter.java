/*
 * Shows keyword suggestions in a RecyclerView as one text row per string, with a background chosen
 * from the theme and an optional click callback. The constructor picks the row color once from the
 * activity's theme. setKeywords swaps the backing list and redraws every row. onBindViewHolder
 * fills a row and attaches a listener that reports the row's current position to whichever
 * OnItemClickListener was set last.
 */
package com.rendalin.gifkiller.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rendalin.gifkiller.R;
import com.rendalin.gifkiller.act.BaseThemeAct;
import com.rendalin.gifkiller.dialog.ColorUtils;
import com.rendalin.gifkiller.callback.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteAdapter extends RecyclerView.Adapter<AutoCompleteAdapter.AutoCompleteViewHolder> {
  /**
   * Public, and replaced wholesale by setKeywords; the adapter keeps the caller's list itself, so
   * later edits to it appear only after a notify call.
   */
  public List<String> keywords = new ArrayList<>();
  private LayoutInflater inflater;
  private OnItemClickListener clickListener;
  private int cornerRadius = 0;
  private int bgColor;
  
  static class AutoCompleteViewHolder extends RecyclerView.ViewHolder {
    
    TextView titleView;
    
    AutoCompleteViewHolder(@NonNull View itemView) {
      super(itemView);
      titleView = itemView.findViewById(R.id.title);
    }
  }
  
  public AutoCompleteAdapter(BaseThemeAct context) {
    inflater = LayoutInflater.from(context);
  
    boolean isDarkTheme = context.getCurrentThemeId() == R.style.ThemeNightAbs;
    // Opaque base in the night theme, translucent black otherwise; the blended result is computed
    // once and reused for every row.
    int baseColor = isDarkTheme ? 0xFF303030 : 0x24000000;
    bgColor = ColorUtils.ColorBlender.blend(baseColor, ColorUtils.dp2px(28));
  }
  
  public void setKeywords(List<String> keywords) {
    this.keywords = keywords;
    notifyDataSetChanged();
  }
  
  @NonNull
  @Override
  public AutoCompleteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View view = inflater.inflate(R.layout.adapter_search_auto_comp_key, parent, false);
    return new AutoCompleteViewHolder(view);
  }
  
  @Override
  public void onBindViewHolder(@NonNull final AutoCompleteViewHolder holder, int position) {
    holder.itemView.setBackgroundDrawable(ColorUtils.createDrawable(bgColor, cornerRadius));
    holder.titleView.setText(keywords.get(position));
    
    // listeners:
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (clickListener != null) {
          // Read at click time rather than bind time, so the index stays correct after items move;
          // it can be RecyclerView.NO_POSITION if the row was removed before the click.
          int position = holder.getAdapterPosition();
          // getItemId is not overridden here, so RecyclerView's default NO_ID is passed as the id.
          clickListener.onItemClick(v, position, AutoCompleteAdapter.this.getItemId(position));
        }
      }
    });
  }
  
  @Override
  public int getItemCount() {
    return keywords.size();
  }
  
  public String getKeyword(int position) {
    return keywords.get(position);
  }
  
  public void setClickListener(OnItemClickListener listener) {
    clickListener = listener;
  }
}
