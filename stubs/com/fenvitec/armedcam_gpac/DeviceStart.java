package com.fenvitec.armedcam_gpac;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenvitec.armedcam_main.providers.Base;

import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * # Class DeviceStart
 * The start: plays the device under Robolectric. It installs the stand-in main app (unless
 * -Dmainapp=absent) and a store app, opens the pack from the launcher, applies the taps given in
 * -Dtaps (comma separated: connect, a gun's label, or a dialog button's text), prints the screen
 * after the start and after each tap, and saves the last screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceStart{
	static final String MAIN_APP = "com.fenvitec.armedcam_main";
	static PausedExecutorService executor;

	@Test
	public void start() throws Exception {
		if(!"absent".equals(System.getProperty("mainapp"))){
			installMainApp();
		}
		installStore();
		GunsRegistrator registrator = open();
		System.out.println("== opened\n" + screen(registrator));
		for(String tap : System.getProperty("taps", "").split(",")){
			if(!tap.trim().isEmpty()){
				System.out.println(tap(registrator, tap.trim()) + "\n" + screen(registrator));
			}
		}
		View window = registrator.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try(FileOutputStream out = new FileOutputStream("target/screen.png")){
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved target/screen.png");
	}

	/**
	 * # Method installMainApp
	 * The main app: its provider under its authority, its package in the package manager
	 */
	static void installMainApp(){
		Robolectric.setupContentProvider(Base.class, GunsRegistrator.GPAC_URI.getAuthority());
		PackageInfo info = new PackageInfo();
		info.packageName = MAIN_APP;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/**
	 * # Method installStore
	 * A store app that opens market:// pages; started activities must resolve, as on a device
	 */
	static void installStore(){
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "store";
		store.activityInfo.name = "store.Details";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + MAIN_APP)), store);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
	}

	/**
	 * # Method open
	 * Starts the launcher entry as the launcher does, follows its intent and lets everything settle
	 */
	static GunsRegistrator open() throws Exception {
		executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Starter starter = Robolectric.buildActivity(Starter.class, launch).setup().get();
		Intent next = shadowOf(starter).getNextStartedActivity();
		Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		GunsRegistrator registrator = (GunsRegistrator)Robolectric.buildActivity(screen, next).setup().get();
		settle();
		return registrator;
	}

	/**
	 * # Method settle
	 * Runs the main looper and the background tasks until both are empty
	 */
	static void settle(){
		do{
			shadowOf(Looper.getMainLooper()).idle();
		}while(executor.runAll() > 0 || !shadowOf(Looper.getMainLooper()).isIdle());
	}

	/**
	 * # Method touch
	 * A finger down and up on the view
	 */
	static void touch(View view){
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/**
	 * # Method tap
	 * Taps the connect icon, an open dialog's button or a gun's row, then lets it settle
	 */
	static String tap(GunsRegistrator registrator, String what){
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if(what.equals("connect")){
			touch(registrator.connectIcon);
		}else if(dialog != null && dialog.isShowing()){
			for(int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}){
				Button button = dialog.getButton(which);
				if(button != null && what.equals(button.getText().toString())){
					button.performClick();
				}
			}
		}else{
			for(int i = 0; i < registrator.adapter.getCount(); i++){
				if(what.equals(((Map)registrator.adapter.getItem(i)).get("name"))){
					if(!registrator.gunList.isEnabled()){
						return "== tap " + what + ": the list is disabled";
					}
					registrator.gunList.performItemClick(registrator.adapter.getView(i, null, registrator.gunList), i, i);
				}
			}
		}
		settle();
		return "== tap " + what;
	}

	/**
	 * # Method screen
	 * What the screen shows, the started activity and the main app's tables
	 */
	static String screen(GunsRegistrator registrator){
		StringBuilder out = new StringBuilder("status: " + ((TextView)registrator.findViewById(R.id.connectedStatusTV)).getText());
		out.append("\nlist: ").append(registrator.gunList.isEnabled() ? "enabled" : "disabled");
		for(int i = 0; i < registrator.adapter.getCount(); i++){
			Map row = (Map)registrator.adapter.getItem(i);
			out.append("\n  ").append(row.get("name")).append(" [").append(registrator.getResources().getResourceEntryName(Integer.parseInt((String)row.get("registered")))).append("]");
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if(dialog != null && dialog.isShowing()){
			out.append("\ndialog: ").append(shadowOf(dialog).getTitle()).append(" / ").append(shadowOf(dialog).getMessage());
			out.append(" [").append(dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()).append("] [").append(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText()).append("]");
		}
		Intent started = shadowOf(registrator).getNextStartedActivity();
		out.append("\nstarted: ").append(started == null ? "none" : started.getAction() + " " + started.getData());
		int starter = registrator.getPackageManager().getComponentEnabledSetting(new ComponentName(registrator, Starter.class));
		out.append("\nlauncher entry: ").append(starter == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ? "disabled" : "enabled");
		out.append("\nmain app gpac: ").append(rows(GunsRegistrator.GPAC_URI, "activity")).append("\nmain app guns: ").append(rows(GunsRegistrator.GUNS_URI, "package"));
		return out.toString();
	}

	/**
	 * # Method rows
	 * The names in a table of the main app, each with one more column
	 */
	static String rows(Uri uri, String column){
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[]{"name", column}, null, null, null);
		if(cursor == null){
			return "no provider";
		}
		StringBuilder out = new StringBuilder();
		while(cursor.moveToNext()){
			out.append(cursor.getString(0)).append("/").append(cursor.getString(1)).append(" ");
		}
		cursor.close();
		return out.length() == 0 ? "none" : out.toString();
	}
}
