/*
 * Lets the user choose a placemark field (title or body) and enter filter words, then hands them
 * back to the calling activity as a result. The caller's current filter arrives through the Words
 * and Field extras and fills the spinner and text box. The spinner listener keeps mFilterField in
 * step with the selection. The filter button returns RESULT_OK with both values, and clear returns
 * RESULT_CANCELED. Pressing back does not leave directly; it opens a dialog whose two buttons end
 * in the same two outcomes.
 */
package com.appspot.dranoto.GPSMap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Fill a Placemark Filter Type and Words
 */

public class PlacemarksFilter extends Activity 
{
    /**
     * Extra keys used both for the incoming filter and for the result intent.
     */
    public static final String FILTER_WORDS = "Words";
    public static final String FILTER_FIELD = "Field";
    /**
     * Holds "title", "body" or, after clearing, an empty string.
     */
    private String mFilterField = "";
    private String mFilterWords = "";
    private Spinner spinnerFilterField;
    private EditText mTextFilter;

    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.placemarks_filter);
        
        try
        {
        	// Both extras must be present; otherwise the fields stay empty and the spinner starts
        	// at title.
        	if (getIntent().hasExtra(FILTER_WORDS) && getIntent().hasExtra(FILTER_FIELD))
        	{
        		Bundle extras = getIntent().getExtras();
        		if (extras != null)
        		{
        			mFilterWords = extras.getString(FILTER_WORDS);
        			mFilterField = extras.getString(FILTER_FIELD);
        		}
        	}
        } catch (Exception e)
        {
        	e.printStackTrace();
        }
        
        spinnerFilterField = (Spinner) this.findViewById(R.id.filter_field);
        ArrayAdapter<CharSequence> adapterFilterField = ArrayAdapter.createFromResource(this, R.array.filter_fields, android.R.layout.simple_spinner_item);
        adapterFilterField.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerFilterField.setAdapter(adapterFilterField);
        // Maps the stored field name to a spinner position, so reopening shows the previous
        // choice.
        spinnerFilterField.setSelection(getFilterField(mFilterField));
        spinnerFilterField.setOnItemSelectedListener(new MyOnFieldItemSelectedListener()); 
        
        mTextFilter = (EditText) this.findViewById(R.id.filter_words);
        mTextFilter.setText(mFilterWords);
        
        Button filterButton = (Button) this.findViewById(R.id.filter_button);
        filterButton.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View view) 
			{
				filterPlacemarks();
			}			
	    });
        
        Button clearFilterButton = (Button) this.findViewById(R.id.filter_clear_button);
        clearFilterButton.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View view) 
			{
				clearFilterPlacemarks();
			}			
	    });
    }
    
    
    
    private int getFilterField(String filterField)
    {
    	// "title" maps to position 0, "body" to 1, and any other value, including an empty string,
    	// falls back to 0.
    	if (filterField.equals("title")) return 0;
    	else if (filterField.equals("body")) return 1;
    	else return 0;
    }
    
    private void setFilterField(Integer id)
    {
    	// Positions other than 0 and 1 leave mFilterField unchanged.
    	switch (id)
    	{
    	     case 0: mFilterField = "title";
    	     	break;
    	     case 1: mFilterField = "body";
    	     	break;
    	}	
    }
    
	
	public class MyOnFieldItemSelectedListener implements AdapterView.OnItemSelectedListener 
	{

	    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
	    {
	    	// Uses the spinner position, so the order of the filter_fields array must match
	    	// setFilterField's cases.
	    	setFilterField(pos);
	    }

	    public void onNothingSelected(AdapterView parent) 
	    {

	    }
	}
    
    
	
	/**
	 * Return the filter words and field
	 */
	
    private void filterPlacemarks()
    {
 		// The words are read only at submit time; typing does not update the field.
 		mFilterWords = mTextFilter.getText().toString();
   	 		
   		Intent filterResults = new Intent();
   		filterResults.putExtra(FILTER_WORDS, mFilterWords);
   		filterResults.putExtra(FILTER_FIELD, mFilterField);
		// RESULT_OK tells the caller to apply the words and field in the returned extras.
		setResult(RESULT_OK, filterResults);
        	
        // Close the activity
        finish();
    }
	
	
    private void clearFilterPlacemarks()
    {	 	
   		Intent filterResults = new Intent();
   		mFilterWords = "";
   		mFilterField = "";
   		filterResults.putExtra(FILTER_WORDS, mFilterWords);
   		filterResults.putExtra(FILTER_FIELD, mFilterField);
		// The caller receives RESULT_CANCELED with no data, which it treats as clearing the
		// filter.
		setResult(RESULT_CANCELED);
        	
        // Close the activity
        finish();
    }
    
    
    private void dialogFilterPlacemarks() 
    {
    	String dMessage;
    	
    	// Both buttons close the activity: one returns the current filter, the other clears it.
    	AlertDialog alertDialog=new AlertDialog.Builder(this).create(); 
   
    	alertDialog.setTitle(this.getResources().getString(R.string.filter_placemarks));
   
    	dMessage = this.getResources().getString(R.string.filter_confirm);

    	alertDialog.setMessage(dMessage);
    	
    	// Filter
    	alertDialog.setButton(this.getResources().getString(R.string.filter), new DialogInterface.OnClickListener() 
    	{
    		@Override
		    public void onClick(DialogInterface dialog, int which) 
		    {
    			filterPlacemarks();
    			
		    }
		});
	    
	    
		// Clear
	    alertDialog.setButton2(this.getResources().getString(R.string.filter_clear), new DialogInterface.OnClickListener() 
	    {
	    	@Override
		    public void onClick(DialogInterface dialog, int which) 
		    {
    			clearFilterPlacemarks();
		    }
		}); 
    	
        alertDialog.show();
    }
    
    
	@Override 
	 public boolean onKeyDown(int keyCode, KeyEvent event) 
    { 
        boolean result;

        // Back is intercepted so the user must choose between filtering and clearing; returning
        // true stops the default finish.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
        	dialogFilterPlacemarks();
            result = true;
        } else
        {
	        result = super.onKeyDown(keyCode, event); 
	    }
        return result;
    }   
    
    
}
