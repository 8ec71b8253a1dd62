/*
 * Helpers that load XML text from a raw resource or from a file in the files directory, parse it
 * into a DOM, and read element text. The load and parse methods catch their exceptions and return
 * null, so callers must expect null.
 */
package com.solneria.common.appxml;

import android.app.Activity;
import android.util.Log;

import com.solneria.common.FileOperations;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLParser {

    public String getXmlFromRaw(Activity callerActivity, int id) {
        String xml = null ;
        try {
            xml = FileOperations.readFromResource(id, callerActivity);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return xml;
    }

    public String getXmlFromGetFilesDir(Activity callerActivity, String fileName) {
        String xml = null ;
        try {
            xml = FileOperations.readFromFile(fileName, callerActivity);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return xml;
    }

    public Document getDomElement(String xml){
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Coalescing merges CDATA into the adjacent text, so getElementValue sees one text node.
        dbf.setCoalescing(true);

        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            doc = db.parse(is);

        } catch (Exception e) {
            Log.e("Error: ", String.valueOf(e.getMessage()));
            // Logs the message and returns null instead of throwing.
            return null;
        }
        // return DOM
        return doc;
    }


    /**
     * Returns the value of the first direct text or CDATA child, or "" for a null node or one
     * without such a child. For <a>x<b/>y</a> it returns "x".
     */
    public final String getElementValue( Node elem ) {
        Node child;
        if( elem != null){
            if (elem.hasChildNodes()){
                for( child = elem.getFirstChild(); child != null; child = child.getNextSibling() ){
                    if( child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE ){
                        return child.getNodeValue();
                    }
                }
            }
        }
        return "";
    }

    /**
     * Getting the text value of the first descendant element with the given tag name
     * @param item parent element
     * @param str tag name
     */
    public String getValue(Element item, String str) {
        // Searches all descendants; when none match, item(0) is null and the result is "".
        NodeList n = item.getElementsByTagName(str);
        return this.getElementValue(n.item(0));
    }
}
