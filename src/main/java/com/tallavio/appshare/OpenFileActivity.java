/*
 * Installs an app from an incoming zip file. onCreate takes the file Uri from the launching intent
 * and starts UnZipTask, which extracts the archive into the external cache fileimages directory
 * through Utils.unzipFile. The task then hands the extracted file to the package installer, or
 * shows a toast when nothing was extracted, and the activity finishes in both cases.
 */
package com.tallavio.appshare;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import com.tallavio.appshare.com.tallavio.appshare.utils.Utils;

import java.io.File;

/**
 * This Activity is a class that is using to open incoming intents (*.xcad files )
 *
 */
public class OpenFileActivity extends Activity {
    UnZipTask unZipTask;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.openfilelayout);
        Uri fileUri = getIntent().getData();
        unZipTask = new UnZipTask(fileUri);
        unZipTask.execute();

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }


    /**
     * This class extracts the incoming zip file with the apk to the external cache dir,
     * then opens this apk with the installer.
     */
    private class UnZipTask extends AsyncTask<Void,Void,String>{
        String destFile;
        Uri uri;
        public UnZipTask(Uri uri){
            this.uri = uri;
        }
        @Override
        protected String doInBackground(Void... params) {
            try {
                // The task waits 1.5 seconds before reading the file. An interrupt only prints the
                // trace, and extraction continues.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The Uri's path is used as a plain file path and split into parent directory and
            // name, the two parts that unzipFile joins again.
            File file = new File(uri.getPath());
            String fileName = file.getName();
            String path = file.getParent();
            // Ends with a separator because unzipFile appends entry names directly to it.
            destFile = OpenFileActivity.this.getExternalCacheDir() + File.separator + "fileimages" + File.separator;
            return Utils.unzipFile(path,fileName,destFile);
        }

        @Override
        protected void onPostExecute(String result) {

            if (result != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // result is the last entry extracted, which is opened with the package archive
                // MIME type so the installer handles it.
                intent.setDataAndType(Uri.fromFile(new File(result)), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                OpenFileActivity.this.startActivity(intent);
            }else{
                Toast.makeText(OpenFileActivity.this,getString(R.string.openerror),Toast.LENGTH_LONG).show();
            }
            OpenFileActivity.this.finish();

        }
    }

}
