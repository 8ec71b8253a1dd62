/*
 * Pairs an Android Menu with the list of pages it was built from, returning both through getters.
 */
package com.solneria.common.menu;

import android.view.Menu;

import java.util.ArrayList;

public class NavMenuClass {
	
	ArrayList<Page> pages;
	Menu menu;
	
	public NavMenuClass (Menu m , ArrayList<Page> pages) {
	    this.pages = pages;
	    menu = m;
	}
	
	public Menu getMenu() {return menu;}
	public ArrayList getItems() {return pages;}
	
}
