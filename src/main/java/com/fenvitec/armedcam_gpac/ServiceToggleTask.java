package com.fenvitec.armedcam_gpac;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.view.View;

import java.util.List;
import java.util.TreeMap;

/**
 * #Class ServiceToggleTask
 * 
 * Toggles registration as ArmedCam extension, AsyncTask to not block application
 */
class ServiceToggleTask extends AsyncTask{
	/**
	 * Holds the connection state at the moment of the tap, not the target state: true means
	 * unregister.
	 */
	boolean wasConnected = false;
	final GunsRegistrator registrator;
	
	/**
	 * # Method ServiceToggleTask
	 *      @param wasConnected - current connection state; if true, will unregister from ArmedCam, otherwise register
	 */
	ServiceToggleTask(GunsRegistrator registrator, boolean wasConnected){
		this.registrator = registrator;
		this.wasConnected = wasConnected;
	}

	@Override
	protected Object doInBackground(Object... params) {
		// Registering adds this package's row to the gpac table and disables Starter.
		// Unregistering deletes that row and enables Starter again. DONT_KILL_APP keeps this
		// process running through the change.
		if(!wasConnected){
			//register as armedcam extension
			ContentValues gpacValues = new ContentValues();
			gpacValues.put("name", registrator.getPackageName());
			gpacValues.put("activity", registrator.getClass().getSimpleName());
			registrator.getContentResolver().insert(GunsRegistrator.GPAC_URI, gpacValues);
			PackageManager pm = registrator.getPackageManager();
			pm.setComponentEnabledSetting(new ComponentName(registrator.getApplicationContext(), Starter.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

		}else{
			//unregister as armedcam extension
			registrator.getContentResolver().delete(GunsRegistrator.GPAC_URI, "name=?", new String[]{registrator.getPackageName()});
			PackageManager pm = registrator.getPackageManager();
			pm.setComponentEnabledSetting(new ComponentName(registrator.getApplicationContext(), Starter.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

		}
		// The new state is set without checking the provider results.
		registrator.connected = !wasConnected;
		// Every gun follows the state this task set: all are inserted on connect and all deleted on
		// disconnect, whatever each one was before. !wasConnected is read, not registrator.connected,
		// which the gpac loader resets on the UI thread meanwhile.
		for(final GunEntry g : registrator.guns){
			if(!wasConnected){
				registrator.getContentResolver().insert(GunsRegistrator.GUNS_URI, g.values);
			}else{
				registrator.getContentResolver().delete(GunsRegistrator.GUNS_URI, "name = ? AND package = ?", new String[]{g.values.getAsString("name"), g.values.getAsString("package")});

			}
			// Row maps change on the UI thread, where the list reads them; the adapter is told in
			// onPostExecute, which runs after these.
			registrator.runOnUiThread(new Runnable(){
				public void run(){
					for(TreeMap row : (List<TreeMap>)registrator.gunRows){
						if(row.get("name").equals(g.values.get("real_name"))){
							g.connected = !wasConnected;
							row.put("registered", String.valueOf(registrator.getResources().getIdentifier("connect"+(g.connected ? 1 : 0), "drawable", registrator.getPackageName())));
							break;
						}
					}
				}
			});
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		// After the row changes are applied, the list is enabled only if now connected.
		registrator.adapter.notifyDataSetChanged();
		registrator.gunList.setEnabled(registrator.connected);
		registrator.gunList.setAlpha(registrator.connected ? 1 : .5f);
		registrator.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
		registrator.connectIcon.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The progress bar takes the connect icon's place until onPostExecute swaps them back.
		registrator.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		registrator.connectIcon.setVisibility(View.INVISIBLE);
	}
}
