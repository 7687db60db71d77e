/*
 * Handles the negative button of the dialog that GunsRegistrator shows when the main package is
 * missing; the click does nothing.
 */
package com.fenvitec.armedcam_gpac;

import android.content.DialogInterface;

/**
* # Class CancelClickListener
*
* On dialog cancel, do nothing
*/
class CancelClickListener implements DialogInterface.OnClickListener{
	final GunsRegistrator registrator;

	CancelClickListener(GunsRegistrator registrator){
		this.registrator = registrator;
	}
	
	public void onClick(DialogInterface dialog, int which) {
	}
}
