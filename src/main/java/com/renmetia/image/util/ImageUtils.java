package com.renmetia.image.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.FileProvider;
import android.text.format.DateFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@SuppressWarnings("deprecation")
public class ImageUtils {

	private static final Uri imageCollectionUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	/**
	 * Shared by all saves; setAlbumName changes the folder for later calls to saveImageToGallery
	 * and getAlbumPath.
	 */
	private static String albumName = "photo sketch";
	
	public static void setAlbumName(String name) {
		albumName = name;
	}

	/**
	 * Returns the smaller of the two rounded ratios, and 1 when the image already fits. Example:
	 * 4000x3000 into 1000x1000 gives a width ratio of 4 and a height ratio of 3, so 3. Rounding
	 * can leave a side below the request: width 1600 into 1000 rounds to 2, giving 800. Both
	 * requested sides must be positive.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and width
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			// Choose the smallest ratio as inSampleSize value, this will
			// guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		return inSampleSize;
	}

	/**
	 * Returns clockwise degrees 0, 90, 180 or 270; an unreadable file and mirrored or transposed
	 * orientations all give 0.
	 */
	public static int readExifRotation(String path) {
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(path);
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			return 90;
		case ExifInterface.ORIENTATION_ROTATE_180:
			return 180;
		case ExifInterface.ORIENTATION_ROTATE_270:
			return 270;
		default:
			break;
		}
		return 0;
	}

	public static Bitmap loadAssetBitmap(Resources res, String filePath) {
		Bitmap bitmap = null;
		try (InputStream stream = res.getAssets().open(filePath)) {
			// Zero bounds disable sampling, so the asset is decoded at full size.
			bitmap = decodeSampledStream(stream, 0, 0);
			if (bitmap != null) {
				return bitmap;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	static Bitmap rotateBitmap(final Bitmap source, final int degrees) {
		final Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	public static Bitmap scaleBitmap(Bitmap source, int width, int height) {
		return Bitmap.createScaledBitmap(source, width, height, true);
	}

	/**
	 * The whole stream is buffered because the data is decoded twice, once for bounds and once for
	 * pixels. A non-positive width or height skips sampling and decodes at full size. Returns null
	 * when reading fails or the data cannot be decoded.
	 */
	public static Bitmap decodeSampledStream(InputStream stream, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		byte[] bytes;
		try {
			bytes = readAllBytes(stream);

			if (reqWidth > 0 && reqHeight > 0) {
				// First decode with inJustDecodeBounds=true to check dimensions
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
				// Calculate inSampleSize
				options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
			}
			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Requested bounds describe the upright image, but the file's pixels are stored unrotated, so
	 * for 90 or 270 degrees width and height are swapped. Example: bounds 1080x1920 and a
	 * 4000x3000 file tagged 90 give swapped bounds 1920x1080, ratios 2 and 3, sample 2, decoded
	 * 2000x1500, shown as 1500x2000.
	 */
	public static Bitmap decodeSampledFile(String path, int reqWidth, int reqHeight) {
		final int rotation = readExifRotation(path);
		if (rotation == 90 || rotation == 270) {
			int tmp = reqWidth;
			reqWidth = reqHeight;
			reqHeight = tmp;
		}
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// First decode with inJustDecodeBounds=true to check dimensions
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}
		// correct rotation
		Bitmap rotateBitmap = rotateBitmap(bitmap, rotation);
		// createBitmap can hand back the source itself when the rotation is 0, so the original is
		// recycled only when a distinct bitmap came back.
		if (rotateBitmap != null && rotateBitmap != bitmap) {
			bitmap.recycle();
			bitmap = rotateBitmap;
		}
		return bitmap;
	}
	
	/**
	 * Reads until end of stream; the stream is left open for the caller.
	 */
	private static byte[] readAllBytes(InputStream inputStream) throws IOException {
		final int bufLen = 1024;
		byte[] buffer = new byte[bufLen];
		int readLen = 0;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		while ((readLen = inputStream.read(buffer, 0, bufLen)) != -1) {
			outputStream.write(buffer, 0, readLen);
			outputStream.flush();
		}
		return outputStream.toByteArray();
	}
	
	/**
	 * Stores an image on the storage and adds it to the media database.
	 * 
	 * @param activity
	 *            calling activity
	 * @param source
	 *            source bitmap
	 * @param addDate
	 *            add time stamp to file name
	 * @param filterType
	 *            prefix of the file name when a time stamp is added
	 * @param isJpeg
	 *            true for jpeg, false for png format
	 * 
	 * @return Uri of the stored file
	 */
	public static Uri saveImageToGallery(Activity activity, Bitmap source, boolean addDate, String filterType, boolean isJpeg) {

		// Returns null when external storage is not mounted.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) == false) {
			return null;
		}

		String imagePath = Environment.getExternalStorageDirectory().toString() + "/" + albumName;

		ContentResolver cr = activity.getContentResolver();
		long now = System.currentTimeMillis();
		// Without a time stamp every save uses the same name and overwrites the previous image.
		String fileName = "appdata" + (isJpeg ? ".jpg" : ".png");
		String title = fileName;

		// add time stamp to file name and media title.
		if (addDate) {
			fileName = buildFileName(now, filterType) + (isJpeg ? ".jpg" : ".png");
			title = fileName;
		}

		return insertImageIntoGallery(activity, cr, title, now, imagePath, fileName, source, null, isJpeg);
	}

	/**
	 * The time stamp has one-second resolution, so two saves within the same second get the same
	 * name.
	 */
	public static String buildFileName(long now, String filterType) {
		return filterType + DateFormat.format("_yyyy-MM-dd_kk.mm.ss", now).toString();
	}

	/**
	 * Stores an image on the storage and adds it to the image/media database.
	 * 
	 * @param activity calling activity
	 * @param cr The content resolver
	 * @param title Title of the picture
	 * @param date The date time stamp
	 * @param folderPath Folder where to save image
	 * @param fileName File name
	 * @param source The image source
	 * @param jpegData Raw image data, written when source is null
	 * @param isJpeg Whether the file is in jpeg format
	 * 
	 * @return The URI of the file
	 */
	@SuppressWarnings("resource") 
	private static Uri insertImageIntoGallery(Activity activity, ContentResolver cr, String title, long date, String folderPath, String fileName, Bitmap source, byte[] jpegData, boolean isJpeg) {
		OutputStream outputStream = null;
		String filePath = folderPath + "/" + fileName;

		Uri uri;
		try {
			File dir = new File(folderPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(folderPath, fileName);
			if (!file.exists()) {
				file.createNewFile();
			}
			// From Android N on, file URIs cannot be shared with other apps, so a FileProvider
			// content URI is returned; its authority must match the provider declared as the
			// package name plus ".provider".
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file);
			} else {
				uri = Uri.fromFile(file);
			}			
			outputStream = new FileOutputStream(file);
			if (source != null) { // for bitmap save
				if (isJpeg)
					source.compress(Bitmap.CompressFormat.JPEG, 75, outputStream);
				else
					source.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
			} else { // for raw data save
				outputStream.write(jpegData);
			}
		} catch (FileNotFoundException ex) {
			return null;
		} catch (IOException ex) {
			return null;
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Throwable t) {
				}
			}
		}

		ContentValues values = new ContentValues(7);
		values.put(MediaStore.Images.Media.TITLE, title);
		values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
		values.put(MediaStore.Images.Media.DATE_TAKEN, date);
		values.put(MediaStore.Images.Media.MIME_TYPE, isJpeg ? "image/jpeg" : "image/png");
		// From Android Q on, the media store refuses a path written by the app.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			values.put(MediaStore.Images.ImageColumns.DATA, filePath);
		}

		String where = MediaStore.Images.Media.DISPLAY_NAME + " = ?";
		String[] whereArgs = { fileName };

		Cursor cursor = cr.query(imageCollectionUri, null, where, whereArgs, null);
		if (cursor != null && cursor.getCount() > 0) {
			cr.update(imageCollectionUri, values, where, whereArgs);
		} else {
			cr.insert(imageCollectionUri, values);
		}

		if (cursor != null) {
			cursor.close();
		}
		return uri;
	}
	
	/**
	 * An existing file is returned as is, not truncated; any exception gives null.
	 */
	public static File prepareFile(String folderPath, String fileName) {
		
		try {
			File dir = new File(folderPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(folderPath, fileName);
			
			if (!file.exists()) {
				file.createNewFile();
			}
			return file;
		} catch(Exception e) {
			return null;
		}
	}

	
	public static String getAlbumPath() {
		return Environment.getExternalStorageDirectory().toString() + "/" + albumName;
	}
	
	
	/**
	 * Returns the inserted image's URI as a string; the file name, with extension, is passed as
	 * the title.
	 */
	public static String saveImageToMediaStore(ContentResolver cr, Bitmap source, boolean addDate, String filterType, boolean isJpeg) {
		long now = System.currentTimeMillis();
		String fileName = "appdata" + (isJpeg ? ".jpg" : ".png");
		String title = fileName;

		// add time stamp to file name and media title.
		if (addDate) {
			title = buildFileName(now, filterType);
			fileName = title + (isJpeg ? ".jpg" : ".png");
		}
		return MediaStore.Images.Media.insertImage(cr, source, fileName, "");
	}

	/**
	 * Expects the query to return at least one row and reads the DATA column of the first one.
	 */
	public static String getRealPathFromUri(Uri contentUri, Activity activity) {
		String[] proj = { MediaStore.Images.Media.DATA };
		CursorLoader loader = new CursorLoader(activity, contentUri, proj, null, null, null);
		Cursor cursor = loader.loadInBackground();
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		String result = cursor.getString(column_index);
		cursor.close();
		return result;
	}
	
}
