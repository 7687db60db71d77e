package com.fenvitec.armedcam_gpac;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * # Class Starter
 * Launcher entry of the pack: opens GunsRegistrator and finishes. ServiceToggleTask disables it
 * while the pack is registered with the main app.
 */
public class Starter extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, GunsRegistrator.class));
		finish();
	}
}
