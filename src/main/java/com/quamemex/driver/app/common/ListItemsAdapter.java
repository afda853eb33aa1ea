/*
 * Shows an array of strings as a single-choice list of radio buttons, one per row of the
 * dialog_with_list_item layout. The chosen index lives in Application behind a static getter and
 * setter: getView checks the row whose position matches it, and a click stores the new position
 * there. lastSelected holds the button checked last, so a click can uncheck it before checking the
 * new one.
 */
package com.quamemex.driver.app.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;

import com.quamemex.driver.app.Application;
import com.quamemex.driver.app.R;

public class ListItemsAdapter extends ArrayAdapter<String> {

    private String          data[];
    private Context         context;
    private RadioButton     lastSelected = null;

    public ListItemsAdapter(Context context, String[] data) {
        super(context, R.layout.dialog_with_list_item, data);
        this.data       = data;
        this.context    = context;
    }

    @Override
    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String[] getData() {
        return data;
    }

    public void setData(String[] data) {
        this.data = data;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // Rows are reused when the list hands back an old view, so only a null convertView
            // inflates a new one.
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_with_list_item, parent, false);
        }

        RadioButton r       = (RadioButton) convertView.findViewById(R.id.rdoSelect);
        r.setText(data[position]);
        // The tag carries the position so the click handler can store it through Integer.valueOf
        // on the tag's text.
        r.setTag(position);
        // A recycled row shows the pick only if it is this position's.
        r.setChecked(position == Application.getSelectedItemIndex());
        if (r.isChecked()) {
            lastSelected = r;
        }
        r.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lastSelected != null) {
                    lastSelected.setChecked(false);
                }
                ((RadioButton) v).setChecked(true);
                lastSelected = (RadioButton) v;
                Application.setSelectedItemIndex(Integer.valueOf(v.getTag().toString()));
            }
        });

        return convertView;
    }
}
