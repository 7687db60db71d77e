package com.fenvitec.armedcam_gpac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * # Class GunsRegistratorTest
 * The pack's jobs, run as the start runs them: launcher entry, stand-in main app, taps
 */
@RunWith(RobolectricTestRunner.class)
public class GunsRegistratorTest{

	static String registered(GunsRegistrator registrator, int position){
		return registrator.getResources().getResourceEntryName(Integer.parseInt((String)((Map)registrator.adapter.getItem(position)).get("registered")));
	}

	static int iconId(GunsRegistrator registrator){
		return shadowOf(registrator.connectIcon.getDrawable()).getCreatedFromResId();
	}

	static String status(GunsRegistrator registrator){
		return ((TextView)registrator.findViewById(R.id.connectedStatusTV)).getText().toString();
	}

	@Test
	public void launcherOpensSortedGunsDisabledUntilConnected() throws Exception {
		DeviceStart.installMainApp();
		GunsRegistrator registrator = DeviceStart.open();

		assertEquals(13, registrator.adapter.getCount());
		assertEquals("RPG-7", ((Map)registrator.adapter.getItem(0)).get("name"));
		assertEquals("Remington 700", ((Map)registrator.adapter.getItem(12)).get("name"));
		for(int i = 0; i < 13; i++){
			Map row = (Map)registrator.adapter.getItem(i);
			assertEquals(registrator.guns.get(i).values.getAsString("real_name"), row.get("name"));
			assertTrue(i == 0 || registrator.guns.get(i - 1).values.getAsInteger("type") <= registrator.guns.get(i).values.getAsInteger("type"));
			assertEquals("connect0", registered(registrator, i));
			assertNotEquals("0", row.get("flag"));
			assertNotNull(((ImageView)registrator.adapter.getView(i, null, registrator.gunList).findViewById(R.id.indicator)).getDrawable());
		}
		assertNotEquals(Typeface.DEFAULT, ((TextView)registrator.findViewById(R.id.connectedStatusTV)).getTypeface());
		assertEquals(R.drawable.connect0, iconId(registrator));
		assertFalse(registrator.gunList.isEnabled());
		assertEquals(.5f, registrator.gunList.getAlpha(), 0);
	}
}
