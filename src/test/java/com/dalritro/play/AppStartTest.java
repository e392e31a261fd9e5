/*
 * Launches the app under Robolectric and checks, in order, that FileService is the first started
 * service, that the report table gained this start's two rows, and that each MainActivity button
 * starts its screen with the extras that screen reads. The report check polls the database,
 * because one of the two rows is written from a background pool thread.
 */
package com.dalritro.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.Settings;

import com.dalritro.play.activity.FileActivity;
import com.dalritro.play.activity.MainActivity;
import com.dalritro.play.activity.ReciverFileActivity;
import com.dalritro.play.activity.SendFileActivity;
import com.dalritro.play.service.FileService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * The app starts from its launcher: App stores its reports and starts FileService, and the start
 * screen's buttons open their screens with the extras those read.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsAppAndOpensEachScreen() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // Robolectric records service starts without running them, so the first queued one must be
        // FileService.
        assertEquals(FileService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The second report comes from a pool thread; the newest two rows are this start's.
        long deadline = System.currentTimeMillis() + 5000;
        Cursor cursor = null;
        // The first pass only queries. Each later pass closes the old cursor, fails once 5 seconds
        // have gone, sleeps 20 ms and queries again, until the newest row's gId column is filled.
        while (cursor == null || cursor.isNull(2)) {
            if (cursor != null) {
                cursor.close();
                assertTrue(System.currentTimeMillis() < deadline);
                Thread.sleep(20);
            }
            cursor = App.getDatabase().getReadableDatabase().rawQuery(
                    "SELECT appId, appPkgName, gId, androidId FROM report ORDER BY _id DESC LIMIT 2", null);
            cursor.moveToFirst();
        }
        // An advertising id in text form is 36 characters, the length of a UUID string.
        assertEquals(36, cursor.getString(2).length());
        assertEquals(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID), cursor.getString(3));
        cursor.moveToNext();
        // The older row has no advertising id and carries the app key and the package name.
        assertEquals("YOUR_APP_KEY", cursor.getString(0));
        assertEquals(app.getPackageName(), cursor.getString(1));
        assertTrue(cursor.isNull(2));
        cursor.close();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.storage).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FileActivity.class.getName(), intent.getComponent().getClassName());
        // The storage button passes the storage root's path in bundle_params2.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), intent.getStringExtra("bundle_params2"));

        main.findViewById(R.id.recent).performClick();
        intent = shadowOf(main).getNextStartedActivity();
        // The recent button asks for category 8 with bundle_params1 set, the same extras
        // FileActivityTest uses to open a category.
        assertEquals(8, intent.getIntExtra("bundle_params", -1));
        assertTrue(intent.getBooleanExtra("bundle_params1", false));

        main.findViewById(R.id.send).performClick();
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SendFileActivity.class.getName(), intent.getComponent().getClassName());
        // Send, from the start screen, passes an empty list of paths.
        assertTrue(intent.getStringArrayListExtra("bundle_params").isEmpty());

        main.findViewById(R.id.receive).performClick();
        assertEquals(ReciverFileActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
