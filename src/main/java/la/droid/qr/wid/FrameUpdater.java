/*
 * Drives the picture-frame widgets, which show one image at a time from a per-widget folder and
 * step through the images on arrow or picture taps. updateFrames is called from onReceive for tap
 * broadcasts and from FrameWidget.onUpdate with the force flag. It reads each widget's settings
 * and saved index from the shared preferences, picks and decodes the image, wires the navigation
 * and shortcut buttons, then saves the new index. Tap intents carry a command key built from the
 * widget id, so a broadcast moves only the widget it names.
 */
package la.droid.qr.wid;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Map;

import la.droid.qr.QrDroidActivity;
import la.droid.qr.MostrarQr;
import la.droid.qr.QrdLib;
import la.droid.qr.R;
import la.droid.qr.comun.Util;

public class FrameUpdater extends BroadcastReceiver {

	/**
	 * The widget id is appended to this prefix; the value 1 means previous and any other value but
	 * the default -1 steps forward.
	 */
	public static final String pageExtraPrefix = QrdLib.getPackagePrefix() + ".pic_wid.page_";
	/**
	 * When true, every listed widget is redrawn even without a command, showing its saved image
	 * instead of stepping.
	 */
	public static final String forceExtra = QrdLib.getPackagePrefix() + ".pic_wid.force";

	/**
	 * Maps a folder path to its image list; shared by all widgets and guarded by the class lock in
	 * listImages.
	 */
	private static Map<String, File[]> dirCache = new HashMap<String, File[]>();

	/**
	 * Accepts plain files whose lowercased extension maps to an image/ MIME type, e.g. "Photo.JPG"
	 * gives "jpg" and image/jpeg. Names without a dot, ending in a dot, or with an unknown
	 * extension are rejected.
	 */
	public static final FileFilter imageFilter = new FileFilter() {
		@Override
		public boolean accept(File pathname) {
			if(pathname.isDirectory()) return false;
			int idx = pathname.getName().lastIndexOf('.');
			if(-1 == idx) return false;
			String ext = pathname.getName().substring(idx + 1);
			if(null == ext || ext.length() == 0) return false;
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
			if(null == mimeType) {
				return false;
			}
			if(mimeType.toLowerCase().startsWith("image/")) {
				return true;
			} else {
				return false;
			}
		}
	};

	public static void updateFrames(Context context, Intent intent) {
		if(null == context) return;
		// load config
		Bundle extras = new Bundle();
		if(null != intent && null != intent.getExtras()) {
			extras = intent.getExtras();
		} 
		AppWidgetManager awm = AppWidgetManager.getInstance(context);
		if(null == awm) return;
		int[] ids;
		// A nonzero EXTRA_APPWIDGET_ID targets one widget; 0, or no extras at all, means every
		// FrameWidget instance.
		if(0 != extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)) {
			ids = new int[] { extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) };
		} else {
			ids = awm.getAppWidgetIds(new ComponentName(context, FrameWidget.class));
		}
		if(null == ids || ids.length <= 0) return;
		
		SharedPreferences sp = context.getSharedPreferences(MostrarQr.prefsName, Context.MODE_PRIVATE);
		RemoteViews views = null;

		long cTime = System.currentTimeMillis() / 1000;
		
		boolean forceUpdate = extras.getBoolean(forceExtra, false);
		// Serializes the read and write of saved indexes among callers holding this preferences
		// object.
		synchronized(sp) {
			// update each widget
			for(int id : ids) {
				int currIndex = sp.getInt(FrameSetup.currIndexKey + id, -1);
				boolean arrows = sp.getBoolean(FrameSetup.arrowsKey + id, true);
				boolean bottom = sp.getBoolean(FrameSetup.posBottomKey + id, true);
				int command = extras.getInt(pageExtraPrefix + id, -1);
				
				// Without force, only widgets whose own command key is present are touched, so a
				// tap on one widget leaves the others alone.
				if( !forceUpdate && command == -1 ) continue;
				
				// load layout
				int layout = (arrows ? (bottom ? R.layout.widget_frame_bottom_arrows : R.layout.widget_frame_corners_arrows)
						 : (bottom ? R.layout.widget_frame_bottom : R.layout.widget_frame_corners));
				try {
					views = new RemoteViews(context.getPackageName(), layout);
					
					File[] files = listImages(sp.getString(FrameSetup.dirKey + id, Environment.getExternalStorageDirectory().getAbsolutePath()));
					
					if(null != files && files.length > 0) {
						for(int i = 0; i < files.length; i++) {
							
							// A forced redraw keeps the saved index on its first try. Every other
							// attempt, including each retry after an undecodable file, moves one
							// step: back for command 1, forward otherwise.
							if(!forceUpdate || i > 0) {
								if(command == 1) {
									currIndex --;
								} else {
									currIndex ++;
								}
							}
							
							// Wrap-around with 4 files: stepping forward from index 3 gives 4,
							// which becomes 0. The unset index -1 on a forced redraw becomes 3,
							// the last file.
							if(currIndex >= files.length) {
								currIndex = 0;
							} else if(currIndex < 0) {
								currIndex = files.length - 1;
							}
							
							File file = files[currIndex];
							
							// load image with size limit
							// first get image size
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(file.getPath(), options);
							// if too big, sample down
							int sampling = Double.valueOf((options.outHeight / 4800)).intValue();
							int sampling2 = Double.valueOf((options.outWidth / 320)).intValue();
							int sampling3 = Double.valueOf(Math.sqrt(file.length() / 65536)).intValue();
							sampling = Math.max(Math.max(sampling, sampling2), sampling3) + 1;
							BitmapFactory.Options options2 = null;
							// A factor of 1 leaves options2 null, so the file is decoded at full
							// size.
							if(sampling > 1) {
								options2 = new BitmapFactory.Options();
								options2.inSampleSize = sampling;
							}
							Bitmap photo = BitmapFactory.decodeFile(file.getPath(), options2);
							
							// Only a successful decode ends the loop; after files.length failed
							// tries, no image is set.
							if(null != photo) {
								views.setImageViewBitmap(R.id.img_picture, photo);
								break;
							}
						}
					}
					// Arrow icons turn off at the ends: the left one when the index is at most 0,
					// the right one at the last file.
					if(arrows) {
						if(currIndex <= 0) {
							views.setImageViewResource(R.id.img_left, R.drawable.ic_arrow_l_off);
						} else {
							views.setImageViewResource(R.id.img_left, R.drawable.ic_arrow_l_on);
						}
						if(null != files && currIndex >= files.length - 1) {
							views.setImageViewResource(R.id.img_right, R.drawable.ic_arrow_r_off);
						} else {
							views.setImageViewResource(R.id.img_right, R.drawable.ic_arrow_r_on);
						}

						// Left sends command 1 and right sends command 2; without arrows, tapping
						// the picture sends 2.
						views.setOnClickPendingIntent(R.id.img_left, buildPageIntent(context, id, 1));
						views.setOnClickPendingIntent(R.id.img_right, buildPageIntent(context, id, 2));
					} else {
						views.setOnClickPendingIntent(R.id.img_picture, buildPageIntent(context, id, 2));
					}
					// now intents for buttons
					Intent intent2 = QrdLib.createIntentForClass(context, QrDroidActivity.class);
					intent2.putExtra("la.droid.qr.fwd_to", "CAMERA");
					intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					// One intent is reused with a new fwd_to for each button; request codes 11 to
					// 14 keep the four PendingIntents distinct.
					views.setOnClickPendingIntent(R.id.btn_scan, PendingIntent.getActivity(context, 11, intent2, 0));
					intent2.putExtra("la.droid.qr.fwd_to", "HISTORY");
					views.setOnClickPendingIntent(R.id.btn_history, PendingIntent.getActivity(context, 12, intent2, 0));
					intent2.putExtra("la.droid.qr.fwd_to", "CREATE");
					views.setOnClickPendingIntent(R.id.btn_create, PendingIntent.getActivity(context, 13, intent2, 0));
					intent2.putExtra("la.droid.qr.fwd_to", "SETTINGS");
					views.setOnClickPendingIntent(R.id.btn_more, PendingIntent.getActivity(context, 14, intent2, 0));

					// The index and the update time in seconds are saved only after the widget
					// update; an exception skips the save, is logged, and the loop moves to the
					// next widget.
					awm.updateAppWidget(id, views);

					// save current index
					sp.edit()
					  .putInt(FrameSetup.currIndexKey + id, currIndex)
					  .putLong(FrameSetup.lastUpdateKey + id, cTime)
                      .commit();
				} catch (Exception e) {
					Util.logException("FrameUpdate", "", e);
				}
			}
		}
	}

	/**
	 * The request code is id * 10 + command, e.g. 71 and 72 for widget 7, so each widget's left
	 * and right intents stay separate under FLAG_UPDATE_CURRENT.
	 */
	private static PendingIntent buildPageIntent(Context context, int id, int command) {
		Intent intent = QrdLib.createIntentForClassWithSuffix(context, FrameUpdater.class, "wid");
		intent.putExtra(pageExtraPrefix + id, command);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		return PendingIntent.getBroadcast(context, ( id * 10 + command ), intent,  
				PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	/**
	 * Lists a path's images once and reuses the result, so files added later are not seen while
	 * the entry is cached. A missing path or a non-directory returns null and is not cached.
	 */
	private static File[] listImages(String path) {
		synchronized (FrameUpdater.class) {
			if(!dirCache.containsKey(path)) {
				File basedir = new File(path);
				if(!basedir.exists() || !basedir.isDirectory()) return null;
				File[] files = basedir.listFiles(imageFilter);
				dirCache.put(path, files);
				return files;
			}
			return dirCache.get(path);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		updateFrames(context, intent);
	}

}
