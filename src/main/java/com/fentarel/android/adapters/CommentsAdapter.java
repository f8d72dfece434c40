/*
 * Binds Comment items to rows inflated from comments_row, with the content in one cell and the
 * author and date in another. New rows cache their two TextViews in a ViewHolder tag, and recycled
 * rows read that tag back instead of looking the views up again.
 */
package com.fentarel.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fentarel.android.model.Comment;
import com.fentarel.guide.tonga.R;

import java.util.ArrayList;

public class CommentsAdapter extends ArrayAdapter<Comment> {

    private LayoutInflater _inflater;

    public CommentsAdapter(Context context, ArrayList<Comment> comments) {
        super(context, R.layout.comments_row, comments);

        _inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = _inflater.inflate(R.layout.comments_row, null);
            holder = new ViewHolder();
            holder.comment = (TextView) convertView.findViewById(R.id.commentCell);
            holder.nameAndDate = (TextView) convertView.findViewById(R.id.dateAndNameCell);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Comment comment = getItem(i);

        holder.comment.setText(comment.content);
        // Both values go through %s, so each is shown in its string form, giving "<author> at
        // <date>".
        holder.nameAndDate.setText(String.format("%s at %s", comment.author, comment.date));

        return convertView;
    }

    /**
     * Stored as the row's tag, with one holder for each inflated row.
     */
    static class ViewHolder {
        TextView comment;
        TextView nameAndDate;
    }
}
