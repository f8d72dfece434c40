/*
 * Binds Notification entries to notification_row views, showing the user name, the notification's
 * own image or the default user_thumb, the date, and a status line. The status line comes from
 * generateStatusString, which maps the numeric type to a string-resource template and fills it
 * with the field that fits that type. getNotificationString maps the same types to plain titles
 * with no argument. Both helpers return null for any type they do not list, and types 10 and 13
 * share the same resources.
 */
package com.fentarel.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentarel.android.model.Notification;
import com.fentarel.guide.tonga.R;

import java.util.ArrayList;

/**
 * The Class NotificationsAdapter.
 */
public class NotificationsAdapter extends ArrayAdapter<Notification> {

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
	
		
	/** The _inflater. */
	private final LayoutInflater _inflater;
	
	/** The _context. */
	private final Context _context;
	
	/**
	 * Instantiates a new notifications adapter.
	 *
	 * @param context the context
	 * @param notifications the notifications
	 */
	public NotificationsAdapter(Context context, ArrayList<Notification> notifications) {
		super(context, R.layout.notification_row, notifications);
		// Kept so getView can pass it to generateStatusString for resource lookup.
		_context = context;
		_inflater = LayoutInflater.from(context);
	}

	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int i, View aConvertView, ViewGroup aParent) {
		ViewHolder holder;
		if (aConvertView == null) {
			aConvertView = _inflater.inflate(R.layout.notification_row, null);
			// creates a ViewHolder and stores references to the children views
            // we want to bind data to
        
          holder = new ViewHolder();
          holder.image = (ImageView) aConvertView.findViewById(R.id.userAvatar);
          holder.name = (TextView) aConvertView.findViewById(R.id.notificationUser);
          holder.date = (TextView) aConvertView.findViewById(R.id.notificationDate);
          holder.text = (TextView) aConvertView.findViewById(R.id.notificationText);
                
          aConvertView.setTag(holder);
		} else {
			// reuse a previously inflated view
			holder = (ViewHolder) aConvertView.getTag();
		}
		
		// bind data to the view elements
		
		 final Notification msg = getItem(i);
		 
		 holder.name.setText(msg.paramUserName);
		 // Falling back to user_thumb also clears the avatar a recycled row showed for an earlier
		 // notification.
		 if (msg.image != null) {
			 holder.image.setImageDrawable(msg.image);
		 } else {
			 holder.image.setImageResource(R.drawable.user_thumb);
		 }
		 
		 holder.date.setText(msg.happenedOn);
		 // The status text is rebuilt from resources on every bind rather than stored on the
		 // notification.
		 holder.text.setText(generateStatusString(_context, msg));
		 
		return aConvertView;
	}
	
	/**
	 * Types 1 to 4 fill the template with paramString, 5 to 8 with paramFootprintName, 9 with
	 * paramMapItemName, and 10, 11 and 13 with paramBreadcrumbName; String.format ignores the
	 * argument if the template has no format specifier.
	 */
	public static String generateStatusString(Context ctx, Notification nt) {
		String statusString = null;
		switch(nt.type) {
		case 1: {
			String string = ctx.getResources().getString(R.string.notification_status_changed_text);
			// The type 1 template is filled with the notification's paramString.
			statusString = String.format(string, nt.paramString);
			break;
		}
		case 2: {
			String string = ctx.getResources().getString(R.string.notification_position_changed_text);
			statusString = String.format(string, nt.paramString);
			break;		
		}
		case 3: {
			String string = ctx.getResources().getString(R.string.notification_friend_request_text);
			statusString = String.format(string, nt.paramString);
			break;		
		}
		case 4: {
			String string = ctx.getResources().getString(R.string.notification_friend_approved_text);
			statusString = String.format(string, nt.paramString);
			break;
		}
		case 5: {
			String string = ctx.getResources().getString(R.string.notification_route_created_text);
			// From type 5 onward the argument is the footprint name instead of paramString.
			statusString = String.format(string, nt.paramFootprintName);
			break;
		}
		case 6: {
			String string = ctx.getResources().getString(R.string.notification_route_updated_text);
			statusString = String.format(string, nt.paramFootprintName);
			break;
		}
		case 7: {
			String string = ctx.getResources().getString(R.string.notification_route_photo_commented_text);
			statusString = String.format(string, nt.paramFootprintName);
			break;
		}
		case 8: {
			String string = ctx.getResources().getString(R.string.notification_route_photos_updated_text);
			statusString = String.format(string, nt.paramFootprintName);
			break;
		}
		case 9: {
			String string = ctx.getResources().getString(R.string.notification_map_item_approved_text);
			// Type 9 alone uses the map item name.
			statusString = String.format(string, nt.paramMapItemName);
			break;
		}
		case 10: {
			String string = ctx.getResources().getString(R.string.notification_postcards_uploaded_text);
			statusString = String.format(string, nt.paramBreadcrumbName);
			break;
		}
		case 11: {
			String string = ctx.getResources().getString(R.string.notification_postcards_commented_text);
			statusString = String.format(string, nt.paramBreadcrumbName);
			break;
		}
		// Type 13 uses the same template and the same breadcrumb argument as type 10.
		case 13: {
			String string = ctx.getResources().getString(R.string.notification_postcards_uploaded_text);
			statusString = String.format(string, nt.paramBreadcrumbName);
			break;
		}
		}
			
		// Still null when the type matched no case.
		return statusString;
	} 

	/**
	 * Title counterpart of generateStatusString: same type numbers, but each resource is returned
	 * as is with nothing filled in.
	 */
	public static String getNotificationString(Context ctx, int type) {
		String statusString = null;
		switch(type) {
		case 1: {
			statusString = ctx.getResources().getString(R.string.notification_status_changed);
			break;
		}
		case 2: {
			statusString = ctx.getResources().getString(R.string.notification_position_changed);
			break;				
		}
		case 3: {
			statusString = ctx.getResources().getString(R.string.notification_friend_request);
			break;				
		}
		case 4: {
			statusString = ctx.getResources().getString(R.string.notification_friend_approved);
			break;
		}
		case 5: {
			statusString = ctx.getResources().getString(R.string.notification_route_created);
			break;
		}
		case 6: {
			statusString = ctx.getResources().getString(R.string.notification_route_updated);
			break;
		}
		case 7: {
			statusString = ctx.getResources().getString(R.string.notification_route_photo_commented);
			break;
		}
		case 8: {
			statusString = ctx.getResources().getString(R.string.notification_route_photos_updated);
			break;
		}
		case 9: {
			statusString = ctx.getResources().getString(R.string.notification_map_item_approved);
			break;
		}
		case 10: {
			statusString = ctx.getResources().getString(R.string.notification_postcards_uploaded);
			break;
		}
		case 11: {
			statusString = ctx.getResources().getString(R.string.notification_postcards_commented);
			break;
		} 
		case 13: {
			// Type 13 returns the same title as type 10.
			statusString = ctx.getResources().getString(R.string.notification_postcards_uploaded);
			break;
		}
		}
			
		// Null for any type not listed above.
		return statusString;
	}
}
