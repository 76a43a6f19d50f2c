package com.jalrilio.neon3d.neon.common;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.signature.ObjectKey;
import com.jalrilio.neon3d.neon.Images;

import java.io.File;

/**
 * The lock screen wallpaper: a custom cropped image when a path is set, else one of Images.images.
 */
public class ImageHelper {

    // every crop overwrites this one file
    public static File createNewFile(Context context) {
        return new File(context.getFilesDir(), "wallpaper_crop.jpg");
    }

    public static void loadCache(Context context, String path) {
        // The id 0 is used only when path is null, falling back to Images.images[0].
        load(context, path, 0).preload();
    }

    public static void loadCache(Context context, int bgId) {
        load(context, null, bgId).preload();
    }

    public static void loadCache(Context context, PreferencesHelper pref) {
        load(context, pref.getBgIdPath(), pref.getBgId()).preload();
    }

    public static RequestBuilder<Bitmap> loadImageWithPlaceHolder(Context context, PreferencesHelper pref) {
        // The placeholder is always the built-in image of the stored id, even when a custom path
        // is set, so that id must be a valid index.
        return load(context, pref.getBgIdPath(), pref.getBgId()).placeholder(Images.images[pref.getBgId()]);
    }

    private static RequestBuilder<Bitmap> load(Context context, String path, int bgId) {
        // The application context keeps the request from being tied to an activity's lifecycle.
        RequestBuilder<Bitmap> builder = Glide.with(context.getApplicationContext()).asBitmap();
        if (path != null) {
            // The file's date is part of the cache key, so a new crop into the same file is not
            // served from the caches of the old one.
            return builder.load(path).signature(new ObjectKey(new File(path).lastModified()));
        }
        // bgId must be within Images.images.
        return builder.load(Images.images[bgId]);
    }
}
