/*
 * Lets the user pick a climber from the locally stored contacts, filtered as they type, and
 * returns the chosen climber's id to the calling activity. Each text change stores the query in
 * searchText and calls refreshList, which reruns searchContacts against the content provider and
 * refills the adapter. The list always ends with a placeholder entry drawn as an online search
 * button. Tapping it with a non-empty query runs ContactSearcher on a background thread while a
 * progress dialog shows. The receiver registered in onResume and removed in onPause reloads the
 * list when a GET_SEARCH_CLIMBERS broadcast arrives and may close the dialog.
 */
package com.melnetia.melnetia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class ACContactSearch extends AppCompatActivity {
    private Context context;
    /**
     * Holds ClimberInfo entries in display order, with the button placeholder last; getView and
     * the click handler treat its last index as the button, so it must stay in step with the
     * adapter's contents.
     */
    private ArrayList contacts = new ArrayList();
    private ACListView listView;
    private ContactAdapter adapter;
    /**
     * The current query starts empty, so the first lookup uses the pattern '%%', which matches any
     * non-null value and leaves the opening list unfiltered.
     */
    private String searchText = "";
    private ContactSearchReceiver receiver;
    /**
     * Created and shown by the click handler, dismissed by ContactSearchReceiver.
     */
    private AlertDialog progressDialog;


    /**
     * Queries for rows whose id, nick or name contains the text, sorted by nick, and builds the
     * display list. The user's own entry, whose id equals RouteUtils.sessionToken, is dropped.
     * Climbers with a nick come first in nick order, nickless ones follow, and a blank ClimberInfo
     * closes the list. For example, three matches where one is the user and one lacks a nick give
     * [nicked, nickless, placeholder].
     */
    private ArrayList searchContacts(String searchText) {
        ArrayList contacts = new ArrayList();
        // Quotes are doubled so the text stays inside the SQL string literal.
        searchText = "%" + searchText.replace("'", "''") + "%";
        ArrayList contactsWithoutNick = new ArrayList();
        String selection = "climberid LIKE '" + searchText + "'" + " OR " +
                "climbernick LIKE '" + searchText + "'" + " OR " +
                "climbername LIKE '" + searchText + "'";
        Cursor cursor = getContentResolver().query(ACContentProvider.CLIMBERS_URI, null, selection,
                null, "climbernick");
        // The nothing-found label follows the raw row count, taken before the user's own row is
        // skipped.
        if (cursor.getCount() == 0)
            findViewById(R.id.nothing_found).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.nothing_found).setVisibility(View.INVISIBLE);
        while (cursor.moveToNext()) {
            ClimberInfo contact = new ClimberInfo(cursor);
            if (contact.climberId.equals(RouteUtils.sessionToken))
                continue;
            if (!contact.nick.isEmpty())
                contacts.add(contact);
            else
                contactsWithoutNick.add(contact);
        }
        cursor.close();
        contacts.addAll(contactsWithoutNick);
        // The last entry stands for the online search button.
        contacts.add(new ClimberInfo());
        return contacts;
    }


    private class ContactAdapter extends ArrayAdapter {
        public ContactAdapter(Context context, ArrayList list) {
            super(context, 0, list);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ClimberInfo contact = (ClimberInfo) getItem(position);
            context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
            View rowView;
            // Every position but the last is a contact row. The size check uses the activity's
            // contacts field, which refreshList fills with the same entries it adds to the
            // adapter; the delete control from the shared row layout is hidden.
            if (position < contacts.size() - 1) {
                rowView = LayoutInflater.from(getContext()).inflate(R.layout.contact_list_layout, parent, false);
                rowView.findViewById(R.id.contact_delete).setVisibility(View.GONE);
                ((ImageView) rowView.findViewById(R.id.contact_avatar))
                        .setImageDrawable(
                                contact.getAvatarDrawable(context, R.color.middle_black_color));
                // The label falls back from nick to name to the raw climber id whenever the
                // earlier one is empty.
                String climberNameToShow = contact.nick;
                if (climberNameToShow.isEmpty())
                    climberNameToShow = contact.name;
                if (climberNameToShow.isEmpty())
                    climberNameToShow = contact.climberId;
                ((TextView) rowView.findViewById(R.id.contact_name)).setText(climberNameToShow);
            }
            else
                rowView = LayoutInflater.from(getContext()).inflate(R.layout.search_contact_button, parent, false);
            return rowView;
        }
    }


    /**
     * Replaces the adapter's entries with a fresh searchContacts result. clear runs first so the
     * old rows and the old placeholder don't remain, and contacts is reassigned so the position
     * checks in getView and the click handler see the new size.
     */
    private void refreshList() {
        adapter.clear();
        contacts = searchContacts(searchText);
        adapter.addAll(contacts);
        adapter.notifyDataSetChanged();
        listView.invalidateViews();
        listView.refreshDrawableState();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_search);
        this.context = this;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Display the hints.
        Intent intent = getIntent();
        boolean requestMember = intent.getBooleanExtra("REQUESTMEMBER", false);
        if (requestMember)
            Toast.makeText(context,
                    getResources().getString(R.string.select_member),
                    Toast.LENGTH_LONG).show();
        boolean forShareRequest = intent.getBooleanExtra("CONTACTFORSHARE", false);
        if (forShareRequest)
            Toast.makeText(context,
                    getResources().getString(R.string.select_contact_for_share),
                    Toast.LENGTH_LONG).show();

        // Prepare the adapter and the list for the contacts.
        listView = findViewById(R.id.contact_list);
        contacts = searchContacts(searchText);
        adapter = new ContactAdapter(context, contacts);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A contact tap returns its id under the climberid extra with RESULT_OK and closes
                // the activity; the last position is the online search button.
                if (position < contacts.size() - 1) {
                    Intent intent = new Intent();
                    intent.putExtra("climberid", ((ClimberInfo) contacts.get(position)).climberId);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                else {
                    // With an empty query, tapping the button does nothing.
                    if (searchText != null && !searchText.isEmpty()) {
                        findViewById(R.id.nothing_found).setVisibility(View.INVISIBLE);
                        progressDialog = new ProgressDialog(context, R.style.transparentDialog);
                        progressDialog.show();
                        // The network lookup runs off the main thread; the dialog is closed by
                        // ContactSearchReceiver, not here.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                NetworkChecker networkChecker = new NetworkChecker(context);
                                if (networkChecker.isConnected()) {
                                    ContactSearcher contactSearcher = new ContactSearcher(context, RouteUtils.baseUrl, 0);
                                    contactSearcher.searchContacts(searchText);
                                }
                            }
                        }).start();
                    }
                }
            }
        });

        // Add the text watcher at the end.
        ACEditText editText = findViewById(R.id.search_contact_text);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        
            }
        
        
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
        
            }
        
        
            @Override
            public void afterTextChanged(Editable s) {
                // Every edit reruns the local query synchronously on the main thread.
                searchText = s.toString();
                refreshList();
            }
        });
    }


    /**
     * Reloads the list from the provider on every broadcast. The progress dialog is dismissed only
     * when the DATA extra is 0 or absent, since 0 is the default.
     */
    class ContactSearchReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshList();
            int code = intent.getIntExtra("DATA", 0);
            if (code == 0 && progressDialog != null)
                progressDialog.dismiss();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        super.onPause();
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that isn't
            // registered; it is caught and logged so onPause still completes.
            unregisterReceiver(receiver);
        }
        catch (IllegalArgumentException exception) {
            exception.printStackTrace();
        }
    }


    @Override
    public void onResume() {
        // A new receiver is created on each resume and removed in onPause, so broadcast-driven
        // refreshes happen only while the activity is in the foreground.
        super.onResume();
        IntentFilter intentFilter = new IntentFilter(
                "com.postas.android.melnetia.GET_SEARCH_CLIMBERS");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new ContactSearchReceiver();
        // From Android 13 the export flag is passed explicitly, and this receiver is registered as
        // exported.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED);
        else
            registerReceiver(receiver, intentFilter);
    }
}
