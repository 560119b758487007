/*
 * Runs an import off the main thread when started with an intent whose "serviceCommand" extra is
 * 1. onCreate builds the single engine the service keeps, and onStartCommand hands each matching
 * command to a new thread that calls startImport on it. Binding is refused by returning null.
 */
package com.gardaza.importer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ImportService extends Service {

	public static final String ACTION_REPORT_ERROR 		= "com.gardaza.importer.ImportService.ACTION_REPORT_ERROR";
	public static final String ACTION_REPORT_PROGRESS 	= "com.gardaza.importer.ImportService.ACTION_REPORT_PROGRESS";

	ImportEngine mEngine;

	
	 @Override  
	 public int onStartCommand(Intent intent, int flags, int startId) {
		    // The superclass's restart mode is returned unchanged.
		    int result = super.onStartCommand(intent, flags, startId);
	        if(intent != null) {
	         	// command 1 starts the import on a background thread
	         	if(intent.getIntExtra("serviceCommand", 0) == 1) {
	         		new Thread() {
	         			public void run() {
	         				mEngine.startImport();
	         			}
	         		}.start();
	         	}
	        }
		    return result;
	 }
	
	@Override
	public void onCreate() {
		mEngine = new ImportEngine(this);
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	
}
