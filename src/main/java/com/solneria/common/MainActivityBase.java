/*
 * Runs the app's main screen as an abstract activity. onCreate builds a navigation drawer from the
 * page list that AppXmlReader reads, and subclasses decide what each menu position shows through
 * changeContentView and itemClickEvent. Menu items are added in the same order as the pages list,
 * so a menu index, a pages index and a position given to openPage all name the same page. onCreate
 * sets the static instance field, and getSharedPreferences reads it, so that method works only
 * after an activity has been created. A second path registers for Google Cloud Messaging on a
 * background task, sends the token to a server and caches it with the app version code in private
 * preferences.
 */
package com.solneria.common;

import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.loopj.android.http.HttpGet;
import com.solneria.common.appxml.AppXmlReader;
import com.solneria.common.background.BackgroundImageView;
import com.solneria.common.menu.MenuAdapter;
import com.solneria.common.menu.NavigationDrawerImage;
import com.solneria.common.menu.Page;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;

public abstract class MainActivityBase extends AppCompatActivity  implements NavigationView.OnNavigationItemSelectedListener {
	public FrameLayout mContent;
	public ActionBarDrawerToggle mDrawer;
	public DrawerLayout mDrawerLayout;
	public Toolbar toolbar;
	
	public NavigationView navigationView;
	public MenuAdapter mAdapter;
	/**
	 * Request codes for activity results; each value differs from the others so a result handler
	 * can tell them apart.
	 */
	public static int SELECT_PICTURE = 5;
    public static int SELECT_VIDEO = 7;
    public static int SELECT_VOICE = 8;
    public static final int REQUEST_IMAGE_CAPTURE = 9;
    public static final int REQUEST_VIDEO_CAPTURE = 10;
	
	private int defaultPageIndex;
	/**
	 * Position of the page shown now; onCreate restores it from saved state under
	 * STATE_ACTIVE_POSITION, and it stays 0 on a fresh launch.
	 */
	private int mActivePosition;
	private int mPrevActivePosition;
	private static final String STATE_ACTIVE_POSITION = "com.solneria.app.activePosition";
	public AppXmlReader xmlReader;
	public boolean isInBackground;
	private Bundle savedInstanceState;
	public boolean hideMenu;
	public boolean hasMainPage;
	/**
	 * Most recently created activity; onCreate sets it before calling getSharedPreferences, which
	 * reads it.
	 */
	public static MainActivityBase instance;
	/**
	 * When true, registerInBackground skips the pushRegisterSuccess and pushRegisterFailed
	 * callbacks.
	 */
	public boolean pushFromSettings = false;
	public boolean firstRun;
    private RelativeLayout appMsgLayout;
    /**
     * Pixel height of one line of placeholder text, measured once after the first layout pass in
     * onCreate; it stays 0 until then.
     */
    public int oneRowHeight;
	
	
	/**
	 * Pages read from the app XML; their order defines the menu positions.
	 */
	public ArrayList<Page> pages = new ArrayList<Page>();

	public int getDefaultPageIndex() {
		return defaultPageIndex;
	}

	public void setDefaultPageIndex(int defaultPageIndex) {
		this.defaultPageIndex = defaultPageIndex;
	}

	public int getActivePosition() {
		return mActivePosition;
	}

	/**
	 * Moves the current position into mPrevActivePosition first, so calling setActivePosition(2)
	 * and then setActivePosition(5) leaves 2 as the previous position.
	 */
	public void setActivePosition(int activePosition) {
		mPrevActivePosition = mActivePosition;
		mActivePosition = activePosition;
	}
	
	public int getPrevActivePosition() {
		return mPrevActivePosition;
	}
	
	public FrameLayout getContent() {
		return mContent;
	}
	
	public RelativeLayout getAppMsgLayout() {
        return appMsgLayout;
    }
	
	//------- --------- ContentViewDrawer ---------- ----------- 
	public void initContentViewDrawer(){
		mContent.removeAllViews();
	}
	
	/**
	 * Replaces whatever the content frame holds with aView, which keeps its own layout params or
	 * gets the frame's defaults.
	 */
	public void setContentViewDrawer(View aView) {
		mContent.removeAllViews();		
		mContent.addView(aView);	
	}
	
	/**
	 * Same replacement, but aView is attached at match-parent size with weight 1 and top gravity.
	 */
	public void setContentViewDrawer(View aView,boolean aFill) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, 1);
		lp.gravity = Gravity.TOP;
		mContent.removeAllViews();
		mContent.addView(aView,lp);


	}
	
	/**
	 * Subclass hook that onCreate calls after the fragment reset and before instance is
	 * reassigned.
	 */
	public abstract void setAsyncTasksToNull();

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
		super.onSaveInstanceState(outState, outPersistentState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceStateLocal) {
		super.onCreate(savedInstanceStateLocal);
		System.out.println("oncreate");
		// Pops every back-stack entry immediately so the activity starts with an empty stack; the
		// count is read once because each pop shrinks it.
		FragmentManager manager = getSupportFragmentManager();
		int count = manager.getBackStackEntryCount();
		for(int i = 0; i < count; ++i) {
		    manager.popBackStackImmediate();
		}
		try {
				
			// Puts a blank Fragment into the content frame and runs the transaction now, so
			// earlier fragments are gone before the rest of the setup; failures are only printed.
			Fragment fragment = new Fragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.content_view,fragment).commit();
			getSupportFragmentManager().executePendingTransactions();
		}
		catch (Exception ex){ex.printStackTrace();}
		this.savedInstanceState = savedInstanceStateLocal;
		
		setAsyncTasksToNull();
		
		// Must be set before getSharedPreferences below, which reads it.
		instance = this;
		
		BackgroundImageView.instance = null;
		
		String page = null;
		String alert = null;
		String action = null;
		// Reads push data from the launching intent: page names the target page type and alert
		// holds the message text; on any failure both are null.
		try {
			System.out.println(getIntent().getStringExtra("page"));
			page = getIntent().getStringExtra("page");
			alert = getIntent().getStringExtra("alert");
			action = getIntent().getAction();
		} catch (Exception ex) {
			page = null;
			alert = null;
		}
		
		SharedPreferences sharedPrefs = getSharedPreferences();
		System.out.println("action: " + action);
        // A launch for the onlineradio page whose stored playing flag is still true keeps the flag
        // and the notifications. Every other launch resets the flag to false and cancels all
        // notifications. Since getPlaying defaults to true, a missing key counts as playing.
        if (page != null && page.equals("onlineradio")) {
            if (!getPlaying(sharedPrefs)) {
                setPlaying(sharedPrefs, false);
                CloseAllNotification();
            }
        } else {
        	setPlaying(sharedPrefs, false);
            CloseAllNotification();
        }
		
		
		
		// Devices below API 14 are locked to portrait.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		hideMenu = true;
		firstRun = true;
		
		hasMainPage = false;
		
		Configuration.setupLang(this);

		// Restores the selected position so the same page is shown after recreation; the stored
		// page string is only logged.
		if (savedInstanceStateLocal != null) {
			mActivePosition = savedInstanceStateLocal.getInt(STATE_ACTIVE_POSITION);
			String pageValue = savedInstanceStateLocal.getString("page");
			System.out.println("page: " + pageValue);
		}
		setContentView(R.layout.activity_main);
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawer = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		mDrawer.syncState();
		
		navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
		
		// Apps without a drawer keep it locked closed so it can't be swiped open.
		if (isHasDrawer() == false) {
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}

		mContent = (FrameLayout)findViewById(R.id.content_view);
		appMsgLayout = (RelativeLayout)findViewById(R.id.app_msg_layout);


		// The content frame animates view swaps with a 100 ms LayoutTransition. It runs without a
		// transition only when the subclass turns fading off on Lollipop or later; below Lollipop
		// the transition is always on.
		if (!isNeedsToFade() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			mContent.setLayoutTransition(null);
		else {
			LayoutTransition lt = new LayoutTransition();
			lt.setDuration(100);
			mContent.setLayoutTransition(lt);
		}

		// The toggle is not registered as a listener itself, so each drawer event is forwarded to
		// it to keep the indicator in step; opening also notifies the subclass through
		// drawerIsOpened.
		mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerOpened(View drawerView) {
				drawerIsOpened();
				mDrawer.onDrawerOpened(drawerView);
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				mDrawer.onDrawerClosed(drawerView);
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				mDrawer.onDrawerSlide(drawerView, slideOffset);
			}

			@Override
			public void onDrawerStateChanged(int newState) {
				mDrawer.onDrawerStateChanged(newState);
			}

			
		});

		
		// Pages are read from the app XML before the menu is built, because the loop below needs
		// them.
		xmlReader = new AppXmlReader(this);
		pages = xmlReader.readingFromXML(this);
		NavigationDrawerImage.setNavigationDrawerImage(MainActivityBase.this);
		
		// When refresh is on, a check for a newer app XML is posted to the main looper 1 s later;
		// downloadAppXML checks the flag and the time again itself.
		if (isAppXmlRefreshOn() == true)
			new Handler().postDelayed(new Runnable() {
				public void run() {
					downloadAppXML();
				}
			}, 1000);
		// Adds one checkable item per page in list order, which keeps menu index equal to pages
		// index; bestrate_cart pages also get the badge action view that setMenuCounter fills.
		Menu navigationViewMenu = navigationView.getMenu();
		for (int i = 0; i <= pages.size()-1; i++) {
			Page menuPage = pages.get(i);
			MenuItem item = navigationViewMenu.add(menuPage.getTitle());
			setNormalIcon(menuPage, item);
			item.setCheckable(true);
			
			if (menuPage.getType().equals("bestrate_cart")) {
				item.setActionView(R.layout.badge_layout);
			}
		}
		setMenuDrawerAppearance();

		setToolbarAppearance();

		// A page of any of these five types counts as a main page. Without one, outside
		// road-monitor apps and when a drawer exists, the drawer opens at start.
		for (Page pageItem : pages) {
			if (pageItem.type.equals("mainpage") || pageItem.type.equals("mainevents") || pageItem.type.equals("bestfmmain") || pageItem.type.equals("odometer") || pageItem.type.equals("roadmonitormain"))
				hasMainPage = true;
		}
		
		if (hasMainPage == false && isRoadMonitor() == false) {
			if (isHasDrawer())
				mDrawerLayout.openDrawer(GravityCompat.START);			
		}

		// Shows the restored position, or 0 on a fresh launch, before any push target is applied.
		changeContentView(mActivePosition);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setDrawerIndicatorEnabled(true);
						
		// A push launch then jumps to its page. getPositionInMenuDrawer yields 0 when the type
		// isn't found, so an unknown page opens the first one. Every page except onlineradio also
		// shows the alert dialog.
		if (page != null) {
			int position = getPositionInMenuDrawer(page);
			itemClickEvent(mDrawerLayout.getRootView(), position);
			if (!page.equals("onlineradio")) {
				PushMessageAlert push = new PushMessageAlert();
				push.addNewPushMessageAlert(this, page, alert);
			}
		}
		
		
		// Measures the height of one text row with an invisible placeholder view
		LayoutInflater inflater = LayoutInflater.from(this);
		final View placeholderLayout = inflater.inflate(R.layout.placeholder_text, null); 
		final TextView placeholderText = (TextView)placeholderLayout.findViewById(R.id.placeholder);
		final ViewGroup root = (ViewGroup)mDrawerLayout.getRootView();
		// The placeholder is attached to the root so it gets laid out. Its height is read in the
		// first global layout callback, after which it is hidden and the listener removed so later
		// layouts don't overwrite the value.
		root.addView(placeholderLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ViewTreeObserver vto = placeholderText.getViewTreeObserver(); 
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
		    @Override
		    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			public void onGlobalLayout() { 
		    	oneRowHeight = placeholderText.getHeight();
		    	placeholderLayout.setVisibility(View.GONE);
		    	// Below Jelly Bean only the older removeGlobalOnLayoutListener name exists.
		    	if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) { 
		    		placeholderText.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
		        } else { 
		        	placeholderText.getViewTreeObserver().removeOnGlobalLayoutListener(this); 
		        } 
		    } 
		});
		
				
	}
	
	/**
	 * itemId is used as a menu position, not a menu item id, and the item there must carry the
	 * badge action view that only bestrate_cart pages get. A count of 0 or less clears both text
	 * and background so the badge vanishes; a count of 3 shows "3" on badge_bg.
	 */
	public void setMenuCounter(final int itemId, final int count) {
	    LinearLayout badgeLayout = (LinearLayout) navigationView.getMenu().getItem(itemId).getActionView();
	    TextView view = (TextView) badgeLayout.findViewById(R.id.badge_text);
	    view.setText(count > 0 ? String.valueOf(count) : null);
        view.setBackgroundResource(count > 0 ? R.drawable.badge_bg : 0);
	}
	
	/**
	 * setSelectedIcon is the checked counterpart; setMenuDrawerSelectedRowAppearance switches
	 * between the two.
	 */
	public void setNormalIcon(final Page page, final MenuItem item) {
		item.setIcon(CompatMethods.getDrawableCompat(this, page.getMenuIconResId(this)));
	}
	
	public void setSelectedIcon(final Page page, final MenuItem item) {
		item.setIcon(CompatMethods.getDrawableCompat(this, page.getMenuIconSelResId(this)));
	}
	
	/**
	 * commit writes synchronously, so the flag is stored before onCreate goes on.
	 */
	public static void setPlaying(SharedPreferences prefs, boolean value) {
		SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
		prefsPrivateEditor.putBoolean("isPlaying", value);
		prefsPrivateEditor.commit();
	}
	
	/**
	 * A missing isPlaying key reads as true.
	 */
	public static boolean getPlaying(SharedPreferences prefsPrivate) {
		return prefsPrivate.getBoolean("isPlaying", true);
	}
	
	/**
	 * Default preferences of the application context; throws a NullPointerException if no activity
	 * has set instance yet.
	 */
	public static SharedPreferences getSharedPreferences() {
		Context mContext = instance.getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		return prefs;
	}
	
	/**
	 * Cancels every notification this app has posted.
	 */
	void CloseAllNotification() {
		NotificationManager nMgr = (NotificationManager)MainActivityBase.this.getSystemService(Context.NOTIFICATION_SERVICE);
		nMgr.cancelAll();
	}

	/**
	 * Starts a download only when refresh is on, the refresh interval has passed and the subclass
	 * reports no async task running, so downloads don't overlap.
	 */
	public void downloadAppXML() {
		if (isAppXmlRefreshOn() == true)
			if (needsToRefresh() && isRunningAsyncTask() == false) {
				xmlReader.downloadAppXml();
			}
	}

	/**
	 * True once refreshTime plus the configured interval is in the past; with refreshTime 1000 and
	 * an interval of 600000 ms, a refresh is due from 601000 on.
	 */
	public boolean needsToRefresh() {
		return xmlReader.refreshTime + Configuration.getTimeToRefresh() <= System.currentTimeMillis();
	}
	
	public abstract boolean isAppXmlRefreshOn();
	public abstract boolean isRunningAsyncTask();
	public abstract boolean isNeedsToFade();

	/**
	 * Without a drawer, enabled=true hides both the up arrow and the drawer indicator, while false
	 * shows the up arrow as a back button. With a drawer, the flag switches the indicator and
	 * unlocks or locks the drawer to match.
	 */
	public void setDrawerIndicatorEnabled(boolean enabled) {

		if (isHasDrawer() == false) { // backbutton felfele nyilbol
			if (enabled == true) {
				if (getSupportActionBar() != null) {
					getSupportActionBar().setDisplayHomeAsUpEnabled(false);
					mDrawer.setDrawerIndicatorEnabled(false);
				}
			} else {

				if (getSupportActionBar() != null) {
					getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				}
			}
		} 

		else { // kell a drawerLayout
			mDrawer.setDrawerIndicatorEnabled(enabled);

			if (enabled == true) {
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			} else {
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			}
		}
	}
	
	public abstract boolean isHasDrawer();

	public abstract boolean isOnlyPortrait();
	public abstract boolean isOnlyBold();
	public abstract boolean isRoadMonitor();
	public abstract void changeContentView(int position);

	
	public void onBackPressedFromOtherDevice() {
		
	}
	
	public void powerOff() {}
	public void unregisterAndPowerOff() {}
	
	/**
	 * Returns the index of the last page whose type equals title, or 0 if none matches. With types
	 * [mainpage, news, news], "news" gives 2 and "chat" gives 0, so a miss looks the same as a
	 * match at index 0.
	 */
	public int getPositionInMenuDrawer(String title) {
		int position = 0;
		int i = 0;
		for (Page page : pages) {
			if (page.type.equals(title)) {
				position = i;
			}
			i++;
		}
		return position;
	}
	
	/**
	 * Same search, but the page's unique id must match as well.
	 */
	public int getPositionInMenuDrawer(String title, int id) {
		int position = 0;
		int i = 0;
		for (Page page : pages) {
			if (page.type.equals(title) && page.getUniqueId() == id) {
				position = i;
			}
			i++;
		}
		return position;
	}
	
	/**
	 * Each openPage form resolves a position and then goes through itemClickEvent, the same route
	 * as a menu tap.
	 */
	public void openPage(String title) {
		int position = getPositionInMenuDrawer(title);
		itemClickEvent(mDrawerLayout.getRootView(), position);
	}
	
	public void openPage(String title, boolean moveAnchor) {
		int position = getPositionInMenuDrawer(title);
		itemClickEvent(mDrawerLayout.getRootView(), position, moveAnchor);
	}
	
	public void openPage(int position) {
		itemClickEvent(mDrawerLayout.getRootView(), position);
	}
	
	public void openPage(String title, int id) {
		int position = getPositionInMenuDrawer(title, id);
		itemClickEvent(mDrawerLayout.getRootView(), position);
	}
	
	
	public void invalidateOptions() {
		supportInvalidateOptionsMenu();
	}
		
	/**
	 * Finds the tapped item's index by identity and passes it on as the page position, then closes
	 * the drawer; returning true marks the item as handled.
	 */
	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem) {
		for (int i = 0; i < navigationView.getMenu().size(); i++) {
			MenuItem item = navigationView.getMenu().getItem(i);
			if (menuItem == item) {
				itemClickEvent(mDrawerLayout.getRootView(), i);
			}
		}
		
        mDrawerLayout.closeDrawer(GravityCompat.START);
        
		
		return true;
	}

	
	
	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			
			itemClickEvent(view, position - 1);
		}
	};

	/**
	 * Subclasses switch to the page at aPosition, which is an index into pages.
	 */
	public abstract void itemClickEvent(View aView, int aPosition);

	/**
	 * By default the anchor flag is dropped and the plain form is called.
	 */
	public void itemClickEvent(View aView, int aPosition,boolean moveAnchor) {
		itemClickEvent(aView, aPosition);
	}

	public void changeContentView(int position,boolean bounceNeeds) {
		changeContentView(position);
	}

	/**
	 * Width in dp: the display's pixel width divided by density, truncated; 1080 px at density 3.0
	 * gives 360.
	 */
	public int getRealScreenWidth() {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		
		System.out.println("screenWidth: " + size.x + " " + size.x / dm.density + " " + dm.density + " " + dm.densityDpi);
		
		int screenWidth = (int) (size.x / dm.density);
		return screenWidth;
	}

	/**
	 * Pixel width of the usable display area; below API 13 the older getWidth is used, and
	 * getScreenHeight does the same for height.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public int getScreenWidth() {
		Display display = getWindowManager().getDefaultDisplay();
		int width = 480;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			width = display.getWidth(); // deprecated
		} else {
			Point size = new Point();
			display.getSize(size);
			width = size.x;
		}
		return width;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public int getScreenHeight() {
		Display display = getWindowManager().getDefaultDisplay();
		int height = 480;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			height = display.getHeight(); 
		} else {
			Point size = new Point();
			display.getSize(size);
			height = size.y;
		}
		return height;
	}
	
	/**
	 * The longer screen side in pixels, which is the landscape width whatever the current
	 * orientation. From API 17, getRealSize includes the system bars, so a 1080x1920 display gives
	 * 1920.
	 */
	public int	getLandscapeScreenWidth() {
		Display display = getWindowManager().getDefaultDisplay();
		int width = 480;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			int height = display.getHeight(); 	
			width = Math.max(display.getWidth(), height);
		} else {
			Point size = new Point();
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				display.getSize(size);
			} else {
				display.getRealSize(size);
			}
			width = Math.max(size.x, size.y); 
		}
		return width;
	}
	
	/**
	 * ColorStateList takes the first state set that matches, so order matters: checked items get
	 * the selected colors, disabled items gray, and the empty set matches everything else. Idle
	 * icons use the menu text color.
	 */
	public void setMenuDrawerAppearance() {
		int[][] states = new int[][]{
			    new int[]{android.R.attr.state_checked},
			    new int[]{-android.R.attr.state_enabled},
			    new int[]{}
			};

		int[] iconColors = new int[]{
				Configuration.getMenuIconColorSelected(),
				Color.GRAY,
				Configuration.getMenuTextColor()
		};
		int[] textColors = new int[]{
				Configuration.getMenuTextColorSelected(),
				Color.GRAY,
				Configuration.getMenuTextColor()
		};

		ColorStateList csl1 = new ColorStateList(states, iconColors);
		ColorStateList csl2 = new ColorStateList(states, textColors);
		
		navigationView.setItemIconTintList(csl1);
		navigationView.setItemTextColor(csl2);
		navigationView.setBackgroundColor(Configuration.getMenuDrawerBgColor());
	}
	
	/**
	 * Unchecks every other item and restores its normal icon, then gives the chosen item its
	 * selected icon and check mark; pages.get(i) relies on menu and pages sharing indexes, which
	 * onCreate ensures.
	 */
	public void setMenuDrawerSelectedRowAppearance(final MenuItem item, final Page selectedPage) {
		for (int i = 0; i < navigationView.getMenu().size(); i++) {
			MenuItem temp = navigationView.getMenu().getItem(i);
			final Page page = pages.get(i);
			if (temp != item) {
				temp.setChecked(false);
				setNormalIcon(page, temp);
			}
		}
		setSelectedIcon(selectedPage, item);
		item.setChecked(true);
	}
	
	/**
	 * Push registration state: regid holds the token read from preferences or returned by the
	 * latest register call, and registrationForGCMisInProgress spans from the start of the
	 * background work to onPostExecute.
	 */
	GoogleCloudMessaging gcm;
	public boolean registrationForGCMisInProgress = false;
	Context context;
	private String SENDER_ID = "YOUR_GCM_SENDER_ID";
	public String regid = null;
	
	/**
	 * Keys in the private GCM preferences file; the stored version lets getRegistrationId drop
	 * tokens saved by another build.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	/**
	 * Returns 1 when a token for this app version is cached, and 2 when none was cached and a
	 * background registration was started. It returns 0 otherwise: Play Services unavailable,
	 * registerIfMissing false with no token, or any exception.
	 */
	public int registerForGCM(final boolean registerIfMissing) {
		try {
		int result = 0;
		// Check device for Play Services APK. If check succeeds, proceed with
		// GCM registration.
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);

			context = getApplicationContext();
			regid = getRegistrationId(context);

			if (regid.equals("")) {
				if (registerIfMissing) {
					registerInBackground();
					result = 2;
				}
			} else {
				
				result = 1;
	
			}
		} else {
			System.out.println("CheckPlayServices is false");
		}
		return result;
		} catch (Exception ex) {return 0;}
	}


	/**
	 * On failure, shows the Play Services error dialog with request code 9000 when the user can
	 * fix the problem, and otherwise only logs; it returns false either way.
	 */
	public boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				System.out.println("This device is not supported.");
			}
			return false;
		}
		return true;
	}

	/**
	 * Device id, URL-encoded as UTF-8 for the query string; if encoding throws, the raw value is
	 * returned.
	 */
	public String getEncodedAndroidId() {
		String androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			androidId = URLEncoder.encode(androidId, "UTF-8");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return androidId;
	}

	/**
	 * Encodes regid the same way, so regid must be set first, as registerInBackground does before
	 * sending.
	 */
	public String getEncodedDToken() {

		String dtoken = regid;
		try {
			dtoken = URLEncoder.encode(dtoken, "UTF-8");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return dtoken;
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there
	 * is one.
	 * <p>
	 * If result is empty, the app needs to register.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId == null || registrationId.equals("")) {
			System.out.println("Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			System.out.println("App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		// A file named after this class's simple name, kept apart from the default preferences
		// that hold the playing flag.
		return getSharedPreferences(MainActivityBase.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	public static int getAppVersion(Context context) {
		// versionCode of the installed package; a missing package becomes a RuntimeException.
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and the app versionCode in the application's
	 * shared preferences.
	 */
	private void registerInBackground() {
		// doInBackground runs off the main thread, so the error dialog goes through addAlert,
		// which posts to the UI thread.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				registrationForGCMisInProgress = true;
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					// The token is sent to the server before it is stored. If sending throws an
					// IOException, the catch stores an empty id, so the next registerForGCM
					// registers again.
					regid = gcm.register(SENDER_ID);
					msg = "Device registered, registration ID=" + regid;

					sendRegistrationIdToBackend();

					// Persist the regID - no need to register again.
					storeRegistrationId(context, regid);

					
					if (pushFromSettings == false) {
						pushRegisterSuccess();
					}
				} catch (IOException ex) {
					storeRegistrationId(context, "");
					msg = "Error :" + ex.getMessage();
					System.out.println("msg: " + msg);
					ex.printStackTrace();
					addAlert(R.string.failedtoregisterforpush);

					if (pushFromSettings == false) {
						pushRegisterFailed();
					}

				}
				return msg;
			}

			

			@Override
			protected void onPostExecute(String msg) {
				// Runs on the main thread after the work ends, whether it succeeded or failed.
				registrationForGCMisInProgress = false;
			}
		}.execute(null, null, null);
	}

	/**
	 * Can be called from any thread; the dialog is built and shown on the UI thread, and its OK
	 * button only closes it.
	 */
	public void addAlert(final int errorMessageResId) {
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityBase.this);
				builder.setMessage(errorMessageResId);
				builder.setCancelable(true);
				builder.setPositiveButton(R.string.alertok, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
						dialog.cancel();
					}
				});

				final AlertDialog alert = builder.create();
				alert.show();

			}
		});

	}

	/**
	 * A non-empty page gets a titled dialog that opens that page on OK. Otherwise a non-empty
	 * alert gets a dialog with the chat title, and with both empty only a log line is written.
	 */
	public void addNewNotificationArrived(final String page, final String alert) {
		if (page != null && page.equals("") == false) {
			runOnUiThread(new Runnable() {
				public void run() {
					addNewPushMessageAlert(page, alert);
				}
			});

		} else {
			if (alert != null && alert.equals("") == false) {
				runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityBase.this);
						builder.setTitle(R.string.pushchattitle);
						builder.setMessage(alert);
						builder.setCancelable(true);
						builder.setPositiveButton(R.string.alertok, new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
								dialog.cancel();
							}
						});

						final AlertDialog alert = builder.create();
						alert.show();

					}
				});

			} else
				System.out.println("alert no");
		}

	}
	
	/**
	 * Must run on the UI thread, as addNewNotificationArrived ensures. The title key is
	 * "push"+page+"title", so page news gives pushnewstitle.
	 */
	public void addNewPushMessageAlert(final String page, final String alert) {
		String resourceString = getResourceForString("push" + page + "title");
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityBase.this);
		builder.setTitle(resourceString);
		builder.setMessage(alert);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.alertok, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
				dialog.cancel();
				openPage(page);
			}
		});

		final AlertDialog alertDialog = builder.create();
		alertDialog.show();

	}
	
	/**
	 * Falls back to app_name when the id is 0.
	 */
	public String getResourceForString(final String value) {
		int id = getResourceIdForString(value);

		String s = "";
		if (id == 0)
			s = getString(R.string.app_name);
		else
			s = getString(id);
		return s;
	}
	
	/**
	 * Maps the four known keys to string ids; any other key yields pushchattitle.
	 */
	public static int getResourceIdForString(final String value) {
		if (value.equals("pushchattitle"))
			return R.string.pushchattitle;
		else if (value.equals("pushnewstitle"))
			return R.string.pushnewstitle;
		else if (value.equals("pushwebshoptitle"))
			return R.string.pushwebshoptitle;
		else if (value.equals("pushquestiontitle"))
			return R.string.pushquestiontitle;

		else
			return R.string.pushchattitle;

	}
	

	/**
	 * Default returns null; subclasses can override it.
	 */
	public InstatiatorAnchor getBestFmMainInstatiator() {
		return null;
	}

	/**
	 * Empty hook that onCreate calls after styling the menu.
	 */
	public void setToolbarAppearance() {

	}
	
	

	public abstract void drawerIsOpened();
	public abstract boolean hasPush();
	public abstract void pushRegisterSuccess();
	public abstract void pushRegisterFailed();
	
	
	
	/**
	 * Sends the registration ID and the device id to the push server over HTTPS.
	 */

	private boolean sendRegistrationIdToBackend() throws ClientProtocolException, IOException {
		// A random value from 0 to 9999 is added to the query of each request.
		Random generator = new Random();
		int r = generator.nextInt(10000);
		String responseStringAll = null;

		String uid = getEncodedAndroidId();
		String dtoken = getEncodedDToken();

		// Both ids are already URL-encoded; the key and the language come from Configuration.
		String url = "https://push.example/push/android/register.php?exportweb=" + Configuration.getKEY() + "&lang="
				+ Configuration.getLang() + "&random=" + r + "&dtoken=" + dtoken + "&uid=" + uid + "&good=1";

		StringBuilder builder = new StringBuilder(100000);
		DefaultHttpClient dhttpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(url);
		

		// Connect and read timeouts come from Configuration, so a stalled server raises an
		// IOException that registerInBackground catches.
		BasicHttpParams basicHttpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(basicHttpParams, Configuration.getTimeoutConnection());
		HttpConnectionParams.setSoTimeout(basicHttpParams, Configuration.getTimeoutSocket());
		dhttpclient.setParams(basicHttpParams);

		

		HttpResponse response = dhttpclient.execute(httpget);

		// Reads the whole body line by line; the finally block closes the reader and stream even
		// if reading fails. The method returns true whenever no exception was thrown, whatever the
		// body says.
		String line;
		InputStream is = response.getEntity().getContent();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);

		try {
			while ((line = reader.readLine()) != null)
				builder.append(line + "\n");
		} finally {
			reader.close();
			is.close();
		}

		responseStringAll = builder.toString();

		
		return true;

	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param context
	 *            application's context.
	 * @param regId
	 *            registration ID
	 */
	private void storeRegistrationId(Context context, String regId) {
		// Saves the token together with the current version code so getRegistrationId can detect
		// an app upgrade; commit writes synchronously on the background task.
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		System.out.println("Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}
	
	 public void hideActionBar() {
        getSupportActionBar().hide();
    }

    /**
     * Enabling show/hide animation makes the bar animate in rather than appear at once.
     */
    public void showActionBar() {
        ActionBar bar = getSupportActionBar();
        bar.setShowHideAnimationEnabled(true);
        bar.show();
    }

    /**
     * Immersive sticky mode: the navigation and status bars hide, content lays out beneath them,
     * and a swipe shows them briefly before they hide again.
     */
    public void hideNavigation(){
        System.out.println("HIDENAVIGATION BASE");
        getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

	/**
	 * Hides the soft keyboard attached to view's window; any exception is only printed.
	 */
	public void removeKeyboard(View view) {
		try {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} catch (Exception ex) {
			ex.printStackTrace();

		}
	}
	
	/**
	 * Permission request codes 20 to 28, plus 19 for the settings screen; each value is distinct
	 * so a permission result can be matched to its purpose.
	 */
	public static final int PERMISSION_READ_EXTERNAL_STORAGE_FOR_IMAGE_BROWSE = 20;
	public static final int PERMISSION_READ_EXTERNAL_STORAGE_FOR_VIDEO_BROWSE = 21;
	public static final int PERMISSION_READ_EXTERNAL_STORAGE_FOR_RECORDING_BROWSE = 22;
	public static final int PERMISSION_RECORD_AUDIO = 23;
	public static final int PERMISSION_READ_EXTERNAL_STORAGE_FOR_RECORDING_RECORD = 24;
	public static final int PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RIPORTER = 25;
	public static final int PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_WISH = 26;
	public static final int PERMISSION_CAMERA_FOR_PICTURE = 27;
	public static final int PERMISSION_CAMERA_FOR_VIDEO = 28;
	public static final int REQUEST_PERMISSION_SETTING = 19;
}
