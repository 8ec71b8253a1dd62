/*
 * Holds one menu page: its position, icon name, type and a cdata JSON string, which the full
 * constructor parses into cdataJSON. Title getters read localized keys from that JSON. They try
 * the key suffixed with Configuration.getLang(), then the one with the default language, and
 * otherwise return an empty string. The id, refresh intervals, auto-refresh flag and nested info
 * object are read lazily and cached in fields.
 */
package com.solneria.common.menu;

import com.solneria.common.Configuration;
import com.solneria.common.MainActivityBase;

import org.json.JSONException;
import org.json.JSONObject;

public class Page {

		
	/**
	 * Cached from the id key of cdata. A value of 0 means not yet read, so a missing key is looked
	 * up again on every call.
	 */
	private int id;
	public int uniqueId;
	public int index;
	public String icon;
	public String type;
	public int category;
	public boolean inMainPage;
	public int orderInMainPage;
	public String cdata;
	
	public JSONObject cdataJSON;
	public JSONObject cdataJSONChanged;
	public JSONObject infoJSON;
	
	public String cdataChanged;
	/**
	 * Becomes true only once the autorefresh key is found, so a page without that key returns
	 * false and retries on each call.
	 */
	private boolean readed;
	private boolean autoRefresh;
	/**
	 * A value of -1 means not yet read, and it stays -1 while the key is absent.
	 */
	private int refreshInterval = -1; // cdataból
	private int refreshIntervalFromInfoJSON = -1; // json info refreshIntervaljából
	
	
	/**
	 * Leaves cdataJSON null. cdata must be set and setJSON called before the title or other
	 * JSON-based getters are used.
	 */
	public Page() {}

	public Page(int uniqueId, int index, String icon, String type, int category, boolean inMainPage, int orderInMainPage, String cdata) {
		
		this.uniqueId = uniqueId;
		this.index = index;
		this.icon = icon;
		this.type = type;
		this.category = category;
		this.inMainPage = inMainPage;
		this.orderInMainPage = orderInMainPage;
		this.cdata = cdata;
		
		// cdataJSON is an empty object when cdata is not valid JSON.
		setJSON();
	}
	
	public int getUniqueId() {
		return uniqueId;
	}


	public int getIndex() {
		return this.index;
	}
	public String getIcon() {
		return this.icon;
	}
	public String getType() {
		return this.type;
	}
	public int getCategory() {
		return this.category;
	}
	public String getCdata() {
		return this.cdata;
	}

	public boolean getInMainPage() {
		return this.inMainPage;
	}

	public int getOrderInMainPage() {
		return this.orderInMainPage;
	}
	/**
	 * Ha nem sikerült lekérni a nyelvnek megfelelőt, akkor a defaultot hívja.
	 */
	public String getTitle() {
		
		// With language de and default en, this tries title_de, then title_en, and returns an
		// empty string when neither exists.
		String text = "";
		
		try { 			
			text = this.cdataJSON.getString("title_" + Configuration.getLang());
		}
		catch (JSONException je){
			try {
				text = this.cdataJSON.getString("title_" + Configuration.getDefaultLang());
			}
			catch (JSONException je2) {
				text = "";
			}
		}
		
		return text;
	}

	public String getMenuTitle() {

        String text = "";

        try {
            text = this.cdataJSON.getString("title_menu_" + Configuration.getLang());
        }
        catch (JSONException je){
            try {
                text = this.cdataJSON.getString("title_menu_" + Configuration.getDefaultLang());
            }
            catch (JSONException je2) {
                text = "";
            }
        }

        // An empty or missing menu title falls back to the general title from getTitle.
        if (text == null || text.equals("")) text = getTitle();

        return text;
    }

	public String getMainPageTitle() {
		
		String text = "";
		
		try { 			
			text = this.cdataJSON.getString("title_mainpage_" + Configuration.getLang());
		}
		catch (JSONException je){
			try {
				text = this.cdataJSON.getString("title_mainpage_" + Configuration.getDefaultLang());
			}
			catch (JSONException je2) {
				text = "";
			}
		}
		
		if ((text == null) || text.equals(""))
			text = this.getTitle();
		
		return text;
	}
	
	public int getId (){
		
		if (id == 0)
		{
			try {
				id = Integer.parseInt(this.cdataJSON.getString("id"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		return id;
	}

	/**
	 * Unless isOnlyBold forces the selected icon, this looks up the drawable named by icon and
	 * falls back to its _sel variant. For example, icon home tries home, then home_sel.
	 * getIdentifier returns 0 when neither exists.
	 */
	public int getMenuIconResId(MainActivityBase mActivity) {

		int iconResId = 0;
		if (mActivity.isOnlyBold()){
			iconResId = getMenuIconSelResId(mActivity);
		}
		else {
			try {
				iconResId = mActivity.getResources().getIdentifier(getIcon(), "drawable", mActivity.getPackageName());
			}
			catch (Exception e) {iconResId = mActivity.getResources().getIdentifier(getIcon() + "_sel", "drawable", mActivity.getPackageName());}
			if (iconResId == 0) iconResId = mActivity.getResources().getIdentifier(getIcon() + "_sel", "drawable", mActivity.getPackageName());
		}
		return iconResId;

	}

	/**
	 * Same lookup in the opposite order, preferring the _sel drawable.
	 */
	public int getMenuIconSelResId(MainActivityBase mActivity) {

		int iconResId;
		try {
			iconResId = mActivity.getResources().getIdentifier(getIcon() + "_sel", "drawable", mActivity.getPackageName());
		}
		catch (Exception e) {iconResId = mActivity.getResources().getIdentifier(getIcon(), "drawable", mActivity.getPackageName());}
		if (iconResId == 0) iconResId = mActivity.getResources().getIdentifier(getIcon(), "drawable", mActivity.getPackageName());

		return iconResId;
	}


	/**
	 * SVG counterpart of getMenuIconResId, searching raw resources for the icon name and its _sel
	 * variant.
	 */
	public int getMenuIconResIdSVG(MainActivityBase mActivity) {

		int iconResId = 0;
		if (mActivity.isOnlyBold()){
			iconResId = getMenuIconSelResIdSVG(mActivity);
		}
		else {
			try {
				iconResId = mActivity.getResources().getIdentifier("raw/" + getIcon(), "raw", mActivity.getPackageName());
			}
			catch (Exception e) {iconResId = mActivity.getResources().getIdentifier("raw/" + getIcon() + "_sel", "raw", mActivity.getPackageName());}
			if (iconResId == 0) iconResId = mActivity.getResources().getIdentifier("raw/" + getIcon() + "_sel", "raw", mActivity.getPackageName());
		}
		return iconResId;

	}

	public int getMenuIconSelResIdSVG(MainActivityBase mActivity) {

		int iconResId;
		try {
			iconResId = mActivity.getResources().getIdentifier("raw/" + getIcon() + "_sel", "raw", mActivity.getPackageName());
		}
		catch (Exception e) {iconResId = mActivity.getResources().getIdentifier("raw/" + getIcon(), "raw", mActivity.getPackageName());}
		if (iconResId == 0) iconResId = mActivity.getResources().getIdentifier("raw/" + getIcon(), "raw", mActivity.getPackageName());

		return iconResId;
	}


	public void setJSON() {
		try {
			this.cdataJSON = new JSONObject(this.cdata);
		} catch (JSONException jee) {
			this.cdataJSON = new JSONObject();
		}
	}
	
	/**
	 * Parsed once from the info string and then cached. An empty info gives null, and info that
	 * cannot be parsed gives null on every call.
	 */
	public JSONObject getInfoJSON() {

		if (infoJSON == null) {

			String info = getInfo();
			if (info.equals("") || info == null) return null;
			try {
				infoJSON = new JSONObject(info);
			} catch (JSONException jee) {

			}
		}

		return infoJSON;

	}
	
	public String getInfo() {
	
		String text = "";
		
		try { 			
			text = this.cdataJSON.getString("info");
		}
		catch (JSONException je){
		}
		return text;
	}
	
	// sorbarendezéshez
		public int compareTo(Page comparePage) {
			 
			// Page does not implement Comparable, so these methods are called directly;
			// PageComparator uses compareToIndex. Both order ascending.
			int compareOrder = comparePage.orderInMainPage; 
			 
			//ascending order
			if (this.orderInMainPage < compareOrder) return -1;
			if (this.orderInMainPage > compareOrder) return 1;
			return 0;
			
		}
		
		public int compareToIndex(Page comparePage) {
			 
			int compareIndex = comparePage.index; 
			 
			//ascending order
			if (this.index < compareIndex) return -1;
			if (this.index > compareIndex) return 1;
			return 0;
			
		}

	public int getRefreshInterval() {

		// Cached after the first successful parse. If the key is absent, -1 is returned.
		if (refreshInterval == -1){
			try { refreshInterval = Integer.parseInt(this.cdataJSON.getString("refreshinterval"));}
			catch (JSONException je){ }
		}

		return refreshInterval;
	}

	public int getRefreshIntervalFromInfoJSON() {

		// getInfoJSON parses the info on first use; a page without info keeps -1.
		if (refreshIntervalFromInfoJSON == -1 && getInfoJSON() != null){
			try { refreshIntervalFromInfoJSON = Integer.parseInt(this.infoJSON.getString("refreshinterval"));}
			catch (JSONException je){ }
		}

		return refreshIntervalFromInfoJSON;
	}

	public boolean isAutoRefresh() {

		if (!readed) {
			try {
				// Boolean.parseBoolean gives true only for the text true in any letter case. Any
				// other value caches false.
				autoRefresh = Boolean.parseBoolean(this.cdataJSON.getString("autorefresh"));
				readed = true;
			} catch (JSONException je) {
			}
		}

		return autoRefresh;
	}


	public void setCdataChanged(String cdata) { // ugyanaz mint a cdata, viszont itt változtatja, hogy nem kell hozzányulni az eredetihez

		this.cdataChanged = cdata;

		setJSONChanged();
	}
	
	/**
	 * A value that cannot be parsed leaves cdataJSONChanged as it was. cdata and cdataJSON are
	 * never touched here.
	 */
	public void setJSONChanged() {
		try {

			this.cdataJSONChanged = new JSONObject(this.cdataChanged);

		} catch (JSONException jee) {

		}
	}

	@Override
	public String toString() {
		// Calls getTitle, so cdataJSON must already be set.
		return "Page [index=" + index + ", icon=" + icon + ", type=" + type
				+ ", title=" + this.getTitle() + "]";
	}

	public String getInfoTitle () {
		JSONObject infoJSON = getInfoJSON();

		String text;

		// Same language fallback as getTitle, applied to the nested info object.
		if (infoJSON == null) {
			return "";
		}

		try {
			text = infoJSON.getString("title_" + Configuration.getLang());
		}
		catch (JSONException je) {

			try {
				text = infoJSON.getString("title_" + Configuration.getDefaultLang());
			}
			catch (JSONException jee) {

				text = "";
			}
		}

		return text;
	}

	/**
	 * Returns null instead of throwing when the text is not valid JSON.
	 */
	public static JSONObject getJSON(String description) {
		JSONObject descriptionJSON = null;

		try {
			descriptionJSON = new JSONObject(description);
		} catch (JSONException jee) {

		}
		return descriptionJSON;
	}

	public static String getTitle(String text, JSONObject descriptionJSON) {
		String s;

		// Unlike the instance getTitle, this returns null when neither key exists. A null
		// descriptionJSON also ends in null, because every Exception is caught.
		try {
			s = descriptionJSON.getString(text + "_" + Configuration.getLang());
		}
		catch (Exception e) {
			try {
				s = descriptionJSON.getString(text + "_" + Configuration.getDefaultLang());
			}
			catch (Exception ex) {
				s = null;
			}
		}

		return s;

	}
}
