/*
 * Lists the device's launchable apps and shares a chosen one as a zip. Each onResume starts a
 * FetchApps task that loads the list in the background behind a progress dialog and refills
 * mDataList, the list handed to the adapter in init. A tap on a row passes that app's apk path to
 * Utils.copyApkFile. Its callbacks show a dialog while the zip is written, then either open a
 * share intent for the written file or show an error alert.
 */
package com.tallavio.appshare;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tallavio.appshare.com.tallavio.appshare.utils.AppInformation;
import com.tallavio.appshare.com.tallavio.appshare.utils.AppsListAdapter;
import com.tallavio.appshare.com.tallavio.appshare.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Backs the list view and is created once in init. Afterwards only its contents are replaced,
     * so a clicked row position can index into it directly.
     */
    private List<AppInformation> mDataList;
    private ListView mListView;
    private AppsListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appsactivitylayout);

        mListView = findViewById(R.id.listview);

        init();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Must run after mListView is looked up in onCreate. It wires the adapter to mDataList while
     * the list is still empty, and rows appear once FetchApps fills it.
     */
    private void init(){
        mDataList=new ArrayList<>();
        mAdapter = new AppsListAdapter(mDataList,this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mDataList because the adapter was built on that same list object.
        AppInformation info = mDataList.get(position);
        // Declared final so the anonymous callbacks can use it as the dialog title and as the
        // share subject and text; for example, a label Maps gives Maps.zip.
        final String name = info.getLabel().toString();


        Utils.copyApkFile(info.getSourceDir(), this, new Utils.ApkReader() {
            ProgressDialog mProgressDialog;
            @Override
            public void onPrepare() {
                mProgressDialog = ProgressDialog.show(AppsActivity.this,name,getString(R.string.loading),true);
                mProgressDialog.show();
            }

            @Override
            public void onReadFinish(String result) {
                if (mProgressDialog.isShowing()){
                    mProgressDialog.dismiss();
                }
                // copyApkFile calls onReadFinish and onError from its worker thread, so the share
                // intent and the error alert are posted to the UI thread.
                AppsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // result is the absolute path of the written zip, turned into a file Uri
                        // for the share attachment.
                        Utils.sendMail(AppsActivity.this,name + ".zip",name + ".zip", Uri.fromFile(new File(result)) );
                    }
                });

            }

            @Override
            public void onError(Exception e) {
                if (mProgressDialog.isShowing()){
                    mProgressDialog.dismiss();
                }
                AppsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AppsActivity.this);
                        builder.setNeutralButton(R.string.neature_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.setMessage(R.string.error_text);
                        builder.create().show();
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new task runs on every resume, so the list is reloaded each time the activity returns
        // to the foreground.
        new FetchApps().execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private class FetchApps extends AsyncTask<Void, Void, List<AppInformation>> {
        ProgressDialog mProgressDialog;
        @Override
        protected void onPreExecute() {
            mProgressDialog = ProgressDialog.show(AppsActivity.this,null,getString(R.string.loading),true);
            mProgressDialog.show();
        }

        @Override
        protected List<AppInformation> doInBackground(Void... params) {

            return Utils.fetchingApplications(AppsActivity.this);
        }

        @Override
        protected void onPostExecute(List<AppInformation> result) {

            if (mProgressDialog.isShowing()){
                mProgressDialog.dismiss();
            }
            if (result != null) {
                // The field keeps the list object given to the adapter in init; only its contents
                // are swapped before the adapter is notified.
                mDataList.clear();
                mDataList.addAll(result);
                mAdapter.notifyDataSetChanged();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(AppsActivity.this);
                builder.setMessage(R.string.fetch_error);
                builder.setNeutralButton(R.string.neature_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        }

    }
}
