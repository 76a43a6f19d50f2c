/*
 * Checks the two ways HomeActivity sets a lock wallpaper: picking one of the bundled pages in
 * WallpaperActivity, and picking an image that CropActivity crops. Started activities are captured
 * together with their request codes, and their results are fed back to HomeActivity by hand.
 * Stored state is read from PreferencesHelper, where a bundled choice is an id and a custom image
 * is a file path.
 */
package com.jalrilio.neon3d.neon;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.viewpager.widget.ViewPager;

import com.jalrilio.neon3d.neon.common.ImageHelper;
import com.yalantis.ucrop.CropActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeWallpaperTest extends HomeTestBase {

    @Test
    public void choosingOneOfTheTwentyWallpapersStoresItInsteadOfACustomImage() {
        // A custom image path is stored first so the test can show that choosing a bundled page
        // clears it.
        pref().setBgId(4);
        pref().setBgPath(ImageHelper.createNewFile(app).getPath());
        HomeActivity home = setUpHome();
        click(home, 31);
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        // Row 31 starts WallpaperActivity with request code 333.
        assertEquals(333, started.requestCode);

        WallpaperActivity wall = Robolectric.buildActivity(WallpaperActivity.class, started.intent).setup().get();
        ViewPager pager = wall.findViewById(R.id.wallpaper_pager);
        assertEquals(20, pager.getAdapter().getCount());
        // The pager opens on the stored id, 4.
        assertEquals(4, pager.getCurrentItem());
        // dragging shifts the page images against the scroll
        pager.beginFakeDrag();
        // A fake drag of -100 px must give at least one page image a non-zero summed translation.
        pager.fakeDragBy(-100);
        float shift = 0;
        for (int i = 0; i < pager.getChildCount(); i++)
            shift += Math.abs(pager.getChildAt(i).findViewById(R.id.wallpaper_image).getTranslationX());
        assertTrue(shift > 0);
        pager.endFakeDrag();
        pager.setCurrentItem(7);
        click(wall, R.id.btn_set_wallpaper);
        assertEquals(7, pref().getBgId());
        // Setting a bundled page leaves no custom image path.
        assertNull(pref().getBgIdPath());
        assertTrue(wall.isFinishing());
    }

    @Test
    public void aPickedImageIsCroppedToTheScreenAndStoredAsTheWallpaper() throws Exception {
        File source = new File(app.getCacheDir(), "picked.png");
        // A 900×600 PNG is written with the JVM's ImageIO, so a real, decodable file is there for
        // the crop.
        ImageIO.write(new BufferedImage(900, 600, BufferedImage.TYPE_INT_RGB), "png", source);
        HomeActivity home = setUpHome();
        click(home, 33);
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));

        ShadowActivity.IntentForResult crop = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(102, crop.requestCode);
        // CropActivity has already finished during setup; its result code and intent are passed on
        // to Home.
        CropActivity cropper = Robolectric.buildActivity(CropActivity.class, crop.intent).setup().get();
        assertTrue(cropper.isFinishing());
        shadowOf(home).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // createNewFile yields the path the crop output was written to, and the preferences must
        // hold that same path.
        File stored = ImageHelper.createNewFile(app);
        assertEquals(stored.getPath(), pref().getBgIdPath());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(stored.getPath(), bounds);
        int[] screen = {home.getResources().getDisplayMetrics().widthPixels, home.getResources().getDisplayMetrics().heightPixels};
        // Only the bounds are decoded. The stored image's width-to-height ratio must match the
        // screen's within 0.01, even though the source was 3:2.
        assertEquals(screen[0] * 1f / screen[1], bounds.outWidth * 1f / bounds.outHeight, 0.01f);
    }

    @Test
    public void aCancelledPickOrCropKeepsTheWallpaper() {
        HomeActivity home = setUpHome();
        click(home, 33);
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        // Neither a cancelled pick nor an OK result without data starts a crop.
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
        assertNull(shadowOf(home).getNextStartedActivityForResult());

        // Any URI in the data starts the crop, even one that points at no file; cancelling that
        // crop leaves no custom path.
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///x.png")));
        ShadowActivity.IntentForResult crop = shadowOf(home).getNextStartedActivityForResult();
        shadowOf(home).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        assertNull(pref().getBgIdPath());
    }
}
