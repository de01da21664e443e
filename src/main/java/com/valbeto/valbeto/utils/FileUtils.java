/*
 * Prepares image files in the app cache directory. One method loads a picture from a content URI,
 * shrinks it to 150 by 150 pixels and writes it as PNG to a fixed file. The other reserves a
 * uniquely named empty JPEG file. The two methods do not call each other.
 */
package com.valbeto.valbeto.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.valbeto.valbeto.BaseActivity;
import com.valbeto.valbeto.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {

    private static final String TAG = "FileUtils";

    /**
     * Every call overwrites the same cache file, data.png, so a File returned earlier will hold
     * the newest picture. Returns null on any failure.
     */
    public static File getFileFromUri(BaseActivity activity, Uri uri) {
        final File newPictureFile = new File(activity.getCacheDir(), "data.png");
        try {
            // Downscale the picture
            Bitmap bitmap = Bitmap.createScaledBitmap(MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri), 150, 150, false);

            // Convert bitmap to file
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            byte[] bitmapData = bos.toByteArray();
            FileOutputStream fos = new FileOutputStream(newPictureFile);
            fos.write(bitmapData);
            fos.flush();
            fos.close();
            return newPictureFile;
        } catch (FileNotFoundException e) {
            // Ignored, no file is returned
        } catch (Exception e) {
            // FileNotFoundException is caught first and passes silently; any other exception shows
            // an error message to the user and is logged.
            activity.showErrorMessage(activity.getString(R.string.error_preparing_picture));
            Log.e(TAG, "Error while preparing picture", e);
        }
        return null;
    }

    public static File createImageFile(Context context) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = context.getCacheDir();
        // createTempFile inserts random characters between the prefix and the suffix, so two calls
        // within the same second still get distinct files.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return image;
    }
}
