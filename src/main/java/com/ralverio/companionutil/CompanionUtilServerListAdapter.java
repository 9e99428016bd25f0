/*
 * Adapts a list of server entries to list rows. Each row is inflated from a layout found by name
 * at runtime and shows the entry's name plus a status message. getView indexes the same list
 * object that was handed to ArrayAdapter, so changes made to that list are what later rows show.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * ServerList Adapter
 */
public class CompanionUtilServerListAdapter extends ArrayAdapter<CompanionUtilServerData> {
    private static final String TAG = CompanionUtilServerListAdapter.class.getSimpleName();

    /** Inflater */
    private LayoutInflater mInflater;
    /** Item list */
    private ArrayList<CompanionUtilServerData> mItems;
    /** Context */
    private Context mContext;

    /**
     * Construction
     * @param context Context
     * @param textViewResourceId textViewResourceId
     * @param objects Items
     */
    CompanionUtilServerListAdapter(
            final Context context, int textViewResourceId, ArrayList<CompanionUtilServerData> objects) {
        super(context, textViewResourceId, objects);

        // The same reference given to super, so getView and the base adapter read one shared list.
        mItems = objects;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
    }

    /**
     * Each helper resolves a resource id from its type and name through CompanionUtilResource on
     * every call, instead of using compiled R constants.
     */
    private int R_id(String id) { return CompanionUtilResource.getResourceId(mContext, "id", id); }
    private int R_layout(String id) { return CompanionUtilResource.getResourceId(mContext, "layout", id); }
    private int R_string(String id) { return CompanionUtilResource.getResourceId(mContext, "string", id); }

    /**
     * View get
     * @param position Position
     * @param convertView View
     * @param parent Parent
     * @return View
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as is; a new one is inflated with attachToRoot false because
        // the list itself adds the returned view to parent.
        if (convertView == null) {
            view = mInflater.inflate(R_layout("companionutil_layout_column"), parent, false);
        }

        CompanionUtilServerData item = mItems.get(position);
        // A null entry returns the view untouched, so a recycled row would keep the previous
        // entry's texts.
        if (item != null) {
            CompanionUtilLogUtil.d(TAG, "getView pos=" + position + " item.getName=" + item.getName());

            TextView textView = null;
            textView = (TextView)view.findViewById(R_id("com_ralverio_companionutil_id_column_name"));
            textView.setText(item.getName());

            textView = (TextView)view.findViewById(R_id("com_ralverio_companionutil_id_column_ip"));
            // The second TextView shows status text, not the IP; for statuses other than 1 or 2
            // it is emptied, so a recycled row keeps no earlier text.
            switch(item.getStatus()) {
            case CompanionUtilDiscovery.STATUS_RUNNING:
                textView.setText(mContext.getResources().getString(R_string("com_ralverio_companionutil_msg_comp_running")));
                break;
            case CompanionUtilDiscovery.STATUS_STANDBY:
                textView.setText(mContext.getResources().getString(R_string("com_ralverio_companionutil_msg_comp_rest")));
                break;
            default:
                textView.setText("");
                break;
            }
        }
        return view;
    }
}
