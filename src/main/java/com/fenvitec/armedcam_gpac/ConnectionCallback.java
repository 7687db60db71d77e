/*
 * Message callback for the registrator's handler. On message 0, which GunsRegistrator sends after
 * every gpac load, it builds and starts the guns CursorLoader under id 1 when the package is
 * connected, or else sends message 100 through the same handler.
 */
package com.fenvitec.armedcam_gpac;

import android.content.CursorLoader;
import android.os.Handler;
import android.os.Message;

/**
 * # Class ConnectionCallback
 * Message Callback that starts loading registered guns once connected
 */
class ConnectionCallback implements Handler.Callback{
	final GunsRegistrator registrator;

	ConnectionCallback(GunsRegistrator registrator){
		this.registrator = registrator;
	}

	public boolean handleMessage(Message msg) {
		switch(msg.what){
		case 0:
			if(registrator.connected){
				// A new loader is created on each connected message, with registrator as the
				// listener for id 1.
				registrator.gunsLoader = new CursorLoader(registrator.getApplicationContext(), GunsRegistrator.GUNS_URI, GunsRegistrator.GUN_COLUMNS, null, null, null);
				registrator.gunsLoader.registerListener(1, registrator);
				registrator.gunsLoader.startLoading();
			}else{
				registrator.handler.sendEmptyMessageDelayed(100, 0);
			}
			break;
		}
		return true;
	}

}
