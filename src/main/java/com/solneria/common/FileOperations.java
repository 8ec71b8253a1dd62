package com.solneria.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.VectorDrawable;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Static helpers for the app's private files directory, raw resources, assets and bitmap tinting.
 * Most methods swallow I/O errors and return "", null or false instead of throwing.
 */
public class FileOperations {

	// save to a file and optionally set its last modified date
	public static void writeToFile(String data, String filename,
			Date lastModifiedDate, Activity fromActivity) {
		// Any IOException from opening or writing ends the method silently, so the date is applied
		// only after a successful write and close.
		try {
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
					fromActivity.openFileOutput(filename, Context.MODE_PRIVATE));
			outputStreamWriter.write(data);
			// Closing flushes the remaining data, so it must come before the timestamp is set; a
			// later write would move the modification time again.
			outputStreamWriter.close();

			File file = new File(fromActivity.getFilesDir() + "/" + filename);
			// A null date or the value 0 leaves the timestamp set by the write in place.
			if (lastModifiedDate != null && lastModifiedDate.getTime() != 0)
				file.setLastModified(lastModifiedDate.getTime());

		} catch (IOException e) {
		}

	}

	/**
	 * Reads the whole stream as UTF-8 and closes it. A null stream or a read error yields "", and
	 * the activity is not used.
	 */
	public static String readFromFile(FileInputStream inputStream,
			Activity fromActivity) {

		String ret = "";

		try {

			if (inputStream != null) {

				InputStreamReader inputStreamReader = new InputStreamReader(
						inputStream, "UTF-8");

				BufferedReader bufferedReader = new BufferedReader(
						inputStreamReader, 8192);

				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();

				// readLine strips "\n" or "\r\n", and every line gets "\n" back, so "a\r\nb"
				// becomes "a\nb\n" even without a final newline.
				while ((receiveString = bufferedReader.readLine()) != null) {
					stringBuilder.append(receiveString + "\n");
				}

				inputStream.close();

				ret = stringBuilder.toString();

			}

		} catch (IOException e) {
		}

		return ret;
	}

	// read file
	public static String readFromFile(String filename, Activity fromActivity) {

		String ret = "";

		// A missing file or any other exception returns "" rather than throwing.
		try {
			InputStream inputStream = fromActivity.openFileInput(filename);

			if (inputStream != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(
						inputStream, "UTF-8");

				BufferedReader bufferedReader = new BufferedReader(
						inputStreamReader, 8192);

				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();

				while ((receiveString = bufferedReader.readLine()) != null) {
					stringBuilder.append(receiveString + "\n");
				}

				inputStream.close();
				ret = stringBuilder.toString();
			}
		} catch (Exception e) {

		}

		return ret;
	}

	// read pass.json from a zip archive
	public static String readFromFile(FileInputStream fstream, String file,
			Context context) {

		// Entries are found through fstream but read through a ZipFile opened on the path, so both
		// must point to the same archive. Only an entry named exactly "pass.json" at the root
		// counts, its lines are joined with no separator and decoded in the platform charset, and
		// "" is returned when it is absent.
		String data = "";
		ZipInputStream zis = null;
		ZipFile zipFile = null;

		try {
			zis = new ZipInputStream(new BufferedInputStream(fstream));
			zipFile = new ZipFile(file);
			ZipEntry zentry = null;
			while ((zentry = zis.getNextEntry()) != null) {
				String filename = zentry.getName();
				if (filename.equals("pass.json")) {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(
									zipFile.getInputStream(zentry)));
					StringBuilder builder = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}

					data = builder.toString();
				}

			}

		} catch (Exception ioe) {
			ioe.printStackTrace();
		} finally {
			// The caller's fstream is closed here as well.
			try {
				if (zipFile != null)
					zipFile.close();
				zis.close();
				fstream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	// read from raw resource (with resource id)
	public static String readFromResource(int resourceId, Activity activity) {

		// Unlike the readers above, this decodes in the platform default charset. Every line ends
		// with "\n".
		String ret = "";

		try {
			InputStream inputStream = activity.getResources().openRawResource(
					resourceId);

			if (inputStream != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(
						inputStream);

				BufferedReader bufferedReader = new BufferedReader(
						inputStreamReader, 8192);

				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();

				while ((receiveString = bufferedReader.readLine()) != null) {
					stringBuilder.append(receiveString + "\n");
				}

				inputStream.close();

				ret = stringBuilder.toString();
			}
		} catch (IOException e) {

		}

		return ret;
	}

	/**
	 * Overwrites dest with the asset's bytes. Returns true only if the copy and both closes
	 * succeed.
	 */
	public static boolean copyFromAsset(String assetFilename, File dest,
			Activity activity) {
		InputStream in = null;
		OutputStream out = null;
		boolean ok = true;
		try {
			in = activity.getAssets().open(assetFilename);
			out = new FileOutputStream(dest);

			byte[] buffer = new byte[1024];
			int read;
			// read returns -1 at end of stream, which ends the loop.
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			in.close();
			out.close();

		} catch (IOException e) {
			ok = false;
		}
		return ok;
	}

	/**
	 * Same byte copy as copyFromAsset, taking a raw resource as the source.
	 */
	public static boolean copyFromResource(int resourceId, File dest,
			Activity activity) {
		InputStream in = null;
		OutputStream out = null;
		boolean ok = true;
		try {
			in = activity.getResources().openRawResource(resourceId);
			out = new FileOutputStream(dest);

			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			in.close();
			out.close();

		} catch (IOException e) {
			ok = false;
		}
		return ok;
	}

	// delete all files in the app's files directory
	public static void deleteAllFiles(Activity activity) {
		// Only direct children are visited, and File.delete does not remove a non-empty
		// subdirectory.
		File root = new File(activity.getFilesDir(), "/");
		File[] list = root.listFiles();
		for (File f : list) {
			System.out.println("FILES: " + f.getName());
			f.delete();
		}

	}

	// print the names of all files in the app's files directory
	public static void listAllFiles(Activity activity) {
		File root = new File(activity.getFilesDir(), "/");
		File[] list = root.listFiles();
		for (File f : list) {
			System.out.println("FILES: " + f.getName());
		}

	}

	/**
	 * Returns null if the asset is missing or cannot be decoded.
	 */
	public static Bitmap getBitmapFromAssets(String fileName, Activity activity) {
		AssetManager assetManager = activity.getAssets();
		Bitmap bitmap = null;
		try (InputStream in = assetManager.open(fileName)) {
			bitmap = BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * The name is looked up as a drawable, and its raw bytes are decoded without density scaling.
	 * An unknown name gives id 0, and the lookup failure is caught and returns null.
	 */
	public static Bitmap getBitmapFromResource(String fileNameWithoutExtension,
			Activity activity) {
		Bitmap bitmap = null;

		try {

			int resourceID = getResId(activity, fileNameWithoutExtension);

			try (InputStream in = activity.getResources().openRawResource(resourceID)) {
				bitmap = BitmapFactory.decodeStream(in);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public static Bitmap getBitmapFromResource(int resId, Activity activity) {
		Bitmap bitmap = null;

		try (InputStream in = activity.getResources().openRawResource(resId)) {
			bitmap = BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Returns 0 when the app package has no drawable of that name.
	 */
	public static int getResId(Activity activity, String myFileNameStr) {
		return activity.getResources().getIdentifier(myFileNameStr,
				"drawable", activity.getPackageName());
	}

	/**
	 * Decodes at the asset's own size, and no scaling is applied here.
	 */
	public static Bitmap getBitmapFromAssetsScaled(String fileName,
			Activity activity) {
		AssetManager assetManager = activity.getAssets();
		Bitmap bitmap = null;
		try (InputStream in = assetManager.open(fileName)) {
			bitmap = BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Returns the extension of the first file whose name before the last dot equals the argument,
	 * e.g. "logo" finds "logo.png" and returns "png", or null if none matches. Listing order is
	 * not defined, so with "logo.png" and "logo.jpg" present either may come back.
	 */
	public static String getFormat(String filenameWithoutExt,
			Activity activity) {

		File root = new File(activity.getFilesDir(), "/");
		File[] list = root.listFiles();
		for (File f : list) {
			String name = f.getName();
			int i = name.lastIndexOf('.');
			String format = "", fileName = "";
			// i > 0 means a name like ".cfg" or "readme" yields an empty base, which never matches
			// a non-empty argument.
			if (i > 0) {
				format = name.substring(i + 1);
				fileName = name.substring(0, i);
			}

			if (fileName.equals(filenameWithoutExt))
				return format;
		}

		return null;

	}

	/**
	 * Returns a new ARGB_8888 bitmap where each pixel keeps its alpha and takes the RGB of color,
	 * and the source is not changed. A color of 0 is replaced by white, so a fully transparent
	 * tint cannot be asked for.
	 */
	public static Bitmap setIconColor(int color, Bitmap scBitmap) {
		if (color == 0)
			color = Color.WHITE;
		int w = scBitmap.getWidth(), h = scBitmap.getHeight();

		Bitmap.Config config = Bitmap.Config.ARGB_8888;

		Bitmap resultBitmap = Bitmap.createBitmap(w, h, config);

		// paint the bitmap on a mutable surface
		Canvas canvas = new Canvas(resultBitmap);
		canvas.drawBitmap(scBitmap, 0.0f, 0.0f, null);

		// set a new Paint object to do the tinting
		final Paint paint = new Paint();
		// actually, this is where you decide what tint color you want
		paint.setColor(color);
		// and this would force all the pixels to take on the RGB values of the
		// specified color
		// what actually happens is that all the pixel alpha values are
		// preserved and the RGB values are all set to the same
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		canvas.drawRect(0, 0, w, h, paint);
		return resultBitmap;
	}

	/**
	 * A bitmap drawable gets a tinted copy, and a vector drawable gets a color filter on the
	 * drawable itself. Any other type is returned untinted.
	 */
	public static Drawable setIconColor(int color, int resIcon,
			Activity activity) {
		if (color == 0)
			color = Color.WHITE;

		Resources res = activity.getResources();
		Drawable scBitmap = res.getDrawable(resIcon);

		if (scBitmap instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) scBitmap).getBitmap();

			int w = bitmap.getWidth(), h = bitmap.getHeight();

			Bitmap.Config config = Bitmap.Config.ARGB_8888;

			Bitmap resultBitmap = Bitmap.createBitmap(w, h, config);

			// paint the bitmap on a mutable surface
			Canvas canvas = new Canvas(resultBitmap);
			canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);

			// set a new Paint object to do the tinting
			final Paint paint = new Paint();
			// actually, this is where you decide what tint color you want
			paint.setColor(color);
			// and this would force all the pixels to take on the RGB values of
			// the specified color
			// what actually happens is that all the pixel alpha values are
			// preserved and the RGB values are all set to the same
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
			canvas.drawRect(0, 0, w, h, paint);

			return new BitmapDrawable(res, resultBitmap);
		} else if (scBitmap instanceof VectorDrawable) {
			scBitmap.setColorFilter(new PorterDuffColorFilter(color,
					PorterDuff.Mode.SRC_ATOP));
			return scBitmap;
		}

		return scBitmap;

	}

	/**
	 * Returns null for anything but a BitmapDrawable, whereas the resource-id overload returns
	 * other drawables unchanged.
	 */
	public static BitmapDrawable setIconColor(int color, Drawable scBitmap,
			Activity activity) {
		if (color == 0)
			color = Color.WHITE;

		if (scBitmap instanceof BitmapDrawable) {

			Resources res = activity.getResources();
			Bitmap bitmap = ((BitmapDrawable) scBitmap).getBitmap();

			int w = bitmap.getWidth(), h = bitmap.getHeight();

			Bitmap.Config config = Bitmap.Config.ARGB_8888;

			Bitmap resultBitmap = Bitmap.createBitmap(w, h, config);

			// paint the bitmap on a mutable surface
			Canvas canvas = new Canvas(resultBitmap);
			canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);

			// set a new Paint object to do the tinting
			final Paint paint = new Paint();
			// actually, this is where you decide what tint color you want
			paint.setColor(color);
			// and this would force all the pixels to take on the RGB values of
			// the specified color
			// what actually happens is that all the pixel alpha values are
			// preserved and the RGB values are all set to the same
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
			canvas.drawRect(0, 0, w, h, paint);

			return new BitmapDrawable(res, resultBitmap);
		}

		return null;

	}

	/**
	 * The resource is decoded again as a bitmap so its nine-patch chunk can be reused on the
	 * tinted copy. Returns null if the resource is not a nine-patch.
	 */
	public static NinePatchDrawable getNinePatchBitmap(int color,
			int resourceId, Activity activity) {
		
		if (color == 0)
			color = Color.WHITE;
		
		Resources res = activity.getResources();
		Drawable scBitmap = res.getDrawable(resourceId);
		if (scBitmap instanceof NinePatchDrawable) {
			Bitmap bitmap = BitmapFactory.decodeResource(res, resourceId);

			// The mutable copy already holds the source pixels, so it can be drawn on directly.
			Bitmap resultBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

			int w = resultBitmap.getWidth(), h = resultBitmap.getHeight();
			Canvas canvas = new Canvas(resultBitmap);
			canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);

			// set a new Paint object to do the tinting
			final Paint paint = new Paint();
			// actually, this is where you decide what tint color you want
			paint.setColor(color);
			// and this would force all the pixels to take on the RGB values of
			// the specified color
			// what actually happens is that all the pixel alpha values are
			// preserved and the RGB values are all set to the same
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
			canvas.drawRect(0, 0, w, h, paint);

			// The original chunk keeps the stretch areas. Padding is passed as an empty Rect, so
			// any padding declared in the nine-patch is dropped.
			byte[] chunk = bitmap.getNinePatchChunk();
			// build a NinePatchDrawable from the tinted bitmap and the original chunk
			return new NinePatchDrawable(res, resultBitmap, chunk, new Rect(),
					null);
		}

		else
			return null;

	}

	/**
	 * Corner radius is pixels. The result is always ARGB_8888 at the source size.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = pixels;

		paint.setAntiAlias(true);
		// Outside the rounded rectangle this fill leaves alpha 0, so SRC_IN cuts the corners away.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.GREEN);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN keeps the destination's alpha only. The green is just an opaque mask, and its RGB
		// never reaches the result.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	/**
	 * The source is recycled, so the caller must not use scrBitmap afterwards. Its pixels are laid
	 * over white whose alpha comes from Configuration.setAlpha.
	 */
	public static Bitmap getFilledBitmap(Bitmap scrBitmap) {
		Bitmap bitmap = Bitmap.createBitmap(scrBitmap.getWidth(),
				scrBitmap.getHeight(), scrBitmap.getConfig());
		bitmap.eraseColor(Configuration.setAlpha(Color.WHITE, .5f));

		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(scrBitmap, 0, 0, null);
		scrBitmap.recycle();
		return bitmap;
	}

	/**
	 * With several matching files, whichever listFiles returns first wins. With none, "img" gives
	 * "img_0.null", which getFileSizeFromName reads as size 0.
	 */
	public static String getFileNameByPrefix(final String fileNamePrefix,
			Activity activity) {

		File dir = new File(activity.getFilesDir() + "/");
		File[] array = dir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.startsWith(fileNamePrefix);
			}
		});

		if (array.length == 1)
			return array[0].getName();
		else if (array.length > 1)
			return array[0].getName();
		else
			// this file does not exists
			return fileNamePrefix + "_0.null";

	}

	// the expected size is encoded after the last '_' of the file name
	public static long getFileSizeFromName(String fileName, Activity activity) {
		// "logo_2048.png" splits to "2048.png", then to "2048", giving 2048. A non-numeric part
		// logs the error and returns 0.
		long fileLength = 0;
		try {
			String[] array = fileName.split("_");
			String[] array2 = array[array.length - 1].split("\\.");

			fileLength = Long.parseLong(array2[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return fileLength;
	}

	/**
	 * A missing file has length 0, and the fallback name also encodes 0, so no match counts as the
	 * right size and returns false. With the flag set, a mismatched file is deleted.
	 */
	public static boolean isWrongSizeByPrefix(String fileNamePrefix,
			boolean deleteFileIfWrongSize, Activity activity) {
		String fileName = FileOperations.getFileNameByPrefix(fileNamePrefix,
				activity);
		File newFile = new File(activity.getFilesDir() + "/" + fileName);
		long length = newFile.length();
		// Both values are narrowed to int before comparing, so only the low 32 bits count:
		// 4294967296 and 0 compare equal.
		if ((int) getFileSizeFromName(fileName, activity) != (int) length) {
			if (deleteFileIfWrongSize)
				newFile.delete();

			return true;
		} else {
			return false;
		}
	}
}
