/*
 * Maps a stored wallpaper index to its drawable resource by position in one static array, so valid
 * indices run from 0 to 19.
 */
package com.jalrilio.neon3d.neon;

/**
 * The twenty wallpaper drawables, in the order of the stored wallpaper index.
 */
public class Images {
    /**
     * The array is public and not final, so any class can reassign it or change its entries. An
     * index outside 0 to 19 throws ArrayIndexOutOfBoundsException.
     */
    public static int[] images = new int[]{
            R.drawable.lock_wallpaper_1, R.drawable.lock_wallpaper_2, R.drawable.lock_wallpaper_3,
            R.drawable.lock_wallpaper_4, R.drawable.lock_wallpaper_5, R.drawable.lock_wallpaper_6,
            R.drawable.lock_wallpaper_7, R.drawable.lock_wallpaper_8, R.drawable.lock_wallpaper_9,
            R.drawable.lock_wallpaper_10, R.drawable.lock_wallpaper_11, R.drawable.lock_wallpaper_12,
            R.drawable.lock_wallpaper_13, R.drawable.lock_wallpaper_14, R.drawable.lock_wallpaper_15,
            R.drawable.lock_wallpaper_16, R.drawable.lock_wallpaper_17, R.drawable.lock_wallpaper_18,
            R.drawable.lock_wallpaper_19, R.drawable.lock_wallpaper_20
    };
}
