/*
 * Helpers for a small key-value settings store kept as one JSON object in the private file
 * settings.txt, plus drawable, hashing and encoding utilities. writeParamToFile reads the file
 * through readFromFile, parses it or starts a fresh object, puts the pair and rewrites the whole
 * file with writeToFile. getParamFromFile reads and parses the same file for one key, and
 * deleteFile removes it. The remaining methods stand apart: themed drawable loading, icon tinting
 * built on it, SHA-1 hex digests, JSON-to-map conversion and URL encoding.
 */
package com.solneria.unipass;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DekaMethods {

    public static void writeParamToFile(Activity currentActivity, String keyToWrite, String valueToWrite)
    {
        String settingsStr = readFromFile("settings.txt", currentActivity);
        JSONObject settingsJSON = null;
        boolean noParams = true;
        // A missing or empty file reads as "", so the first write starts a fresh object; so does
        // a file that is not JSON.
        if (settingsStr != null && !settingsStr.equals(""))
        {
            try {
                settingsJSON = new JSONObject(settingsStr);
                noParams = false;
            }
            catch (JSONException ex)
            {
                ex.printStackTrace();
            }
        }

        if (noParams)
        {
            settingsJSON = new JSONObject();
        }
        try {
            // put replaces any earlier value under the same key, so repeated writes keep only the
            // last one.
            settingsJSON.put(keyToWrite, valueToWrite);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A null date keeps the modification time the write gave the file.
        writeToFile(settingsJSON.toString(), "settings.txt", null, currentActivity);
    }

    public static String readFromFile(String filename, Activity mainActivity) {
        // Load a string from a text file
        String result = "";

        try {
            InputStream inputStream = mainActivity.openFileInput(filename);

            if (inputStream != null) {
                InputStreamReader in = new InputStreamReader(inputStream, "UTF-8");
                BufferedReader reader = new BufferedReader(in, 8192);
                StringBuilder sb = new StringBuilder();

                String line;

                // readLine drops line endings, so each line gets "\n" back; the result therefore
                // ends with a newline even for a one-line file.
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                inputStream.close();
                result = sb.toString();
            }
        }
        catch (java.io.IOException e) {
            // a missing or unreadable file yields an empty string
        }

        return result;
    }

    public static void writeToFile(String data, String fileName, Date newFileDate, Activity mainActivity) {
        // Write a string to a text file
        try {
            // MODE_PRIVATE replaces the file's content rather than appending to it.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(mainActivity.openFileOutput(fileName, Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();

            File dataFile = new File(mainActivity.getFilesDir() + "/" + fileName);
            // Only a non-null date other than the epoch is applied. Write failures are swallowed,
            // so callers get no signal that nothing was written.
            if (newFileDate != null && newFileDate.getTime() != 0) {
                dataFile.setLastModified(newFileDate.getTime());
            }
        } catch (IOException e) {

        }
    }

    public static String getParamFromFile(Activity mainActivity, String key)
    {
        String settingsStr = readFromFile("settings.txt", mainActivity);
        JSONObject settingsJSON = null;
        try {
            // An empty string, which is what a missing file reads as, fails to parse and lands in
            // the outer catch, giving null.
            settingsJSON = new JSONObject(settingsStr);
            try {
                String param = settingsJSON.getString(key);
                // A missing key throws inside getString, and a present but empty value also
                // returns null, so callers cannot tell an empty value from an absent one.
                if (param != null && !param.equals("")) {
                    return param;
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    public static Map<String, String> jsonToMap(JSONObject json) throws JSONException {
        Map<String, String> retMap = new HashMap<String, String>();

        // JSONObject.NULL is the sentinel for JSON null; in that case the empty map is returned.
        if(json != JSONObject.NULL) {
            retMap = toMap(json);
        }
        return retMap;
    }

    private static Map<String, String> toMap(JSONObject object) throws JSONException {
        Map<String, String> map = new HashMap<String, String>();

        Iterator<String> keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            // getString yields each value as a string, so the map holds only string values.
            String value = object.getString(key);

            map.put(key, value);
        }
        return map;
    }

    public static void deleteFile(MainActivity mainActivity)
    {
        File f = mainActivity.getFilesDir();
        String filePath = "settings.txt";
        File dataFile = new File(f, filePath);
        // After deletion readFromFile returns "" and getParamFromFile returns null for every key.
        dataFile.delete();
    }

    public static Drawable getDrawableCompat(MainActivity main, int drawableId)
    {
        // From Lollipop on, the drawable is resolved against the activity's theme, so theme
        // attributes inside it resolve.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return main.getResources().getDrawable(drawableId, main.getTheme());
        else {
            return main.getResources().getDrawable(drawableId);
        }
    }

    public static String getSHA1(String stringToEncode)
    {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.reset();
            // Hashing the UTF-8 bytes gives the same digest on every device, whatever the default
            // charset.
            byte[] buffer = stringToEncode.getBytes("UTF-8");
            md.update(buffer);
            byte[] data = md.digest();
            return byteToHex(data);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The empty string is returned when SHA-1 or UTF-8 is unavailable.
        return "";
    }

    private static String byteToHex(final byte[] hash) {
        Formatter formatter = new Formatter();
        for (byte b : hash) {
            // Writes two lowercase hex digits per byte, with negative bytes shown unsigned: -1
            // becomes "ff" and 10 becomes "0a". A 20-byte SHA-1 digest yields 40 characters.
            formatter.format("%02x", b);
        }
        String result = formatter.toString();
        formatter.close();
        return result;
    }

    public static String getEncoded(CharSequence charSequence)
    {
        String encoded = null;
        try {
            // Form encoding turns spaces into "+" and percent-escapes reserved characters; for
            // example, "a b&c" becomes "a+b%26c".
            encoded = URLEncoder.encode(charSequence.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Falls back to the raw text.
            encoded = charSequence.toString();
        }

        return encoded;
    }

    public static Drawable setIconColor(int color, int iconRes, MainActivity mainActivity)
    {
        // Zero, fully transparent black, is treated as no colour and replaced by opaque white.
        if (color == 0){
            color = 0xFFFFFFFF; // white
        }
        Resources mResources = mainActivity.getResources();
        Drawable icon = getDrawableCompat(mainActivity, iconRes);

        if (icon instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Copies the icon into a new ARGB bitmap so the resource's bitmap is not drawn on.
            // SRC_ATOP then fills the rectangle only where the icon has pixels, keeping its alpha
            // shape.
            Bitmap newbt = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(newbt);
            canvas.drawBitmap(bitmap, 0, 0, null);
            Paint paint = new Paint();
            paint.setColor(color);
            paint.setXfermode( new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            canvas.drawRect(0,0,width, height, paint);
            icon = new BitmapDrawable(mResources, newbt);
        }
        else if (icon instanceof VectorDrawable)
        {
            // Vector icons are tinted in place with a filter; drawables of any other type are
            // returned unchanged.
            icon.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        }

        return icon;
    }

}
