/*
 * Builds the chip views for a UIFlowLayout of keywords; each item is a (Long, String) pair, and
 * only the string is shown. applyTheme must run before any view is created, since it alone sets
 * the inflater and the fill color. createItemView then reuses or inflates a chip, gives it a
 * two-state outlined background and forwards taps to the layout's click listener.
 */
package com.rendalin.gifkiller.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rendalin.gifkiller.R;
import com.rendalin.gifkiller.act.BaseThemeAct;
import com.rendalin.gifkiller.dialog.ColorUtils;
import com.rendalin.gifkiller.widget.UIFlowLayout;

public class SearchKeyAdapter extends UIFlowLayout.Adapter<Pair<Long, String>> {
  private LayoutInflater inflater;
  private UIFlowLayout.OnItemClickListener itemClickListener;
  private int bgColor;
  /**
   * 0xFFFFFFFF is -1 as an int, which createItemView treats as "not yet read".
   */
  private int textColor = 0xFFFFFFFF;
  private int focusColor = Color.TRANSPARENT;
  
  public SearchKeyAdapter(UIFlowLayout parent) {
    super(parent);
    // Taken once from the layout at construction, so a listener set on the layout afterwards is
    // not seen here.
    itemClickListener = parent.getOnItemClickListener();
  }
  
  public SearchKeyAdapter applyTheme(BaseThemeAct context) {
    inflater = LayoutInflater.from(context);
    boolean isDarkTheme = context.getCurrentThemeId() == R.style.ThemeNightAbs;
    int baseColor = isDarkTheme ? 0xFF303030 : 0x24000000;
    bgColor = ColorUtils.ColorBlender.blend(baseColor, ColorUtils.dp2px(28));
    return this;
  }
  
  private Drawable createBackground() {
    // Builds a fresh selector for each chip, so chips share no drawable state; both states use the
    // same stroke color and differ only in fill.
    return ColorUtils.createSelector(
        ColorUtils.createStrokeDrawable(2, 14.0F, textColor, bgColor),
        ColorUtils.createStrokeDrawable(2, 14.0F, textColor, focusColor)
    );
  }
  
  @Override
  public View createItemView(UIFlowLayout parent, final int position, View convertView, ViewGroup parentView) {
    SearchKeyViewHolder holder;
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.adapter_search_key, parentView, false);
      holder = new SearchKeyViewHolder();
      holder.label = (TextView) convertView.findViewById(R.id.text1);
      convertView.setTag(holder);
    } else {
      holder = (SearchKeyViewHolder) convertView.getTag();
    }
    
    Pair<Long, String> data = getItem(position);
    holder.label.setText(data.second);
    // the text color is taken from the layout on first use
    if (textColor == -1) {
      textColor = holder.label.getCurrentTextColor();
    }
    holder.label.setBackgroundDrawable(createBackground());
    
    if (itemClickListener != null) {
      holder.label.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Uses the position captured when this view was last bound; every bind replaces the
          // listener, so a recycled view reports its new position.
          itemClickListener.onItemClick(position);
        }
      });
    }
    return convertView;
  }
  
  class SearchKeyViewHolder {
    TextView label;
  }
}
