package la.droid.qr.wid;

import android.annotation.TargetApi;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import la.droid.qr.MostrarQr;
import la.droid.qr.QrdLib;
import la.droid.qr.R;
import la.droid.qr.comun.PermissionManager;
import la.droid.qr.comun.Util;
import la.droid.qr.view.FolderPicker;

/**
 * This activity is the configuration for the frame widget. It gets called
 * every time a new instance of widget is generated. It will receive the
 * widget ID. The configuration is stored per widget ID, so the updater knows
 * what to do when it receives an update message.
 *
 */
public class FrameSetup extends Activity implements View.OnClickListener,
		DialogInterface.OnClickListener {
	
	// we store the directory as the key for this widget ID, for later use by the Updater 
	public static final String dirKey = MostrarQr.preferencesName+".wid.frame_dir_";
	// key for the refresh setting of the widget
	public static final String refreshKey = MostrarQr.preferencesName+".wid.frame_refresh_";
	// whether the arrows are positioned at the bottom
	public static final String posBottomKey = MostrarQr.preferencesName+".wid.frame_posbtm_";
	// is this showing arrows?
	public static final String arrowsKey = MostrarQr.preferencesName+".wid.frame_arrows_";
	// time of the last update
	public static final String lastUpdateKey = MostrarQr.preferencesName+".wid.frame_lupdate_";
	// the index in the list of pictures of the directory is stored, so the updater
	// can keep track of where it was pointing to from the last update
	public static final String currIndexKey = MostrarQr.preferencesName+".wid.curr_index_";
	
	private TextView pathText;   // shows the selected folder
	private Spinner positionSpinner;
	private CheckBox arrowsCheck; // show next-previous arrows
	private int widgetId=AppWidgetManager.INVALID_APPWIDGET_ID;
	private FolderPicker folderPicker;
	private PermissionManager permissions;
	private String folder;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// CANCELED is the default result if the user does not complete the setup
		setResult(RESULT_CANCELED);
		// The default result is already CANCELED here, so leaving by back or by finish() makes the
		// launcher drop the new widget.
		setContentView(R.layout.frame_config);
		permissions = new PermissionManager(this);

		// activity gets created after a new widget has been created: appWidgetId is a unique
		// ID created by the launcher. If we don't get a proper ID, we finish() this
		// activity
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		// if for some reason the user is able to navigate to the configuration without
		// a widget being added, just make him leave the configuration
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			// finish() does not end onCreate. The view setup below still runs, and the activity
			// closes afterwards.
			finish();
		}
		
		positionSpinner = (Spinner)findViewById(R.id.spin_pos);
		arrowsCheck = (CheckBox)findViewById(R.id.chk_show_arrows);
		pathText = (TextView)findViewById(R.id.txt_browse);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_browse).setOnClickListener(this);
		pathText.setOnClickListener(this);
		arrowsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				arrowsCheck.setText(isChecked?R.string.show_browse_arrows:R.string.touch_pic_change);
			}
		});
		
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, 
				android.R.layout.simple_spinner_item, 
				new String[]{getString(R.string.bottom), getString(R.string.corners)});
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		positionSpinner.setAdapter(spinnerArrayAdapter);
	}

	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
			case R.id.txt_browse:
			case R.id.btn_browse:
				// Without storage permission the picker opens only from
				// onRequestPermissionsResult, once the grant arrives.
				if (permissions.hasPermission(PermissionManager.Permissions.STORAGE)) {
					showFolderPicker();
				} else {
					permissions.requestPermission(PermissionManager.Permissions.STORAGE, false); // will call onRequestPermissionsResult
				}
				break;
				
			case R.id.btn_ok:
				
				if (folder == null) {
					Util.showToast(this, R.string.use_pics_directory_no, Toast.LENGTH_LONG);
					// This reopens the folder choice through the same path, including the
					// permission check, instead of saving an unusable setup.
					onClick(pathText);
					return;
				} else {				
					// validate that the folder contains at least one image
					boolean imagesFound = false;
					try {
						File[] files = new File(folder).listFiles(FrameUpdater.imageFilter);
						// listFiles returns null when the path is not a readable directory. The
						// resulting exception lands in the catch block and counts as no images.
						imagesFound = files.length>0;
					} catch (Exception e) {
						// treated as no images found
					}
					if (!imagesFound) {
						Util.showToast(this, R.string.use_pics_directory_images, Toast.LENGTH_LONG);
						onClick(pathText);
						return;						
					}
				}
				
				// put all preferences into enough scope to ensure only one thread
				// can write to it
				SharedPreferences prefs = this.getSharedPreferences(MostrarQr.preferencesName, 0);
				SharedPreferences.Editor e = prefs.edit();
				synchronized (e) {
					e.putString(dirKey+widgetId, folder);
					e.putBoolean(arrowsKey+widgetId, arrowsCheck.isChecked());
					// Position 0 is the "bottom" entry, because of the order of the adapter array
					// built in onCreate.
					e.putBoolean(posBottomKey+widgetId, positionSpinner.getSelectedItemPosition() == 0);
					// commit() writes the values before updateFrames below runs, so the updater
					// reads this widget's settings.
					e.commit();
				}
				
				Intent intent = QrdLib.createIntentForClassWithSuffix(
						this, FrameUpdater.class, "wid");
				intent.putExtra(FrameUpdater.pageExtraPrefix+widgetId, 2);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				FrameUpdater.updateFrames(this, intent);
				
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				// RESULT_OK with the widget ID tells the launcher the setup finished, so the
				// widget is kept.
				setResult(RESULT_OK, resultValue);
				finish();
				break;
		}
		
	}

	@Override
	@TargetApi(23)
	public void onRequestPermissionsResult(int requestCode,	String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		this.permissions.handlePermissionResult(requestCode, permissions, grantResults);
		
		Boolean result = PermissionManager.getGrantResult(PermissionManager.Permissions.STORAGE, permissions, grantResults);
		// The result is null when storage was not part of this request, and nothing happens then.
		// A denial shows the explanation dialog instead of the picker.
		if (result != null) {
			if (!result) {
				this.permissions.showPermissionDialog(PermissionManager.Permissions.STORAGE, false);
			} else {
				showFolderPicker();
			}
		}		
	}

	private void showFolderPicker() {
		folderPicker = new FolderPicker(this, this, 0);
		// The picker starts at the folder chosen earlier, if any.
		folderPicker.setPath(folder);
		folderPicker.show();
	}


	@Override
	public void onClick(DialogInterface dialog, int which) {
		folder = folderPicker.getPath();
		// The label changes only when a folder was actually selected.
		if (folder != null) {
			pathText.setText(folder);
		}
	}
	
	
}
