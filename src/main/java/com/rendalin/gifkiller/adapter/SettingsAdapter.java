/*
 * Feeds a ListView of settings rows of two kinds: plain rows with a title, a subtitle and an
 * optional arrow, and rows with a title and a check box. getItemViewType maps NormalItem to type 0
 * and every other item to type 1, and getViewTypeCount declares both. ListView then hands getView
 * only a recycled view of the same kind, so the cast of the tag matches. Each item carries its
 * value as an Object: a String for plain rows and a Boolean for check rows, which getView casts
 * back when binding.
 */
package com.rendalin.gifkiller.adapter;

import android.annotation.SuppressLint;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rendalin.gifkiller.R;
import com.rendalin.gifkiller.act.BaseThemeAct;
import com.rendalin.gifkiller.dialog.ColorUtils;

import java.util.ArrayList;
import java.util.List;

public class SettingsAdapter extends BaseAdapter {

  /**
   * Held by reference; getItems returns this same list, so edits made through it show only after
   * notifyDataSetChanged.
   */
  private List<SettingsItem> items = new ArrayList<>();
  private int cornerRadius = 0;
  private LayoutInflater inflater;
  private int bgColor;

  public SettingsAdapter(BaseThemeAct context) {
    inflater = LayoutInflater.from(context);
    
    boolean isDarkTheme = context.getCurrentThemeId() == R.style.ThemeNightAbs;
    int baseColor = isDarkTheme ? 0xFF303030 : 0x24000000;
    bgColor = ColorUtils.ColorBlender.blend(baseColor, ColorUtils.dp2px(28));
  }

  public void setItems(List<SettingsItem> items) {
    this.items = items;
    notifyDataSetChanged();
  }

  public List<SettingsItem> getItems() {
    return items;
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public SettingsItem getItem(int position) {
    return getItemAt(position);
  }

  public SettingsItem getItemAt(int position) {
    return items.get(position);
  }

  @Override
  public int getItemViewType(int position) {
    // Any SettingsItem that is not a NormalItem is drawn as a check row, so its value must be a
    // Boolean or the cast in getView fails.
    return (getItemAt(position) instanceof NormalItem) ? 0 : 1;
  }

  @Override
  public int getViewTypeCount() {
    return 2;
  }

  @Override
  public long getItemId(int position) {
    // Positions double as ids, so an id names a row slot rather than a particular item across
    // setItems calls.
    return position;
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    NormalViewHolder normalViewHolder = null;
    CheckViewHolder checkViewHolder = null;
    int viewType = getItemViewType(position);
    SettingsItem item = getItemAt(position);
    if (convertView == null) {
      if (viewType == 0) {
        convertView = inflater.inflate(R.layout.adapter_settings_normal, parent, false);
        normalViewHolder = new NormalViewHolder();
        normalViewHolder.title = (TextView) convertView.findViewById(R.id.title);
        normalViewHolder.subtitle = (TextView) convertView.findViewById(R.id.subView);
        normalViewHolder.arrow = convertView.findViewById(R.id.jump);
        convertView.setTag(normalViewHolder);
      } else {
        convertView = inflater.inflate(R.layout.adapter_settings_check, parent, false);
        checkViewHolder = new CheckViewHolder();
        checkViewHolder.title = (TextView) convertView.findViewById(R.id.title);
        checkViewHolder.checkBox = (AppCompatCheckBox) convertView.findViewById(R.id.subView);
        convertView.setTag(checkViewHolder);
      }
      // Set only on a newly inflated view; a recycled view already carries this background.
      convertView.setBackgroundDrawable(ColorUtils.createDrawable(bgColor, cornerRadius));
    } else {
      if (viewType == 0) normalViewHolder = (NormalViewHolder) convertView.getTag();
      else checkViewHolder = (CheckViewHolder) convertView.getTag();
    }
    if (viewType == 0) {
      normalViewHolder.title.setText(item.title);
      normalViewHolder.subtitle.setText(((String) item.value));
      normalViewHolder.arrow.setVisibility(item.hasArrow ? View.VISIBLE : View.GONE);
    } else {
      checkViewHolder.title.setText(item.title);
      checkViewHolder.checkBox.setChecked(((Boolean) item.value));
      // Not clickable, so a tap goes to the row instead of flipping the box, which only mirrors
      // item.value.
      checkViewHolder.checkBox.setClickable(false);
    }
    return convertView;
  }

  public abstract static class SettingsItem {
    public String title;
    public Object value;
    /**
     * Only NormalItem sets it; CheckItem leaves it false, and getView reads it only for plain
     * rows.
     */
    public boolean hasArrow;
  }

  public static class NormalItem extends SettingsItem {
    public NormalItem(String title, String subTitle, boolean hasArrow) {
      this.title = title;
      this.value = subTitle;
      this.hasArrow = hasArrow;
    }
  }

  public static class CheckItem extends SettingsItem {
    public CheckItem(String title, boolean check) {
      this.title = title;
      this.value = check;
    }
  }

  class NormalViewHolder {
    TextView title;
    TextView subtitle;
    View arrow;
  }

  class CheckViewHolder {
    TextView title;
    AppCompatCheckBox checkBox;
  }
}
