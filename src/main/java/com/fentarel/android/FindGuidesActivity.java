/*
 * Collects a language, a country and keywords, starts GuidesSerchResultActivity with them as
 * extras, then finishes. A second button starts the same activity with only an isSearchNear flag.
 * Each resume first requires a logged-in FentarelClient, then fills the language spinner from the
 * database and the country spinner from the client, both on the main thread. Each spinner list is
 * headed by an "Any" entry with id -1. doSearch also maps a missing selection to -1, so the result
 * activity gets -1 wherever no restriction applies.
 */
package com.fentarel.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.model.Country;
import com.fentarel.android.model.Language;
import com.fentarel.android.net.FentarelClient;
import com.fentarel.android.orm.DatabaseDispatcher;
import com.fentarel.guide.tonga.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Guide finder activity.
 */
public class FindGuidesActivity extends Activity {
    
    /**
     * Lets the framework handle the event first, then asks App to release memory.
     */
    @Override
    public void onLowMemory() {
        if(Config.DEBUG_MODE)Log.e("Fentarel", "onLowMemory free memory - " + String.valueOf(Runtime.getRuntime().freeMemory())+" "+getClass().toString());
        super.onLowMemory();
        App.freeMemory();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // continue the rest of the creation phase
        super.onCreate(savedInstanceState);
        if(Config.DEBUG_MODE)Log.e("Fentarel", "onCreate free memory - " + String.valueOf(Runtime.getRuntime().freeMemory())+" "+getClass().toString());
        try{
            setContentView(R.layout.find_guides_activity);
            }
        catch (Exception re) {
            System.gc();
            finish();
            
        }
        
        
        // setup search button click handler
        this.findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                doSearch();
            }

        });

        // setup cancel button
        this.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                finish();
            }

        });
        
        // setup search near button click handler
        this.findViewById(R.id.searchnearbutton).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                onSearchNearButtonClick();
            }

        });
    }
    
    
    
    
    
    /**
     * Make sure the GuidesSerchResultActivity is started with 
     * isSearchNear set to 1 (one)
     */
    protected void onSearchNearButtonClick(){
        
        
        // The extras carry only the flag, with no language, country or keywords; finishing after
        // the start keeps this screen off the back stack.
        Intent findGuidesResultIntent = new Intent();
        
        findGuidesResultIntent.setClass(this, GuidesSerchResultActivity.class);
        findGuidesResultIntent.putExtra("isSearchNear", 1);
        
        startActivity(findGuidesResultIntent);
        finish();
        
    }
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        // continue with the rest of the resume phase
        super.onResume();
        if(Config.DEBUG_MODE)Log.e("Fentarel", "onResume free memory - " + String.valueOf(Runtime.getRuntime().freeMemory())+" "+getClass().toString());
        // ensure we have a valid fentarel client
        FentarelClient client = ServiceLocator.getInstance().getService(FentarelClient.class);
        // Checked on every resume, so the screen closes as soon as no logged-in client is
        // available.
        if (client == null || !client.hasLoggedIn()) {

            // no fentarel client, then we have an error
            finish();
            return;
        }
        else{
            //--  setup languages --//
            
            DatabaseDispatcher dbDispatcher = ServiceLocator.getInstance().getService(DatabaseDispatcher.class);
            
            ArrayList<Language> allLanguages = new ArrayList<Language> ();
            // Sentinel with id -1 at the head of the list, meaning no language restriction.
            allLanguages.add(new Language(-1, "Any Language"));
            
            //get languages from database
            ArrayList<Language> languages = dbDispatcher.getEntities(Language.class);
            
            allLanguages.addAll(languages);
            
            Spinner languageSpinner = (Spinner) findViewById(R.id.languageSpinner);
            
            ArrayAdapter<Language> arrayAdapter = new ArrayAdapter<Language>(this,
                    android.R.layout.simple_spinner_item, allLanguages);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            languageSpinner.setAdapter(arrayAdapter);
            
            //--  setup countries --//
            
            ArrayList<Country> allCountries = new ArrayList<Country> ();
            allCountries.add(new Country(-1, "Any Country"));
            
            //get countries from database
            ArrayList<Country> countries = dbDispatcher.getEntities(Country.class);
            
            //get countries from the fentarel service
            ArrayList<Country> newCountries = client.getCountriesForGuides();     
            // The spinner list is built from the client's reply; a null reply leaves only "Any
            // Country".
            if (newCountries != null) allCountries.addAll(newCountries);
            // Sorting uses Country's natural order, so "Any Country" lands wherever that order
            // places it and is not necessarily first.
            Collections.sort(allCountries);
            
            Spinner countrySpinner = (Spinner) findViewById(R.id.countrySpinner);
            
            ArrayAdapter<Country> countryAdapter = new ArrayAdapter<Country>(this,
                    android.R.layout.simple_spinner_item, allCountries);
            countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            countrySpinner.setAdapter(countryAdapter);
            
            
            if(Config.DEBUG_MODE)Log.e("Fentarel", "after free memory - " + String.valueOf(Runtime.getRuntime().freeMemory())+" "+getClass().toString());
        }
    }

    /**
     * Perform guide search.
     */
    private void doSearch() {
        if(Config.DEBUG_MODE)Log.e("Fentarel", "before doSearch free memory - " + String.valueOf(Runtime.getRuntime().freeMemory())+" "+getClass().toString());

        // derive the needed items
        
        EditText keywords = ((EditText) findViewById(R.id.keywordsEdit));
        Spinner lang = ((Spinner) findViewById(R.id.languageSpinner));
        // getSelectedItem returns null when the spinner has no items, which the extras below turn
        // into -1.
        Language language = (Language) lang.getSelectedItem();
        Spinner country = ((Spinner) findViewById(R.id.countrySpinner));
        Country ct = (Country) country.getSelectedItem();

        // setup the search results activity
        Intent findGuidesResultIntent = new Intent();
        findGuidesResultIntent.setClass(this, GuidesSerchResultActivity.class);
        // Example: choosing "Any Country" or having no selection both send countryId -1.
        findGuidesResultIntent.putExtra("countryId", (ct==null? -1 : ct.countryId));
        findGuidesResultIntent.putExtra("languageId", (language==null? -1 : language.languageId));
        findGuidesResultIntent.putExtra("keywords", keywords.getText().toString());
        
   
        


        // start the result activity and exit
        startActivity(findGuidesResultIntent);
        if(Config.DEBUG_MODE)Log.e("Fentarel", "after doSearch free memory - " + String.valueOf(Runtime.getRuntime().freeMemory())+" "+getClass().toString());
        // Finishing after the start means Back from the results does not return to this form.
        finish();
    }
    
   
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A garbage collection is requested after the activity is torn down.
        System.gc();
    }
  
}
