/*
 * Builds and shows themed dialogs for a BaseThemeAct: a permission prompt, a confirm box, a
 * loading box, a tip with one action button, and a bottom sheet of grouped lists. Each show method
 * inflates a layout, colours it from ColorUtils theme colours (fixed colours under the night
 * theme), wires button or row clicks to caller callbacks and shows the dialog, all inside the
 * shared static lock. Only the permission dialog is kept in the static currentDialog field, so a
 * new one replaces the old. The other show methods return their dialog, and the caller must
 * dismiss it. FlingStopper separately stops a ListView fling by reflection.
 */
package com.rendalin.gifkiller.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rendalin.gifkiller.R;
import com.rendalin.gifkiller.act.BaseThemeAct;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class DialogHelper {
    /**
     * Every show method builds its dialog while holding this one shared monitor, so two threads
     * never construct dialogs at the same time, and currentDialog is swapped under it in
     * showPermissionDialog.
     */
    private static final Object lock = "Lock";
    /**
     * Holds only the open permission dialog, or null; the other dialog kinds are never stored
     * here.
     */
    private static Dialog currentDialog = null;

    /**
     * Shows a blocking permission prompt: touching outside and the back key cannot close it, so it
     * closes only through the setting or exit button, which call the callback and then cancel it.
     */
    public static void showPermissionDialog(final BaseThemeAct context, final ConfirmCallback callback) {
        synchronized (lock) {
            // Cancelling the previous permission dialog first keeps at most one of them on screen;
            // without it, a second call would stack a new prompt over the old one.
            if (currentDialog != null) {
                currentDialog.cancel();
                currentDialog = null;
            }
            currentDialog = new AppUtils.ThemedDialog(context, R.style.NormalDialog);
            View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_permission_access, null);
            ViewGroup.LayoutParams lp = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.WRAP_CONTENT,
                    AbsListView.LayoutParams.WRAP_CONTENT);

            // The clicks read the currentDialog field, not a local, so they cancel whichever
            // permission dialog is current when the click happens. The callback runs before the
            // cancel, and the field is cleared after it so it keeps no closed dialog.
            View.OnClickListener onClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.setting: {
                            callback.onPositive();
                            currentDialog.cancel();
                            currentDialog = null;
                            break;
                        }
                        case R.id.exit: {
                            callback.onNegative();
                            currentDialog.cancel();
                            currentDialog = null;
                            break;
                        }
                    }
                }
            };
            // Under the night theme the panel and text colours are fixed values; otherwise they
            // come from the theme palette via ColorUtils.getThemeColor.
            boolean isThemeNight = context.getCurrentThemeId() == R.style.ThemeNightAbs;
            int c1Value = isThemeNight ? 0xFF303030 : ColorUtils.getThemeColor(8);
            // temp is the overlay blended onto the panel colour and is passed as the first colour
            // of each button's selector, while c1Value is the second.
            int temp = ColorUtils.ColorBlender.blend(0x42000000, c1Value);

            int c2Value = isThemeNight ? 0xFF444444 : ColorUtils.getThemeColor(9);
            TextView setting = (TextView) (dialogView.findViewById(R.id.setting));
            TextView exit = (TextView) (dialogView.findViewById(R.id.exit));
            setting.setOnClickListener(onClick);
            exit.setOnClickListener(onClick);
            Drawable bg = ColorUtils.roundRectDrawable(0, 20.0F, 0, c1Value);
            dialogView.setBackgroundDrawable(bg);
            // A separate selector is built for each button because a single Drawable instance
            // sends its invalidation callbacks to only one view.
            bg = ColorUtils.selectorDrawable(temp, c1Value, ColorUtils.cornerRadii(4.0F));
            setting.setBackgroundDrawable(bg);
            bg = ColorUtils.selectorDrawable(temp, c1Value, ColorUtils.cornerRadii(4.0F));
            exit.setBackgroundDrawable(bg);
            setting.setTextColor(c2Value);
            exit.setTextColor(c2Value);
            currentDialog.setContentView(dialogView, lp);
            currentDialog.setCanceledOnTouchOutside(false);
            currentDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                    // Consuming the back key on ACTION_UP stops the dialog's own back handling,
                    // which runs on key up, so back never cancels the prompt. Every other key, and
                    // back's ACTION_DOWN, returns false and is handled normally.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        return true;
                    }

                    return false;
                }
            });
            currentDialog.show();
        }
    }

    /**
     * The dialog is not stored in currentDialog, and the buttons only call the callback without
     * dismissing, so the caller must dismiss the returned dialog. Touching outside cancels it
     * without calling either callback method.
     */
    public static Dialog showConfirmDialog(final BaseThemeAct context, final ConfirmCallback callback,
                                           String title, String content,
                                           String negative, String positive) {
        synchronized (lock) {
            final Dialog dlg = new AppUtils.ThemedDialog(context, R.style.NormalDialog);
            // Width is fixed at 360 dp, converted to pixels by AppUtils.dp2px, and height wraps
            // the content; the other dialogs wrap both dimensions.
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(AppUtils.dp2px(context, 360.0F), ViewGroup.LayoutParams.WRAP_CONTENT);
            View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_normal_confirm, null);
            TextView titleView, contentView, negativeView, positiveView;
            titleView = (TextView) dialogView.findViewById(R.id.title);
            contentView = (TextView) dialogView.findViewById(R.id.content);
            negativeView = (TextView) dialogView.findViewById(R.id.negative);
            positiveView = (TextView) dialogView.findViewById(R.id.positive);
            titleView.setText(title);
            contentView.setText(content);
            negativeView.setText(negative);
            positiveView.setText(positive);
            View.OnClickListener onClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.negative: {
                            callback.onNegative();
                            break;
                        }
                        case R.id.positive: {
                            callback.onPositive();
                            break;
                        }
                    }
                }
            };
            boolean isThemeNight = context.getCurrentThemeId() == R.style.ThemeNightAbs;
            if (!isThemeNight) {
                ColorUtils.getThemeColor(13);
            }
            positiveView.setOnClickListener(onClick);
            negativeView.setOnClickListener(onClick);
            // The panel background here is always the same fixed colour, whatever the theme.
            dialogView.setBackgroundDrawable(ColorUtils.roundRectDrawable(0, 20.0F, 0, 0xFFFFFFFF));
            dlg.setContentView(dialogView, lp);
            dlg.setCanceledOnTouchOutside(true);
            dlg.show();
            return dlg;
        }
    }

    /**
     * cancelable only controls touch-outside cancelling, while backCancelable controls keys. The
     * dialog is returned so the caller can dismiss it when loading ends.
     */
    public static Dialog showLoadingDialog(BaseThemeAct context, String content, boolean cancelable, final boolean backCancelable) {
        synchronized (lock) {
            final Dialog dlg = new AppUtils.ThemedDialog(context, R.style.NormalDialog);
            ViewGroup.LayoutParams lp = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.WRAP_CONTENT,
                    AbsListView.LayoutParams.WRAP_CONTENT);
            View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_normal_loading, null);
            TextView textView = (TextView) dialogView.findViewById(R.id.content);
            textView.setText(content);

            boolean isThemeNight = context.getCurrentThemeId() == R.style.ThemeNightAbs;
            int c1Value = isThemeNight ? 0xFF444444 : ColorUtils.getThemeColor(14);
            ColorUtils.ColorBlender.blend(ColorUtils.getThemeColor(11), c1Value);
            dialogView.setBackgroundDrawable(ColorUtils.roundRectDrawable(0, 20.0F, 0, 0));
            dlg.setContentView(dialogView, lp);
            // The message text colour is fixed and does not follow the theme.
            textView.setTextColor(0xFFFFFFFF);
            dlg.setCanceledOnTouchOutside(cancelable);
            dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // The listener answers every key and action, not only back. With
                    // backCancelable false, all keys are consumed and back cannot cancel. With it
                    // true, nothing is consumed and back cancels as usual.
                    return !backCancelable;
                }
            });
            dlg.show();
            return dlg;
        }
    }

    /**
     * Neither outside touches nor any key can close this dialog, and the action button only calls
     * callback.onAction(), so the returned dialog stays up until the caller or the callback
     * dismisses it.
     */
    public static Dialog showWornTipDialog(final BaseThemeAct activity, String tip, String action, final ActionCallback callback) {
        synchronized (lock) {
            Dialog dlg = new AppUtils.ThemedDialog(activity, R.style.NormalDialog);
            ViewGroup.LayoutParams lp = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.WRAP_CONTENT,
                    AbsListView.LayoutParams.WRAP_CONTENT);
            View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_worn_tip, null);
            TextView tipView = (TextView) dialogView.findViewById(R.id.content);
            TextView actionView = (TextView) dialogView.findViewById(R.id.action1);
            tipView.setText(tip);

            boolean isThemeNight = activity.getCurrentThemeId() == R.style.ThemeNightAbs;
            int c1Value = isThemeNight ? 0xFF444444 : ColorUtils.getThemeColor(14);
            // The blended colour is used as the tip text colour below.
            int temp = ColorUtils.ColorBlender.blend(ColorUtils.getThemeColor(8), c1Value);
            dialogView.setBackgroundDrawable(ColorUtils.roundRectDrawable(0, 20.0F, 0, 0));
            dlg.setContentView(dialogView, lp);
            tipView.setTextColor(temp);
            actionView.setText(action);
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.onAction();
                }
            });
            dlg.setCanceledOnTouchOutside(false);
            dlg.show();
            // Attached after show(), the listener still applies to every later key event.
            // Returning true consumes all keys, including back.
            dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return true;
                }
            });
            return dlg;
        }
    }


    /**
     * Each row of items is one group, shown as its own ListView, and itemClickListeners[i] handles
     * clicks in group i. A length mismatch only prints a stack trace and does not stop the method.
     * highLight false makes the first row of the first group a header.
     */
    public static Dialog showIosListDialog(final BaseThemeAct activity, final Object[][] items, final AdapterView.OnItemClickListener[] itemClickListeners, final boolean highLight) {
        if (items.length != itemClickListeners.length) {
            try {
                throw new Exception("items group don't match itemClickListeners group!");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        synchronized (lock) {
            Dialog dlg = new AppUtils.ThemedDialog(activity, R.style.NormalDialog);
            View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_ios_style, null);
            dialogView.setAlpha(0.97f);
            LinearLayout linearLayout = ((LinearLayout) dialogView.findViewById(R.id.bindLayout));
            // An 8 dp spacer goes before every group but the first; for three groups the layout is
            // group0, spacer, group1, spacer, group2.
            for (int i = 0; i < items.length; i++) {
                if (i != 0) {
                    View v = new View(activity);
                    v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dp2px(activity, 8.0F)));
                    linearLayout.addView(v);
                }
                ListView listView = new ListView(activity);
                listView.setLayoutParams(
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
                listView.setBackgroundDrawable(null);
                listView.setSelector(android.R.color.transparent);
                // The colours depend only on the activity theme, so every group gets the same
                // values.
                boolean isThemeNight = activity.getCurrentThemeId() == R.style.ThemeNightAbs;
                int c1Value = isThemeNight ? 0xFF303030 : ColorUtils.getThemeColor(13);
                int temp = ColorUtils.ColorBlender.blend(0x42000000, c1Value);

                int c2Value = isThemeNight ? 0xFF444444 : ColorUtils.getThemeColor(14);
                listView.setDivider(new ColorDrawable(temp));
                listView.setDividerHeight(AppUtils.dp2px(activity, 0.5f));
                // The anonymous adapter can capture only final locals, so the loop index and the
                // colours are copied into finals for it to use.
                final int finalI = i;
                final int finalTemp = temp;
                final int finalC2Value = c2Value;
                final int finalC1Value = c1Value;
                listView.setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        // The adapter reads items[finalI] each time it is called, so the row count
                        // is the current length of that group.
                        return items[finalI].length;
                    }

                    @Override
                    public Object getItem(int i) {
                        return items[finalI][i];
                    }

                    @Override
                    public long getItemId(int i) {
                        return i;
                    }

                    @Override
                    public View getView(int i, View view, ViewGroup viewGroup) {
                        TextView v;
                        // A new row is inflated at a fixed 52 dp height, with its TextView stored
                        // as the tag. Recycled rows fetch the TextView from the tag instead of
                        // searching the view again.
                        if (view == null) {
                            view = LayoutInflater.from(activity).inflate(R.layout.list_item_dialog, viewGroup, false);
                            v = (TextView) (view.findViewById(R.id.text1));
                            v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AppUtils.dp2px(activity, 52.0F)));
                            view.setTag(v);
                        } else {
                            v = (TextView) view.getTag();
                        }
                        // Elements must be Integer string-resource ids or Strings. An Integer is
                        // resolved through getResources().getString, and anything else goes
                        // through the String cast.
                        Object s = getItem(i);
                        if (s instanceof Integer) {
                            v.setText(activity.getResources().getString((int) s));
                        } else
                            v.setText((String) s);
                        // The header row (first group, first row, highLight false) gets a text
                        // colour blended from theme colour 8 over c2Value; every other row uses
                        // c2Value as it is.
                        if (finalI == 0 && i == 0 && !highLight)
                            v.setTextColor(ColorUtils.ColorBlender.blend(ColorUtils.getThemeColor(8), finalC2Value));
                        else v.setTextColor(finalC2Value);
                        // The header's selector uses c1Value for both colours, so it shows no
                        // touch feedback. It rounds only its top corners when the group has more
                        // rows, and all corners when it is the group's only row.
                        if (finalI == 0 && i == 0 && !highLight) {
                            if (getCount() > 1)
                                v.setBackgroundDrawable(ColorUtils.selectorDrawable(finalC1Value, finalC1Value, ColorUtils.topCornerRadii(40.0F)));
                            else
                                v.setBackgroundDrawable(ColorUtils.selectorDrawable(finalC1Value, finalC1Value, ColorUtils.cornerRadii(40.0F)));
                        } else {
                            // Other rows are rounded by position: a lone row has all corners
                            // rounded; for two rows, row 0 is top-rounded and row 1
                            // bottom-rounded. For three rows, row 0 is top, row 1 square (radius
                            // 0) and row 2 bottom.
                            if (getCount() < 2)
                                v.setBackgroundDrawable(ColorUtils.selectorDrawable(finalTemp, finalC1Value, ColorUtils.cornerRadii(40.0F)));
                            else if (getCount() == 2) {
                                if (i == 0) {
                                    v.setBackgroundDrawable(ColorUtils.selectorDrawable(finalTemp, finalC1Value, ColorUtils.topCornerRadii(40.0F)));
                                } else {
                                    v.setBackgroundDrawable(ColorUtils.selectorDrawable(finalTemp, finalC1Value, ColorUtils.bottomCornerRadii(40.0F)));
                                }
                            } else if (getCount() > 2) {
                                if (i == 0) {
                                    v.setBackgroundDrawable(ColorUtils.selectorDrawable(finalTemp, finalC1Value, ColorUtils.topCornerRadii(40.0F)));
                                } else if (i == getCount() - 1) {
                                    v.setBackgroundDrawable(ColorUtils.selectorDrawable(finalTemp, finalC1Value, ColorUtils.bottomCornerRadii(40.0F)));
                                } else
                                    v.setBackgroundDrawable(ColorUtils.selectorDrawable(finalTemp, finalC1Value, ColorUtils.cornerRadii(0.0F)));
                            }
                        }
                        return view;
                    }
                });
                // The listener gets the position within its own group, not across all groups.
                listView.setOnItemClickListener(itemClickListeners[i]);
                linearLayout.addView(listView);
            }
            dlg.setContentView(dialogView);
            dlg.setCanceledOnTouchOutside(true);
            dlg.show();
            // After show(), the window is moved to the bottom edge, stretched to full width and
            // given the enter-from-bottom animation.
            setBottomWindowAnimation(dlg, R.style.dialogWindowAnimEnterFromBottom);
            return dlg;
        }
    }

    /**
     * If the dialog has no window, nothing is changed. Otherwise the window sits at the bottom,
     * spans the full width, wraps its height and uses the given animation style.
     */
    public static void setBottomWindowAnimation(Dialog dialog, int anim) {
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setGravity(Gravity.BOTTOM);
            dialogWindow.setWindowAnimations(anim);//设置动画
            View decorView = dialogWindow.getDecorView();
            // Clearing the decor view's padding lets the content reach the screen edges once the
            // width is MATCH_PARENT.
            decorView.setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams attributes = dialogWindow.getAttributes();
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialogWindow.setAttributes(attributes);
        }
    }

    /**
     * showWornTipDialog calls onAction from its action button's click handler.
     */
    public interface ActionCallback {
        public void onAction();
    }

    /**
     * Stops a ListView's fling through reflection on AbsListView's internal fling runnable.
     */
    public static class FlingStopper {
        /**
         * Both members are looked up once in the static initializer. If any lookup fails,
         * endFlingMethod is left null and stopFling does nothing.
         */
        private static Field flingRunnableField;
        private static Method endFlingMethod;
        static {
            try {
                flingRunnableField = AbsListView.class.getDeclaredField("mFlingRunnable");
                flingRunnableField.setAccessible(true);
                // endFling is looked up on the declared type of mFlingRunnable, not on a runtime
                // instance, so the lookup does not need an existing list.
                endFlingMethod = flingRunnableField.getType().getDeclaredMethod("endFling");
                endFlingMethod.setAccessible(true);
            } catch (Exception e) {
                endFlingMethod = null;
            }
        }

        /**
         * Reads the list's fling runnable and calls its endFling. Any exception is swallowed,
         * including the one Method.invoke throws when the runnable field is still null because the
         * list has never flung.
         */
        public static void stopFling(ListView lsv) {
            if (endFlingMethod != null)
                try {
                    endFlingMethod.invoke(flingRunnableField.get(lsv));
                } catch (Exception e) {
                }
        }
    }

    public interface BooleanCallback {
        public void onToggle(boolean b);
    }

    /**
     * In showPermissionDialog and showConfirmDialog, the positive button calls onPositive and the
     * negative or exit button calls onNegative.
     */
    public interface ConfirmCallback {
        public void onPositive();

        public void onNegative();
    }
}
