package com.fentarel.android;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.fentarel.android.adapters.ContactsSimpleAdapter;
import com.fentarel.android.core.ContactInfo;
import com.fentarel.android.core.ContactResolver;
import com.fentarel.guide.tonga.R;

import java.util.ArrayList;

/**
 * Dialog style activity for picking a contact's email address.
 */
public class ContactsChooserDialog extends Activity {

    /** email address extras key (used to identify email address in {@link Intent} extras) */
    public static final String EXTRAS_EMAIL = "email";

    /** shared contacts instance */
    private ContactsSimpleAdapter _adapter;

    /** start position of context menu */
    private static final int CTXMENU_START = 1000;

    /** selection position */
    private int _selectionPosition = -1;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // continue on with super's onCreate
        super.onCreate(savedInstanceState);

        // If inflating the layout throws, a collection is requested and the dialog is closed.
        try {
            setContentView(R.layout.contacts_chooser_dialog);
        }
        catch (Exception re) {
            System.gc();
            finish();
        }

        // assign handler to list adapter
        final ListView list = (ListView) findViewById(R.id.contactsList);
        // Rows exist only after ReloadTask has set _adapter, so a click always finds it assigned.
        list.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int numOfEmails = _adapter.getItem(position).emails.size();

                // With several addresses, the row is stored so onCreateContextMenu knows which
                // contact to list, and the dialog stays open for the choice.
                if (numOfEmails > 1) {
                    _selectionPosition = position;
                    openContextMenu(list);
                }
                else {
                    Intent intent = getIntent();

                    // With no address the caller gets RESULT_CANCELED. With exactly one, that
                    // address is returned without asking.
                    if (numOfEmails == 0) // no email we just exit
                        setResult(RESULT_CANCELED, intent);
                    else {
                        intent.putExtra(EXTRAS_EMAIL, _adapter.getItem(position).emails.get(0));
                        setResult(RESULT_OK, intent);
                    }

                    finish();
                }
            }
        });

        list.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean done = false;

                _selectionPosition = position;
                ArrayList<String> emails = _adapter.getItem(_selectionPosition).emails;
                int numOfEmails = emails.size();

                // Returning false leaves the long press unconsumed, so the context menu registered
                // on the list opens for rows with several addresses.
                if (numOfEmails > 1)
                    return false; // event not done, letting context capture it

                Intent intent = getIntent();

                if (numOfEmails == 0) {
                    // no email to return
                    setResult(RESULT_CANCELED, intent);
                }
                else {
                    // automatically select the primary (first) email address
                    intent.putExtra(EXTRAS_EMAIL, _adapter.getItem(position).emails.get(0));
                    setResult(RESULT_OK, intent);
                }

                done = true;
                finish();

                return done;
            }
        });

        // register context menu to list
        registerForContextMenu(list);

        // load the contacts in the background
        new ReloadTask().execute();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(R.string.choose_email);
        // _selectionPosition must already be set by the click or long-click listener before the
        // menu is built.
        ContactInfo contact = _adapter.getItem(_selectionPosition);
        ArrayList<String> emails = contact.emails;
        int ne = emails.size();

        // Items are added only for two or more addresses; both listeners close the dialog
        // themselves for fewer.
        if (ne >= 2) {
            for (int i = 0; i < ne; i++) {
                String email = emails.get(i);
                // The item id is the address index plus CTXMENU_START, e.g. the third address
                // (index 2) gets id 1002.
                menu.add(0, i + CTXMENU_START, 0, email);
            }

            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Undoes the CTXMENU_START offset, so id 1002 maps back to index 2 of the selected
        // contact's addresses.
        int item_id = item.getItemId() - CTXMENU_START;
        Intent intent = getIntent();
        intent.putExtra(EXTRAS_EMAIL, _adapter.getItem(_selectionPosition).emails.get(item_id));
        setResult(RESULT_OK, intent);
        finish();

        return super.onContextItemSelected(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        // continue on with super's onDestroy
        super.onDestroy();

        // run GC
        System.gc();
    }

    /** refresh task */
    private class ReloadTask extends AsyncTask<Void, Void, ArrayList<ContactInfo>> {

        /**
         * {@inheritDoc}
         * 
         * load contacts
         */
        @Override
        protected ArrayList<ContactInfo> doInBackground(Void... params) {

            // Config.taskNotRunning stays false while contacts load and is set back to true at the
            // end of onPostExecute.
            Config.taskNotRunning = false;
            ContactResolver rslv = new ContactResolver(getApplicationContext());
            return rslv.getContacts();
        }

        /**
         * {@inheritDoc}
         * 
         * Display progress bar
         */
        protected void onPreExecute() {
            Config.taskNotRunning = false;

            // continue on with super's onPreExecute
            super.onPreExecute();

            // display progress indicator
            setProgressBarIndeterminateVisibility(true);
            findViewById(R.id.loading).setVisibility(View.VISIBLE);
        }

        /**
         * {@inheritDoc}
         * 
         * replace old contacts with newly load contacts
         */
        @Override
        protected void onPostExecute(ArrayList<ContactInfo> result) {

            // continue on with super's onPostExecute
            super.onPostExecute(result);

            // hide progress indicator
            findViewById(R.id.loading).setVisibility(View.GONE);
            setProgressBarIndeterminateVisibility(false);

            // An empty result cancels with a toast. The empty list is still attached to the view
            // below.
            if (result.isEmpty()) {
                Toast.makeText(ContactsChooserDialog.this.getApplicationContext(),
                        R.string.no_contacts, Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED, getIntent());
                finish();
            }

            // get reference to contacts list
            ListView list = (ListView) findViewById(R.id.contactsList);
            // A transparent cache hint and no scrolling cache keep rows from drawing a solid
            // background over the dialog window while scrolling.
            list.setCacheColorHint(android.R.color.transparent);
            list.setScrollingCacheEnabled(false);

            // initialize shared adapter
            _adapter = new ContactsSimpleAdapter(ContactsChooserDialog.this, result);

            // assign adapter to list component
            list.setAdapter(_adapter);
            Config.taskNotRunning = true;
        }
    }
}
