package com.fentarel.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.ListView;

import com.fentarel.android.adapters.FollowAdapter;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.model.User;
import com.fentarel.android.net.FentarelClient;
import com.fentarel.android.orm.DatabaseDispatcher;
import com.fentarel.guide.tonga.R;

import java.util.ArrayList;

/**
 * Lists the followers of the user in the "userId" extra, and marks those the logged-in user
 * follows.
 */
public class FollowersActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle extras = getIntent().getExtras();
        // getExtras must not be null here. getLong gives 0 when the key is absent.
        long userId = extras.getLong("userId");
        
        // set our view and ensure we can do custom title bars
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.followlistactivity);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.customtitlebar);
        
        ServiceLocator locator = ServiceLocator.getInstance();
        DatabaseDispatcher service = locator.getService(DatabaseDispatcher.class);
        FentarelClient client = locator.getService(FentarelClient.class);
        
        //getting all the users following this user from fentarel service with a maximum of 100
        ArrayList<User> usersFollowers = client.getFollowers(userId, 0, 100);
        //getting all the users that the logged in user follows with a maximum of 100
        ArrayList<User> myusers = client.getFollows(client.getLoggedUser().userId, 0, 100);
        
        //making a list of userIds in the mylist 
        ArrayList<Long> myFollowUserIds = new ArrayList<Long>();
        // The adapter gets these ids to mark which followers the logged-in user already follows.
        for (User eachUser : myusers) {
            myFollowUserIds.add(eachUser.userId);
        }
        
        //shows the followActivity adapter with data
        FollowAdapter adapter = new FollowAdapter(this, usersFollowers, myFollowUserIds);
        ListView listview = (ListView) findViewById(R.id.followlist);
        listview.setAdapter(adapter);
        
        
    }

    
}
