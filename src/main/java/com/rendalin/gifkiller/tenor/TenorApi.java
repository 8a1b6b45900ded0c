/*
 * Builds GET request URLs for a GIF web API, sends them asynchronously through one shared OkHttp
 * client, and turns result JSON into GifBundle and GifItem objects. Each fetch method reads the
 * saved language id from app settings and maps it through Language to a locale tag. It adds the
 * static anonymousId and apiKey and passes the URL to enqueueGet, which hands parsed JSON or an
 * error message to a Callback. getInstance creates the single shared object and, when no id is
 * stored, starts requestAnonymousId, which saves the returned id and tracks its in-flight state in
 * pendingRequests. parseGifs and parseMedia are static and work on any single result object
 * without needing an instance.
 */
package com.rendalin.gifkiller.tenor;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.rendalin.gifkiller.AppMain;
import com.rendalin.gifkiller.R;
import com.rendalin.gifkiller.dialog.AppUtils;
import com.rendalin.gifkiller.tenor.model.GifBundle;
import com.rendalin.gifkiller.tenor.model.GifItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class TenorApi {
	
	/**
	 * Supported locales; a constant's id is what settings store under CUR_LOCALE_INFO_VAL, and its
	 * code plus country form the locale sent with requests.
	 */
	public static enum Language {
		
		Portuguese(0, "pt", "PT", "Portuguese", "Português", R.drawable.flag_of_portugal),
		English(1, "en", "US", "English", "English", R.drawable.flag_of_the_united_kingdom),
		Spanish(2, "es", "ES", "Spanish", "Español", R.drawable.flag_of_spain),
		Italian(3, "it", "IT", "Italian", "italiano", R.drawable.flag_of_italy),
		German(4, "de", "DE", "German", "Deutsche", R.drawable.flag_of_germany),
		Arabic(5, "ar", "SA", "Arabic", "عربى", R.drawable.flag_of_saudi_arabia),
		Russian(6, "ru", "RU", "Russian", "русский", R.drawable.flag_of_russia),
		French(7, "fr", "FR", "French", "français", R.drawable.flag_of_france),
		Albanian(8, "sq", "AL", "Albanian", "shqiptar", R.drawable.flag_of_albania),
		Slovak(9, "sk", "SK", "Slovak", "slovenský", R.drawable.flag_of_slovakia),
		Indonesian(10, "id", "ID", "Indonesian", "bahasa Indonesia", R.drawable.flag_of_indonesia),
		Simplified_Chinese(11, "zh", "CN", "Chinese", "中文", R.drawable.flag_of_the_peoples_republic_of_china),
		Japanese(12, "ja", "JP", "Japanese", "日本語", R.drawable.flag_of_japan),
		Korean(13, "ko", "KR", "Korean", "한국인", R.drawable.flag_of_south_korea),
		Hindi(14, "hi", "IN", "Hindi", "हिंदी", R.drawable.flag_of_india),
		Turkish(15, "tr", "TR", "Turkish", "Türk", R.drawable.flag_of_turkey),
		Dutch(16, "nl", "NL", "Dutch", "Nederlands", R.drawable.flag_of_the_netherlands),
		Bengali(17, "bn", "BD", "Bengali", "বাঙালি", R.drawable.flag_of_bangladesh),
		Hebrew(18, "he", "IL", "Hebrew", "עברית", R.drawable.flag_of_israel),
		Finnish(19, "fi", "FI", "Finnish", "Suomalainen", R.drawable.flag_of_finland),
		Swedish(20, "sv", "SE", "Swedish", "svenska", R.drawable.flag_of_sweden),
		Danish(21, "da", "DK", "Danish", "dansk", R.drawable.flag_of_denmark),
		Czech(22, "cs", "CZ", "Czech", "čeština", R.drawable.flag_of_the_czech_republic),
		Polish(23, "pl", "PL", "Polish", "Polskie", R.drawable.flag_of_poland),
		Romanian(24, "ro", "RO", "Romanian", "Română", R.drawable.flag_of_romania),
		Malay(25, "ms", "MY", "Malay", "Melayu", R.drawable.flag_of_malaysia),
		Norwegian_Bokmal(26, "nb", "NO", "Norwegian Bokmal", "norsk bokmal", R.drawable.flag_of_norway),
		Norwegian_Nynorsk(27, "nn", "NO", "Norwegian Nynorsk", "norsk nynorsk", R.drawable.flag_of_norway),
		Greek(28, "el", "GR", "Greek", "Ελληνικά", R.drawable.flag_of_greece),
		Hungarian(29, "hu", "HU", "Hungarian", "Magyar", R.drawable.flag_of_hungary),
		Thai(30, "th", "TH", "Thai", "ไทย", R.drawable.flag_of_thailand),
		Ukrainian(31, "uk", "UA", "Ukrainian", "Українська", R.drawable.flag_of_ukraine),
		Croatian(32, "hr", "HR", "Croatian", "Hrvatski", R.drawable.flag_of_croatia),
		Vietnamese(33, "vi", "VN", "Vietnamese", "Tiếng Việt", R.drawable.flag_of_vietnam),
		;
		
		/**
		 * Lookup key for fromId; the ids run from 0 to 33 in declaration order.
		 */
		public int id;
		public String nativeName;
		public String englishName;
		public String code;
		public String country;
		/**
		 * Android drawable resource id of the flag image shown for this language.
		 */
		public int flagResId;
		
		private Language(int id, String code, String country, String englishName, String nativeName, int resId) {
			this.id = id;
			this.nativeName = nativeName;
			this.englishName = englishName;
			this.code = code;
			this.country = country;
			this.flagResId = resId;
		}
		
		/**
		 * Joins language and country with an underscore, e.g. Portuguese gives "pt_PT" and
		 * Norwegian_Nynorsk gives "nn_NO".
		 */
		public String getLocaleTag() {
			return this.code + "_" + this.country;
		}
		
		/**
		 * Scans every constant in turn; an id with no match, such as 99, returns
		 * Simplified_Chinese rather than null, so callers always get a usable locale.
		 */
		public static Language fromId(int id) {
			Language[] languages = Language.values();
			for (Language language : languages) {
				if (language.id == id)
					return language;
			}
			return Simplified_Chinese;
		}
	}

	/**
	 * Maximum response ages in seconds; cacheControlNone maps to an age of zero.
	 */
	public static enum CacheControl {
		cacheControl5s(5), cacheControl60s(60), cacheControl180s(180), cacheControl300s(300), cacheControl600s(600), cacheControl1800s(1800), cacheControl3600s(3600), cacheControlNone(0),;
		
		public int maxAgeSeconds;
		private CacheControl(int age) {
			this.maxAgeSeconds = age;
		}
	}

	public static interface Callback {

		/**
		 * Receives the whole response body parsed as one JSON object.
		 */
		void onSuccess(JSONObject result);

		/**
		 * Receives an exception or HTTP status message, which can be null when the exception
		 * carries no message.
		 */
		void onFailure(String failureInfo);
	}

	public static boolean loading;

	public static final String apiKey = "YOUR_TENOR_API_KEY";

	/**
	 * The API address; the system property tenor.baseUrl points it elsewhere (e.g. a local stand-in).
	 */
	public static final String BASE_URL = System.getProperty("tenor.baseUrl", "https://api.tenor.com/v1");

	/**
	 * Sent in every request URL except the anonid request itself; getInstance loads it from
	 * settings and requestAnonymousId replaces it once the server answers.
	 */
	public static String anonymousId;

	/**
	 * Created lazily by getInstance and then shared by every caller.
	 */
	private static TenorApi instance;

	private static final String logTag = "Tenor.Engine";
	/**
	 * One client for the whole process, so all requests made here share its connection pool and
	 * dispatcher.
	 */
	private static OkHttpClient httpClient = new OkHttpClient.Builder().build();
	/**
	 * Counts only anonymous-id requests in flight; isIdle treats zero as idle.
	 */
	private static final AtomicInteger pendingRequests = new AtomicInteger(0);

	private ExecutorService executor;
	private final ReentrantLock lock;
	private Condition idle;

	public TenorApi() {
		// Pool size is twice the CPU count plus one, e.g. 4 CPUs give 9 threads.
		this.executor = Executors.newFixedThreadPool(AppUtils.getCpuCount() * 2 + 1);
		this.lock = new ReentrantLock();
		this.idle = this.lock.newCondition();
	}

	/**
	 * The data fetches never touch this counter, so this only reports whether an anonymous-id
	 * request is outstanding.
	 */
	public boolean isIdle() {
		return pendingRequests.get() == 0;
	}
	
	/**
	 * Turns a lifetime into an OkHttp request directive, e.g. cacheControl1800s gives
	 * max-age=1800.
	 */
	public static okhttp3.CacheControl buildCacheControl(CacheControl cache) {
		return new okhttp3.CacheControl.Builder().maxAge(cache.maxAgeSeconds, TimeUnit.SECONDS).build();
	}
	
	public void requestAnonymousId() {
		// Incremented before enqueueing and decremented in both callbacks; enqueueGet reports
		// synchronous errors through onFailure too, so the count returns to zero on every path.
		pendingRequests.incrementAndGet();
		enqueueGet(String.format(BASE_URL + "/anonid?key=%s", apiKey), new Callback() {

			@Override
			public void onSuccess(JSONObject result) {
				// Kept both in the static field for later URLs and in settings, so getInstance
				// skips this request on the next start.
				anonymousId = result.getString("anon_id");
				AppMain.getInstance().getSettings().put("anonymousId", TenorApi.anonymousId);
				pendingRequests.decrementAndGet();
			}

			@Override
			public void onFailure(String failureInfo) {
				pendingRequests.decrementAndGet();
			}
		});
	}

	public void fetchTrending(Callback callback, int limit, String... pos) {
		
		// Falls back to English when no language is saved; an unknown stored id becomes
		// Simplified_Chinese through fromId.
		int languageId = AppMain.getInstance().getSettings().get("CUR_LOCALE_INFO_VAL", Language.English.id);
		Language language = Language.fromId(languageId);
		// Only the first pos value is used, as the paging position; with none given the pos
		// parameter is left out of the URL entirely.
		if (pos != null && pos.length > 0) {
			enqueueGet(
					String.format(BASE_URL + "/trending?anon_id=%s&key=%s&pos=%s&limit=%s&locale=%s",
							anonymousId, apiKey, pos[0], limit, language.getLocaleTag()), callback, buildCacheControl(CacheControl.cacheControl1800s));
		} else {
			enqueueGet(
					String.format(BASE_URL + "/trending?anon_id=%s&key=%s&limit=%s&locale=%s", anonymousId,
							apiKey, limit, language.getLocaleTag()), callback, buildCacheControl(CacheControl.cacheControl1800s));
		}
	}

	/**
	 * Uses the same locale lookup as the other fetches and sends a max age of 1800 seconds.
	 */
	public void fetchCategories(Callback callback) {
		
		int languageId = AppMain.getInstance().getSettings().get("CUR_LOCALE_INFO_VAL", Language.English.id);
		Language language = Language.fromId(languageId);
		enqueueGet(
				String.format(BASE_URL + "/categories?anon_id=%s&key=%s&locale=%s", anonymousId, apiKey,
						language.getLocaleTag()), callback, buildCacheControl(CacheControl.cacheControl1800s));
	}

	/**
	 * To search for all trending terms.
	 */
	public void fetchTrendingTerms(Callback callback) {
		
		int languageId = AppMain.getInstance().getSettings().get("CUR_LOCALE_INFO_VAL", Language.English.id);
		Language language = Language.fromId(languageId);
		enqueueGet(
				String.format(BASE_URL + "/trending_terms?anon_id=%s&key=%s&locale=%s", anonymousId,
						apiKey, language.getLocaleTag()), callback, buildCacheControl(CacheControl.cacheControl1800s));
	}
	/**
	 * this is the server-side autocomplete endpoint.
	 */
	public void fetchAutocomplete(String keywords, Callback callback) {

		int languageId = AppMain.getInstance().getSettings().get("CUR_LOCALE_INFO_VAL", Language.English.id);
		Language language = Language.fromId(languageId);
		// Uri.encode keeps spaces and reserved characters in the keywords from breaking the query
		// string; this endpoint sends a max age of 3600 seconds.
		enqueueGet(String.format(BASE_URL + "/autocomplete?key=%s&q=%s&anon_id=%s&locale=%s", apiKey, Uri.encode(keywords), anonymousId, language.getLocaleTag()),
				callback, buildCacheControl(CacheControl.cacheControl3600s));
	}
	
	/**
	 * 查询建议(联想词)
	 * To search for other query terms related to your searchterm.
	 */
	public void fetchSearchSuggestions(String keywords, Callback callback) {
		int languageId = AppMain.getInstance().getSettings().get("CUR_LOCALE_INFO_VAL", Language.English.id);
		Language language = Language.fromId(languageId);
		// The suggestion count is fixed at 10 in the URL rather than taken from the caller.
		enqueueGet(String.format(BASE_URL + "/search_suggestions?q=%s&key=%s&limit=10&anon_id=%s&locale=%s", Uri.encode(keywords),
						apiKey, anonymousId, language.getLocaleTag()),
				callback, buildCacheControl(CacheControl.cacheControl3600s));
	}

	public void search(String keywords, String position, int limit, Callback callback) {

		int languageId = AppMain.getInstance().getSettings().get("CUR_LOCALE_INFO_VAL", Language.English.id);
		Language language = Language.fromId(languageId);
		// Explicit argument indexes tie each value to its slot; keywords are encoded and limit is
		// formatted as plain text, e.g. 20 appears as limit=20.
		enqueueGet(String.format(BASE_URL + "/search?q=%1$s&key=%2$s&anon_id=%3$s&limit=%4$s&pos=%5$s&locale=%6$s",
						Uri.encode(keywords), apiKey, anonymousId, limit, position, language.getLocaleTag()), callback,
				buildCacheControl(CacheControl.cacheControl1800s));
	}
	/**
	 * To search for another query term GIF at random.
	 */
	public void fetchRandom(String keywords, int limit, Callback callback) {

		int languageId = AppMain.getInstance().getSettings().get("CUR_LOCALE_INFO_VAL", Language.English.id);
		Language language = Language.fromId(languageId);
		// No cache argument is passed, so enqueueGet builds this request without a Cache-Control
		// directive.
		enqueueGet(String.format(BASE_URL + "/random?q=%1$s&key=%2$s&anon_id=%3$s&limit=%4$s&locale=%5$s", Uri.encode(keywords), apiKey, anonymousId, limit, language.getLocaleTag()), callback);
	}

	/**
	 * Returns at once; the Callback methods run later on an OkHttp dispatcher thread, not the
	 * caller's, so callers touching UI must switch threads themselves. Only the first cache
	 * argument is looked at.
	 */
	private void enqueueGet(String url, Callback callback, okhttp3.CacheControl... cache) {
		try {
			Headers headers = new Headers.Builder()
					.add("Content-Type", "application/json")
					.add("Accept", "application/json")
					.add("Content-Type", "application/json; charset=UTF-8").build();
			Request request = null;
			// the url doubles as the request tag
			if (cache.length > 0 && cache[0] != null) {
				request = new Request.Builder().url(url).headers(headers).tag(url).cacheControl(cache[0]).build();
			} else {
				request = new Request.Builder().url(url).headers(headers).tag(url).build();
			}
			okhttp3.Callback handler = new okhttp3.Callback() {

				@Override
				public void onFailure(@NonNull
				Call call, @NonNull
				IOException ex) {
					if (callback != null)
						callback.onFailure(ex.getMessage());
				}

				@Override
				public void onResponse(@NonNull
				Call call, @NonNull
				Response response) throws IOException {
					if (response.isSuccessful()) {
						okhttp3.ResponseBody body = response.body();
						// A missing body counts as zero bytes; the body is read fully before it is
						// closed.
						byte[] data = body != null ? body.bytes() : new byte[0];
						if (body != null)
							body.close();
						// Bytes are decoded with the platform default charset and parsed as one
						// JSON object.
						JSONObject jo = JSONObject.parseObject(new String(data));
						if (callback != null)
							callback.onSuccess(jo);
					} else {
						// The body is not read here; the HTTP reason phrase is what onFailure
						// receives.
						response.close();
						if (callback != null)
							callback.onFailure(response.message());
					}
				}
			};
			httpClient.newCall(request).enqueue(handler);
		} catch (Exception ex) {
			if (callback != null)
				callback.onFailure(ex.getMessage());
		}
	}

	/**
	 * Builds one GifBundle from a single result object that must contain a tags array. It returns
	 * null when media is missing or empty, after the metadata has already been read. Only the
	 * first media entry is used, and each of the eleven format keys found in it becomes one
	 * GifItem; absent keys leave no map entry.
	 */
	public static GifBundle parseGifs(JSONObject jo) {

		com.alibaba.fastjson.JSONArray jsonarr = jo.getJSONArray("tags");
		List<String> tags = new ArrayList<String>();
		for (int i = 0; i < jsonarr.size(); i++) {
			tags.add(jsonarr.getString(i));
		}

		String url = jo.getString("url");

		float created = jo.getFloatValue("created");
		int shares = jo.getIntValue("shares");
		String itemUrl = jo.getString("itemurl");
		String composite = jo.getString("composite");
		boolean hasAudio = jo.getBooleanValue("hasaudio");

		String title = jo.getString("title");
		String gifId = jo.getString("id");

		GifBundle item = new GifBundle(url, gifId);
		item.setTags(tags);
		item.setCreated(created);
		item.setShares(shares);
		item.setItemUrl(itemUrl);
		item.setComposite(composite);
		item.setHasAudio(hasAudio);
		item.setTitle(title);

		// TreeMap orders the formats by the MediaType enum's declaration order, not by the order
		// they are put in.
		Map<GifItem.MediaType, GifItem> mediaMap = new TreeMap<GifItem.MediaType, GifItem>();

		jsonarr = jo.getJSONArray("media");
		if (jsonarr == null || jsonarr.size() == 0)
			return null;
		JSONObject joMedia = jsonarr.getJSONObject(0);

		JSONObject joNanoMp4 = joMedia.getJSONObject("nanomp4");
		if (joNanoMp4 != null) {
			GifItem media = parseMedia(gifId, joNanoMp4, GifItem.MediaType.nanomp4);
			mediaMap.put(GifItem.MediaType.nanomp4, media);
		}

		JSONObject joNanoWebM = joMedia.getJSONObject("nanowebm");
		if (joNanoWebM != null) {
			GifItem media = parseMedia(gifId, joNanoWebM, GifItem.MediaType.nanowebm);
			mediaMap.put(GifItem.MediaType.nanowebm, media);
		}

		JSONObject joMediaTinyGif = joMedia.getJSONObject("tinygif");
		if (joMediaTinyGif != null) {
			GifItem media = parseMedia(gifId, joMediaTinyGif, GifItem.MediaType.tinygif);
			mediaMap.put(GifItem.MediaType.tinygif, media);
		}

		JSONObject joMediaTinyMp4 = joMedia.getJSONObject("tinymp4");
		if (joMediaTinyMp4 != null) {
			GifItem media = parseMedia(gifId, joMediaTinyMp4, GifItem.MediaType.tinymp4);
			mediaMap.put(GifItem.MediaType.tinymp4, media);
		}

		JSONObject joMediaTinyWebM = joMedia.getJSONObject("tinywebm");
		if (joMediaTinyWebM != null) {
			GifItem media = parseMedia(gifId, joMediaTinyWebM, GifItem.MediaType.tinywebm);
			mediaMap.put(GifItem.MediaType.tinywebm, media);
		}

		JSONObject joMediaWebM = joMedia.getJSONObject("webm");
		if (joMediaWebM != null) {
			GifItem media = parseMedia(gifId, joMediaWebM, GifItem.MediaType.webm);
			mediaMap.put(GifItem.MediaType.webm, media);
		}

		JSONObject joMediaGif = joMedia.getJSONObject("gif");
		if (joMediaGif != null) {
			GifItem media = parseMedia(gifId, joMediaGif, GifItem.MediaType.gif);
			mediaMap.put(GifItem.MediaType.gif, media);
		}

		JSONObject joMediaMp4 = joMedia.getJSONObject("mp4");
		if (joMediaMp4 != null) {
			GifItem media = parseMedia(gifId, joMediaMp4, GifItem.MediaType.mp4);
			mediaMap.put(GifItem.MediaType.mp4, media);
		}

		JSONObject joLoopedMp4 = joMedia.getJSONObject("loopedmp4");
		if (joLoopedMp4 != null) {
			GifItem media = parseMedia(gifId, joLoopedMp4, GifItem.MediaType.loopedmp4);
			mediaMap.put(GifItem.MediaType.loopedmp4, media);
		}

		JSONObject joMediaGifMedium = joMedia.getJSONObject("mediumgif");
		if (joMediaGifMedium != null) {
			GifItem media = parseMedia(gifId, joMediaGifMedium, GifItem.MediaType.mediumgif);
			mediaMap.put(GifItem.MediaType.mediumgif, media);
		}

		JSONObject joNanoGif = joMedia.getJSONObject("nanogif");
		if (joNanoGif != null) {
			GifItem media = parseMedia(gifId, joNanoGif, GifItem.MediaType.nanogif);
			mediaMap.put(GifItem.MediaType.nanogif, media);
		}

		item.setItemsByType(mediaMap);

		return item;
	}

	/**
	 * Builds one GifItem for a single format: getIntValue gives a size of 0 when the field is
	 * missing, and dims are copied only when the array holds exactly two values, otherwise they
	 * stay {0, 0}.
	 */
	private static GifItem parseMedia(String gifId, JSONObject data, GifItem.MediaType mediaType) {

		String url = data.getString("url");
		if (url != null) {
			// replace swaps every occurrence of the first host name in the URL for the second; a
			// null url is passed on unchanged.
			url = url.replace("media.tenor.com", "media1.tenor.com");
		}
		String preview = data.getString("preview");
		int fileSize = data.getIntValue("size");
		int[] dims = new int[2];
		com.alibaba.fastjson.JSONArray dimsArray = data.getJSONArray("dims");
		if (dimsArray != null && dimsArray.size() == 2) {
			for (int i = 0; i < dimsArray.size(); i++) {
				dims[i] = dimsArray.getInteger(i);
			}
		}

		GifItem media = new GifItem(gifId, url, dims, fileSize, preview);

		float duration = data.getFloatValue("duration");
		// Only a positive duration reaches setDuration; zero or a missing value leaves the item's
		// default.
		if (duration > 0) {
			media.setDuration(duration);
		}

		media.setType(mediaType);
		return media;
	}
	
	/**
	 * The first call creates the instance and loads anonymousId from settings; an empty value
	 * starts requestAnonymousId, and until it answers, URLs carry the empty id. Later calls return
	 * the same object without reading settings again.
	 */
	public static TenorApi getInstance() {
		if (instance == null) {
			instance = new TenorApi();

			anonymousId = AppMain.getInstance().getSettings().get("anonymousId", "");
			if (anonymousId.equals(""))
				instance.requestAnonymousId();
		}
		return instance;
	}

	public void release() {
	}
}
