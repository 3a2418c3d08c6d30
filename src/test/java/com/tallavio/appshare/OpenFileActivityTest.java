/*
 * Robolectric tests for opening a received .xcad file: each test writes a file, resolves a VIEW
 * intent for it to OpenFileActivity through the manifest, starts that activity and waits for it to
 * finish. A valid zip must be unpacked into the external cache and handed on as a package install
 * intent, while a file that is not a zip must end in a toast and no started activity.
 */
package com.tallavio.appshare;

import static com.tallavio.appshare.AppsActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class OpenFileActivityTest {

    /** Starts OpenFileActivity as the VIEW intent on the file does, and waits until it finishes. */
    private static OpenFileActivity open(File file) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        // Resolving first proves the manifest filter claims this file Uri, not just that the
        // activity can be built directly.
        assertEquals(OpenFileActivity.class.getName(), handler.activityInfo.name);
        final OpenFileActivity activity = Robolectric.buildActivity(OpenFileActivity.class, view).setup().get();
        // Both tests wait on finishing alone, so the activity must finish on the success path and
        // on the error path.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        return activity;
    }

    @Test
    public void aReceivedFileIsExtractedAndHandedToTheInstaller() throws Exception {
        // a second download of the file is saved as "appshare (1).xcad", whose Uri is encoded
        for (String name : new String[] {"appshare.xcad", "appshare (1).xcad"}) {
            byte[] apk = "not really an apk".getBytes("UTF-8");
            File received = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(received));
            zip.putNextEntry(new ZipEntry("base.apk"));
            zip.write(apk);
            zip.close();

            OpenFileActivity activity = open(received);

            Intent install = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            File extracted = new File(install.getData().getPath());
            // The entry keeps its name, base.apk, and lands under fileimages in the external
            // cache, whatever the received file was called.
            assertEquals(new File(activity.getExternalCacheDir(), "fileimages/base.apk"), extracted);
            assertArrayEquals(apk, Files.readAllBytes(extracted.toPath()));
        }
    }

    @Test
    public void aFileWithNoEntryShowsTheOpenError() throws Exception {
        File received = new File(RuntimeEnvironment.getApplication().getFilesDir(), "broken.xcad");
        FileOutputStream out = new FileOutputStream(received);
        out.write("not a zip".getBytes("UTF-8"));
        out.close();

        OpenFileActivity activity = open(received);

        // A file that is not a zip yields no entry, so nothing is started and only the open error
        // toast appears.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.openerror), ShadowToast.getTextOfLatestToast());
    }
}
