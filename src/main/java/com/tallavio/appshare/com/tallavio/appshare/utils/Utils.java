/*
 * Static helpers behind the app's share and install flow. fetchingApplications queries launcher
 * activities, records each package's label, icon and apk path, and sorts them by label.
 * copyApkFile zips one apk into a cache file on a worker thread and reports through ApkReader.
 * sendMail then shares that file, and unzipFile extracts such an archive on the receiving side.
 * isSdcardAvailable decides whether the zip goes to the external or the internal cache.
 */
package com.tallavio.appshare.com.tallavio.appshare.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Patterns;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * This class is the utilities class for
 * some various methods to use.
 */

public class Utils {
    private static final String TAG = Utils.class.getName();

    /**
     * This method fetches all installed applications that have a launcher activity
     * and returns them as a list of {@link com.tallavio.appshare.com.tallavio.appshare.utils.AppInformation}
     * @param _context active context
     * @return {@link java.util.List} of installed apps, or null if fetching fails.
     */


    public static List<AppInformation> fetchingApplications(Context _context){
        PackageManager packageManager = _context.getPackageManager();
        List<AppInformation> apps = new ArrayList<>();
        try{
            Intent mainIntent = new Intent(Intent.ACTION_MAIN,null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Only activities matching MAIN with the LAUNCHER category are returned. Packages
            // without a launcher entry are left out, and a package with several launcher
            // activities appears once per activity.
            List<ResolveInfo> availableActivites = packageManager.queryIntentActivities(mainIntent,0);
            for (ResolveInfo ri : availableActivites ){
                AppInformation item = new AppInformation();
                item.setLabel(ri.loadLabel(packageManager));
                item.setName(ri.activityInfo.packageName);
                item.setIcon(ri.activityInfo.loadIcon(packageManager));
                // getApkLocation throws for a package it cannot find. The catch below then
                // discards the whole list rather than skipping that item.
                item.setSourceDir(getApkLocation(packageManager,ri.activityInfo.packageName));
                apps.add(item);
            }
            Collections.sort(apps,new AlphabetComparator());
        }catch (Exception ex){
            // A null return is the failure signal, so callers must tell it apart from an empty
            // list.
            apps = null;
        }
        return apps;
    }

    /**
     * This private class is extending {@link java.util.Comparator} interface for sorting application by
     * app names
     */
    private static class AlphabetComparator implements Comparator<AppInformation>{

        @Override
        public int compare(AppInformation lhs, AppInformation rhs) {
            // Labels are ordered ignoring case first. Only labels that are equal apart from case
            // fall back to the case-sensitive order: Apple and apple compare equal at first, then
            // Apple sorts first because 'A' (65) is below 'a' (97).
            int res = String.CASE_INSENSITIVE_ORDER.compare(lhs.getLabel().toString(), rhs.getLabel().toString());
            if (res == 0){
                res = lhs.getLabel().toString().compareTo(rhs.getLabel().toString());
            }

            return res;
        }
    }

    /**
     * This method returns installed application's source directory
     * @param pm {@link android.content.pm.PackageManager} reference
     * @param packageName package name of the application
     * @return source directory returns as {@link java.lang.String}
     * @throws PackageManager.NameNotFoundException
     */

    public static String getApkLocation(PackageManager pm, String packageName) throws PackageManager.NameNotFoundException {
        // Flags 0 requests no extra data. sourceDir is the path of the installed apk that
        // copyApkFile reads.
        ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
        return appInfo.sourceDir;
    }


    /**
     * This method zips the apk file into the cache directory on a background thread
     * and reports the path of the zip file through the given reader.
     * @param sourceDir Source dir of the installed package
     * @param context Current context
     * @param reader Callback for progress, result and errors
     * @return always null, the result is delivered to the reader
     */

    public static String copyApkFile(final String sourceDir, final Context context, final ApkReader reader){
        // onPrepare runs synchronously on the caller's thread before the worker starts. Anything
        // it creates therefore exists before either completion callback can run.
        reader.onPrepare();
        Thread thread = new Thread(){
            @Override
            public void run() {
                String directoryName = "fileimages";
                boolean externalStorageExists = false;
                int len;
                String zipFileName;
                byte[] buffer = new byte[1024];
                File outputFile = null;
                File file = new File(sourceDir);

                InputStream inputStream=null;
                FileOutputStream outputStream=null;
                ZipOutputStream zipOutputStream=null;
                externalStorageExists = Utils.isSdcardAvailable();
                // This directory is always under the external cache, even when the zip is written
                // to the internal cache below.
                File cachedir = new File(context.getExternalCacheDir() + File.separator + directoryName);
                cachedir.mkdirs();
                try {
                    // The name is fixed, so every share overwrites the previous zip in the same
                    // directory.
                    zipFileName = "appshare.xcad";
                    inputStream = new FileInputStream(file);
                    // When external storage is not mounted, the zip goes to the internal cache
                    // directory instead.
                    if ( externalStorageExists ){
                        outputFile = new File(context.getExternalCacheDir() + File.separator + directoryName + File.separator + zipFileName);
                    }else {
                        outputFile = new File(context.getCacheDir() + File.separator + directoryName + File.separator + zipFileName);
                    }
                    // the internal cache fallback directory is not created above
                    outputFile.getParentFile().mkdirs();
                    outputStream = new FileOutputStream(outputFile);
                    zipOutputStream = new ZipOutputStream(outputStream);
                    // The single entry is named after the apk file, for example base.apk, and
                    // unzipFile later extracts it under that name.
                    ZipEntry zipEntry = new ZipEntry(file.getName());
                    zipOutputStream.putNextEntry(zipEntry);
                    // read returns -1 at end of stream, so a zero-length apk yields an archive
                    // holding one empty entry.
                    while (( len = inputStream.read(buffer)) > 0){
                        zipOutputStream.write(buffer, 0, len);
                        zipOutputStream.flush();
                    }
                    zipOutputStream.closeEntry();
                    zipOutputStream.finish();
                }catch (IOException e){
                    e.printStackTrace();
                    reader.onError(e);
                    // Returning here skips onReadFinish, but the finally block still closes the
                    // streams first.
                    return;
                }finally {
                    if (inputStream != null){
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (outputStream!= null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if(zipOutputStream != null){
                        try {
                            zipOutputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Reached only after the zip was finished and the streams closed. onReadFinish,
                // like onError, runs on this worker thread and not on the caller's.
                reader.onReadFinish(outputFile.getAbsolutePath());

            }
        };
        thread.start();
        // The result arrives only through the reader.
        return null;
    }


    /**
     * This method unzips the given file to the given directory.
     * @param fileDir Zipped file's path
     * @param fileName Name of zipped file
     * @param destDir Destination directory for inflate
     * @return path of the last extracted entry if any, null otherwise.
     */

    public static String unzipFile(String fileDir, String fileName, String destDir){
        String destFile = null;
        int apkFileCount = 0;
        InputStream inputStream=null;
        ZipInputStream zipInputStream = null;
        FileOutputStream outputStream = null;
        try {
            // fileDir and fileName are joined with a separator, so fileDir is expected without a
            // trailing one.
            inputStream = new FileInputStream(fileDir + File.separator + fileName);
            zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream));
            ZipEntry zipEntry=null;
            byte[] buffer = new byte[1024];
            int len = 0;
            // The destination's canonical form with a trailing separator. The separator keeps a
            // sibling directory such as fileimages2 from passing the prefix test below.
            String destRoot = new File(destDir).getCanonicalPath() + File.separator;
            while((zipEntry = zipInputStream.getNextEntry()) != null){
                // reject entries that would be extracted outside of the destination directory
                if (!new File(destDir + zipEntry.getName()).getCanonicalPath().startsWith(destRoot)) {
                    // The IOException is caught below, which sets destFile to null, but files from
                    // earlier entries stay on disk.
                    throw new IOException("Invalid zip entry: " + zipEntry.getName());
                }
                // Counts every entry, directories included. The count only decides whether
                // anything at all was extracted.
                apkFileCount++;
                // Overwritten on each entry. For an archive made by copyApkFile, this ends as
                // destDir plus base.apk.
                destFile = destDir + zipEntry.getName();
                if (zipEntry.isDirectory()){
                    File newDir = new File(destDir + zipEntry.getName());
                    newDir.mkdirs();
                }else{
                    // Creates parent folders for nested entry names whose directory entries are
                    // absent from the archive.
                    new File(destFile).getParentFile().mkdirs();
                    outputStream = new FileOutputStream(destDir + zipEntry.getName());
                    while ((len = zipInputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, len);
                    }
                    outputStream.flush();
                    outputStream.close();
                    zipInputStream.closeEntry();
                }
            }
            zipInputStream.close();

        } catch (IOException e) {
            e.printStackTrace();
            destFile = null;
        }finally {

            if (inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (zipInputStream != null){
                try {
                    zipInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null){
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // An archive with no entries leaves destFile null anyway; the count makes that case
        // explicit.
        if ( apkFileCount < 1 )
            return null;
        return destFile;
    }
    /**
     * This method checks the sd card availability on device
     * @return {@code true} if sd card exist, {@code false} if sd card doesn't exist.
     */

    private static boolean isSdcardAvailable() {
        String externalStorageState = Environment.getExternalStorageState();
        // Only a read-write mount counts, so a read-only mount returns false.
        return externalStorageState.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * This method sends the given file with a share intent
     * @param context Current context
     * @param mailSubject mail subject
     * @param mailText mail body text
     * @param attachments place of attachments
     */
    public static void sendMail(Context context, String mailSubject,String mailText,Uri attachments ){
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
        intent.putExtra(Intent.EXTRA_TEXT,mailText );
        // The type is text/plain while the file Uri travels in EXTRA_STREAM, so apps that accept
        // plain-text shares are offered.
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_STREAM,attachments);
        context.startActivity(intent);
    }

    /**
     * A method to get mail address of the user.
     * @param context current context
     * @return mail address
     */

    private static String getMail(Context context){
        // Returns the first account whose name matches the email pattern, in the order
        // AccountManager lists them, or null if none matches.
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        AccountManager accounts = AccountManager.get(context);
        Account[] accountsList = accounts.getAccounts();
        for (Account acc : accountsList){
            if (emailPattern.matcher(acc.name).matches()){
                return acc.name;
            }
        }
        return null;
    }

    /**
     * Interface for asynchronous operation on
     * reading and zipping apk files.
     */
    public interface ApkReader {
        /**
         * Use this method for doing some operations before reading apk file
         */
        void onPrepare();

        /**
         * Called with the result when reading apk finishes
         * @param result file path
         */
        void onReadFinish(String result);

        /**
         * Called when any error occurs
         * while reading apk and zipping.
         * @param e raised exception
         */
        void onError(Exception e);
    }

}
