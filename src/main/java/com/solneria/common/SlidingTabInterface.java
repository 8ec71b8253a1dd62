/*
 * A callback contract with one method, implemented by classes that respond to a tab click.
 */
package com.solneria.common;

public interface SlidingTabInterface {
	public void onTabClick();
}
