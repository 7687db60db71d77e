package com.fenvitec.armedcam_gpac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * # Class GunsRegistratorTest
 * The pack's jobs, run as the start runs them: launcher entry, stand-in main app, taps
 */
@RunWith(RobolectricTestRunner.class)
public class GunsRegistratorTest{
	/**
	 * The pack's package name: it is the gpac row's name and the package column of its guns rows.
	 */
	static final String PACK = "com.fenvitec.armedcam_gpac";

	static String registered(GunsRegistrator registrator, int position){
		// The row's "registered" value is a resource id held as a string; mapping it to its entry
		// name yields "connect1" or "connect0".
		return registrator.getResources().getResourceEntryName(Integer.parseInt((String)((Map)registrator.adapter.getItem(position)).get("registered")));
	}

	static int iconId(GunsRegistrator registrator){
		// The shadow reports which drawable resource the icon was built from, so the test can
		// compare it with R.drawable ids.
		return shadowOf(registrator.connectIcon.getDrawable()).getCreatedFromResId();
	}

	static String status(GunsRegistrator registrator){
		return ((TextView)registrator.findViewById(R.id.connectedStatusTV)).getText().toString();
	}

	static ContentResolver resolver(){
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	/**
	 * # Method held
	 * Rows of a main app table, by name and package when given
	 */
	static int held(Uri uri, String name, String pkg){
		// With name null there is no selection and every row counts; Base takes the table from the
		// URI's last segment.
		Cursor cursor = resolver().query(uri, null, name == null ? null : "name = ? AND package = ?", name == null ? null : new String[]{name, pkg}, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	static void insert(Uri uri, String name, String pkg){
		ContentValues values = new ContentValues();
		values.put("name", name);
		// The gpac table stores its second value in activity, guns in package; the URI is matched
		// by identity, so callers must pass the constant itself.
		values.put(uri == GunsRegistrator.GPAC_URI ? "activity" : "package", pkg);
		resolver().insert(uri, values);
	}

	/**
	 * # Method assertScreen
	 * The icon, status line and list follow the connection; each row shows connect1 only if expected
	 */
	static void assertScreen(GunsRegistrator registrator, boolean connected, String... registeredLabels){
		String word = registrator.getString(connected ? R.string.connect1 : R.string.connect0);
		// Expected status: the status string, a space, then connect1 or connect0's text.
		assertEquals(registrator.getString(R.string.status) + " " + word, status(registrator));
		assertEquals(connected ? R.drawable.connect1 : R.drawable.connect0, iconId(registrator));
		assertEquals(connected, registrator.gunList.isEnabled());
		// A disconnected list is drawn at exactly half alpha; the zero delta makes the match
		// exact.
		assertEquals(connected ? 1 : .5f, registrator.gunList.getAlpha(), 0);
		for(int i = 0; i < registrator.adapter.getCount(); i++){
			// A row must show connect1 only when its name is among the labels; with no labels
			// every row must show connect0.
			boolean expected = Arrays.asList(registeredLabels).contains(((Map)registrator.adapter.getItem(i)).get("name"));
			assertEquals("connect" + (expected ? 1 : 0), registered(registrator, i));
		}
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
			// Guns must come ordered by non-decreasing type.
			assertTrue(i == 0 || registrator.guns.get(i - 1).values.getAsInteger("type") <= registrator.guns.get(i).values.getAsInteger("type"));
			assertNotEquals("0", row.get("flag"));
			assertNotNull(((ImageView)registrator.adapter.getView(i, null, registrator.gunList).findViewById(R.id.indicator)).getDrawable());
		}
		assertNotEquals(Typeface.DEFAULT, ((TextView)registrator.findViewById(R.id.connectedStatusTV)).getTypeface());
		assertScreen(registrator, false);
	}

	@Test
	public void gpacRowConnectsAndMarksGunsHeldByNameAndPackageOnFirstLoadOnly() throws Exception {
		DeviceStart.installMainApp();
		// A gpac row named after this pack marks it connected; of the guns rows only ak47 under
		// PACK belongs to it, so only AK 47 is marked.
		insert(GunsRegistrator.GPAC_URI, PACK, "GunsRegistrator");
		insert(GunsRegistrator.GUNS_URI, "ak47", PACK);
		insert(GunsRegistrator.GUNS_URI, "uzi", "other.pack");
		GunsRegistrator registrator = DeviceStart.open();
		assertNotNull(registrator.gunsLoader);
		assertScreen(registrator, true, "AK 47");

		// later loads keep the flags held in memory
		insert(GunsRegistrator.GUNS_URI, "uzi", PACK);
		// The insert notifies the guns URI and settle lets the reload run, yet uzi stays unmarked.
		DeviceStart.settle();
		assertScreen(registrator, true, "AK 47");

		// a null cursor changes nothing
		CursorLoader gpac = new CursorLoader(registrator);
		// Registering under id 2 gives onCursorLoaded a loader carrying that id.
		gpac.registerListener(2, registrator);
		registrator.onCursorLoaded(gpac, null);
		assertScreen(registrator, true, "AK 47");
	}

	@Test
	public void anotherPackagesGpacRowLeavesItDisconnectedWithNoGunsLoad() throws Exception {
		DeviceStart.installMainApp();
		// A gpac row for another name leaves the guns loader unset and the screen disconnected.
		insert(GunsRegistrator.GPAC_URI, "other.pack", "GunsRegistrator");
		insert(GunsRegistrator.GUNS_URI, "ak47", PACK);
		GunsRegistrator registrator = DeviceStart.open();
		assertNull(registrator.gunsLoader);
		assertScreen(registrator, false);
	}

	@Test
	public void connectIconRegistersThenUnregisters() throws Exception {
		DeviceStart.installMainApp();
		GunsRegistrator registrator = DeviceStart.open();
		ComponentName starter = new ComponentName(registrator, Starter.class);
		// as the gpac loader does when it reloads meanwhile, each gun insert resets connected
		ContentObserver reload = new ContentObserver(null){
			@Override
			public void onChange(boolean selfChange){
				registrator.connected = false;
			}
		};
		// Watching descendants too, so every Base insert on the guns URI fires it; it is removed
		// once registration has settled.
		resolver().registerContentObserver(GunsRegistrator.GUNS_URI, true, reload);

		DeviceStart.touch(registrator.connectIcon);
		// While registering, the progress bar replaces the icon until settle completes the work.
		assertEquals(View.VISIBLE, registrator.findViewById(R.id.progressBar).getVisibility());
		assertEquals(View.INVISIBLE, registrator.connectIcon.getVisibility());
		DeviceStart.settle();
		resolver().unregisterContentObserver(reload);
		Cursor gpac = resolver().query(GunsRegistrator.GPAC_URI, null, null, null, null);
		assertTrue(gpac.moveToFirst());
		assertEquals(PACK, gpac.getString(gpac.getColumnIndex("name")));
		assertEquals("GunsRegistrator", gpac.getString(gpac.getColumnIndex("activity")));
		assertEquals(1, gpac.getCount());
		gpac.close();
		// One guns row per gun, 13 in all, each under PACK.
		assertEquals(13, held(GunsRegistrator.GUNS_URI, null, null));
		assertEquals(1, held(GunsRegistrator.GUNS_URI, "remingtonm700", PACK));
		// Registration disables the launcher entry; unregistering enables it again.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, registrator.getPackageManager().getComponentEnabledSetting(starter));
		assertEquals(View.INVISIBLE, registrator.findViewById(R.id.progressBar).getVisibility());
		assertEquals(View.VISIBLE, registrator.connectIcon.getVisibility());
		assertScreen(registrator, true, registrator.guns.stream().map(g -> g.values.getAsString("real_name")).toArray(String[]::new));

		DeviceStart.touch(registrator.connectIcon);
		DeviceStart.settle();
		// Touching again deletes the gpac row and every guns row.
		assertEquals(0, held(GunsRegistrator.GPAC_URI, null, null));
		assertEquals(0, held(GunsRegistrator.GUNS_URI, null, null));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, registrator.getPackageManager().getComponentEnabledSetting(starter));
		assertScreen(registrator, false);
	}

	@Test
	public void gunRowTogglesItsRegistration() throws Exception {
		DeviceStart.installMainApp();
		insert(GunsRegistrator.GPAC_URI, PACK, "GunsRegistrator");
		GunsRegistrator registrator = DeviceStart.open();
		// The gun's list position serves as both position and id for the click.
		int ak47 = registrator.guns.indexOf(registrator.findGun("AK 47"));

		// The first click inserts this gun's row alone; the second deletes it while the pack stays
		// connected.
		registrator.gunList.performItemClick(null, ak47, ak47);
		DeviceStart.settle();
		assertEquals(1, held(GunsRegistrator.GUNS_URI, null, null));
		assertEquals(1, held(GunsRegistrator.GUNS_URI, "ak47", PACK));
		assertScreen(registrator, true, "AK 47");

		registrator.gunList.performItemClick(null, ak47, ak47);
		DeviceStart.settle();
		assertEquals(0, held(GunsRegistrator.GUNS_URI, null, null));
		assertScreen(registrator, true);
	}

	@Test
	public void withoutTheMainAppTheIconOffersItsStorePage() throws Exception {
		// No Base provider and no main app package, only a resolvable store page.
		DeviceStart.installStore();
		GunsRegistrator registrator = DeviceStart.open();
		// Without the main app the icon and status show the app's own title art, and the list
		// stays disabled.
		assertEquals(R.drawable.ico_armedcam, iconId(registrator));
		assertEquals(registrator.getString(R.string.ac_title), status(registrator));
		assertFalse(registrator.gunList.isEnabled());

		DeviceStart.touch(registrator.connectIcon);
		DeviceStart.settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(registrator.getString(R.string.ac_title), shadowOf(dialog).getTitle());
		assertEquals(registrator.getString(R.string.ac_message), shadowOf(dialog).getMessage());
		assertEquals(registrator.getString(R.string.ac_neg), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		// The positive button fires the store VIEW intent; it resolves because installStore
		// registered a handler and activity checking is on.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		DeviceStart.settle();
		Intent store = shadowOf(registrator).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.fenvitec.armedcam_main", store.getDataString());

		DeviceStart.touch(registrator.connectIcon);
		DeviceStart.settle();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(registrator.getString(R.string.ac_pos), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		// getNextStartedActivity consumes each intent, so null afterwards proves the negative
		// button started nothing.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		DeviceStart.settle();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(registrator).getNextStartedActivity());
		assertEquals(registrator.getString(R.string.ac_title), status(registrator));
	}
}
