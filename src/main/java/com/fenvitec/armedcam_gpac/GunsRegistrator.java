/*
 * Activity that registers this package, and each of its built-in guns, in the main app's content
 * provider through two tables, gpac and guns. It builds a fixed, type-sorted list of gun entries
 * and a matching list of row maps shown through a SimpleAdapter, with the list disabled until the
 * gpac table lists this package. Each gpac load (id 2) updates the connected flag, icon, status
 * text and list state, then sends message 0 so ConnectionCallback starts the guns loader (id 1),
 * whose first result marks already stored guns as registered. Rows are matched to entries by real
 * name, and the guns list, row maps and adapter are shared with the listener classes and
 * ServiceToggleTask.
 */
package com.fenvitec.armedcam_gpac;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * One instance listens to both loaders, telling them apart by id (1 for guns, 2 for gpac), and to
 * touches on the connect icon.
 */
public class GunsRegistrator extends Activity implements Loader.OnLoadCompleteListener<Cursor>, View.OnTouchListener{

	/**
	 * Projection for the guns loader: every key buildGunValues writes, plus _id.
	 */
	public static final String[] GUN_COLUMNS = new String[]{
		"_id", "package", "name", "type", "subtype", 
		"barril_x", "barril_y", "barril2_x", "barril2_y",
		"patron", "maxpatron", "boezapas", 
		"shot_delay", "sniper_view", "pro", "zoom", 
		"aim_visibility", "shot_flash", "double_normal", 
		"reload_type", "real_name", "country", "sniperview_sides_transparent"
	};

	/**
	 * Both URIs use one provider authority; rows in the gpac table are keyed by a package name in
	 * "name", and guns rows by the name and package pair.
	 */
	static final Uri GUNS_URI = Uri.parse("content://com.fenvitec.armedcam_main.providers.Base/guns");
	static final Uri GPAC_URI = Uri.parse("content://com.fenvitec.armedcam_main.providers.Base/gpac");
	public static final String[] GPAC_COLUMNS = { "_id", "name", "activity" };

	final int defaultState = 0;
	//connection indicator
	ImageView connectIcon;
	//status textview
	private TextView statusText;
	//list of guns
	ListView gunList;
	//gunList adapter
	SimpleAdapter adapter;
	//list of data for gunList
	List gunRows;
	//service connection status
	boolean connected = false;
	/**
	 * Only the first guns load marks entries as registered; later loads from the same or a new
	 * guns loader are ignored.
	 */
	private boolean firstLoad = true;

	//guns loader
	CursorLoader gunsLoader;
	private CursorLoader gpacLoader;

	//callback for message handler
	Handler.Callback handlerCallback = new ConnectionCallback(this);
	Handler handler;

	//list of gun entries for populating gunList
	ArrayList<GunEntry> guns = new ArrayList<GunEntry>();

	/**
	 * # Method buildGunValues
	 * 
	 * @return ContentValues
	 */
	static ContentValues buildGunValues(String packageName, String name, boolean pro, int type, int subtype, 
			int shot_delay, int reload_type, int barril_x, int barril_y, int barril2_x, int barril2_y,  
			int patron, int maxpatron, int boezapas, int sniperview, int zoom, 
			int aim_visibility, boolean sniperviewSidesTransparent, boolean shotFlash, boolean doubleNormal, 
			String realName, String modeCountry){
		// name is the internal key such as "ak47" that also picks drawables; realName is the label
		// such as "AK 47".
		ContentValues contentValues = new ContentValues();
		// Keys match GUN_COLUMNS except _id; boolean arguments are stored as Boolean values. For
		// example, the rpg7 entry gets type 1, subtype 13 and shot_delay 100.
		contentValues.put("package", packageName);
		contentValues.put("name", name);
		contentValues.put("type", type);
		contentValues.put("subtype", subtype);
		contentValues.put("shot_delay", shot_delay);
		contentValues.put("reload_type", reload_type);
		contentValues.put("barril_x", barril_x);
		contentValues.put("barril_y", barril_y);
		contentValues.put("barril2_x", barril2_x);
		contentValues.put("barril2_y", barril2_y);
		contentValues.put("patron", patron);
		contentValues.put("maxpatron", maxpatron);
		contentValues.put("boezapas", boezapas);
		contentValues.put("sniper_view", sniperview);
		contentValues.put("zoom", zoom);
		contentValues.put("aim_visibility", aim_visibility);
		contentValues.put("sniperview_sides_transparent", sniperviewSidesTransparent);
		contentValues.put("shot_flash", shotFlash);
		contentValues.put("double_normal", doubleNormal);
		contentValues.put("pro", pro);
		contentValues.put("real_name", realName);
		contentValues.put("country", modeCountry);

		return contentValues;
	}

	/**
	 * # Method findGun
	 * Find gun in List<GunEntry> by its real mode name
	 * 
	 * @param realName - mode real name as was passed in buildGunValues method
	 * @return GunEntry found named gun
	 */
	final GunEntry findGun(String realName){
		// Linear search that returns the first entry whose real_name equals the argument, or null
		// when none does.
		for(GunEntry g : guns){
			if(g.values.get("real_name").equals(realName)){
				return g;
			}
		}
		return null;
	}

	/**
	 * # Method updateGunList
	 * Create List<TreeMap>, TreeMap contain string of formating data for each weapon mode
	 */
	private void updateGunList(){
		String[] keys = new String[]{"registered", "indicator", "name", "flag"};
		// Rows are built in the same order as guns, so list position i shows guns entry i.
		gunRows = new ArrayList<TreeMap>();

		for(GunEntry g : guns){
			TreeMap map = new TreeMap();
			// Holds a drawable id as text (connect1 or connect0); SimpleAdapter parses numeric
			// text and sets it as an image resource.
			map.put("registered", String.valueOf(getResources().getIdentifier("connect"+(g.connected ? 1 : 0), "drawable", getPackageName())));
			// The Uri's text can't be parsed as a number, so SimpleAdapter loads it as an image
			// URI; for the "ak47" key it points to the drawable indicator_ak47.
			map.put("indicator", Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/drawable/indicator_" + g.values.getAsString("name")));
			map.put("name", g.values.getAsString("real_name"));
			// For country "ussr" this looks up flag_ussr; getIdentifier returns 0 when no such
			// drawable exists.
			map.put("flag", String.valueOf(getResources().getIdentifier("flag_"+g.values.getAsString("country"), "drawable", getPackageName())));
			gunRows.add(map);
		}
		// The view ids pair with keys by position, so the two arrays must stay in the same order.
		int[] to = new int[]{R.id.registered, R.id.indicator, R.id.name, R.id.flag};
		adapter = new SimpleAdapter(getBaseContext(), gunRows, R.layout.guns_listview_item, 
				keys, 
				to);
		gunList.setAdapter(adapter);
	}

	/**
	 * # Method initViews
	 * Initialize views in layout xml, disable gunList by default
	 */
	private void initViews(){
		//Connect icon
		connectIcon = findViewById(R.id.connectIV);

		//Connect status textview
		statusText = findViewById(R.id.connectedStatusTV);
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/pixel_font.ttf");
		statusText.setTypeface(font);

		//mode list
		gunList = findViewById(R.id.gunsLV);
		//set listeners
		connectIcon.setOnTouchListener(this);
		gunList.setOnItemClickListener(new GunClickListener(this));
		// The list stays disabled and half transparent until a gpac load reports this package as
		// connected.
		gunList.setEnabled(false);
		gunList.setAlpha(.5f);
	}

	/**
	 * # Method isPackageInstalled
	 * Checks if a package is installed on user device
	 * 
	 * @param pkg - package name of the app
	 *
	 * @return boolean - 'true' if the package is installed, false otherwise
	 */
	private boolean isPackageInstalled(String pkg){
		boolean installed = true;
		PackageManager pkgManager = getPackageManager();
		try
		{
			// getPackageInfo throws NameNotFoundException for an absent package, which is the only
			// path that sets the result to false.
			pkgManager.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
		}
		catch(PackageManager.NameNotFoundException e)
		{
			installed = false;
		}
		return installed;
	}

	private void populateGuns(){
		// Arguments follow buildGunValues: key, pro, type, subtype, shot_delay, reload_type, four
		// barrel coordinates, patron, maxpatron, boezapas, sniperview, zoom, aim_visibility,
		// sides-transparent, shot flash, double normal, real name and country.
		guns.add(new GunEntry(this, 
				false, buildGunValues(getPackageName(), 
						"rpg7", 
						false, 1, 13,
						100,
						0,
						0, 0, 0, 0, 
						1, 1 ,3, 
						0, 1, 0,
						false, false,
						false,
						"RPG-7", 
						"ussr")));
		guns.add(new GunEntry(this, 
				false, buildGunValues(getPackageName(), 
						"colttrooper", 
						false, 2, 0,
						300,
						0,
						249, 139, 200, 129,
						6, 6, 36,
						0, 1, 0,
						false, false, 
						false, 
						"Colt Trooper", 
						"usa")));
		guns.add(new GunEntry(this, 
				false, buildGunValues(getPackageName(), 
						"mossberg500a", 
						false, 4, 0,
						1200, 
						1,
						222, 131, 200, 130,
						7, 7, 35,
						0, 1, 0,
						false, true, 
						false, 
						"Mossberg 500 A", 
						"usa")));
		guns.add(new GunEntry(this, 
				false, buildGunValues(getPackageName(), 
						"agram2000", 
						false, 3, 0,
						125,
						0,
						233, 128, 200, 120,
						22, 22, 66,
						0, 1, 0,
						false, true,
						false, 
						"Agram 2000", 
						"croatia")));
		// Unlike most entries, this one passes a drawable id as sniperview with zoom 2 and zero
		// second-barrel coordinates, as do remingtonm700 and auga4.
		guns.add(new GunEntry(this, 
				false, buildGunValues(getPackageName(), 
						"fnp90", 
						false, 3, 0,
						110,
						0,
						244, 158, 0, 0,
						50, 50, 150,
						R.drawable.sniperview_fnp90, 2, 0,
						true, true, 
						false, 
						"FN P90", 
						"belgium")));
		guns.add(new GunEntry(this, 
				false, buildGunValues(getPackageName(), 
						"ak47", 
						false, 5, 0,
						100,
						0,
						236, 127, 200, 118,
						30, 30, 90,
						0, 1, 0,
						false, true, 
						false, 
						"AK 47", 
						"ussr")));
		guns.add(new GunEntry(this, 
				false, buildGunValues(getPackageName(), 
						"krissvector", 
						false, 3, 0,
						100,
						0,
						241, 132, 200, 166,
						25, 25, 100,
						0, 1, 0,
						false, true, 
						false, 
						"KRISS Vector", 
						"usa")));
		guns.add(new GunEntry(this, 
				false, buildGunValues(getPackageName(), 
						"m16a4", 
						false, 5, 0,
						100,
						0,
						235, 124, 200, 122,
						30, 30, 90,
						0, 1, 0,
						false, true, 
						false, 
						"M16 A4", 
						"usa")));
		guns.add(new GunEntry(this, 
				false, buildGunValues(getPackageName(), 
						"remingtonm700", 
						false, 7, 0,
						1700,
						0,
						223, 126, 0, 0,
						6, 6, 36,
						R.drawable.sniperview_remingtonm700, 2, 0,
						false, true, 
						false, 
						"Remington 700", 
						"usa")));
		guns.add(new GunEntry(this, false, buildGunValues(getPackageName(), 
						"uzi", 
						false, 3, 0,
						100,
						0,
						230, 135, 200, 130,
						32, 32, 96,
						0, 1, 0,
						false, true, 
						false, 
						"Uzi", 
						"israel")));
		guns.add(new GunEntry(this, 
				false, buildGunValues(getPackageName(), 
						"mp5sd5", 
						false, 3, 0,
						100,
						0,
						235, 125, 200, 124,
						30, 30, 120,
						0, 1, 0,
						false, true, 
						false, 
						"H&K MP5SD5", 
						"westgermany")));
		guns.add(new GunEntry(this, 
				false, buildGunValues(getPackageName(), 
						"auga4", 
						false, 5, 0,
						100,
						0,
						243, 131, 0, 0,
						42, 42, 126,
						R.drawable.sniperview_auga4, 2, 0,
						true, true, 
						false, 
						"Steyr AUG A4", 
						"austria")));
		guns.add(new GunEntry(this, 
				false, buildGunValues(getPackageName(), 
						"fnscarl", 
						false, 5, 0,
						100,
						0,
						236, 123, 200, 136,
						30, 30, 90,
						0, 1, 0,
						false, true, 
						false, 
						"FN SCAR L", 
						"usabelgium")));

		// Collections.sort is stable, so the order becomes rpg7 (type 1), colttrooper (2), the
		// five type 3 entries in listed order, mossberg500a (4), the four type 5 entries, then
		// remingtonm700 (7).
		Collections.sort(guns, new TypeComparator(this));
	}

	/**
	 * # Method onCursorLoaded
	 * Handles loaded cursors: loader 1 - registered guns, loader 2 - gpac status
	 * @param content - loaded cursor
	 */
	public void onCursorLoaded(Loader<?> loader, Cursor content) {
		// A null cursor is ignored and changes no state, including firstLoad.
		if(content == null){
			return;
		}

		switch(loader.getId()){
		case 1:
			if(firstLoad && content.moveToFirst()){//mark registered guns, on first load only
				do{
					for(GunEntry g : guns){
						// Each stored row is checked against every entry by both name key and
						// package; all entries here use this package name, so rows that other
						// packages stored match none.
						if(content.getString(content.getColumnIndex("name")).equals(g.values.getAsString("name")) && content.getString(content.getColumnIndex("package")).equals(g.values.getAsString("package"))){
							setGunConnected(g, true);
						}
					}
				}while(content.moveToNext());
			}
			// Cleared even when the cursor is empty, so an empty first load also stops later
			// marking.
			firstLoad = false;
			break;

		case 2://get gpac status
			// Recomputed from scratch on each load: true only if some gpac row's name equals this
			// package name.
			connected = false;
			if(content.moveToFirst()){
				do{
					if(content.getString(content.getColumnIndex("name")).equals(getPackageName())){
						connected = true;
					}				
				}while(content.moveToNext());
			}
			connectIcon.setImageResource(getResources().getIdentifier("connect"+(connected?1:0), "drawable", getPackageName()));
			// The drawable and the string resource are both picked by name, connect1 or connect0,
			// from the connected flag.
			statusText.setText(getString(R.string.status)+" "+getString(getResources().getIdentifier("connect"+(connected?1:0), "string", getPackageName())));
			gunList.setEnabled(connected);
			gunList.setAlpha(connected ? 1 : .5f);
			// Message 0 makes ConnectionCallback start the guns loader if connected, so the
			// handler must already exist when this runs.
			handler.sendEmptyMessage(0);
			break;
		}
	}

	void updateGunRegistration(GunEntry g, boolean registered){
		if(registered){
			// Inserts the entry's own ContentValues, which has no _id; deletion matches on the
			// same name and package pair the first load compares.
			getContentResolver().insert(GUNS_URI, g.values);
		}else{
			getContentResolver().delete(GUNS_URI, "name = ? AND package = ?", new String[]{g.values.getAsString("name"), g.values.getAsString("package")});
		}
		// The row and flag are updated right after the provider call returns, whatever the insert
		// or delete result.
		setGunConnected(g, registered);
	}

	public void setGunConnected(GunEntry g, boolean connected){
		String gunName = g.values.getAsString("real_name");
		Log.d("shunami", "setGunConnected: "+gunName);
		// Only the first row whose name equals the entry's real_name is changed; without a match,
		// neither g.connected nor the adapter is touched.
		for(TreeMap row : (List<TreeMap>)gunRows){
			if(row.get("name").equals(gunName)){
				g.connected = connected;
				row.put("registered", String.valueOf(getResources().getIdentifier("connect"+(g.connected ? 1 : 0), "drawable", getPackageName())));
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guns_registarator);
		// The gpac loader is started first; populateGuns must run before updateGunList builds rows
		// from guns, and initViews before it because the adapter is set on gunList.
		gpacLoader = new CursorLoader(getApplicationContext(), GPAC_URI, GPAC_COLUMNS, null, null, null);
		gpacLoader.registerListener(2, this);
		gpacLoader.startLoading();
		populateGuns();
		initViews();
		updateGunList();
		handler = new Handler(handlerCallback);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// gunsLoader exists only if a gpac load found this package connected. reset closes the last
		// delivered cursor and its observers.
		if(gunsLoader != null){
			gunsLoader.unregisterListener(this);
			gunsLoader.cancelLoad();
			gunsLoader.stopLoading();
			gunsLoader.reset();
		}
		// Unregistering first stops further onLoadComplete calls before the loader is cancelled,
		// stopped and reset.
		if(gpacLoader != null){
			gpacLoader.unregisterListener(this);
			gpacLoader.cancelLoad();
			gpacLoader.stopLoading();
			gpacLoader.reset();
		}
	}

	@Override
	public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
		// Both loaders report here, and onCursorLoaded branches on the loader id.
		onCursorLoaded(loader, cursor);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume; when the main package is absent, the icon and status text are
		// replaced until a later gpac load sets them again.
		if(!isPackageInstalled("com.fenvitec.armedcam_main")){ 
			connectIcon.setImageResource(R.drawable.ico_armedcam);
			statusText.setText(getText(R.string.ac_title));
		}
	}

	public boolean onTouch(View v, MotionEvent event) {
		switch(v.getId()){
		case R.id.connectIV:
			switch(event.getAction()){
			// Only ACTION_UP acts, and true is returned for every event, so the icon consumes the
			// whole gesture.
			case MotionEvent.ACTION_UP:
				if(isPackageInstalled("com.fenvitec.armedcam_main")){
					// The current connected flag tells the task whether to unregister (true) or
					// register (false).
					new ServiceToggleTask(this, connected).execute();
				}else{
					new AlertDialog.Builder(this)
					.setTitle(getString(R.string.ac_title))
					.setMessage(getString(R.string.ac_message)).setPositiveButton(getString(R.string.ac_pos), new ConfirmClickListener(this))
					.setNegativeButton(getString(R.string.ac_neg), new CancelClickListener(this)).show();
				}
				break;
			}
			break;
		}
		return true;
	}

}
