/*
 * Search entry screen that shows past searched keys, hot keys and live suggestions, and opens the
 * result screen for the chosen keyword. Hot keys start as the category names in the favorite store
 * and grow with Tenor trending terms. Tenor suggestions are fetched as the user types; while any
 * are listed, the history and hot sections are hidden. Tapping a suggestion, a history key or a
 * hot key, or submitting the field, sets searchKey and starts SearchResultAct for a result.
 * searchKey also blocks a second launch for the same text. On return, history is reloaded and the
 * field is cleared.
 */
package com.rendalin.gifkiller.act;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.rendalin.gifkiller.AppMain;
import com.rendalin.gifkiller.R;
import com.rendalin.gifkiller.adapter.AutoCompleteAdapter;
import com.rendalin.gifkiller.adapter.SearchKeyAdapter;
import com.rendalin.gifkiller.dialog.AppUtils.OnLoadedListener;
import com.rendalin.gifkiller.dialog.ColorUtils;
import com.rendalin.gifkiller.tenor.TenorApi;
import com.rendalin.gifkiller.tenor.TenorApi.Callback;
import com.rendalin.gifkiller.db.DBManager;
import com.rendalin.gifkiller.callback.OnItemClickListener;
import com.rendalin.gifkiller.tenor.model.MediaUrls;
import com.rendalin.gifkiller.widget.UIFlowLayout;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public class SearchAct extends BaseAct
{
    /**
     * Request code that onActivityResult matches to detect a return from the result screen.
     */
    private static final int REQUEST_SEARCH = 937;

    protected SearchView searchView;
    protected RecyclerView suggestList;

    protected View historyContainer;
    protected UIFlowLayout historyList, hotList;
    protected SearchKeyAdapter historyAdapter, hotAdapter;
    protected AutoCompleteAdapter suggestAdapter;

    protected DBManager dataManager;
    /**
     * Keyword last searched or chosen; never null after onCreate. New input equal to it is
     * ignored.
     */
    protected String searchKey = "";
    /**
     * When true, choosing a keyword only updates the field and does not open the result screen.
     */
    protected boolean fromRecreate = false;

    /**
     * Hot keywords without duplicates: equal strings compare as 0 and are kept once.
     */
    private Set<String> keywords = new TreeSet<>(new Comparator<String>()
    {
        int[] seeds = {-1, 0, 1};
        // Seeded with seeds.length, which is 3, so salt, and with it the hot-key order, is the
        // same on every launch.
        Random random = new Random(seeds.length);
        // one salt for the set: the keywords come out mixed, yet each pair always compares the same way
        int salt = random.nextInt();

        @Override public int compare(String o1, String o2)
        {
            return compareStrings(o1, o2);
        }

        public int compareStrings(String s1, String s2)
        {
            // Orders by hash XOR salt; on a tie, plain string order decides, so distinct strings
            // are never merged. Example: "Aa" and "BB" share hashCode 2112, XOR the same salt,
            // then fall back to compareTo, which puts "Aa" first.
            int order = Integer.compare(s1.hashCode() ^ salt, s2.hashCode() ^ salt);
            return order != 0 ? order : s1.compareTo(s2);
        }
    });

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without an intent there is no keyword to read, so the screen closes at once.
        if (getIntent() == null)
        {
            finish();
            return;
        }

        dataManager = AppMain.getInstance().getFavoriteStore();

        searchKey = getIntent().getStringExtra("searchKey");
        if (searchKey == null)
        {
            searchKey = "";
        }
        fromRecreate = getIntent().getBooleanExtra("fromRecreate", false);

        setContentView(R.layout.act_search);
        initViews();
    }

    /**
     * Empty override: this screen applies no window style through this hook.
     */
    @Override public void applyWindowStyle()
    {

    }

    public String getSearchKey()
    {
        return searchKey;
    }

    @Override public void onBackPressed()
    {
        super.onBackPressed();
        // Back leaves with the slide-out-right animation while the screen below stays in place.
        overridePendingTransition(R.anim.tran_stay, R.anim.slide_out_right);
    }

    private void initViews()
    {
        View toolbar = findViewById(R.id.toolbar);
        toolbar.findViewById(R.id.back).setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                onBackPressed();
            }
        });

        // The back button background mixes a fixed colour into theme colour 10.
        int backBg = ColorUtils.ColorBlender.blend(0x24000000, ColorUtils.getThemeColor(10));
        findViewById(R.id.back).setBackgroundDrawable(ColorUtils.createBackground(backBg, Color.TRANSPARENT));

        searchView = findViewById(R.id.searchview);
        SearchView.SearchAutoComplete edit = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        // Text and hint use theme colours 11 and 12, so the field follows the active theme.
        edit.setTextColor(ColorUtils.getThemeColor(11));
        edit.setHintTextColor(ColorUtils.getThemeColor(12));
        edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

        suggestList = findViewById(R.id.keysList);
        suggestList.setLayoutManager(new LinearLayoutManager(this));
        // Shows the search field expanded right away instead of as a collapsed icon.
        searchView.onActionViewExpanded();
        suggestAdapter = new AutoCompleteAdapter(this);
        suggestList.setAdapter(suggestAdapter);
        suggestAdapter.setClickListener(new OnItemClickListener()
        {
            @Override public void onItemClick(View view, int position, long id)
            {
                String keyword = suggestAdapter.getKeyword(position);
                // Tapping the keyword that is already searched does nothing.
                if (searchKey.compareTo(keyword) == 0)
                {
                    return;
                }
                searchKey = keyword;
                if (!fromRecreate)
                {
                    startSearchResult();
                }
                // setQuery with submit false does not call onQueryTextSubmit, and the text change
                // it causes equals searchKey, so onQueryTextChange skips a suggestion fetch.
                searchView.setQuery(keyword, false);
                suggestAdapter.setKeywords(new ArrayList<String>());
            }
        });

        historyContainer = findViewById(R.id.hisKL);
        historyList = findViewById(R.id.hisKeyLayout);
        historyList.setOnItemClickListener(new UIFlowLayout.OnItemClickListener()
        {
            @Override public void onItemClick(int index)
            {
                // History items are Pair<Long, String>; second holds the keyword text.
                String keyword = ((Pair<Long, String>) historyAdapter.getItem(index)).second;
                if (searchKey.compareTo(keyword) == 0)
                {
                    return;
                }
                searchKey = keyword;
                searchView.setQuery(keyword, false);
                if (!fromRecreate)
                {
                    startSearchResult();
                }
                suggestAdapter.setKeywords(new ArrayList<String>());
            }
        });
        hotList = findViewById(R.id.hotKeyL);
        hotList.setOnItemClickListener(new UIFlowLayout.OnItemClickListener()
        {
            @Override public void onItemClick(int index)
            {
                // Hot items have the same pair shape; the Long is a random id from showHotKeys.
                String keyword = ((Pair<Long, String>) hotAdapter.getItem(index)).second;
                if (searchKey.compareTo(keyword) == 0)
                {
                    return;
                }
                searchKey = keyword;
                searchView.setQuery(keyword, false);
                if (!fromRecreate)
                {
                    startSearchResult();
                }
                suggestAdapter.setKeywords(new ArrayList<String>());
            }
        });

        historyAdapter = new SearchKeyAdapter(historyList).applyTheme(this);
        historyList.setAdapter(historyAdapter);
        // History comes from the stored searched keys, which the result screen adds to on each
        // search.
        historyAdapter.setItems(dataManager.getSearchedKeys());

        hotAdapter = new SearchKeyAdapter(hotList).applyTheme(this);
        hotList.setAdapter(hotAdapter);

        // History shows only when suggestAdapter.getItemCount() is 0 and at least one stored key exists.
        if (suggestAdapter.getItemCount() == 0 && historyAdapter.getCount() > 0)
        {
            historyContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            historyContainer.setVisibility(View.GONE);
        }

        // Clearing deletes the stored keys, hides the section and reloads the list from the store.
        historyContainer.findViewById(R.id.deleteHis).setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                dataManager.clearSearchedKeys();
                historyContainer.setVisibility(View.GONE);
                historyAdapter.setItems(dataManager.getSearchedKeys());
            }
        });

        if (!TextUtils.isEmpty(searchKey))
        {
            // The query listener is attached only further down, so this submit reaches no
            // listener, and the explicit startSearchResult is the only launch for a keyword passed
            // in the intent.
            searchView.setQuery(searchKey, true);
            startSearchResult();
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override public boolean onQueryTextSubmit(String query)
            {
                //提交
                suggestAdapter.setKeywords(new ArrayList<String>());
                // Submitting an empty field clears searchKey and lets the history and hot sections
                // show again.
                if (TextUtils.isEmpty(query))
                {
                    searchKey = query;
                    refreshVisibility();
                }
                else
                {
                    // A non-empty submit hides the history; text equal to searchKey is not
                    // searched twice.
                    historyContainer.setVisibility(View.GONE);

                    if (searchKey.compareTo(query) == 0)
                    {
                        return true;
                    }

                    searchKey = query;
                    if (!fromRecreate)
                    {
                        startSearchResult();
                    }
                }
                return true;
            }

            @Override public boolean onQueryTextChange(final String query)
            {
                //变化
                if (TextUtils.isEmpty(query))
                {
                    // Clearing the field resets searchKey and the suggestions, then restores the
                    // sections.
                    searchKey = query;
                    suggestAdapter.setKeywords(new ArrayList<String>());
                    refreshVisibility();
                }
                else
                {
                    // Text equal to searchKey usually comes from setQuery after a pick, so no
                    // suggestions are fetched for it.
                    if (searchKey.compareTo(query) == 0)
                    {
                        return true;
                    }
                    loadSuggestions(query);
                }

                return true;
            }
        });

        // Hot keys load last, once the adapters and listeners exist.
        loadKeywords();
    }

    private void loadKeywords()
    {
        // Local category names are shown first, so the section fills before the network answers.
        Map<String, MediaUrls> dataSet = AppMain.getInstance().getFavoriteStore().getCategories();
        keywords.addAll(dataSet.keySet());
        showHotKeys(keywords);

        TenorApi.getInstance().fetchTrendingTerms(new Callback()
        {
            @Override public void onFailure(String message)
            {
                // On failure the local keys are still in the set and are shown again.
                showHotKeys(keywords);
            }

            @Override public void onSuccess(JSONObject obj)
            {
                com.alibaba.fastjson.JSONArray jsonArray = obj.getJSONArray("results");
                for (int i = 0; i < jsonArray.size(); i++)
                {
                    // Each trending term is added to the shared set; a term equal to a category
                    // name is kept once.
                    final String term = jsonArray.getString(i);
                    keywords.add(term);
                }
                showHotKeys(keywords);
            }
        });
    }

    private void showHotKeys(Set<String> keys)
    {
        final List<Pair<Long, String>> pairs = new ArrayList<>();
        for (String keyword : keys)
        {
            // Each key gets a random Long id from the UUID's high bits. The list is built before
            // posting, so later changes to the set do not alter this batch.
            pairs.add(Pair.create(UUID.randomUUID().getMostSignificantBits(), keyword));
        }
        this.post(new OnLoadedListener()
        {
            @Override public void onLoaded()
            {
                hotAdapter.setItems(pairs);
                updateHotVisibility();
            }
        });
    }

    private void updateHotVisibility()
    {
        // Unlike refreshVisibility, this ignores the current suggestions and only checks whether
        // any hot keys exist.
        findViewById(R.id.hotTitle).setVisibility(hotAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
        hotList.setVisibility(hotAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * History and hot sections each show only when suggestAdapter.getItemCount() is 0 and that section has
     * entries.
     */
    private void refreshVisibility()
    {
        if (suggestAdapter.getItemCount() == 0 && historyAdapter.getCount() > 0)
        {
            historyContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            historyContainer.setVisibility(View.GONE);
        }

        if (suggestAdapter.getItemCount() == 0 && hotAdapter.getCount() > 0)
        {
            hotList.setVisibility(View.VISIBLE);
            findViewById(R.id.hotTitle).setVisibility(View.VISIBLE);
        }
        else
        {
            hotList.setVisibility(View.GONE);
            findViewById(R.id.hotTitle).setVisibility(View.GONE);
        }
    }

    private void loadSuggestions(final String query)
    {
        TenorApi.getInstance().fetchSearchSuggestions(query, new Callback()
        {
            // A failure leaves the current suggestion list unchanged.
            @Override public void onFailure(String message)
            {

            }

            @Override public void onSuccess(JSONObject obj)
            {
                com.alibaba.fastjson.JSONArray jsonArray = obj.getJSONArray("results");
                final List<String> suggestions = new ArrayList<>();
                for (int i = 0; i < jsonArray.size(); i++)
                {
                    final String term = jsonArray.getString(i);
                    suggestions.add(term);
                }
                SearchAct.this.post(new OnLoadedListener()
                {
                    @Override public void onLoaded()
                    {
                        // An empty result empties the adapter, and refreshVisibility then shows
                        // the other sections again.
                        suggestAdapter.setKeywords(suggestions);
                        refreshVisibility();
                    }
                });

                // No suggestions: search the typed text directly after a short delay
                if (suggestions.size() == 0 && !TextUtils.isEmpty(query))
                {
                    // The delayed search uses the query this request was made for, even if the
                    // field has changed since, and it launches even when fromRecreate is set.
                    SearchAct.this.postDelayed(new OnLoadedListener()
                    {
                        @Override public void onLoaded()
                        {
                            searchKey = query;
                            searchView.setQuery(query, false);
                            startSearchResult();
                            suggestAdapter.setKeywords(new ArrayList<String>());
                        }
                    }, 1200L);
                }
            }
        });
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // SearchResultAct sets RESULT_OK whenever it finishes, so this runs after every return
        // from it.
        if (requestCode == REQUEST_SEARCH && resultCode == RESULT_OK)
        {
            historyAdapter.setItems(dataManager.getSearchedKeys());
            // Clearing the text calls onQueryTextChange with an empty string, which resets
            // searchKey and refreshes the sections.
            searchView.setQuery("", false);
            searchView.onActionViewExpanded();
            suggestAdapter.setKeywords(new ArrayList<String>());
        }
    }

    private void startSearchResult()
    {
        // The result screen reads the keyword from the "searchKey" extra.
        Intent intent = new Intent(this, SearchResultAct.class);
        intent.putExtra("searchKey", searchKey);
        startActivityForResult(intent, REQUEST_SEARCH);
        // No transition animation is played for the switch.
        overridePendingTransition(0, 0);
    }
}
