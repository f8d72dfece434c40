/*
 * Lists users, each with a follow or unfollow toggle, a name and an avatar, checked against a list
 * of followed user ids that the caller supplies and this adapter changes. Each click calls the
 * client's follow or unfollow, updates that shared id list and the logged user's followsCount, and
 * flips the two buttons at once without waiting on the call. Tapping the avatar block opens that
 * user's photo list and finishes the hosting activity. The client and the logged user are looked
 * up once, in the constructor.
 */
package com.fentarel.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fentarel.android.FollowActivity;
import com.fentarel.android.FollowersActivity;
import com.fentarel.android.PhotoListUserActivity;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.model.User;
import com.fentarel.android.net.FentarelClient;
import com.fentarel.guide.tonga.R;

import java.util.ArrayList;

public class FollowAdapter extends ArrayAdapter<User> {

    private final LayoutInflater _inflater;
    FentarelClient client;
    /**
     * This is the same list object the caller passed in, not a copy; the click handlers add and
     * remove ids, so the caller sees each change.
     */
    private final ArrayList<Long> myfollowUserIds;
    User loggedUser;
    Context aContext;
    public FollowAdapter(Context context, ArrayList<User> users, ArrayList<Long> myfollowusersids) {
        super(context, R.layout.followrow, users);

        _inflater = LayoutInflater.from(context);
        ServiceLocator locator = ServiceLocator.getInstance();
        client = locator.getService(FentarelClient.class);
        myfollowUserIds = myfollowusersids;
        // Cached once, and the followsCount edits below change this object.
        loggedUser = client.getLoggedUser();
        aContext = context;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = _inflater.inflate(R.layout.followrow, null);
            holder = new ViewHolder();
            holder.userimage = (ImageView) convertView.findViewById(R.id.userimage);
            holder.imageblock = (RelativeLayout) convertView.findViewById(R.id.imageblock);
            holder.fullname = (TextView) convertView.findViewById(R.id.fullname);
            holder.follow = (RelativeLayout) convertView.findViewById(R.id.follow);
            holder.notfollow = (RelativeLayout) convertView.findViewById(R.id.notfollow);
            holder.userprogress = (ProgressBar) convertView.findViewById(R.id.userprogress);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final User user = getItem(i);
        // Exactly one of the two buttons is visible: follow when the user's id is in the list,
        // notfollow otherwise.
        if (myfollowUserIds.contains(user.userId)) {
            holder.notfollow.setVisibility(View.INVISIBLE);
            holder.follow.setVisibility(View.VISIBLE);
        } else {
            holder.notfollow.setVisibility(View.VISIBLE);
            holder.follow.setVisibility(View.INVISIBLE);
        }
        // A final copy lets the anonymous listeners reach the holder.
        final ViewHolder holder1 = holder;
        // The listeners are replaced on every bind, so a recycled row acts on the user it now
        // shows.
        holder.notfollow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                client.follow(user);
                myfollowUserIds.add(user.userId);
                loggedUser.followsCount = loggedUser.followsCount + 1;
                holder1.notfollow.setVisibility(View.INVISIBLE);
                holder1.follow.setVisibility(View.VISIBLE);
            }
        });
        holder.follow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                client.unfollow(user);
                myfollowUserIds.remove(user.userId);
                loggedUser.followsCount = loggedUser.followsCount - 1;
                holder1.notfollow.setVisibility(View.VISIBLE);
                holder1.follow.setVisibility(View.INVISIBLE);
            }
        });

        holder.imageblock.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent anIntent = new Intent();
                anIntent.setClass(getContext(), PhotoListUserActivity.class);
                anIntent.putExtra("userid", user.userId);
                getContext().startActivity(anIntent);
                // The hosting context is tried as each of the two activity types. The failing cast
                // throws and is swallowed, so only the matching activity is finished.
                try{
                ((FollowActivity)aContext).finish();
                }
                catch(Exception e)
                {

                }
                try{
                ((FollowersActivity)aContext).finish();
                }
                catch (Exception e)
                {

                }
            }
        });
        
        holder.fullname.setText(user.getFullName());
        // The tag carries this row's user image id and is set before the image load starts with
        // the view and its progress bar.
        holder.userimage.setTag(user.imageId);
        user.getImageBitmap(holder.userimage, holder.userprogress, false);
        

        return convertView;
    }

    static class ViewHolder {
        TextView fullname;
        ImageView userimage;
        RelativeLayout follow;
        RelativeLayout notfollow;
        RelativeLayout imageblock;
        ProgressBar userprogress;

    }
}
