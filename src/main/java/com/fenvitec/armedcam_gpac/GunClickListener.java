/*
 * Handles a tap on a gun row by flipping that gun's registration in the provider and in its row.
 */
package com.fenvitec.armedcam_gpac;

import android.view.View;
import android.widget.AdapterView;

import java.util.TreeMap;

/**
 * # Class GunClickListener
 * 
 * On Gun item clicked, update it registration status
 */
class GunClickListener implements AdapterView.OnItemClickListener{
	final GunsRegistrator registrator;

	GunClickListener(GunsRegistrator registrator){
		this.registrator = registrator;
	}
	
	public void onItemClick(android.widget.AdapterView<?> parent,
			View view, int position, long id) {
		// Row position indexes gunRows, and the row's "name" holds the gun's real_name, which
		// findGun matches to recover the GunEntry.
		GunEntry gunEntry = registrator.findGun((String)((TreeMap)registrator.gunRows.get(position)).get("name"));
		// Passing the negated connected flag makes each tap alternate between insert and delete.
		registrator.updateGunRegistration(gunEntry, !gunEntry.connected);
	}
}
