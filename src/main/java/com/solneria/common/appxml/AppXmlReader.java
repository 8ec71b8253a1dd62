/*
 * Loads the app's XML configuration into the shared Configuration settings and into a list of Page
 * objects, and merges a newly received version into the running activity. readingFromXML first
 * decides whether the copy in the files directory must be replaced by the bundled raw resource. It
 * compares the installed APK's classes.dex timestamp with the file's modification time or, when
 * either file has a version attribute, the two version numbers. It then parses the app element's
 * colours and images into Configuration and builds one Page per page element. hasChanges is the
 * update path: it backs up the current file, writes the new content, re-reads it, stores only the
 * settings that differ and reconciles the activity's page list, restoring the backup when
 * processing throws.
 */
package com.solneria.common.appxml;

import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.solneria.common.Configuration;
import com.solneria.common.FileOperations;
import com.solneria.common.MainActivityBase;
import com.solneria.common.R;
import com.solneria.common.menu.Page;
import com.solneria.common.menu.PageComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AppXmlReader {
    /**
     * Tag and attribute names used in the DOM lookups below; they are package-private, so other
     * classes in this package can refer to them too.
     */
    static final String KEY_PAGE = "page";
    static final String KEY_CATEGORIES = "categories";
    static final String KEY_LANGUAGES = "languages";
    static final String APP = "app";
    static final String KEY_CATEGORY = "category";
    static final String BACKGROUND_IMAGE = "background_image";
    static final String CUTHEIGHT = "cutheight";
    static final String EXPORT_CODE = "exportcode";
    public long refreshTime;
    /**
     * Name of the configuration file inside getFilesDir(), set by the constructor and used when
     * copying, writing and re-reading the file. hasChanges builds its main and backup File objects
     * from the literal names app.xml and app_tmp.xml, so the backup restore assumes this field
     * still holds app.xml.
     */
    public String fileName;
    /**
     * Activity whose pages, adapter, action bar and active position hasChanges updates;
     * readingFromXML takes its activity as a parameter instead.
     */
    public MainActivityBase callerActivity;
    public boolean appXmlDownloadStarted;

    public AppXmlReader(MainActivityBase activity) {
        callerActivity = activity;
        fileName = "app.xml";
    }

    /**
     * Returns the android_-prefixed attribute when it is present, otherwise the plain one. For key
     * navbar_text_color on an element with android_navbar_text_color="#000000" and
     * navbar_text_color="#FFFFFF", the result is "#000000". A missing attribute reads as an empty
     * string through the DOM, which triggers the fallback; if both are missing, the result is
     * empty and callers apply their own defaults.
     */
    public String getAttributeForElement(String keyTmp, Element elem) {
        String result = elem.getAttribute("android_" + keyTmp);
        if (result == null || result.equals("")) {
            result = elem.getAttribute(keyTmp);
        }
        return result;
    }

    /**
     * Returns the pages in document order. Along the way it overwrites the Configuration values
     * and may set the activity's default page index, so callers get both the list and these side
     * effects. A missing app element or a malformed colour or page index propagates as an
     * exception to the caller.
     */
    public ArrayList<Page> readingFromXML(MainActivityBase activity) {
        final XMLParser parser = new XMLParser();
        System.out.println("dst:  " + activity + " " + activity.getFilesDir() + " " + activity.getApplicationContext().getFilesDir());
        // dateDst is 0 when the file does not exist yet, because File.lastModified returns 0 for a
        // missing file.
        File dst0 = activity.getFilesDir();
        File dst1 = new File(dst0 + "/" + fileName);
        long dateDst = dst1.lastModified();
        long dateSrc = 0L;

        {
            // The time stored for the classes.dex entry inside the installed APK stands in for the
            // build time. Any failure, including a missing entry (null ZipEntry), leaves dateSrc
            // at 0.
            ZipFile zf = null;

            try {
                ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), 0);
                zf = new ZipFile(ai.sourceDir);
                ZipEntry ze = zf.getEntry("classes.dex");
                dateSrc = ze.getTime();
            } catch (Exception e) {
                dateSrc = 0L;
            } finally {
                // The zip is closed in finally so that the APK handle is released even when
                // reading the entry fails.
                if (zf != null) {
                    try {
                        zf.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Both versions stay 0 unless the copy exists and the attribute parses. A missing or
        // non-numeric version attribute is swallowed by the empty catch blocks and also reads as
        // 0.
        int prevVersion = 0;
        int newVersion = 0;
        if (dst1.exists()) {
            try {
                XMLParser parser0 = new XMLParser();
                Document doc0 = parser0.getDomElement(parser0.getXmlFromGetFilesDir(activity, fileName));
                NodeList nl0 = doc0.getElementsByTagName(APP);
                Element e00 = (Element) nl0.item(0);
                prevVersion = Integer.parseInt(e00.getAttribute("version"));
            } catch (Exception e) {
            }
            try {
                XMLParser parser1 = new XMLParser();
                Document doc1 = parser1.getDomElement(parser1.getXmlFromRaw(activity, R.raw.app));
                NodeList nl1 = doc1.getElementsByTagName(APP);
                Element e01 = (Element) nl1.item(0);
                newVersion = Integer.parseInt(e01.getAttribute("version"));
            } catch (Exception e) {
            }
            System.out.println("prevVersion: " + prevVersion + " " + newVersion);
        }
        // versionExist is false only when neither file yielded a version, for example on first
        // start, when the copy does not exist yet and no version is read at all.
        boolean versionExist = !(prevVersion == 0 && newVersion == 0);
        System.out.println("dateSrc: " + dateSrc);
        System.out.println("dateDst: " + dateDst);
        // The bundled resource replaces the copy in three cases: the copy is missing; no version
        // is known and the APK is at least as new as the copy; or versions are known and the
        // bundled one is higher. Example: prev 3, new 4 copies; prev 4, new 4 keeps the copy even
        // after an APK update; prev 0, new 0 with dateSrc 1000 and dateDst 900 copies.
        if (!dst1.exists() ||
                dateSrc >= dateDst && !versionExist
                || versionExist && newVersion > prevVersion) {
            System.out.println("appXML refresh from resource " + dateSrc + " " + dateDst + " " + newVersion + " " + prevVersion + " " + versionExist);
            if (dst1.exists()) {
                dst1.delete();
            }
            FileOperations.copyFromResource(R.raw.app, dst1, activity);
            // Stamps the fresh copy with the APK timestamp, so the next date comparison measures
            // the copy against the same clock value rather than the time of copying.
            dst1.setLastModified(dateSrc);
        }

        // From here on, the file is assumed to hold an app element; if it does not, item(0) is
        // null and the next attribute read throws.
        Document doc = parser.getDomElement(parser.getXmlFromGetFilesDir(activity, fileName));
        NodeList nlApp = doc.getElementsByTagName(APP);
        Element e0 = (Element) nlApp.item(0);
        Configuration.setKEY(e0.getAttribute(EXPORT_CODE));
        Configuration.setBaseUrl(e0.getAttribute("base_url"));
        Configuration.setBaseUrlWatchdog(e0.getAttribute("base_url_watchdog"));
        String background = e0.getAttribute(BACKGROUND_IMAGE);
        // An absent value and the literal "bg.png" both normalise to "bg", the same rule
        // hasChanges applies when comparing backgrounds.
        if (background == null || background.equals("") || background.equals("bg.png")) {
            background = "bg";
        }
        Configuration.setBackgroundImage(background);
        String drawer_header = e0.getAttribute("drawer_header");
        // getAttribute yields an empty string for a missing attribute, so the header image ends up
        // empty rather than null.
        if (drawer_header == null || drawer_header.equals("")) {
            drawer_header = "";
        }
        Configuration.setHeaderImage(drawer_header);

        String cutheight = e0.getAttribute(CUTHEIGHT);
        if (cutheight == null || cutheight.equals("")) {
            cutheight = "bottom";
        }
        Configuration.setCutHeight(cutheight);
        // Navbar colours go through getAttributeForElement, so android_-prefixed values win.
        // Defaults are white background and red text. Color.parseColor throws
        // IllegalArgumentException on a malformed value, and nothing here catches it.
        String key = "navbar_background_color";
        String navbar_background_color = getAttributeForElement(key, e0);
        key = "navbar_text_color";
        String navbar_text_color = getAttributeForElement(key, e0);
        if (navbar_background_color == null || navbar_background_color.equals("")) {
            navbar_background_color = "#FFFFFF";
        }
        if (navbar_text_color == null || navbar_text_color.equals("")) {
            navbar_text_color = "#FF0000";
        }
        int actionbarBackgroundColor = Color.parseColor(navbar_background_color);
        int actionbarTextColor = Color.parseColor(navbar_text_color);

        Configuration.setActionbarBackgroundColor(actionbarBackgroundColor);
        Configuration.setActionbarTextColor(actionbarTextColor);
        key = "menu_text_color_selected";
        String menu_text_color_selected = getAttributeForElement(key, e0);
        key = "menu_text_color";
        String menu_text_color = getAttributeForElement(key, e0);
        key = "menu_icon_color";
        String menu_icon_color = getAttributeForElement(key, e0);
        key = "menu_icon_color_selected";
        String menu_icon_color_selected = getAttributeForElement(key, e0);

        // Normal and selected colours are paired: if only one of text or icon colour is set, the
        // other copies it; if neither is set, both take the default. Example:
        // menu_text_color="#000000" with no icon colour gives icon "#000000"; both empty gives
        // "#FFFFFF" for both. The selected pair below defaults to "#FF0000".
        if ((menu_icon_color != null && !menu_icon_color.equals("")) || (menu_text_color != null && !menu_text_color.equals(""))) {
            if (menu_icon_color == null || menu_icon_color.equals("")) {
                menu_icon_color = menu_text_color;
            } else {
                if (menu_text_color == null || menu_text_color.equals("")) {
                    menu_text_color = menu_icon_color;
                }
            }
        } else {
            menu_text_color = "#FFFFFF";
            menu_icon_color = menu_text_color;
        }

        if ((menu_icon_color_selected != null && !menu_icon_color_selected.equals("")) || (menu_text_color_selected != null && !menu_text_color_selected.equals(""))) {
            if (menu_icon_color_selected == null || menu_icon_color_selected.equals("")) {
                menu_icon_color_selected = menu_text_color_selected;
            } else {
                if (menu_text_color_selected == null || menu_text_color_selected.equals("")) {
                    menu_text_color_selected = menu_icon_color_selected;
                }
            }
        } else {
            menu_text_color_selected = "#FF0000";
            menu_icon_color_selected = menu_text_color_selected;
        }

        int menuTextColorSelected = Color.parseColor(menu_text_color_selected);
        int menuTextColor = Color.parseColor(menu_text_color);
        int menuIconColor = Color.parseColor(menu_icon_color);
        int menuIconColorSelected = Color.parseColor(menu_icon_color_selected);
        Configuration.setMenuTextColorSelected(menuTextColorSelected);
        Configuration.setMenuTextColor(menuTextColor);
        Configuration.setMenuIconColor(menuIconColor);
        Configuration.setMenuIconColorSelected(menuIconColorSelected);

        // Read without the android_ fallback; an empty value defaults to light grey.
        String category_text_color = e0.getAttribute("category_text_color");
        if (category_text_color.equals("")) {
            category_text_color = "#C8C8C8";
        }
        Configuration.setCategoryTextColor(Color.parseColor(category_text_color));

        String category_bg_color = e0.getAttribute("category_bg_color");
        // No default here: an empty or malformed value makes parseColor throw, and the catch
        // leaves 0, which as an Android colour int is fully transparent.
        int theColor = 0;
        try {
            theColor = Color.parseColor(category_bg_color);
        } catch (Exception e) {

        }
        Configuration.setCategoryBgColor(theColor);
        key = "menu_background_color";
        // Uses the android_ fallback and the same 0-on-failure rule as the category background.
        String menu_background_color = getAttributeForElement(key, e0);
        theColor = 0;
        try {
            theColor = Color.parseColor(menu_background_color);
        } catch (Exception e) {

        }
        Configuration.setMenuDrawerBgColor(theColor);


        // All configurable elements go to setConfigurables, which subclasses can override to read
        // them.
        NodeList nlConfigurables = doc.getElementsByTagName("configurable");
        setConfigurables(nlConfigurables, parser);

        ArrayList<Page> pages = new ArrayList<Page>();
        NodeList nlPages = doc.getElementsByTagName(KEY_PAGE);

        // id and category fall back to 0 when missing or non-numeric, but index has no catch: one
        // page without a numeric index aborts the whole read with NumberFormatException.
        for (int i = 0; i < nlPages.getLength(); i++) {
            Element e = (Element) nlPages.item(i);
            int id = 0;
            try {
                id = Integer.parseInt(e.getAttribute("id"));
            } catch (Exception e1) {

            }
            int index = Integer.parseInt(e.getAttribute("index"));
            String icon = e.getAttribute("icon");
            String type = e.getAttribute("type");
            int category = 0;
            try {
                category = Integer.parseInt(e.getAttribute("category"));
            } catch (Exception e1) {

            }
            // cdata is the element's text value; the Page built from it exposes cdataJSON, which
            // is read right after construction for the default flag.
            String cdata = parser.getElementValue(e);
            String inMainPageTmp = e.getAttribute("inMainPage");
            String orderInMainPageTmp = e.getAttribute("orderInMainPage");
            // A page is on the main page only with inMainPage="1" and a non-zero, parsable
            // orderInMainPage. Example: inMainPage="1" with an empty order gives false, while
            // inMainPage="1" with order "2" gives true and order 2.
            boolean inMainPage = inMainPageTmp.equals("1");
            int orderInMainPage = 0;
            try {
                orderInMainPage = Integer.parseInt(orderInMainPageTmp);
            } catch (Exception e1) {
                inMainPage = false;
            }
            if (orderInMainPage == 0) {
                inMainPage = false;
            }
            Page page = new Page(id, index, icon, type, category, inMainPage, orderInMainPage, cdata);
            pages.add(page);
            int defaultPage = 0;
            try {
                defaultPage = page.cdataJSON.getInt("default");
            } catch (Exception exception) {
            }
            // A page whose JSON has "default": 1 becomes the default page; if several do, the last
            // one in document order wins. A missing key or invalid JSON leaves 0 and changes
            // nothing.
            if (defaultPage == 1) {
                activity.setDefaultPageIndex(index);
            }
        }

        return pages;
    }

    /**
     * Parses the given XML string instead of the stored file and returns the app element's
     * background image name. It returns null for an empty name, for "bg.png", and whenever
     * FileOperations.getFormat returns a non-null value for the name.
     */
    public String readingBackgroundName(String xml) {
        String backTmp = null;
        XMLParser parser = new XMLParser();
        Document doc = parser.getDomElement(xml);
        NodeList nlApp = doc.getElementsByTagName(APP);
        Element e0 = (Element) nlApp.item(0);
        backTmp = e0.getAttribute(BACKGROUND_IMAGE);
        if (backTmp == null || backTmp.equals("") || backTmp.equals("bg.png") || FileOperations.getFormat(backTmp, callerActivity) != null) {
            backTmp = null;
        }
        return backTmp;
    }

    /**
     * Called by hasChanges for every page that is changed or removed, and for the first main page
     * when main-page membership shifts. The body is empty here, so those calls have an effect only
     * through an override.
     */
    public void setInstatiatorsToNull(Page page) {

    }

    /**
     * Receives every configurable element found by readingFromXML together with its parser; the
     * body is empty here, so nothing is applied unless a subclass overrides it.
     */
    public void setConfigurables(NodeList nlConfigurables, XMLParser parser) {

    }

    /**
     * Starts a new asynchronous download object each call, handing it both the activity and this
     * reader.
     */
    public void downloadAppXml() {
        AppXmlAsyncDownload appXmlAsyncDownload = new AppXmlAsyncDownload(callerActivity, this);
        appXmlAsyncDownload.download();
    }

    /**
     * Returns true only when the new content differs from xmlTmpContent and the full merge
     * completes. It returns false when the content is identical, when the new file has no
     * exportcode while app.xml exists, or when any step throws. The new content is always written
     * first, and the old file is kept as app_tmp.xml for restoring.
     */
    public boolean hasChanges(String xmlTmpContent, String app, Date lastModified) {
        File dst = new File(callerActivity.getFilesDir(), "app.xml");
        File dst1 = new File(callerActivity.getFilesDir(), "app_tmp.xml");
        // The rename must come before writeToFile, otherwise the write would overwrite the only
        // copy of the previous configuration.
        if (dst.exists()) {
            dst.renameTo(dst1);
        }
        FileOperations.writeToFile(app, fileName, lastModified, callerActivity);
        // Identical content returns false with the new file already written and the backup left in
        // place.
        if (xmlTmpContent.equals(app)) {
            return false;
        } else {
            System.out.println("content changed");
            List<Page> changedPages = new ArrayList<Page>();

            XMLParser parser = null;
            Document doc = null;
            String newKey = null;
            // Each lookup is guarded separately: a parse failure leaves doc null, the next step
            // then fails and leaves e0 null, and exportcode stays "", which sends control to the
            // restore branch below.
            try {
                parser = new XMLParser();
                doc = parser.getDomElement(parser.getXmlFromGetFilesDir(callerActivity, fileName));
            } catch (Exception e) {
            }
            Element e0 = null;
            try {
                NodeList nlApp = doc.getElementsByTagName("app");
                e0 = (Element) nlApp.item(0);
            } catch (Exception e) {
            }
            String exportcode = "";
            try {
                exportcode = e0.getAttribute("exportcode");
            } catch (Exception e) {
            }
            // The merge runs when the new content carries an export code, or when no app.xml
            // exists at this point. Otherwise the else branch restores the backup and reports no
            // change.
            if ((exportcode != null && !exportcode.equals("")) || !dst.exists()) {
                try {
                    newKey = exportcode;
                    // A different export code marks every current page as changed, so each will go
                    // through setInstatiatorsToNull later.
                    if (!Configuration.getKEY().equals(newKey)) {
                        Configuration.setKEY(newKey);
                        System.out.println("exportcode changed");
                        changedPages.addAll(callerActivity.pages);
                    }
                    boolean backgroundChanged = false;
                    String backTmp = e0.getAttribute(BACKGROUND_IMAGE);
                    if (backTmp == null || backTmp.equals("") || backTmp.equals("bg.png")) {
                        backTmp = "bg";
                    }
                    if (!Configuration.getBackgroundImage().equals(backTmp)) {
                        backgroundChanged = true;
                        Configuration.setBackgroundImage(backTmp);
                    }
                    // A changed cut height counts as a background change, just like a changed
                    // image name.
                    String cutHeightTmp = e0.getAttribute(CUTHEIGHT);
                    if (cutHeightTmp == null || cutHeightTmp.equals("")) {
                        cutHeightTmp = "bottom";
                    }
                    if (!Configuration.getCutHeight().equals(cutHeightTmp)) {
                        backgroundChanged = true;
                        Configuration.setCutHeight(cutHeightTmp);
                    }

                    // These reads use only the plain attribute names, without the android_
                    // fallback that readingFromXML applies. The defaults are the same.
                    String navbar_background_color = e0.getAttribute("navbar_background_color");
                    String navbar_text_color = e0.getAttribute("navbar_text_color");

                    if (navbar_background_color == null || navbar_background_color.equals("")) {
                        navbar_background_color = "#FFFFFF";
                    }
                    if (navbar_text_color == null || navbar_text_color.equals("")) {
                        navbar_text_color = "#FF0000";
                    }
                    int actionbarBackgroundColor = Color.parseColor(navbar_background_color);
                    int actionbarTextColor = Color.parseColor(navbar_text_color);

                    // Only the background colour is pushed to the live action bar at once; the new
                    // text colour is only stored.
                    if (Configuration.getActionbarBackgroundColor() != actionbarBackgroundColor) {
                        Configuration.setActionbarBackgroundColor(actionbarBackgroundColor);
                        callerActivity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Configuration.getActionbarBackgroundColor()));
                    }
                    if (Configuration.getActionbarTextColor() != actionbarTextColor) {
                        Configuration.setActionbarTextColor(actionbarTextColor);
                    }

                    String menu_text_color_selected = e0.getAttribute("menu_text_color_selected");
                    String menu_text_color = e0.getAttribute("menu_text_color");
                    String menu_icon_color = e0.getAttribute("menu_icon_color");
                    String menu_icon_color_selected = e0.getAttribute("menu_icon_color_selected");
                    // Same pairing as in readingFromXML with the condition inverted: both empty
                    // gives the defaults, otherwise the missing one copies the other. Example:
                    // icon "#00FF00" with no text colour gives text "#00FF00".
                    if ((menu_icon_color == null || menu_icon_color.equals("")) && (menu_text_color == null || menu_text_color.equals(""))) {
                        menu_text_color = "#FFFFFF";
                        menu_icon_color = menu_text_color;
                    } else {
                        if (menu_icon_color == null || menu_icon_color.equals("")) {
                            menu_icon_color = menu_text_color;
                        } else {
                            if (menu_text_color == null || menu_text_color.equals("")) {
                                menu_text_color = menu_icon_color;
                            }
                        }
                    }

                    if ((menu_icon_color_selected == null || menu_icon_color_selected.equals("")) && (menu_text_color_selected == null || menu_text_color_selected.equals(""))) {
                        menu_text_color_selected = "#FF0000";
                        menu_icon_color_selected = menu_text_color_selected;
                    } else {
                        if (menu_icon_color_selected == null || menu_icon_color_selected.equals("")) {
                            menu_icon_color_selected = menu_text_color_selected;
                        } else {
                            if (menu_text_color_selected == null || menu_text_color_selected.equals("")) {
                                menu_text_color_selected = menu_icon_color_selected;
                            }
                        }
                    }

                    int menuTextColorSelected = Color.parseColor(menu_text_color_selected);
                    int menuTextColor = Color.parseColor(menu_text_color);
                    int menuIconColor = Color.parseColor(menu_icon_color);
                    int menuIconColorSelected = Color.parseColor(menu_icon_color_selected);
                    // Each colour is stored only when it differs. Text, selected and category
                    // colours refresh the adapter; a plain icon colour change does not.
                    if (Configuration.getMenuTextColorSelected() != menuTextColorSelected) {
                        Configuration.setMenuTextColorSelected(menuTextColorSelected);
                        callerActivity.mAdapter.notifyDataSetChanged();
                    }
                    if (Configuration.getMenuTextColor() != menuTextColor) {
                        Configuration.setMenuTextColor(menuTextColor);
                        callerActivity.mAdapter.notifyDataSetChanged();
                    }
                    if (Configuration.getMenuIconColor() != menuIconColor) {
                        Configuration.setMenuIconColor(menuIconColor);
                    }
                    // A new selected icon colour also queues every webshop, roomservice and
                    // gallery page, so they are rebuilt with the new colour. Webshop and
                    // roomservice are skipped if already queued.
                    if (Configuration.getMenuIconColorSelected() != menuIconColorSelected) {
                        Configuration.setMenuIconColorSelected(menuIconColorSelected);
                        callerActivity.mAdapter.notifyDataSetChanged();
                        for (Page page : callerActivity.pages) {
                            if ((page.type.equals("webshop") && !changedPages.contains(page))
                                    || (page.type.equals("roomservice") && !changedPages.contains(page))) {
                                changedPages.add(page);
                            } else {
                                if (page.type.equals("gallery")) {
                                    changedPages.add(page);
                                }
                            }
                        }
                    }

                    String category_text_color = e0.getAttribute("category_text_color");
                    // Same empty-to-grey default as the initial read, but inline.
                    int theColor = Color.parseColor(category_text_color.equals("") ? "#C8C8C8" : category_text_color);
                    if (Configuration.getCategoryTextColor() != theColor) {
                        Configuration.setCategoryTextColor(theColor);
                        callerActivity.mAdapter.notifyDataSetChanged();
                    }

                    String category_bg_color = e0.getAttribute("category_bg_color");
                    theColor = 0;
                    // An empty or malformed value leaves 0 (transparent), matching the initial
                    // read, so an unchanged missing attribute does not count as a change.
                    try {
                        theColor = Color.parseColor(category_bg_color);
                    } catch (Exception e) {

                    }
                    if (Configuration.getCategoryBgColor() != theColor) {
                        Configuration.setCategoryBgColor(theColor);
                        callerActivity.mAdapter.notifyDataSetChanged();
                    }
                    String menu_background_color = e0.getAttribute("menu_background_color");
                    theColor = 0;
                    try {
                        theColor = Color.parseColor(menu_background_color);
                    } catch (Exception e) {

                    }
                    if (Configuration.getMenuDrawerBgColor() != theColor) {
                        Configuration.setMenuDrawerBgColor(theColor);
                    }
                    // pages.get(0) throws on an empty page list; the catch below then restores the
                    // backup and returns false.
                    System.out.println("bg: " + callerActivity.pages.get(0).type + " " + Configuration.getBackgroundImage());
                    if (backgroundChanged && callerActivity.pages.get(0).type.equals("mainpage")) {
                    }

                    { // pages
                        NodeList nlPages = doc.getElementsByTagName(KEY_PAGE);
                        List<Page> newPages = new ArrayList<Page>();

                        // The same per-page parsing as readingFromXML, including the default-page
                        // rule, which updates the activity before the page lists are reconciled.
                        for (int i = 0; i < nlPages.getLength(); i++) {
                            Element e = (Element) nlPages.item(i);
                            int id = 0;
                            try {
                                id = Integer.parseInt(e.getAttribute("id"));
                            } catch (Exception e1) {

                            }
                            int index = Integer.parseInt(e.getAttribute("index"));
                            String icon = e.getAttribute("icon");
                            String type = e.getAttribute("type");
                            int category = 0;
                            try {
                                category = Integer.parseInt(e.getAttribute("category"));
                            } catch (Exception e1) {

                            }
                            String cdata = parser.getElementValue(e);
                            String inMainPageTmp = e.getAttribute("inMainPage");
                            String orderInMainPageTmp = e.getAttribute("orderInMainPage");
                            boolean inMainPage = inMainPageTmp.equals("1");
                            int orderInMainPage = 0;
                            try {
                                orderInMainPage = Integer.parseInt(orderInMainPageTmp);
                            } catch (Exception e1) {
                                inMainPage = false;
                            }
                            if (orderInMainPage == 0) {
                                inMainPage = false;
                            }
                            Page page = new Page(id, index, icon, type, category, inMainPage, orderInMainPage, cdata);
                            newPages.add(page);
                            int defaultPage = 0;
                            try {
                                defaultPage = page.cdataJSON.getInt("default");
                            } catch (Exception exception) {
                            }
                            if (defaultPage == 1) {
                                callerActivity.setDefaultPageIndex(index);
                            }
                        }


                        {
                            // Old pages are matched to new ones by type; two webview pages also
                            // need equal ids. Example: old [mainpage, webview id 5] and new
                            // [mainpage, webview id 7] keep the mainpage, delete webview 5 and add
                            // webview 7. Matching updates the existing Page objects in place
                            // instead of replacing them.
                            boolean pageOrdersChanged = false, pageIndicesChanged = false, pageIconChanged = false;
                            List<Page> pageToAdd = new ArrayList<Page>();
                            pageToAdd.addAll(newPages);
                            List<Page> deletablePages = new ArrayList<Page>();
                            for (Page mPage : callerActivity.pages) {
                                boolean found = false;
                                for (Page page : newPages) {
                                    if (mPage.type.equals("webview") && page.type.equals("webview") && mPage.getId() != page.getId()) {
                                        continue;
                                    }
                                    if (mPage.type.equals(page.type)) {

                                        found = true;
                                        {

                                            // Index, icon and main-page placement are copied onto
                                            // the existing page. The flags record which kind of
                                            // follow-up is needed: re-sorting, icon redraw or
                                            // rebuilding the main page.
                                            if (mPage.index != page.index) {
                                                mPage.index = page.index;
                                                pageIndicesChanged = true;
                                                System.out.println("index changed: " + mPage.type + " " + mPage.getTitle());
                                            }
                                            if (!mPage.icon.equals(page.icon)) {
                                                mPage.icon = page.icon;
                                                pageIconChanged = true;
                                                System.out.println("iconChanged: " + pageIconChanged);
                                            }
                                            if (mPage.inMainPage != page.inMainPage) {
                                                mPage.inMainPage = page.inMainPage;
                                                pageOrdersChanged = true;
                                            }
                                            if (mPage.orderInMainPage != page.orderInMainPage) {
                                                mPage.orderInMainPage = page.orderInMainPage;
                                                pageOrdersChanged = true;
                                            }
                                            boolean cdataChanged = !mPage.cdata.equals(page.cdata);
                                            if (cdataChanged) {
                                                boolean keyChanged = false;
                                                boolean titlesChanged = false;
                                                // values are compared key by key only when both pages have the same number of keys
                                                if (mPage.cdataJSON.length() == page.cdataJSON.length()) {
                                                    // Values are compared as strings. A key missing from
                                                    // the new JSON makes getString throw, so value1
                                                    // stays null and counts as a difference. Differences
                                                    // in title_ keys or mainpage_textcolor count as
                                                    // title changes; any other key counts as a content
                                                    // change.
                                                    for (Iterator<String> iter = mPage.cdataJSON.keys(); iter.hasNext(); ) {
                                                        String key0 = iter.next();
                                                        String value0 = null;
                                                        try {
                                                            value0 = mPage.cdataJSON.getString(key0);
                                                        } catch (JSONException e1) {
                                                            e1.printStackTrace();
                                                        }
                                                        String value1 = null;
                                                        try {
                                                            value1 = page.cdataJSON.getString(key0);
                                                        } catch (JSONException e1) {
                                                            e1.printStackTrace();
                                                        }
                                                        if (value1 == null || !value0.equals(value1)) {
                                                            if (!key0.startsWith("title_") && !key0.equals("mainpage_textcolor")) {
                                                                keyChanged = true;
                                                            } else {
                                                                titlesChanged = true;
                                                            }
                                                        }
                                                    }
                                                }
                                                // Cdata strings that differ only in ways the
                                                // key-by-key comparison cannot see, such as spacing,
                                                // are ignored. Example: {"title_en":"A","url":"x"}
                                                // to {"title_en":"B","url":"x"} is only a title
                                                // change, but is still staged through
                                                // setCdataChanged and queued.
                                                if (keyChanged || mPage.cdataJSON.length() != page.cdataJSON.length() || titlesChanged) {
                                                    mPage.setCdataChanged(page.cdata);
                                                    // changePageTitles copies titles into the live JSON
                                                    // at once; a changed main-page title or text colour
                                                    // forces the main page to be rebuilt.
                                                    if (changePageTitles(mPage)) {
                                                        pageOrdersChanged = true;
                                                    }
                                                    if (!changedPages.contains(mPage)) {
                                                        changedPages.add(mPage);
                                                    }
                                                }
                                            }
                                            // The new page has an existing counterpart, so it is
                                            // taken out of the additions list.
                                            pageToAdd.remove(page);

                                        }
                                    }
                                }
                                // An old page without a counterpart is deleted. For a tickets page
                                // with an active pass, the new page at position mPage.index in
                                // newPages is also queued for deletion; the size check keeps that
                                // position in range.
                                if (!found) {
                                    deletablePages.add(mPage);
                                    if (mPage.type.equals("tickets")) {
                                        if (isPassActive(mPage) && mPage.index < newPages.size()) {
                                            Page delPage = newPages.get(mPage.index);
                                            System.out.println("deletable: " + delPage.getTitle());
                                            deletablePages.add(delPage);
                                        }
                                    }
                                }
                            }

                            // Order or main-page title changes require the main page itself, when
                            // it is first, to be rebuilt.
                            if (pageOrdersChanged && callerActivity.pages.get(0).type.equals("mainpage") && !changedPages.contains(callerActivity.pages.get(0))) {
                                changedPages.add(callerActivity.pages.get(0));
                            }
                            for (Page page : changedPages) {
                                System.out.println("readdablepages: " + page.getTitle());
                                // Pages with staged cdata swap it in and clear the staged fields;
                                // pages queued only for colour or export-code reasons keep their
                                // cdata.
                                if (page.cdataChanged != null && page.cdataJSONChanged != null) {
                                    page.cdata = page.cdataChanged;
                                    page.cdataJSON = page.cdataJSONChanged;
                                    page.cdataChanged = null;
                                    page.cdataJSONChanged = null;
                                }
                                setInstatiatorsToNull(page);
                            }
                            if (pageIconChanged) {
                                callerActivity.mAdapter.notifyDataSetChanged();
                            }
                            // Structural path: deletions, additions or index changes rebuild the
                            // list, re-sort it and reset navigation to position 0. Removing or
                            // adding a main-page page rebuilds the first main page once;
                            // pageOrdersChanged then blocks repeats.
                            if (pageToAdd.size() > 0 || deletablePages.size() > 0 || pageIndicesChanged) {
                                for (Page page : deletablePages) {
                                    for (int i = 0; i < callerActivity.pages.size(); i++) {
                                        // Only the first equal entry is removed, and the loop
                                        // breaks at once because the list was just modified.
                                        if (page.equals(callerActivity.pages.get(i))) {
                                            System.out.println("deletablepages: " + page.getTitle());
                                            if (page.inMainPage && !pageOrdersChanged && callerActivity.pages.get(0).type.equals("mainpage")) {
                                                if (!changedPages.contains(callerActivity.pages.get(0))) {
                                                    setInstatiatorsToNull(callerActivity.pages.get(0));
                                                }
                                                pageOrdersChanged = true;
                                            }
                                            callerActivity.pages.remove(page);
                                            setInstatiatorsToNull(page);
                                            break;
                                        }
                                    }
                                }
                                for (Page page : pageToAdd) {
                                    System.out.println("pagestoadd: " + page.getTitle());
                                    callerActivity.pages.add(page);
                                    if (page.inMainPage && !pageOrdersChanged && callerActivity.pages.get(0).type.equals("mainpage")) {
                                        if (!changedPages.contains(callerActivity.pages.get(0))) {
                                            setInstatiatorsToNull(callerActivity.pages.get(0));
                                        }
                                        pageOrdersChanged = true;
                                    }
                                }
                                // Both lists are sorted before the adapter is pointed at
                                // callerActivity.pages, so adapter and activity agree on order.
                                Collections.sort(callerActivity.pages, new PageComparator());
                                Collections.sort(callerActivity.mAdapter.getItems(), new PageComparator());
                                callerActivity.mAdapter.setItems(callerActivity.pages);

                                {
                                    // hasMainPage is only set to true here, never back to false,
                                    // even when the last main-type page was removed.
                                    for (Page pagetmp : callerActivity.pages) {
                                        if (pagetmp.type.equals("mainpage") || pagetmp.type.equals("mainevents") || pagetmp.type.equals("bestfmmain") || pagetmp.type.equals("odometer") || pagetmp.type.equals("roadmonitormain")) {
                                            callerActivity.hasMainPage = true;
                                        }
                                    }
                                    for (Page pagetmp : callerActivity.pages) {
                                        setPositionsInMenuDrawer(pagetmp);
                                    }
                                }

                                // The active position is cleared before content view 0 is loaded,
                                // then position 0 is marked active in both adapter and activity,
                                // and the adapter redraws.
                                callerActivity.mAdapter.notifyDataSetChanged();
                                callerActivity.setActivePosition(-1);
                                callerActivity.changeContentView(0);
                                callerActivity.mAdapter.setActivePosition(0);
                                callerActivity.setActivePosition(0);
                                callerActivity.mAdapter.notifyDataSetChanged();
                            } else {
                                // Without structural changes, content is reloaded only when a
                                // changed page's index equals the active position plus one.
                                // Example: active position 2 and a changed page with index 3
                                // trigger the reload; the adapter then gets position 1 while the
                                // activity gets 0.
                                if (changedPages.size() != 0) {
                                    int activePos = callerActivity.getActivePosition();
                                    for (Page page : changedPages) {
                                        if (page.index == activePos + 1) {
                                            callerActivity.mAdapter.setActivePosition(-1);
                                            callerActivity.changeContentView(0);
                                            callerActivity.mAdapter.setActivePosition(1);
                                            callerActivity.setActivePosition(0);
                                            callerActivity.mAdapter.notifyDataSetChanged();
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // restore the previous app.xml
                    if (dst.exists()) {
                        // Restoring is skipped when no new file exists. Any exception, including
                        // parseColor on a malformed colour, ends here, and Configuration and the
                        // page list may already be partly updated when it does.
                        dst.delete();
                        dst1.renameTo(dst);

                        System.out.println("VISSZACSERÉLVE");
                    }
                    e.printStackTrace();
                    return false;
                }

            } else {
                // A new file without an export code is discarded and the previous file is put
                // back.
                dst.delete();
                dst1.renameTo(dst);

                System.out.println("VISSZACSERÉLVE");
                return false;
            }
        }

        // Reached only after a full merge of changed content.
        return true;
    }

    /**
     * Copies changed title_ values, and a changed mainpage_textcolor, from the staged
     * cdataJSONChanged into the live cdataJSON, so cdataJSONChanged must already be set. It
     * returns true when main-page titles or the text colour changed or were removed, meaning the
     * main page must be rebuilt.
     */
    public boolean changePageTitles(Page page) {
        boolean returnvalue = false;
        boolean reloadLanguage = false;
        for (Iterator<String> iter = page.cdataJSONChanged.keys(); iter.hasNext(); ) {
            String key0 = iter.next();
            try {
                if (key0.startsWith("title_")) {
                    // A key present only in the staged JSON makes get throw on the live object and
                    // is skipped. The changed-pages loop in hasChanges later swaps in the whole
                    // staged JSON when both staged fields are set.
                    Object valueOld = page.cdataJSON.get(key0);
                    Object valueNew = page.cdataJSONChanged.get(key0);
                    if (!valueOld.equals(valueNew)) {
                        page.cdataJSON.put(key0, valueNew);
                        if (key0.startsWith("title_mainpage_")) {
                            returnvalue = true;
                        }
                        reloadLanguage = true;
                    }
                }
                if (key0.startsWith("mainpage_textcolor")) {
                    Object valueOld = page.cdataJSON.get(key0);
                    Object valueNew = page.cdataJSONChanged.get(key0);
                    if (!valueOld.equals(valueNew)) {
                        page.cdataJSON.put(key0, valueNew);
                        returnvalue = true;
                    }
                }
            } catch (Exception e) {

            }
        }

        // Main-page title and text-colour keys that are missing or empty in the staged JSON are
        // collected first and removed after the loop, because removing keys while iterating would
        // invalidate the iterator. Example: live {"title_mainpage_en":"Home"} with staged {}
        // removes the key and returns true.
        List<String> deletableKeys = new ArrayList<String>();
        for (Iterator<String> iter = page.cdataJSON.keys(); iter.hasNext(); ) {
            String key0 = iter.next();
            try {
                if (key0.startsWith("title_mainpage_")) {
                    String valueNew = "";
                    try {
                        valueNew = page.cdataJSONChanged.getString(key0);
                    } catch (Exception e) {

                    }
                    if (valueNew.equals("")) {
                        deletableKeys.add(key0);
                        returnvalue = true;
                    }
                }
                if (key0.startsWith("mainpage_textcolor")) {
                    String valueNew = "";
                    try {
                        valueNew = page.cdataJSONChanged.getString(key0);
                    } catch (Exception e) {

                    }
                    if (valueNew.equals("")) {
                        deletableKeys.add(key0);
                        returnvalue = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        for (String key0 : deletableKeys) {
            page.cdataJSON.remove(key0);
        }
        // The adapter is refreshed only when a title value changed; removed keys do not trigger
        // it.
        if (reloadLanguage) {
            callerActivity.mAdapter.notifyDataSetChanged();
        }
        return returnvalue;
    }

    /**
     * A pass counts as active unless its ispassactive value reads exactly "false"; a missing key
     * keeps the "true" default. A JSON boolean false also reads as "false", while "FALSE" counts
     * as active.
     */
    public static boolean isPassActive(Page mPage) {
        String isPassActive = "true";
        try {
            isPassActive = mPage.cdataJSON.getString("ispassactive");
        } catch (JSONException e1) {
        }
        return !isPassActive.equals("false");
    }

    /**
     * Called by hasChanges for every page after the list is rebuilt and sorted; the body is empty
     * here, so it has an effect only through an override.
     */
    public void setPositionsInMenuDrawer(Page page) {

    }

}
