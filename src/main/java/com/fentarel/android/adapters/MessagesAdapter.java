package com.fentarel.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentarel.android.model.Message;
import com.fentarel.guide.tonga.R;

import java.util.ArrayList;

/**
 * The Class MessagesAdapter.
 */
public class MessagesAdapter extends ArrayAdapter<Message> {

	/**
	 * The Class ViewHolder.
	 */
	static class ViewHolder  {
		
		/** The image view. */
		ImageView image;
		
		/** The name text view. */
		TextView name;
		
		/** The date text view. */
		TextView date;
		
		/** The text text view. */
		TextView text;
	}
	
		
	/** The inflater. */
	private final LayoutInflater _inflater;
	
	/**
	 * Instantiates a new messages adapter.
	 *
	 * @param context the context
	 * @param msgs the msgs
	 */
	public MessagesAdapter(Context context, ArrayList<Message> msgs) {
		// The row layout is also given to the super constructor, and getView inflates it directly.
		super(context, R.layout.message_row, msgs);
		_inflater = LayoutInflater.from(context);
	}

	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int i, View aConvertView, ViewGroup aParent) {
		ViewHolder holder;
		if (aConvertView == null) {
			aConvertView = _inflater.inflate(R.layout.message_row, null);
			// creates a ViewHolder and stores references to the children views
            // we want to bind data to
        
          holder = new ViewHolder();
          holder.image = (ImageView) aConvertView.findViewById(R.id.userAvatar);
          holder.name = (TextView) aConvertView.findViewById(R.id.messageSender);
          holder.date = (TextView) aConvertView.findViewById(R.id.messageDate);
          holder.text = (TextView) aConvertView.findViewById(R.id.messageText);
                
          aConvertView.setTag(holder);
		} else {
			// reuse a previously inflated view
			holder = (ViewHolder) aConvertView.getTag();
		}
		
		// bind data to the view elements
		
		 final Message msg = getItem(i);
		 
		 holder.name.setText(msg.senderName);
		 // Both branches set the avatar, so a recycled row never keeps the previous sender's
		 // image. Messages without an image get user_thumb.
		 if (msg.image != null) {
			 holder.image.setImageDrawable(msg.image);
		 } else {
			 holder.image.setImageResource(R.drawable.user_thumb);
		 }
		 
		 holder.date.setText(msg.createdOn);
		 holder.text.setText(msg.content);
		 
		return aConvertView;
	}

}
