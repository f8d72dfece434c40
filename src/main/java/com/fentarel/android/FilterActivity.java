/*
 * Lets the user pick a category, language and country from spinners, type tags and a city, and set
 * a minimum star rating, then returns these as a SearchCriteria in the result Intent. On each
 * resume, once a logged-in client is confirmed, refreshData shows a progress dialog and loads the
 * three lists on a background thread. Countries and languages come from the database and
 * categories come from the client, each list headed by an "Any" entry with id -1. The thread then
 * posts an empty message to _loadingHandler, which runs on the main thread, binds the lists to the
 * spinners through setAdapters and dismisses the dialog. The done button builds the criteria from
 * whatever the spinners currently hold.
 */
package com.fentarel.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;

import com.fentarel.android.core.SearchCriteria;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.model.Category;
import com.fentarel.android.model.Country;
import com.fentarel.android.model.Language;
import com.fentarel.android.net.FentarelClient;
import com.fentarel.android.orm.DatabaseDispatcher;
import com.fentarel.guide.tonga.R;

import java.util.ArrayList;

/**
 * Search filter activity.
 */
public class FilterActivity extends Activity {

    
    /**
     * Extra key under which doSearch stores the SearchCriteria in the result Intent; the caller
     * must read the result with this same key.
     */
    public static final String RESULT_KEY = "filter result";
    /**
     * Written by the loading thread in refreshData and read by setAdapters; each list starts with
     * an "Any" entry with id -1, so choosing it puts -1 into the matching criteria id.
     */
    protected ArrayList<Category> _categories;
    protected ArrayList<Language> _languages;
    protected ArrayList<Country> _countries;
    /** progress dialog */
    private ProgressDialog _progressDialog;

    /**
     * Built during construction on the main thread, so handleMessage also runs there; this is how
     * the background thread in refreshData hands spinner and dialog work back to the UI thread.
     * The message content is ignored, and any message triggers the binding.
     */
    private Handler _loadingHandler  =   new Handler(){

        @Override
        public void handleMessage(Message msg) {
            setAdapters();

            // A failed dismiss is only logged, so the spinners stay bound even if the dialog can
            // no longer be removed.
            try {
                // dismiss dialog
                _progressDialog.dismiss();
            }
            catch (Throwable t) {
                Log.d("Fentarel", "Dismiss dialog failed", t);
            }

            super.handleMessage(msg);
            // Free-memory logging, here and elsewhere in this class, runs only when
            // Config.DEBUG_MODE is set.
            if(Config.DEBUG_MODE)Log.e("Fentarel", "after refreshData free memory - " + String.valueOf(Runtime.getRuntime().freeMemory())+" "+getClass().toString());
        }
    };
    
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(Config.DEBUG_MODE)Log.e("Fentarel", "onCreate free memory - " + String.valueOf(Runtime.getRuntime().freeMemory())+" "+getClass().toString());
        // continue the rest of the creation phase
        super.onCreate(savedInstanceState);
        
        // If inflating the layout throws, the activity is asked to finish and a garbage collection
        // is requested.
        try{
            setContentView(R.layout.filter_activity);
            }
        catch (Exception re) {
            finish();
            System.gc();
            
        }
        // setup done button click handler
        this.findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                doSearch();
            }

        });

        // setup cancel button
        this.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Finishing without setResult gives the caller RESULT_CANCELED and no criteria
                // extra.
                finish();
            }

        });
    }
        

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        // continue with the rest of the resume phase
        super.onResume();
        
        // ensure we have a valid fentarel client
        FentarelClient client = ServiceLocator.getInstance().getService(FentarelClient.class);
        // The check runs on every resume, not only at creation, so a screen brought back after the
        // session ends closes instead of loading data.
        if (client == null || !client.hasLoggedIn()) {

            // no fentarel client, then we have an error
            finish();
            return;
        }
        else{
            //load countries, languages and categories into adapters
            refreshData();
        }
        
    }

    
    

    /**
     * Shows a modal progress dialog, then fills _countries, _languages and _categories on a new
     * thread and leaves the spinner binding to _loadingHandler.
     */
    private void refreshData(){        
        if(Config.DEBUG_MODE)Log.e("Fentarel", "before refreshData free memory - " + String.valueOf(Runtime.getRuntime().freeMemory())+" "+getClass().toString());
                
        // a load still running (its dialog shows until it ends) fills the spinners on its own
        if (_progressDialog != null && _progressDialog.isShowing())
            return;

        // update ui
        _progressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.loading), true);
        _progressDialog.show();
        
        
        
        // All three loads run here, off the main thread, including the category request to the
        // client.
        Thread loadingThread = new Thread(new Runnable() {
            
            @Override
            public void run() {
                // get the database and fentarel services
                ServiceLocator locator = ServiceLocator.getInstance();
                DatabaseDispatcher dbDispatcher = locator.getService(DatabaseDispatcher.class);
                FentarelClient client = locator.getService(FentarelClient.class);
                
                //COUNTRIES
                
                //load countries from database
                _countries = new ArrayList<Country>();
                // Sentinel at index 0, so the spinner starts on "no restriction"; doSearch copies
                // its id of -1 into the criteria.
                _countries.add(new Country(-1, "Any"));
                ArrayList<Country> newCountries = dbDispatcher.getEntities(Country.class);  
                _countries.addAll(newCountries);
                
                
                // LANGUAGES
                
                //load languages from database
                _languages = new ArrayList<Language>();
                _languages.add(new Language(-1, "Any"));
                _languages.addAll(dbDispatcher.getEntities(Language.class));
                

                //CATEGORIES
                
                //request for latest categories
                _categories = new ArrayList<Category>();
                _categories.add(new Category(-1,"Any",FilterActivity.this));            
                // Categories come from the client rather than the database, unlike the two lists
                // above.
                _categories.addAll(client.getCategories());
                
                // Posted only after all three fields hold their new lists, so setAdapters sees the
                // full result of this run.
                _loadingHandler.sendEmptyMessage(0);
                
            }
        });
        loadingThread.start();  
    }
    
    
    
    /**
     * Build the search criteria and return it as the result.
     */
    private void doSearch() {
        if(Config.DEBUG_MODE)Log.e("Fentarel", "before doSearch free memory - " + String.valueOf(Runtime.getRuntime().freeMemory())+" "+getClass().toString());
        // These stay null when a spinner has no selection, for example before loading finishes;
        // the matching criteria field is then left as SearchCriteria sets it.
        Category category = null;
        Language language = null;
        Country country = null;

        // get the input views
        Spinner catSpinner = ((Spinner) findViewById(R.id.categorySpinner));
        Spinner langSpinner = ((Spinner) findViewById(R.id.languageSpinner));
        Spinner couSpinner = ((Spinner) findViewById(R.id.countrySpinner));
        
        EditText tags = ((EditText) findViewById(R.id.tagsEdit));
        EditText city = ((EditText) findViewById(R.id.cityEdit));
        RatingBar rate = ((RatingBar) findViewById(R.id.RatingBar));

        // setup search criteria
        SearchCriteria criteria = new SearchCriteria();

        // Example: with "Any" selected, the category id becomes -1; with a real category, its
        // categoryId is copied.
        if(catSpinner.getSelectedItem()!=null){
            category = ((Category) catSpinner.getSelectedItem());
            criteria.CategoryId = category.categoryId;
        }
        
        if(langSpinner.getSelectedItem()!=null){
            language = ((Language) langSpinner.getSelectedItem());
            criteria.LanguageId = language.languageId;
        }        
        
        if(couSpinner.getSelectedItem()!=null){
            country = ((Country) couSpinner.getSelectedItem());
            criteria.CountryId = country.countryId;  
        }    
        
        // Text is taken exactly as typed, so an empty field gives an empty string rather than
        // null.
        criteria.Tags = tags.getText().toString();
        criteria.City = city.getText().toString();
        
        // The cast truncates, so a rating of 3.5 stars becomes a minimum of 3.
        criteria.MinStarsRating = (int)rate.getRating();

        // setup result criteria
        Intent i = new Intent();
        // SearchCriteria travels as an Intent extra, so it must be a type that putExtra accepts.
        i.putExtra(FilterActivity.RESULT_KEY, criteria);
        setResult(RESULT_OK, i);

        // exit
        finish();
        if(Config.DEBUG_MODE)Log.e("Fentarel", "after doSearch free memory - " + String.valueOf(Runtime.getRuntime().freeMemory())+" "+getClass().toString());
    }

    /**
     * setup the country, language and category spinner adapters
     */
    protected void setAdapters() {
        if(Config.DEBUG_MODE)Log.e("Fentarel", "before setAdapters free memory - " + String.valueOf(Runtime.getRuntime().freeMemory())+" "+getClass().toString());
        
        //setup countries
        
        // get potential spinner
        Spinner spinner = (Spinner) findViewById(R.id.countrySpinner);
        // ArrayAdapter shows each element by its toString, both in the closed spinner and in the
        // drop-down.
        ArrayAdapter<Country> adapter = new ArrayAdapter<Country>(this,
                android.R.layout.simple_spinner_item, _countries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        
        
                
        //setup languages
        
        // get potential spinner
        spinner = (Spinner) findViewById(R.id.languageSpinner);
        ArrayAdapter<Language> languageAdapter = new ArrayAdapter<Language>(this,
                android.R.layout.simple_spinner_item, _languages);
        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(languageAdapter);
        
        
        //setup categories
        spinner = (Spinner) findViewById(R.id.categorySpinner);
        ArrayAdapter<Category> categoryAdapter = new ArrayAdapter<Category>(this,
                android.R.layout.simple_spinner_item, _categories);
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(categoryAdapter);
        
        if(Config.DEBUG_MODE)Log.e("Fentarel", "after setAdapters free memory - " + String.valueOf(Runtime.getRuntime().freeMemory())+" "+getClass().toString());
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A garbage collection is requested after the activity is torn down.
        System.gc();
    }
  
}
