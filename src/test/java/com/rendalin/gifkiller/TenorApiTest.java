/*
 * Calls each TenorApi endpoint the app uses and checks both the requests sent and the JSON
 * returned. keep makes a Callback that stores each result under a name in a concurrent map, so
 * callbacks on other threads can write to it; failures are stored as a "failed: " string. The
 * second test feeds parseGifs JSON directly to check item fields, media defaults and the null
 * cases.
 */
package com.rendalin.gifkiller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.rendalin.gifkiller.tenor.TenorApi;
import com.rendalin.gifkiller.tenor.model.GifBundle;
import com.rendalin.gifkiller.tenor.model.GifItem;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(AppRunner.class)
public class TenorApiTest {

    private final Map<String, Object> answers = new ConcurrentHashMap<>();

    private TenorApi.Callback keep(final String name) {
        return new TenorApi.Callback() {
            @Override public void onSuccess(JSONObject result) {
                answers.put(name, result);
            }

            @Override public void onFailure(String failureInfo) {
                answers.put(name, "failed: " + failureInfo);
            }
        };
    }

    private String results(String name) {
        JSONObject answer = (JSONObject) answers.get(name);
        // Reads "tags" when present, otherwise "results". For example, five results with next "5"
        // give "5 next 5", and a missing next gives "next null".
        return answer.getJSONArray(answer.containsKey("tags") ? "tags" : "results").size() + " next " + answer.get("next");
    }

    @Test
    public void endpointsSendStoredLocaleAndAnonymousId() throws Exception {
        // The locale is stored before any request, and the wait makes sure the anonymous id is
        // saved in settings before the logged requests, which must all carry both.
        AppMain.getInstance().getSettings().put("CUR_LOCALE_INFO_VAL", TenorApi.Language.French.id);
        TenorApi api = TenorApi.getInstance();
        api.requestAnonymousId();
        assertTrue(AppRun.waitFor(() -> api.isIdle()
                && AppMain.getInstance().getSettings().get("anonymousId", "").equals(TenorApi.anonymousId)));
        try (Requests log = new Requests()) {
            api.fetchTrending(keep("trending"), 5);
            api.fetchTrending(keep("trending pos"), 5, "10");
            api.fetchCategories(keep("categories"));
            api.fetchTrendingTerms(keep("terms"));
            api.fetchAutocomplete("ca", keep("autocomplete"));
            api.fetchSearchSuggestions("ca", keep("suggestions"));
            api.search("dog", "", 50, keep("search"));
            api.fetchRandom("cat", 2, keep("random"));
            api.search("cat & dog", "", 50, keep("search both"));
            assertTrue(AppRun.waitFor(() -> answers.size() == 9));
            // All nine requests go to /v1/ with the anon id and the fr_FR locale taken from the
            // French setting. Only the positioned trending call sends pos=10 ahead of limit=5.
            assertEquals(9, log.count("/v1/", "anon_id=" + TenorApi.anonymousId, "locale=fr_FR"));
            assertEquals(1, log.count("/v1/trending?", "pos=10&limit=5&"));
        }
        assertEquals("5 next 5", results("trending"));
        // Starting at pos 10 with limit 5 yields three results and next 13, so next is the start
        // position plus the number returned (0 + 5 = 5 for the first call).
        assertEquals("3 next 13", results("trending pos"));
        assertEquals("6 next null", results("categories"));
        assertEquals("2 next 2", results("search"));
        assertEquals("5 next 5", results("search both"));
        assertEquals("2 next null", results("random"));
        assertEquals("cat", ((JSONObject) answers.get("autocomplete")).getJSONArray("results").get(0));
        assertEquals("cat", ((JSONObject) answers.get("suggestions")).getJSONArray("results").get(0));
        assertTrue(((JSONObject) answers.get("terms")).getJSONArray("results").contains("hello"));

        Requests.offline(() -> {
            api.search("dog", "", 50, keep("offline"));
            return AppRun.waitFor(() -> answers.containsKey("offline"));
        });
        // Inside Requests.offline the failure text is "offline", stored with the prefix that keep
        // adds.
        assertEquals("failed: offline", answers.get("offline"));
    }

    @Test
    public void parseGifsReadsItemAndMedia() {
        JSONObject item = JSON.parseObject("{id:'9',title:'Hi',tags:['a','b'],shares:4,media:[{"
                + "gif:{url:'https://media.tenor.com/x.gif',dims:[10,20],duration:1.5,size:7},"
                + "tinygif:{url:'t.gif',dims:[1,2,3],duration:0}}]}");
        GifBundle gif = TenorApi.parseGifs(item);
        assertEquals("Hi", gif.getTitle());
        assertEquals("9", gif.getId());
        assertEquals(Arrays.asList("a", "b"), gif.getTags());
        assertEquals(4, gif.getShares());
        GifItem tiny = gif.firstItem();
        assertEquals(GifItem.MediaType.tinygif, tiny.getType());
        // A three-number dims array comes back as {0, 0}.
        assertArrayEquals(new int[] {0, 0}, tiny.getDims());
        assertEquals(0f, tiny.getDuration(), 0f);
        GifItem full = gif.getItemsByType().get(GifItem.MediaType.gif);
        // The full gif's host is rewritten from media. to media1., and the path is kept.
        assertEquals("https://media1.tenor.com/x.gif", full.getUrl());
        assertArrayEquals(new int[] {10, 20}, full.getDims());
        assertEquals(1.5f, full.getDuration(), 0f);
        assertEquals(7, full.getSizeBytes());

        item.remove("media");
        // An item with no media key, or with an empty media array, parses to null.
        assertNull(TenorApi.parseGifs(item));
        item.put("media", new Object[0]);
        assertNull(TenorApi.parseGifs(item));
    }
}
