/*
 * The settings screen shows four rows (version, night theme, auto night and language) in a list,
 * and the click handler maps list positions back to actions. showItems rebuilds the whole row list
 * from the current state. It runs at creation and after any change that does not rebuild the
 * screen. Changes that alter the theme or the language call recreate instead, so a fresh instance
 * is built. The row order in showItems and the case numbers in the click switch must stay in step.
 */
package com.rendalin.gifkiller.act.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.rendalin.gifkiller.AppBuildConfig;
import com.rendalin.gifkiller.AppMain;
import com.rendalin.gifkiller.R;
import com.rendalin.gifkiller.act.BaseThemeAct;
import com.rendalin.gifkiller.adapter.SettingsAdapter;
import com.rendalin.gifkiller.dialog.AppUtils.ThemeMode;
import com.rendalin.gifkiller.dialog.DialogHelper;
import com.rendalin.gifkiller.dialog.SettingStore;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置与关于: version, night theme, auto night and language.
 */
public class ActSettingsAbout extends BaseThemeAct {
    /**
     * Parallel to LANGUAGE_NAMES: index i in one matches index i in the other, and the dialog's
     * rows follow the same order.
     */
    private static final String[] LANGUAGES = {SettingStore.LANGUAGE_SYSTEM, SettingStore.LANGUAGE_EN, SettingStore.LANGUAGE_ZH};
    private static final int[] LANGUAGE_NAMES = {R.string.language_system, R.string.language_en, R.string.language_zh};

    private SettingsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_settings_about);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.toolbar).findViewById(R.id.title)).setText(getResources().getString(R.string.settings_title));
        findViewById(R.id.action1).setVisibility(View.GONE);

        ListView listView = (ListView) findViewById(R.id.listview);
        adapter = new SettingsAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the add order in showItems; position 0, the version row, has no
                // case, so clicking it does nothing.
                switch (position) {
                    case 1:
                        // The target mode is chosen from the current one, so each click toggles
                        // between the two modes.
                        switchTheme(isNightMode() ? ThemeMode.clr_light : ThemeMode.clr_nightabs);
                        break;
                    case 2:
                        // The theme id is read before the setting flips, so the check below tells
                        // whether the toggle changed the theme this screen should use.
                        int themeId = getCurrentThemeId();
                        SettingStore settings = AppMain.getInstance().getSettings();
                        // The default true must match the one in showItems, or an unset key would
                        // show one value and toggle from the other.
                        settings.put("night_auto", !settings.get("night_auto", true));
                        if (themeId != getCurrentThemeId()) {
                            // A changed theme needs a fresh instance; otherwise refreshing the
                            // rows is enough to show the new check state.
                            recreate();
                        } else {
                            showItems();
                        }
                        break;
                    case 3:
                        showLanguageDialog();
                        break;
                }
            }
        });
        showItems();
    }

    private void showItems() {
        List<SettingsAdapter.SettingsItem> items = new ArrayList<>();
        items.add(new SettingsAdapter.NormalItem(getResources().getString(R.string.settings_version), AppBuildConfig.VERSION_NAME, false));
        items.add(new SettingsAdapter.CheckItem(getResources().getString(R.string.settings_night_theme), isNightMode()));
        items.add(new SettingsAdapter.CheckItem(getResources().getString(R.string.settings_night_auto), AppMain.getInstance().getSettings().get("night_auto", true)));
        // An unknown or missing stored value leaves index at 0, so the row shows the
        // system-language name.
        String language = SettingStore.getInstance().get(SettingStore.KEY_LANGUAGE, SettingStore.LANGUAGE_SYSTEM);
        int index = 0;
        for (int i = 0; i < LANGUAGES.length; i++) {
            if (LANGUAGES[i].equals(language)) index = i;
        }
        items.add(new SettingsAdapter.NormalItem(getResources().getString(R.string.settings_language), getResources().getString(LANGUAGE_NAMES[index]), true));
        adapter.setItems(items);
    }

    private void showLanguageDialog() {
        // A one-slot array lets the listeners reach the dialog that showIosListDialog returns,
        // even though they are built before it exists.
        final Dialog[] dialogHolder = new Dialog[1];
        // The first group holds the title followed by the three language names, and the second
        // holds a cancel entry; each group gets the listener at the same index in the array below.
        dialogHolder[0] = DialogHelper.showIosListDialog(this, new Object[][]{{getResources().getString(R.string.settings_language), LANGUAGE_NAMES[0], LANGUAGE_NAMES[1], LANGUAGE_NAMES[2]}, {R.string.action_cancel}}, new AdapterView.OnItemClickListener[]{
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Position 0 is the title row, so it is ignored; position n picks
                        // LANGUAGES[n - 1], e.g. 2 gives LANGUAGE_EN.
                        if (position == 0) return;
                        dialogHolder[0].cancel();
                        SettingStore.getInstance().put(SettingStore.KEY_LANGUAGE, LANGUAGES[position - 1]);
                        // The screen is built again after the stored language changes.
                        recreate();
                    }
                }, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        dialogHolder[0].cancel();
                    }
                }
        }, false);
    }
}
