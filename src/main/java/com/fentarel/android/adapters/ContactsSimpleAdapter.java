/*
 * Shows each ContactInfo as a row with the contact's name and either its single email or a fixed
 * text when it has several. The expand view is shown only when there are several.
 */
package com.fentarel.android.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fentarel.android.core.ContactInfo;
import com.fentarel.guide.tonga.R;

import java.util.ArrayList;

public class ContactsSimpleAdapter extends ArrayAdapter<ContactInfo> {

    private final LayoutInflater _inflater;

    public ContactsSimpleAdapter(Context context, ArrayList<ContactInfo> users) {
        super(context, R.layout.contacts_simple_row, users);

        _inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = _inflater.inflate(R.layout.contacts_simple_row, null);
            holder = new ViewHolder();
            // Kept as a plain View because only its visibility is changed.
            holder.image = convertView.findViewById(R.id.expand);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.email = (TextView) convertView.findViewById(R.id.email);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ContactInfo user = getItem(i);
        holder.name.setText(user.name);
        // There are three cases by email count. With none, the adapter only logs an error and
        // leaves the row's email text and indicator as they were. With two or more, it shows the
        // more_than_one_email string and makes the indicator visible. With exactly one, it shows
        // that address and hides the indicator.
        if (user.emails.isEmpty()) {
            // Must not ever happen
            Log.e("", "No emails found! Must not ever happen!");
        } else if (user.emails.size() > 1) {
            holder.email.setText(R.string.more_than_one_email);
            holder.image.setVisibility(View.VISIBLE);
        } else {
            holder.email.setText(user.emails.get(0));
            holder.image.setVisibility(View.GONE);
        }

        return convertView;
    }

    static class ViewHolder {
        TextView name;
        TextView email;
        View image;
    }
}
