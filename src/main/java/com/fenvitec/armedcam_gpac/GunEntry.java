package com.fenvitec.armedcam_gpac;

import android.content.ContentValues;

/**
 * # Class GunEntry
 * Stores information about gun, defined by its ContentValues and registered status
 */
class GunEntry{
	final GunsRegistrator registrator;
	
	boolean connected = false;
	ContentValues values;

	/**
	 * values is kept as given, so provider inserts send this same ContentValues object.
	 */
	GunEntry(GunsRegistrator registrator, boolean connected, ContentValues values){
		this.registrator = registrator;
		this.connected = connected;
		this.values = values;
	}
}
