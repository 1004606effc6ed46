/*
 * Downloads images and zip archives into app storage, rescales, rotates and writes bitmaps as
 * JPEG, and builds circular avatar drawables. The storage root is the "storagepath" preference, or
 * the app's external pictures directory when that is empty. resolveStoragePath appends a region
 * hash to it, while buildStoragePath appends hashed sport, area and subarea segments. The network
 * methods block the calling thread, except cacheMap, which works on its own thread and reports
 * through a broadcast. Storage failures surface as a toast and a null return.
 */
package com.melnetia.melnetia;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;


import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * Abstract and made only of static members, so it cannot be instantiated directly and is used as a
 * set of helpers.
 */
abstract class ImageFiles {

    /**
     * Saves under the storage root plus one hashed directory for each non-null sport, area and
     * subarea. Returns null when there is no storage or downloading or writing fails.
     */
    public static File downloadAndSaveImage ( Context context, URL url, String name, String sport, String area, String subarea ) {
        Bitmap image = null;
        String storagepath;
        storagepath = buildStoragePath(context, sport, area, subarea);
        if (storagepath.isEmpty()) {
            showStorageUnavailable(context);
            return null;
        }
        File directory = new File(storagepath);
        File theFile = new File(storagepath + File.separator + name);
        directory.mkdirs();
        // Makes one request and returns null when the connection fails or the body does not
        // decode. The request blocks, so this call has to run off the main thread.
        while (image == null) {
            HttpsURLConnection connection = null;
            try {
                connection = (HttpsURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 stores two bytes per pixel and no alpha, half the memory of ARGB_8888.
                // This suits JPEG output, which keeps no transparency anyway.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                InputStream input = connection.getInputStream();
                image = BitmapFactory.decodeStream(input, null, options);
                if (image == null) {
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        try {
            OutputStream fOut = new FileOutputStream(theFile);
            // Re-encodes as JPEG at quality 80, so the saved file is not the server's original
            // bytes.
            image.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
            fOut.flush();
            fOut.close();
        }
        catch (Exception e)
        {
            Log.e("MELNETIA", "ERROR placing the file");
            e.printStackTrace();
            return null;
        }
        Log.i("$%$%$%$% MelneTia", "Image Downloaded and Placed - " + theFile.getAbsolutePath());
        return theFile;
    }

    /**
     * Returns "" for a null url or empty filename, and null when no storage exists or the transfer
     * fails. Otherwise the target path is returned.
     */
    public static String downloadFile ( Context context, URL url, String filename, String regionHash ) {
        if (url == null) { return ""; }
        if (filename.isEmpty()) { return ""; }
        String storagepath;
        storagepath = resolveStoragePath(context, regionHash);
        if (storagepath.isEmpty()) {
            showStorageUnavailable(context);
            return null;
        }

        int count;
        File directory;
        File theFile;
        directory = new File(storagepath);
        theFile = new File(storagepath + File.separator + filename);
        directory.mkdirs();
        InputStream input = null;
        OutputStream output = null;
        try {
            URLConnection connection = url.openConnection();
            connection.connect();
            connection.getContentLength();
            // download the file
            input = new BufferedInputStream(connection.getInputStream(), 32*1024);
            output = new FileOutputStream(theFile.toString());
            byte data[] = new byte[8*1024];
            long total = 0;
            while ((count = input.read(data)) != -1) {
                total += count;
                // Logs the running byte total after every chunk.
                Log.i("@@@ Downloaded ", "" + total);
                // writing data to file
                output.write(data, 0, count);
            }
            // flushing output
            output.flush();
            // closing streams
            output.close();
            input.close();
        } catch (Exception e) {
            Log.e("Error: ", "" + e.getMessage());
            return null;
        } finally {
            try {
                if (output != null) { output.close(); }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (input != null) { input.close(); }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return theFile.toString();
    }

    /**
     * A stored preference wins. With none, getExternalFilesDir can return null when shared storage
     * is unavailable, and the resulting NullPointerException becomes "" so callers can test
     * isEmpty. Otherwise the region hash becomes a subdirectory: root R and hash h give R/h.
     */
    private static String resolveStoragePath(Context context, String regionHash) {
        String storagepath;
        SharedPreferences sharedPref = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", 0);
        storagepath = sharedPref.getString("storagepath", "");
        if (storagepath.isEmpty()) {
            try {
                storagepath = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString();
            } catch (NullPointerException e) {
                showStorageUnavailable(context);
                return "";
            }
        }
        return (new File(storagepath + File.separator + regionHash).toString());
    }

    private static void showStorageUnavailable(final Context context) {
        // Posting to the main looper lets background threads, such as cacheMap's worker, show the
        // toast, since Toast needs a looper thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
            Toast.makeText(context,context.getResources().getString(R.string.storage_unavailable), Toast.LENGTH_LONG).show();
        } });
    }

    /**
     * Uses the same root lookup as resolveStoragePath, then adds one subdirectory per non-null
     * segment in sport, area, subarea order. Each is named by the string form of Sha1Hasher's
     * result. Null segments are skipped, so a sport alone gives a single level.
     */
    private static String buildStoragePath(Context context, String sport, String area, String subarea) {
        String storagepath;
        SharedPreferences sharedPref = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", 0);
        storagepath = sharedPref.getString("storagepath","");
        try {
            if (storagepath.isEmpty()) {
                storagepath = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString();
            }
        } catch (NullPointerException e) {
            showStorageUnavailable(context);
            return "";
        }

        try {
            if (sport != null) {
                storagepath += File.separator + (new Sha1Hasher().hash(sport).toString());
            }
            if (area != null) {
                storagepath += File.separator + (new Sha1Hasher().hash(area).toString());
            }
            if (subarea != null) {
                storagepath += File.separator + (new Sha1Hasher().hash(subarea).toString());
            }
        } catch (NoSuchAlgorithmException e) {
            // If hashing throws, the segments appended before it stay and the shorter path is
            // returned.
            e.printStackTrace();
        }
        return storagepath;
    }

    /**
     * Returns "" for a null url or empty name, and null when downloading, decoding, storage lookup
     * or JPEG encoding fails; otherwise it returns the saved path. The image is fetched before
     * storage is checked, and qua is the JPEG quality.
     */
    public static String downloadScaledImage ( Context context, URL url, String name, String regionHash, int qua, double perc ) {
        Bitmap image = null;
        String storagepath;
        if (url == null) { return ""; }
        if (name.isEmpty()) { return ""; }
        // Runs once, since each pass either decodes a bitmap or returns null.
        while (image == null) {
            HttpsURLConnection connection = null;
            try {
                connection = (HttpsURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                InputStream input = connection.getInputStream();
                image = BitmapFactory.decodeStream(input, null, options);
                if (image == null) {
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        File directory;
        File theFile;

        Bitmap scaled = null;
        // Any perc other than exactly 1.0 triggers scaling; its value is not used further.
        if (perc != 1.0) {
            /* scaled to half of the display width */
            double dispWdt = ScreenUtils.getScreenWidth(context) * 0.5;
            // A screen width of 1080 gives 540, so a 2000x1500 download becomes 540x405, since
            // 1500*(540/2000)=405.
            scaled = Bitmap.createScaledBitmap(image,(int) dispWdt,(int) (image.getHeight()*(dispWdt/image.getWidth())), true);
        }

        storagepath = resolveStoragePath(context, regionHash);
        if (storagepath.isEmpty()) {
            showStorageUnavailable(context);
            return null;
        }
        directory = new File(storagepath);
        theFile = new File(storagepath + File.separator + name);
        directory.mkdirs();
        OutputStream fOut = null;
        try {
            fOut = new FileOutputStream(theFile);
            boolean written;
            if (scaled == null) {
                written = image.compress(Bitmap.CompressFormat.JPEG, qua, fOut);
            } else {
                written = scaled.compress(Bitmap.CompressFormat.JPEG, qua, fOut);
            }
            fOut.flush();
            fOut.close();
            // compress reports an encoding failure with false, which becomes a null return after
            // the stream is closed.
            if (!written) {
                return null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            // Closes again in case an exception skipped the close above.
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return theFile.toString();
    }

    /**
     * Runs on its own thread and returns at once. When the server gives a cache URL, the archive
     * is unpacked into the "mapcache" directory, the region's res9int is copied into res1real if
     * that worked, and BROADCAST_CACHE_COMPLETED is sent with whether it did. With no URL, nothing
     * is written or sent.
     */
    public static void cacheMap ( Context context, String regionHash, String name_background ) {
        // Final copies let the anonymous Runnable capture the arguments.
        final Context c = context;
        final String hash = regionHash;
        /* this has to be done in another thread, so URLs are not downloaded in the main thread */
        Thread fload = new Thread(new Runnable() { public void run() {
            SyncRequests rqs = new SyncRequests(c, RouteUtils.baseUrl, 0);
            double mapversion = 0;
            URL url = rqs.fetchMapCacheUrl(hash);

            if (url != null) {
                // "mapcache" takes the place of the region hash, so every region's archive unpacks
                // into the same root/mapcache directory.
                String storagepath = resolveStoragePath(c, "mapcache");
                if (storagepath.isEmpty()) {
                    showStorageUnavailable(c);
                    return;
                }

                boolean unzipped = ImageFiles.unzipFromUrl(url, new File(storagepath));

                ContentResolver cr = c.getContentResolver();
                Cursor regionCursor = cr.query(ACContentProvider.REGIONS_URI,null,"hash = " + DatabaseUtils.sqlEscapeString(hash),null,null);
                if (regionCursor.moveToFirst()) {
                    // res9int is read as an int into a double. With no matching row, mapversion
                    // stays 0.
                    mapversion = regionCursor.getInt(regionCursor.getColumnIndexOrThrow("res9int"));
                }
                regionCursor.close();

                /* update the regions table */
                ContentValues cv = new ContentValues();
                cv.put("res1real", mapversion);
                // The version is copied only after a successful unzip, so a failed extraction
                // leaves res1real unchanged.
                if (unzipped) cr.update(ACContentProvider.REGIONS_URI,cv,"hash = " + DatabaseUtils.sqlEscapeString(hash),null);

                Intent intent = new Intent("com.postas.android.melnetia.BROADCAST_CACHE_COMPLETED");
                intent.putExtra("com.postas.android.melnetia.DATA", unzipped);
                // Sent whether or not unzipping worked, carrying the outcome in the DATA extra.
                c.sendBroadcast(intent);
            }
        } });
        fload.start();
    }

    /**
     * Downloads over https, scales to scaledSize pixels wide keeping the aspect ratio, and saves
     * as JPEG. Returns null when no storage exists or downloading fails.
     */
    public static String downloadAndScaleImage ( Context context, URL img_url, String img_name, String regionHash, int img_quality, int scaledSize ) {
        String storagepath;
        storagepath = resolveStoragePath(context, regionHash);
        if (storagepath.isEmpty()) {
            showStorageUnavailable(context);
            return null;
        }
        File directory = new File(storagepath);
        File theFile = new File(storagepath + File.separator + img_name);
        directory.mkdirs();
        Bitmap image = null;
        while (image == null)
        {
            HttpsURLConnection connection = null;
            try {
                connection = (HttpsURLConnection) img_url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                InputStream input = connection.getInputStream();
                image = BitmapFactory.decodeStream(input, null, options);
                if (image == null) {
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        // Float division avoids integer truncation: 1600x1200 with scaledSize 800 gives
        // 1200*(800/1600f)=600, so the result is 800x600. Images narrower than scaledSize are
        // enlarged.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(image, scaledSize, (int)(image.getHeight()*(scaledSize/(float)image.getWidth())), true);
        try {
            OutputStream fOut = new FileOutputStream(theFile);
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, img_quality, fOut);
            fOut.flush();
            fOut.close();
        }
        catch (Exception e)
        {
            // A write error is only logged, and the target path is still returned.
            e.printStackTrace();
        }

        return theFile.toString();
    }

    /**
     * Returns null when the file is missing or does not decode. RGB_565 halves memory compared
     * with ARGB_8888.
     */
    public static Bitmap decodeBitmapFile ( String filePath ) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return (BitmapFactory.decodeFile(filePath,options));
    }

    /**
     * Returns 0 for a null stream, below Android N, or on IOException. When the tag is absent it
     * returns ORIENTATION_NORMAL, so callers get either 0 or a tag value.
     */
    public static int getExifOrientationFromStream ( InputStream in ) {
        if (in == null) {
            return 0;
        }
        ExifInterface ei;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ei = ExifReader.read(in);
                return ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * ExifInterface opens the file by path. A null path, a read error or an
     * IllegalArgumentException gives 0.
     */
    public static int getExifOrientationFromPath ( String filePath ) {
        if (filePath == null) {
            return 0;
        }
        ExifInterface ei;
        try {
            ei = new ExifInterface(filePath);
            return ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e1) {
            e1.printStackTrace();
        }
        return 0;
    }

    /**
     * Reads the whole stream into memory so the same bytes can be decoded and then scanned for
     * EXIF without rewinding. Returns null when the stream is null, unreadable or not an image.
     * Below Android N the orientation comes from path instead, which must name the same image.
     */
    public static Bitmap decodeBitmapRotated ( InputStream input, String path ) {
        Bitmap image;

        byte[] bytes = readAllBytes(input);
        if (bytes == null) {
            return null;
        }
        image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (image == null) {
            return null;
        }
        int orientation = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                orientation = getExifOrientationFromStream(new ByteArrayInputStream(bytes));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            orientation = getExifOrientationFromPath(path);
        }

        Matrix matrix = getRotationMatrix(orientation);
        // Filtering smooths the rotated pixels. Orientations without a rotation in
        // getRotationMatrix keep the decoded layout.
        return (Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true));
    }

    /**
     * Copies in 8 KB chunks until read returns -1, and returns null for a null stream or on
     * IOException. The stream is left open for the caller.
     */
    private static byte[] readAllBytes(InputStream in) {
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8*1024];
        int n;
        try {
            while ((n = in.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return buf.toByteArray();
    }

    /**
     * Returns null when the query has no DATA column or no row. The cursor is closed in
     * finally even when the lookup throws.
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (column_index < 0 || !cursor.moveToFirst()) { return null; }
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static LayerDrawable createAvatarDrawable ( Context context, Bitmap bitmap, int color ) {
        // Uses a fixed 50 dp diameter.
        return createCircleAvatarDrawable(context, bitmap, color, 50);
    }

    /**
     * A null bitmap is replaced by the bundled avatar. The picture is scaled so its longer side
     * equals the diameter in pixels, and a circle tinted with the color resource is layered above
     * it. SRC_ATOP limits the tint to the circle's opaque pixels. color must be a color resource
     * id, since it goes through getColor.
     */
    public static LayerDrawable createCircleAvatarDrawable ( Context context, Bitmap bitmap, int color, int diameterDp ) {
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.avatar_w_back);
        }
        Bitmap conv_bm = scaleBitmapToSize(bitmap, (float) DimensionUtil.dpToPx(context, diameterDp), true);
        BitmapDrawable d = new BitmapDrawable(context.getResources(),conv_bm);
        Drawable logo = context.getResources().getDrawable(R.drawable.circle);
        logo.setColorFilter(context.getResources().getColor(color), PorterDuff.Mode.SRC_ATOP);
        Drawable[] layers = new Drawable[2];
        layers[0] = d;
        layers[1] = logo;
        return (new LayerDrawable(layers));
    }

    /**
     * Maps EXIF orientation codes: 6 rotates 90 degrees clockwise, 8 rotates 90 counterclockwise
     * and 3 rotates 180. All other codes, including the mirrored ones and 0, give the identity
     * matrix.
     */
    public static Matrix getRotationMatrix(int orientation) {
        Matrix matrix = new Matrix();
        if (orientation == 6) {
            matrix.postRotate(90);
        }

        if (orientation == 8) {
            matrix.postRotate(-90);
        }

        if (orientation == 3) {
            matrix.postRotate(180);
        }

        return matrix;
    }

    /**
     * Must run on a thread with a Looper, normally the main thread, because the storage toast is
     * shown directly rather than posted. Scales the image at src_path to width, keeping the aspect
     * ratio, and saves it as JPEG with img_quality. The target path is returned even if writing
     * failed.
     */
    public static String saveScaledImageFile ( Context context, String src_path, String file_name, String regionHash, int img_quality, int width ) {
        String storagepath;
        storagepath = resolveStoragePath(context, regionHash);
        if (storagepath.isEmpty()) {
            Toast.makeText(context,context.getResources().getString(R.string.storage_unavailable), Toast.LENGTH_LONG).show();
            return null;
        }
        File directory = new File(storagepath);
        File theFile = new File(storagepath + File.separator + file_name);
        directory.mkdirs();


        /* load bitmap as RGB 565 for less memory */
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bmp = BitmapFactory.decodeFile(src_path,options);
        // A width of 640 on a 1280x960 source gives 960*(640/1280f)=480.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bmp, width, (int)(bmp.getHeight()*(width/(float)bmp.getWidth())), true);
        try {
            OutputStream fOut = new FileOutputStream(theFile);
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, img_quality, fOut);
            fOut.flush();
            fOut.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return theFile.toString();
    }

    /**
     * Rotates per the EXIF orientation and scales with one matrix, then recycles the input. For
     * orientations 6 and 8 the displayed width and height are swapped before any ratio is
     * computed.
     */
    public static Bitmap scaleBitmapForDisplay ( Context context, Bitmap image, int orientation, int dispWdtReq, int dispHgtReq, boolean widthPreferred ) {
        Bitmap scaledBitmap;
        int dispWdt, dispHgt, scaledWdt, scaledHgt;
        scaledWdt = image.getWidth();
        scaledHgt = image.getHeight();
        Matrix matrix = getRotationMatrix(orientation);
        if ((orientation == 6) || (orientation == 8)) {
            dispWdt = scaledHgt;
            dispHgt = scaledWdt;
        } else {
            dispWdt = scaledWdt;
            dispHgt = scaledHgt;
        }

        int dispWdtVid = ScreenUtils.getScreenWidth(context);
        int dispHgtVid = ScreenUtils.getScreenHeight(context);
        float wdtRatio, hgtRatio;
        // Width-preferred mode: portrait or square images fit the dispWdtReq width, landscape ones
        // fit the dispHgtReq height, and both axes share one ratio.
        if (widthPreferred) {
            if (dispWdt <= dispHgt) {
                // This branch applies only when the requested width is exactly the screen width
                // plus one and the image is narrower. Dimensions are first multiplied by 1.249, so
                // the ratio ends near 0.8 whatever the size: a request of 1081 with a width of 800
                // gives 1350 and 1081/1350≈0.80.
                if ((dispWdtReq == (dispWdtVid+1)) && (dispWdt < dispWdtReq)) { /* original sized cover photo for pics taken in landscape mode */
                    double factor = 1.249;
                    double dispWdtTmp = factor*dispWdtReq;
                    dispHgt = (int)(dispHgt*(dispWdtTmp/dispWdt));
                    dispWdt = (int)dispWdtTmp;
                    wdtRatio = dispWdtReq/(float)dispWdt;
                    hgtRatio = wdtRatio;

                } else {
                    wdtRatio = dispWdtReq / (float) dispWdt;
                    hgtRatio = wdtRatio;
                }
            } else {
                wdtRatio = dispHgtReq / (float) dispHgt;
                hgtRatio = wdtRatio;
            }
        } else {
            // Fits inside the requested box: 1000x500 into 500x500 has aspect 2 ≥ 1, so the ratio
            // is 500/1000=0.5 and the result is 500x250.
            if ((dispWdt / (float) dispHgt) >= (dispWdtReq / (float) dispHgtReq)) {
                wdtRatio = dispWdtReq / (float) dispWdt;
            } else {
                wdtRatio = dispHgtReq / (float) dispHgt;
            }
            hgtRatio = wdtRatio;
        }
        // This applies only on screens whose height/width is below 1.5, with the same
        // screen-width-plus-one request. hgtRatio then becomes a linear function of ae, equal to
        // 1.053 at ae 0.8610828. wdtRatio is replaced by its reciprocal, so the two axes no longer
        // match.
        if ((dispHgtVid/(float)dispWdtVid) < 1.5) { /* it's height/width ratio because of device rotation */
            if (dispWdtReq == (dispWdtVid+1)) {
                /* tablet, portrait */
                double ae = (dispHgtVid / (double) dispWdtVid) / (double) (dispHgt / (double) dispWdt);
                hgtRatio = (float) (1.053 + (0.043 * (ae - 0.8610828) / 0.0362172));
                wdtRatio = 1/wdtRatio;
            }
        }
        matrix.postScale(wdtRatio,hgtRatio);
        /* note the source image is recycled */
        scaledBitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, false);
        // Only the returned bitmap may be drawn afterwards; the caller's bitmap is unusable.
        image.recycle();
        scaledWdt = scaledBitmap.getWidth();
        scaledHgt = scaledBitmap.getHeight();

        return scaledBitmap;
    }

    /**
     * Takes the smaller of the two ratios, so the longer side lands on the target and the aspect
     * ratio is kept: 400x200 to 100 gives min(0.25,0.5)=0.25, so 100x50. Smaller images are
     * enlarged, so 50x50 becomes 100x100.
     */
    public static Bitmap scaleBitmapToSize ( Bitmap bm, float final_maximum_dimension_for_width_and_height, boolean filter ) {
        float ratioToBeMultiplied = Math.min(final_maximum_dimension_for_width_and_height/bm.getWidth(), final_maximum_dimension_for_width_and_height/bm.getHeight());
        int toWidth = Math.round(bm.getWidth()*ratioToBeMultiplied);
        int toHeight = Math.round(bm.getHeight()*ratioToBeMultiplied);
        return (Bitmap.createScaledBitmap(bm, toWidth, toHeight, filter));
    }

    /* downloads a zip archive and extracts it below basePath; false when that fails */
    public static boolean unzipFromUrl ( URL url, File basePath ) {
            FileOutputStream fOs;
            BufferedOutputStream bOs;
            int size;
            byte[] buffer = new byte[2048];

            ZipInputStream inputStream = null;
            try {
                URLConnection conn = url.openConnection();
                Log.d("$$$$$ MELNETIA", "connection.getContentLength():" + conn.getContentLength());
                inputStream = new ZipInputStream(conn.getInputStream());
                ZipEntry zipEntry;
                // The trailing separator stops a sibling named like basePath plus "2" from passing
                // the prefix check.
                String basePathCanonical = basePath.getCanonicalPath() + File.separator;

                while ((zipEntry = inputStream.getNextEntry()) != null) {
                    Log.d("DEBUG", "Extracting: " + zipEntry.getName() + "...");
                    // Canonicalising this path resolves any ".." in the entry name, which the
                    // check below relies on.
                    String path = basePath.getAbsolutePath() + File.separator + zipEntry.getName();
                    File unzipFile = new File(path);

                    /* skip entries that would end up outside basePath */
                    if (!unzipFile.getCanonicalPath().startsWith(basePathCanonical)) {
                        inputStream.closeEntry();
                        continue;
                    }

                    if (zipEntry.isDirectory()) {
                        Log.d("DEBUG","The Entry is a directory..");
                        unzipFile.mkdirs();
                    } else {
                        Log.d("DEBUG","The Entry is a file..");
                        // Parent directories are not created here, so a file entry needs its
                        // directory to exist, either from an earlier directory entry or as
                        // basePath itself. Otherwise opening the stream throws and the method
                        // returns false.
                        fOs = new FileOutputStream(path);
                        bOs = new BufferedOutputStream(fOs, buffer.length);
                        try {
                            while ((size = inputStream.read(buffer, 0, buffer.length)) != -1) {
                                bOs.write(buffer, 0, size);
                            }
                            bOs.flush();
                        } finally {
                            bOs.close();
                        }
                    }
                    inputStream.closeEntry();
                }
                inputStream.close();
                Log.d("DEBUG", "--------------------------------");
                Log.d("DEBUG", "Unzipping completed..");
                // Skipped entries still count as success.
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                // Any I/O error stops extraction, and entries already written stay on disk.
                return false;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
    }
    /**
     * Works depth first: children are deleted before their directory. The first failed deletion
     * returns false at once, leaving the rest in place. A plain file or empty directory is deleted
     * directly.
     */
    public static boolean deleteRecursive ( File fileOrDirectory ) {
        if (fileOrDirectory.isDirectory()) {
            String[] names = fileOrDirectory.list();
            for (int i = 0; i < names.length; i++) {
                boolean res = deleteRecursive(new File(fileOrDirectory, names[i]));
                if (res == false) { return false; }
            }
        }
        return fileOrDirectory.delete();
    }
    /**
     * Writes bp as JPEG quality 80 under the region directory and returns its absolute path. It
     * returns null when storage is missing or writing throws. Like saveScaledImageFile, it shows
     * the toast directly and so needs a Looper thread.
     */
    static String saveBitmapJpeg ( Context context, Bitmap bp, String regionHash, String filename ) {
        String storagepath = resolveStoragePath(context, regionHash);
        if (storagepath.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.storage_unavailable), Toast.LENGTH_LONG).show();
            return null;
        }
        File directory = new File(storagepath);
        File theFile = new File(storagepath + File.separator + filename);
        directory.mkdirs();
        try {
            OutputStream fOut = new FileOutputStream(theFile);
            bp.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
            fOut.flush();
            fOut.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        return theFile.getAbsolutePath();
    }

    /**
     * Writes a quality 80 JPEG to an exact path whose parent directory must already exist. Returns
     * false only when an exception is thrown.
     */
    static boolean saveBitmapToFile ( Bitmap bp, String filePath ) {
        File theFile = new File(filePath);
        try {
            OutputStream fOut = new FileOutputStream(theFile);
            bp.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
            fOut.flush();
            fOut.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Same as saveBitmapToFile but with a caller-chosen quality, in the 0 to 100 range
     * Bitmap.compress accepts.
     */
    static boolean saveBitmapToFileQuality ( Bitmap bp, String filePath, int quality ) {
        File theFile = new File(filePath);
        try {
            OutputStream fOut = new FileOutputStream(theFile);
            bp.compress(Bitmap.CompressFormat.JPEG, quality, fOut);
            fOut.flush();
            fOut.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

}
