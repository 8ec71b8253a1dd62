/*
 * Checks under Robolectric how AppXmlReader chooses between the bundled app.xml resource and the
 * copy in the app's files directory, and what hasChanges does to the activity's pages. Each test
 * derives variants from the bundled text by string replacement: raising or lowering the version
 * attribute, appending a page before the closing app tag, blanking the export code or spoiling a
 * colour. Further tests cover the default menu colours, pages whose CDATA is not JSON, and reading
 * the Datamodif header.
 */
package com.solneria.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solneria.common.appxml.AppXmlReader;
import com.solneria.common.menu.Page;
import com.solneria.unipass.MainActivity;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Date;

/**
 * The rules of app.xml: which copy wins at start, and what a changed one does to the pages.
 */
@RunWith(RobolectricTestRunner.class)
public class AppXmlRulesTest {

    /**
     * The path is relative, so the tests must run with the module directory as the working
     * directory.
     */
    private static String bundled() throws Exception {
        return new String(Files.readAllBytes(Paths.get("src/main/res/raw/app.xml")), StandardCharsets.UTF_8);
    }

    /**
     * Adds a second page, so a variant has two pages where the bundled text gives one.
     */
    private static String withPage(String xml) {
        return xml.replace("</app>", "<page id=\"2\" index=\"2\" icon=\"bullet_list\" type=\"webview\"><![CDATA[{\"title_en\":\"News\",\"id\":\"2\"}]]></page></app>");
    }

    private static String localAppXml(MainActivity activity) throws Exception {
        return new String(Files.readAllBytes(new File(activity.getFilesDir(), "app.xml").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void theBundledCopyWinsOnlyWithAHigherVersion() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // A local copy with version 0 is below the bundled version 1, so it is dropped: one page
        // is read and the local file is overwritten with the bundled text.
        String older = withPage(bundled().replace("version=\"1\"", "version=\"0\""));
        FileOperations.writeToFile(older, "app.xml", null, activity);
        assertEquals(1, new AppXmlReader(activity).readingFromXML(activity).size());
        assertEquals(bundled(), localAppXml(activity));

        // With version 5 the local copy wins, so both its pages are read and the file keeps the
        // written text.
        String newer = withPage(bundled().replace("version=\"1\"", "version=\"5\""));
        FileOperations.writeToFile(newer, "app.xml", null, activity);
        assertEquals(2, new AppXmlReader(activity).readingFromXML(activity).size());
        assertEquals(newer, localAppXml(activity));
    }

    @Test
    public void hasChangesAddsAndRemovesPagesAndRejectsAMissingExportCode() throws Exception {
        // setup() drives the activity through its whole start, unlike create() alone in the test
        // above.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppXmlReader reader = activity.xmlReader;
        String current = bundled();
        assertFalse(reader.hasChanges(current, current, new Date()));

        // Each accepted step raises the version: adding the page gives 2 pages, and the next step,
        // which lacks it, gives 1 page of type unipass.
        String added = withPage(current.replace("version=\"1\"", "version=\"2\""));
        assertTrue(reader.hasChanges(current, added, new Date()));
        assertEquals(2, activity.pages.size());

        String removed = current.replace("version=\"1\"", "version=\"3\"");
        assertTrue(reader.hasChanges(added, removed, new Date()));
        assertEquals(1, activity.pages.size());
        assertEquals("unipass", activity.pages.get(0).getType());

        // An empty export code must reject the whole change although a page is added: hasChanges
        // is false, the local file keeps the previous text and the page count stays 1.
        String noCode = withPage(removed.replace("exportcode=\"unipass\"", "exportcode=\"\""));
        assertFalse(reader.hasChanges(removed, noCode, new Date()));
        assertEquals(removed, localAppXml(activity));
        assertEquals(1, activity.pages.size());

        // A tickets page changes the text both ways, yet the count stays at 1, so such a page is
        // expected never to enter activity.pages.
        String tickets = removed.replace("version=\"3\"", "version=\"4\"").replace("</app>",
                "<page id=\"3\" index=\"5\" icon=\"bullet_list\" type=\"tickets\"><![CDATA[{\"title_en\":\"Tickets\",\"id\":\"3\"}]]></page></app>");
        assertTrue(reader.hasChanges(removed, tickets, new Date()));
        assertTrue(reader.hasChanges(tickets, removed, new Date()));
        assertEquals(1, activity.pages.size());

        // An unparseable colour is also rejected without touching the stored file.
        String badColour = removed.replace("#1565C0", "#15zz");
        assertFalse(reader.hasChanges(removed, badColour, new Date()));
        assertEquals(removed, localAppXml(activity));
    }

    @Test
    public void missingMenuColoursTakeTheirDefaults() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Removes menu_text_color, menu_icon_color and their _selected forms together with the
        // whitespace before them, so no empty attribute is left behind.
        String noMenuColours = bundled().replaceAll("\\s+menu_(text|icon)_color(_selected)?=\"#\\w+\"", "");
        assertTrue(activity.xmlReader.hasChanges(bundled(), noMenuColours.replace("version=\"1\"", "version=\"2\""), new Date()));
        // The missing colours must fall back to opaque red for selected text, and to opaque white
        // for text after a fresh read of a copy with a higher version.
        assertEquals(0xFFFF0000, Configuration.getMenuTextColorSelected());

        FileOperations.writeToFile(noMenuColours.replace("version=\"1\"", "version=\"5\""), "app.xml", null, activity);
        assertEquals(1, new AppXmlReader(activity).readingFromXML(activity).size());
        assertEquals(0xFFFFFFFF, Configuration.getMenuTextColor());
    }

    @Test
    public void pagesWithoutCdataOrInfoReadAsEmpty() {
        // CDATA that is not JSON must give empty titles and -1 as the refresh interval.
        Page broken = new Page(9, 9, "x", "webview", 0, false, 0, "not json");
        assertEquals("", broken.getTitle());
        assertEquals("", broken.getInfoTitle());
        assertEquals(-1, broken.getRefreshIntervalFromInfoJSON());
        // info is a JSON text nested inside the JSON, hence the double escaping; its
        // refreshinterval "30", given as a string, must read as 30.
        Page withInfo = new Page(9, 9, "x", "webview", 0, false, 0, "{\"info\":\"{\\\"refreshinterval\\\":\\\"30\\\"}\"}");
        assertEquals(30, withInfo.getRefreshIntervalFromInfoJSON());
    }

    @Test
    public void datamodifIsReadOnTheTwentyFourHourClock() {
        Calendar date = Calendar.getInstance();
        // The header's 18:30 must come back as hour 18 of the day.
        date.setTime(Configuration.getDatamodif(new Header[]{new BasicHeader("Datamodif", "2019-10-31 18:30:00")}));
        assertEquals(18, date.get(Calendar.HOUR_OF_DAY));
        // With no Datamodif header the date must be the epoch, time 0.
        assertEquals(0, Configuration.getDatamodif(new Header[0]).getTime());
    }
}
