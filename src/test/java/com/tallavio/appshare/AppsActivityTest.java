/*
 * Robolectric tests that drive the app list screen end to end: each test registers fake launcher
 * apps with the shadow package manager, starts AppsActivity, then polls the main looper until the
 * background work posts its result. Loading, sorting, the fetch error, sharing a zipped package
 * file and the share error are each checked through the list adapter, the started intents or the
 * latest alert dialog. waitFor is the shared polling helper and OpenFileActivityTest reuses it
 * too.
 */
package com.tallavio.appshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tallavio.appshare.com.tallavio.appshare.utils.AppInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class AppsActivityTest {

    /** Idles the main looper until the condition holds, for at most five seconds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 250 rounds of a 20 ms sleep plus a looper idle give the five second limit; the
        // idle is needed because work posted to the main looper in these tests runs only when it
        // is drained.
        for (int i = 0; i < 250 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more so a timeout fails with a message instead of passing
        // silently.
        assertTrue("timed out", condition.call());
    }

    /** Installs an app with a launcher activity, as the package manager of a phone lists it. */
    private static void installApp(String packageName, String label, String sourceDir) {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = packageName;
        app.sourceDir = sourceDir;
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = packageName;
        pkg.applicationInfo = app;
        // A null sourceDir leaves the package out of the package manager while its launcher entry
        // is still added, giving a launcher app whose package lookup fails.
        if (sourceDir != null) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pkg);
        }
        ResolveInfo ri = new ResolveInfo();
        ri.nonLocalizedLabel = label;
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = packageName;
        ri.activityInfo.name = packageName + ".Main";
        ri.activityInfo.applicationInfo = app;
        Intent launcher = new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering the resolve info against the ACTION_MAIN plus CATEGORY_LAUNCHER intent is
        // what makes the app appear in a launcher query.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launcher, ri);
    }

    private static ListView loadedList(final AppsActivity activity) throws Exception {
        final ListView listView = (ListView) activity.findViewById(R.id.listview);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Loading counts as done once the adapter holds any row, so a path that leaves the
                // list empty would make this wait time out.
                return listView.getAdapter().getCount() > 0;
            }
        });
        return listView;
    }

    /** Waits until the latest alert shows the given message. */
    private static void waitForAlert(final AppsActivity activity, final int message) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // The message is compared as text, because the dialog holds a CharSequence while
                // the expected value comes from a string resource.
                return dialog != null && activity.getString(message).equals(String.valueOf(shadowOf(dialog).getMessage()));
            }
        });
    }

    private static int positionOf(ListView listView, String label) {
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            if (label.equals(((AppInformation) listView.getAdapter().getItem(i)).getLabel().toString())) {
                return i;
            }
        }
        throw new AssertionError(label + " is not listed");
    }

    @Test
    public void listsTheLauncherAppsSortedByLabelRegardlessOfCase() throws Exception {
        installApp("com.example.banana", "banana", "/data/app/banana.apk");
        installApp("com.example.cherry", "Cherry", "/data/app/cherry.apk");
        installApp("com.example.apple", "apple", "/data/app/apple.apk");

        ListView listView = loadedList(Robolectric.buildActivity(AppsActivity.class).setup().get());

        ListAdapter adapter = listView.getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, listView);
            labels.add(((TextView) row.findViewById(R.id.applabel)).getText().toString());
            assertNotNull(((ImageView) row.findViewById(R.id.appicon)).getDrawable());
        }
        // The expected order ignores case: "App Share", which the test did not install, lowercases
        // to "app share" and beats "apple" at its fourth character, a space against 'l'; a
        // case-sensitive sort would move "Cherry" ahead of "apple" since uppercase letters come
        // before lowercase ones.
        assertEquals(Arrays.asList("App Share", "apple", "banana", "Cherry"), labels);
        // The source directory must carry through into the list item, since sharing later reads
        // that file.
        assertEquals("/data/app/cherry.apk",
                ((AppInformation) adapter.getItem(positionOf(listView, "Cherry"))).getSourceDir());
    }

    @Test
    public void aLauncherEntryOfAnUninstalledPackageShowsTheFetchError() throws Exception {
        // Only the launcher entry exists here, so fetching the package fails, the alert shows and
        // no row is added.
        installApp("com.example.gone", "Gone", null);

        final AppsActivity activity = Robolectric.buildActivity(AppsActivity.class).setup().get();

        waitForAlert(activity, R.string.fetch_error);
        assertEquals(0, ((ListView) activity.findViewById(R.id.listview)).getAdapter().getCount());
    }

    @Test
    public void tappingAnAppSharesItsZippedApk() throws Exception {
        // Any bytes work, since the test only checks that they come back unchanged from the shared
        // zip; nothing parses them as a package.
        byte[] apk = "not really an apk".getBytes("UTF-8");
        File apkFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "base.apk");
        FileOutputStream out = new FileOutputStream(apkFile);
        out.write(apk);
        out.close();
        installApp("com.example.demo", "Demo", apkFile.getPath());
        final AppsActivity activity = Robolectric.buildActivity(AppsActivity.class).setup().get();
        ListView listView = loadedList(activity);

        int position = positionOf(listView, "Demo");
        // Both the position and the id are passed as the row index, matching getItemId in the
        // adapter.
        listView.performItemClick(null, position, position);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Demo.zip", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Demo.zip", sent.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file name is fixed while the subject and text come from the label, so "Demo"
        // becomes "Demo.zip"; the zip holds one entry named after the package file, base.apk.
        assertTrue(stream.getPath().endsWith("fileimages/appshare.xcad"));
        ZipFile zip = new ZipFile(stream.getPath());
        assertEquals(1, zip.size());
        ZipEntry entry = zip.getEntry("base.apk");
        assertNotNull(entry);
        InputStream in = zip.getInputStream(entry);
        byte[] read = new byte[apk.length];
        // The test expects one read to return all 17 bytes of the entry.
        assertEquals(apk.length, in.read(read));
        assertArrayEquals(apk, read);
        zip.close();
    }

    @Test
    public void anUnreadableApkShowsTheErrorAlert() throws Exception {
        installApp("com.example.broken", "Broken", "/nonexistent/broken.apk");
        final AppsActivity activity = Robolectric.buildActivity(AppsActivity.class).setup().get();
        ListView listView = loadedList(activity);

        int position = positionOf(listView, "Broken");
        listView.performItemClick(null, position, position);
        waitForAlert(activity, R.string.error_text);
        // The failed read must leave no share intent behind, so the alert is the only outcome.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
