/*
 * Android service that owns the web server thread and shows a notification for as long as the
 * service exists. onCreate posts the notification, onStart starts a WebServer on port 8000 unless
 * one is still alive, and onDestroy cancels the notification and interrupts the server. Clients
 * that bind get a LocalBinder, which hands back this service instance.
 */
package com.appspot.dranoto.kmlserver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.appspot.dranoto.GPSMap.MainMap;
import com.appspot.dranoto.GPSMap.R;

public class WebService extends Service {
	
	// This is the object that receives interactions from clients.
	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		public WebService getService() {
			return WebService.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	private WebServer serveWWW;
    /**
     * Static, so the manager fetched in onCreate is still reachable in onDestroy. NOTIFICATION is
     * the id shared by notify and cancel, which lets cancel remove the posted notification.
     */
    private static NotificationManager mNM;
    private static final int NOTIFICATION = 1;
    
    @Override
    public void onCreate() {
        super.onCreate();
		mNM = (NotificationManager) getSystemService(this.NOTIFICATION_SERVICE);
        mNM.notify(NOTIFICATION, createNotification());        
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // a further start keeps the running server, so that destroying the service ends it
        if (serveWWW != null && serveWWW.isAlive()) return;
		try
		{
	        // Passing the service as the Context means the server reads files from this app's
	        // private storage.
	        serveWWW = new WebServer(8000, this);
	        serveWWW.start(); 
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    }

	
	protected Notification createNotification() {
        // Title and icon depend on MainMap.PRO, and tapping the notification opens
        // HttpserverActivity.
        final String CONTENT_TITLE = getString(MainMap.PRO ? R.string.app_name_pro : R.string.app_name);
        final String CONTENT_TEXT = getString(R.string.loading);

        int icon = MainMap.PRO ? R.drawable.app_icon_pro : R.drawable.app_icon_ad;
        long when = System.currentTimeMillis();
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, HttpserverActivity.class), 0);

        return new NotificationCompat.Builder(this)
                .setContentTitle(CONTENT_TITLE)
                .setContentText(CONTENT_TEXT)
                .setSmallIcon(icon)
                .setTicker(CONTENT_TITLE + " " + CONTENT_TEXT)
                .setWhen(when)
                .setContentIntent(contentIntent)
                .build();
    }
	
	@Override
    public void onDestroy() {
    	// Errors here are printed and do not stop super.onDestroy from running; one example is
    	// calling interrupt when no server was ever created.
    	try
    	{
    		mNM.cancel(NOTIFICATION);
    		serveWWW.interrupt();
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
        super.onDestroy();
    }
}
