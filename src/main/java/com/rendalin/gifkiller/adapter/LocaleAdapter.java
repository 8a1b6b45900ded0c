/*
 * Lists selectable app languages with name and flag, marks the one stored in settings, and
 * switches to a tapped language. Each bind reads CUR_LOCALE_INFO_VAL, falling back to English's
 * id. Tapping a row for another language writes the new id, rebinds all rows so the check mark
 * moves, and broadcasts a locale-change intent for receivers elsewhere.
 */
package com.rendalin.gifkiller.adapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendalin.gifkiller.AppMain;
import com.rendalin.gifkiller.R;
import com.rendalin.gifkiller.tenor.TenorApi.Language;

import java.util.ArrayList;
import java.util.List;

public class LocaleAdapter extends RecyclerView.Adapter<LocaleAdapter.LocaleViewHolder> {

  private List<Language> locales = new ArrayList<>();

  public void setLocales(List<Language> locales) {
    this.locales = locales;
    notifyDataSetChanged();
  }

  @NonNull
  @Override
  public LocaleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_locale, parent, false);
    return new LocaleViewHolder(view);
  }

  @Override
  @SuppressLint("ClickableViewAccessibility")
  public void onBindViewHolder(@NonNull final LocaleViewHolder holder, int position) {

    final Language language = locales.get(position);
    // For a language with englishName "German" and nativeName "Deutsch" the row reads "German -
    // Deutsch".
    holder.titleView.setText(language.englishName + " - " + language.nativeName);
    holder.iconView.setImageResource(language.flagResId);

    final int currentLocale = AppMain.getInstance().getSettings().get("CUR_LOCALE_INFO_VAL", Language.English.id);
    if (currentLocale == language.id) {
      holder.checkBox.setVisibility(View.VISIBLE);
      holder.checkBox.setChecked(true);
    }
    else holder.checkBox.setVisibility(View.INVISIBLE);
    // Consuming every touch stops the check box from toggling itself, so the selection changes
    // only through the row click below.
    holder.checkBox.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return true;
      }
    });
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // currentLocale is the value read at bind time, so tapping the row that is already
        // selected does nothing.
        if (currentLocale != language.id) {
          AppMain.getInstance().getSettings().put("CUR_LOCALE_INFO_VAL", language.id);
          // Rebinds every row so the old row hides its check box and the new row shows it.
          notifyDataSetChanged();
          Intent intent = new Intent("LocaleChangedReceiver.ON_LOCALE_CHANGE");
          // the broadcast carries the locale that was active before the change
          intent.putExtra("localeVal", currentLocale);
          holder.itemView.getContext().sendBroadcast(intent);
        }
      }
    });
  }

  @Override
  public int getItemCount() {
    return locales.size();
  }

  public static class LocaleViewHolder extends RecyclerView.ViewHolder {
    public final TextView titleView;
    public final ImageView iconView;
    public final CheckBox checkBox;

    public LocaleViewHolder(@NonNull View itemView) {
      super(itemView);
      titleView = itemView.findViewById(R.id.title);
      iconView = itemView.findViewById(R.id.img);
      checkBox = itemView.findViewById(R.id.check);
    }
  }
}
