/*
 * Launcher activity with no screen of its own: it asks the system to start WebService, then
 * finishes at once, leaving the service to run the server.
 */
package com.appspot.dranoto.kmlserver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class KMLServer extends Activity {
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		startWebServer();
		finish();
    }
    
    private void startWebServer()
    {
    	try
    	{
    		startService(new Intent(this, WebService.class));
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
}
