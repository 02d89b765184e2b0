/*
 * Persists the chosen search provider as three resource ids (search URL string, icon drawable,
 * title string) in the default shared preferences. set writes all three for a provider number. The
 * getters read them back and fall back to provider 0's ids when nothing has been saved. getHint
 * turns the stored title id into the search box hint text.
 */
package jp.co.calbenia.android.ilunascape.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jp.co.calbenia.android.ilunascape.R;

public class ChooseSearchProvider {
	/**
	 * Returns a string resource id, not a URL. The caller resolves it.
	 */
	public static int getUrl(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getInt("default_search_provider_url", R.string.search_url);		
	}
	
	public static int getIcon(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getInt("default_search_provider_icon", R.drawable.search_0);		
	}

	public static int getTitle(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getInt("default_search_provider_title", R.string.search_title_0);		
	}
	
	/**
	 * Builds "title suffix" from two string resources joined by a space, e.g. "T" and "S" give "T
	 * S".
	 */
	public static String getHint(Context context) {
		int titleId = ChooseSearchProvider.getTitle(context);
		String title;
		try{
			title = context.getString(titleId);
			title += " "+context.getString(R.string.search_title_suffix);
		}catch(Exception e){
			// Reached when a resource lookup fails, e.g. a stored id that no longer resolves to a
			// string. The hint then falls back to "Search".
			title = "Search";
		}
		return title;
	}

	/**
	 * type selects one of providers 0 to 7. Any other value, negative or too large, stores
	 * provider 0.
	 */
	public static void set(int type, Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor pref = preferences.edit();
		switch(type){
		case 0:
			pref.putInt("default_search_provider_url", R.string.search_url);
			pref.putInt("default_search_provider_icon", R.drawable.search_0);
			pref.putInt("default_search_provider_title", R.string.search_title_0);
			break;
		case 1:
			pref.putInt("default_search_provider_url", R.string.search_1);
			pref.putInt("default_search_provider_icon", R.drawable.search_1);
			pref.putInt("default_search_provider_title", R.string.search_title_1);
			break;
		case 2:
			pref.putInt("default_search_provider_url", R.string.search_2);
			pref.putInt("default_search_provider_icon", R.drawable.search_2);
			pref.putInt("default_search_provider_title", R.string.search_title_2);
			break;
		case 3:
			pref.putInt("default_search_provider_url", R.string.search_3);
			pref.putInt("default_search_provider_icon", R.drawable.search_3);
			pref.putInt("default_search_provider_title", R.string.search_title_3);
			break;
		case 4:
			pref.putInt("default_search_provider_url", R.string.search_4);
			pref.putInt("default_search_provider_icon", R.drawable.search_4);
			pref.putInt("default_search_provider_title", R.string.search_title_4);
			break;
		case 5:
			pref.putInt("default_search_provider_url", R.string.search_5);
			pref.putInt("default_search_provider_icon", R.drawable.search_5);
			pref.putInt("default_search_provider_title", R.string.search_title_5);
			break;
		case 6:
			pref.putInt("default_search_provider_url", R.string.search_6);
			pref.putInt("default_search_provider_icon", R.drawable.search_6);
			pref.putInt("default_search_provider_title", R.string.search_title_6);
			break;
		case 7:
			pref.putInt("default_search_provider_url", R.string.search_7);
			pref.putInt("default_search_provider_icon", R.drawable.search_7);
			pref.putInt("default_search_provider_title", R.string.search_title_7);
			break;
		// Same ids as case 0, so an unknown type behaves like the default provider.
		default:
			pref.putInt("default_search_provider_url", R.string.search_url);
			pref.putInt("default_search_provider_icon", R.drawable.search_0);
			pref.putInt("default_search_provider_title", R.string.search_title_0);
			break;
		}

		// Commits synchronously, so the getters see the new provider as soon as set returns.
		pref.commit();
	}	
}
