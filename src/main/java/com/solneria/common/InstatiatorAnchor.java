package com.solneria.common;

/**
 * Base for screens opened from the navigation drawer. callerActivity must be set before
 * isViewPresented is called.
 */
abstract public class InstatiatorAnchor {

	public int positionInMenuDrawer;

	public void setPositionInMenuDrawer(int positionInMenuDrawer) {
		this.positionInMenuDrawer = positionInMenuDrawer;
	}

	public int getPositionInMenuDrawer() {
		return positionInMenuDrawer;
	}

	/**
	 * True when the drawer's active position equals this item's position.
	 */
	public boolean isViewPresented() {
		return (callerActivity.getActivePosition() == getPositionInMenuDrawer());
	}

	public MainActivityBase callerActivity;

	// when the view has to resume (e.g. after application resumes or click on
	// slidingmenu closes)
	abstract public void resume();

	// when back is pressed from hardware or from header button, return true if
	// the item should shut down, otherwise return false
	abstract public boolean backPressed();

	// calls from a navigation menu close (only this way)
	abstract public void closeNavigationItem();

	// when view is rotated
	abstract public void configurationChanged(android.content.res.Configuration newConfig);

	// when an options item selected
	abstract public boolean optionsItemSelected();
}
