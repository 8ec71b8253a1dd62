/*
 * Holds app-wide settings in static fields shared by every caller: server addresses, a key,
 * refresh intervals, network timeouts, language, and theme colors and images. These are filled in
 * through setters and read back through getters, and stay at their Java defaults (null or 0) until
 * a setter runs. getLang returns null until setupLang has run. The remaining methods are stateless
 * helpers: reading a timestamp from HTTP response headers, converting between dp, sp and pixels
 * with the system display metrics, deriving variants of ARGB colors, measuring text with an
 * off-screen TextView, and mapping a date string to a Monday-based weekday index.
 */
package com.solneria.common;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Configuration {

	private static String KEY ;
	private static String baseUrl;
	private static String baseUrlWatchdog;

	/**
	 * 20 * 60 * 1000 * 6 = 7,200,000 ms, which is two hours; the product is computed in int and
	 * fits before widening to long.
	 */
	private static long timeToRefresh = 20 * 60 * 1000 * 6;
	/**
	 * 15 * 60 * 1000 = 900,000 ms, which is 15 minutes.
	 */
	private static long timeToRefreshForCalendar = 15 * 60 * 1000;

	/**
	 * 86,400,000 ms; setOneDay can replace it, and every later caller of getOneDay sees the new
	 * value.
	 */
	private static long oneDay = 24 * 60 * 60 * 1000;

	/**
	 * Timeouts in milliseconds (20 s and 25 s); unlike most fields they have no setters.
	 */
	private static int timeoutConnection = 20000;
	private static int timeoutSocket = 25000;

	private static int menuTextColor;
	private static int menuItemBgColor;
	private static int menuDrawerBgColor;
	private static int menuTextColorSelected;
	private static int categoryTextColor;
	private static int categoryBgColor;

	private static int menuIconColor;
	private static int menuIconColorSelected;
	private static String headerImage;
	private static String backgroundImage;
	private static String cutHeight;

	private static int actionbarBackgroundColor;
	private static int actionbarTextColor;

	private static String defaultLang = "hu";
	private static String lang;

	private static String userAgent = "android";

	public static String getHeaderImage() {
		return headerImage;
	}
	public static void setHeaderImage(String headerImage) {
		Configuration.headerImage = headerImage;
	}
	public static String getLocale(MainActivityBase context) {
		return context.getString(R.string.locale);
	}
	public static String getLang() {
		return lang;
	}
	/**
	 * Must run before getLang is read; it copies the locale string resource into lang and
	 * substitutes defaultLang when that resource is empty.
	 */
	public static void setupLang(MainActivityBase context) {
		lang = getLocale(context);

		if (lang.equals("")) {
			lang = defaultLang;
		}
	}
	public static String getKEY() {
		return KEY;
	}
	public static void setKEY(String kEY) {
		KEY = kEY;
	}
	public static String getBaseUrl() {
		return baseUrl;
	}
	public static void setBaseUrl(String baseUrl) {
		Configuration.baseUrl = baseUrl;
	}
	public static String getBaseUrlWatchdog() {
		return baseUrlWatchdog;
	}
	public static void setBaseUrlWatchdog(String baseUrlWatchdog) {
		Configuration.baseUrlWatchdog = baseUrlWatchdog;
	}
	public static long getTimeToRefresh() {
		return timeToRefresh;
	}
	public static long getTimeToRefreshForCalendar() {
		return timeToRefreshForCalendar;
	}
	public static void setTimeToRefresh(long timeToRefresh) {
		Configuration.timeToRefresh = timeToRefresh;
	}
	public static long getOneDay() {
		return oneDay;
	}
	public static void setOneDay(long oneDay) {
		Configuration.oneDay = oneDay;
	}

	public static String getDefaultLang() {
		return defaultLang;
	}

	public static int getTimeoutConnection() {
		return timeoutConnection;
	}
	public static int getTimeoutSocket() {
		return timeoutSocket;
	}

	public static int getMenuTextColorSelected() {
		return menuTextColorSelected;
	}
	public static void setMenuTextColorSelected(int menuTextColorSelected) {
		Configuration.menuTextColorSelected = menuTextColorSelected;
	}

	public static int getMenuTextColor() {
		return menuTextColor;
	}
	public static void setMenuTextColor(int menuTextColor) {
		Configuration.menuTextColor = menuTextColor;
	}
	public static int getCategoryTextColor() {
		return categoryTextColor;
	}
	public static void setCategoryTextColor(int categoryTextColor) {
		Configuration.categoryTextColor = categoryTextColor;
	}
	public static int getCategoryBgColor() {
		return categoryBgColor;
	}
	public static void setCategoryBgColor(int categoryBgColor) {
		Configuration.categoryBgColor = categoryBgColor;
	}
	public static int getMenuItemBgColor() {
		return menuItemBgColor;
	}
	public static void setMenuItemBgColor(int menuItemBgColor) {
		Configuration.menuItemBgColor = menuItemBgColor;
	}
	public static int getMenuDrawerBgColor() {
		return menuDrawerBgColor;
	}
	public static void setMenuDrawerBgColor(int menuDrawerBgColor) {
		Configuration.menuDrawerBgColor = menuDrawerBgColor;
	}

	public static int getMenuIconColor() {
		return menuIconColor;
	}
	public static void setMenuIconColor(int menuIconColor) {
		Configuration.menuIconColor = menuIconColor;
	}
	public static int getMenuIconColorSelected() {
		return menuIconColorSelected;
	}
	public static void setMenuIconColorSelected(int menuIconColorSelected) {
		Configuration.menuIconColorSelected = menuIconColorSelected;
	}

	public static String getBackgroundImage() {
		return backgroundImage;
	}
	public static void setBackgroundImage(String backgroundImage) {
		Configuration.backgroundImage = backgroundImage;
	}

	public static String getCutHeight() {
		return cutHeight;
	}
	public static void setCutHeight(String cutHeight) {
		Configuration.cutHeight = cutHeight;
	}

	public static int getActionbarBackgroundColor() {
		return actionbarBackgroundColor;
	}
	public static void setActionbarBackgroundColor(int actionbarBackgroundColor) {
		Configuration.actionbarBackgroundColor = actionbarBackgroundColor;
	}
	public static int getActionbarTextColor() {
		return actionbarTextColor;
	}
	public static void setActionbarTextColor(int actionbarTextColor) {
		Configuration.actionbarTextColor = actionbarTextColor;
	}

	public static String getUserAgent() {
		return userAgent;
	}

	/**
	 * Returns the value of the first header whose string form starts with name, or null when none
	 * matches or the array is empty. The test is a case-sensitive prefix match on toString, so a
	 * longer header name sharing the prefix also matches. headers must not be null.
	 */
	public static String getParamFromHeader(Header[] headers, String name){
		for (int i = 0; i < headers.length; i++) {
			if(headers[i].toString().startsWith(name)) {
				return headers[i].getValue();
			}
		}
		return null;
	}

	/**
	 * Parses the Datamodif header as a yyyy-MM-dd HH:mm:ss timestamp in the default time zone. A
	 * missing or unparsable header yields the epoch, new Date(0), which is earlier than any real
	 * timestamp, so callers never receive null.
	 */
	public static Date getDatamodif(Header[] headers) {
		String datamodif = getParamFromHeader(headers, "Datamodif");
		Date date ;
		if(datamodif == null){
			date = new Date(0);
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				date = sdf.parse(datamodif);
			} catch (ParseException e) {
				date = new Date(0);
				e.printStackTrace();
			}
		}
		return date;
	}

    /**
     * The float variants keep fractions; for example, at density 1.5, 3 dp gives 4.5 px.
     */
    public static float dpToPx(float dp) {
		return dp * Resources.getSystem().getDisplayMetrics().density;
    }

	public static float pxToDp(float px) {
		return px / Resources.getSystem().getDisplayMetrics().density;
	}

	/**
	 * The int variants truncate toward zero; for example, at density 1.5, 3 dp gives 4.5, which is
	 * returned as 4.
	 */
	public static int dpToPx(int dp) {
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}

	public static int pxToDp(int px) {
		return (int) (px / Resources.getSystem().getDisplayMetrics().density);
	}

	/**
	 * The sp conversions use scaledDensity, which includes the user's font scale, so they differ
	 * from the dp conversions whenever that setting is not the default.
	 */
	public static int pxToSp(int px) {
		return (int) (px / Resources.getSystem().getDisplayMetrics().scaledDensity);
	}

	public static int spToPx(int sp) {
		return (int) (sp * Resources.getSystem().getDisplayMetrics().scaledDensity);
	}

	/**
	 * Darkens the color by lowering the HSV value by 0.1 on its 0 to 1 scale, so a value of 0.8
	 * becomes 0.7. Hue and saturation are unchanged, and the result is fully opaque because
	 * HSVToColor without an alpha argument sets full alpha.
	 */
	public static int getShadowColor(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] -= 0.1;
		return Color.HSVToColor(hsv);
	}

	/**
	 * Replaces the alpha with 127 (0.5 * 255, truncated), whatever the input alpha was.
	 */
	public static int getInactiveColor(int color) {
		return setAlpha(color, 0.5f);
	}

	/**
	 * Scales red, green and blue each by (1 + mod), caps them at 255 and keeps alpha. For example,
	 * mod 0.5 turns 100 into 150, and 200 into 255 (300 capped). A zero channel stays zero, so
	 * pure black is unchanged.
	 */
	public static int getLighterColor(int color, float mod) {
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);

		r = lightenColor(r, mod);
		g = lightenColor(g, mod);
		b = lightenColor(b, mod);

		return Color.argb(Color.alpha(color), r, g, b);
	}

	private static int lightenColor(int colorByte, double mod) {
		return (int) Math.min((colorByte + (colorByte * mod)), 255);
	}

	public static int getFacebookBlue() {
		return Color.parseColor("#6D84B4");
	}

	/**
	 * Resolves the given theme attribute to a style resource, then reads android:textSize from
	 * that style as whole pixels. Returns -1 when the style has no textSize. The TypedArray is
	 * recycled before returning because it must be released after use.
	 */
	public static int getTextAppearanceSize(MainActivityBase context, int textAppearanceResId) {
		//Determines the text size from the resource Id of the text appearance
		TypedValue tv = new TypedValue();
		context.getTheme().resolveAttribute(textAppearanceResId, tv, true);
		int textSizeAttr = android.R.attr.textSize;
		int indexOfAttrTextSize = 0;
		int[] values = new int[] { textSizeAttr };
		TypedArray a = context.obtainStyledAttributes(tv.resourceId, values);
		int size = a.getDimensionPixelSize(indexOfAttrTextSize, -1);
		a.recycle();
		return size;
	}


	/**
	 * Returns the height, padding included, of the text as laid out by a new off-screen TextView.
	 * The view uses the given typeface, padding and font size in sp, and wraps to at most width
	 * pixels with no height limit. A view is built on every call, so context must be able to host
	 * views.
	 */
	public static int getHeightText(MainActivityBase context, CharSequence source, int fontSize, int width, Typeface tf, int left, int top, int right, int bottom) {
		TextView textView = new TextView(context);
		textView.setPadding(left, top, right, bottom);
		textView.setTypeface(tf);


		textView.setText(source, TextView.BufferType.SPANNABLE);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		textView.measure(widthSpec, heightSpec);

		return textView.getMeasuredHeight();
	}

	/**
	 * Performs the same measurement as getHeightText but returns the measured width, which is at
	 * most width and is narrower for short single-line text.
	 */
	public static int getWidthText(MainActivityBase context, CharSequence source, int fontSize, int width, Typeface tf, int left, int top, int right, int bottom) {
		TextView textView = new TextView(context);
		textView.setPadding(left, top, right, bottom);
		textView.setTypeface(tf);

		textView.setText(source, TextView.BufferType.SPANNABLE);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		textView.measure(widthSpec, heightSpec);

		return textView.getMeasuredWidth();
	}

	/**
	 * val is a fraction from 0 to 1, scaled to 0-255 and truncated, so 0.5 gives 127; the RGB
	 * channels are kept.
	 */
	public static int setAlpha(int color, float val) {
		return Color.argb((int)(val * 255), Color.red(color), Color.green(color), Color.blue(color));
	}

	/**
	 * Maps a yyyy-MM-dd date to 0 for Monday through 6 for Sunday. If parsing fails, the calendar
	 * keeps the current time, so the result is today's index.
	 */
	public static int dayIndex( String dateString ) {
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd" );
		try {
			Date date = sdf.parse(dateString);
			calendar.setTime(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		int day = calendar.get(Calendar.DAY_OF_WEEK);

		if (day == Calendar.MONDAY) {
			return 0;
		}
		else if (day == Calendar.TUESDAY) {
			return 1;
		}
		else if (day == Calendar.WEDNESDAY) {
			return 2;
		}
		else if (day == Calendar.THURSDAY) {
			return 3;
		}
		else if (day == Calendar.FRIDAY) {
			return 4;
		}
		else if (day == Calendar.SATURDAY) {
			return 5;
		}
		else if (day == Calendar.SUNDAY) {
			return 6;
		}
		return 0;
	}

	/**
	 * For example, pure red gives a luminance of 0.2126 and counts as dark, pure green gives
	 * 0.7152 and does not, and white gives 1.0.
	 */
	public static boolean isDarkColor(int color) {
		// a relative luminance below one half counts as a dark color
		double luminance = Color.red(color) / 255.0 * 0.2126 + Color.green(color) / 255.0 * 0.7152 + Color.blue(color) / 255.0 * 0.0722;
		return luminance < 0.5;
	}

}
