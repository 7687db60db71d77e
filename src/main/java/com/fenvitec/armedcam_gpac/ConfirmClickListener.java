package com.fenvitec.armedcam_gpac;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
* # Class ConfirmClickListener
*
* On dialog confirm, open the main app's store page
*/
class ConfirmClickListener implements DialogInterface.OnClickListener{
	final GunsRegistrator registrator;

	ConfirmClickListener(GunsRegistrator registrator){
		this.registrator = registrator;
	}

	public void onClick(DialogInterface dialog, int which) {
		registrator.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.fenvitec.armedcam_main")));
	}
}
