/*
 * Backs a list view with the AppInformation list it is given, reading that same list on every call
 * rather than a copy, so count, items and rows always reflect its current contents.
 */
package com.tallavio.appshare.com.tallavio.appshare.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallavio.appshare.R;

import java.util.List;

/**
 * This class is the adapter of the installed applications list,
 * one row per app with its icon and label.
 */

public class AppsListAdapter extends BaseAdapter {
    private List<AppInformation> mDataList;
    private Context mContext;

    public AppsListAdapter(List<AppInformation> dataList, Context context) {
        mDataList = dataList;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row index doubles as the id, so an id stays tied to an app only while the list order
        // stays fixed.
        return position;
    }

    /**
     * This method binds the icon and the label of the application at the given position
     * @param position position of the application in the list
     * @param convertView old row to reuse, or null
     * @param parent parent view
     * @return row view of the application
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflating only when no recycled row is offered keeps scrolling cheap; a reused row keeps
        // its old icon and label until the two lines below overwrite them.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.appslistitemlayout, parent, false);
        }
        AppInformation info = mDataList.get(position);
        ((ImageView) convertView.findViewById(R.id.appicon)).setImageDrawable(info.getIcon());
        ((TextView) convertView.findViewById(R.id.applabel)).setText(info.getLabel());
        return convertView;
    }
}
