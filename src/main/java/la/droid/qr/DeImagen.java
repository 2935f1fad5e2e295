/*
 * Lets the user pick or receive an image, checks its file extension, uploads it in the background
 * and then opens TextoLibre to encode the returned link. onCreate first makes sure storage
 * permission is granted. It then either feeds a shared EXTRA_STREAM straight into onActivityResult
 * or launches a picker whose result arrives there too. onActivityResult resolves the Uri to a file
 * path with getPathFromUri and builds the form, and onClick starts UploadTask with an hour count.
 * imageFile, fileExtension, tagEditor and requestId are shared by the form and the task, and
 * requestId links the saved tags to the code opened next.
 */
package la.droid.qr;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.util.List;
import java.util.UUID;

import la.droid.qr.comun.PermissionManager;
import la.droid.qr.comun.Util;
import la.droid.qr.etag.EditTagCreate;
import la.droid.qr.tags.TagDatabase;

public class DeImagen extends QrdLib implements View.OnClickListener
{
	/**
	 * Preference keys that remember the spinner position and the terms checkbox between uses of
	 * this screen.
	 */
	private static final String PREF_DURATION = MostrarQr.KEY_PREFIX+".imagen.duracion";
	private static final String PREF_ACCEPTED = MostrarQr.KEY_PREFIX+".imagen.aceptado";

	private PermissionManager permissions;
	private File imageFile;
	private String fileExtension;
	private CheckBox acceptCheck;
	private Spinner durationSpinner;
	private EditTagCreate tagEditor;
	private EditText nameEdit;
	private TextView nameText;
	private ProgressDialog progressDialog;
	private FirebaseAnalytics analytics;
	/**
	 * Set only at the end of onCreate, so onResume can rerun onCreate when an earlier call
	 * returned early to request permission.
	 */
	private boolean started = false;
	
	/**
	 * Accepted extensions, all lowercase, compared exactly against the lowercased text from the
	 * last dot of the path.
	 */
	private static final String[] IMAGE_EXTENSIONS = new String[] {".png", ".jpe", ".jpg", ".jpeg", ".gif", ".bmp", ".wbmp", ".tif", ".tiff"};

	/**
	 * One id per activity instance, used both for TagDatabase.assignTags and as EXTRA_TAG_ID, so
	 * the tags end up on the code created next.
	 */
	private String requestId = UUID.randomUUID().toString();

	private UploadTask uploadTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// onCreate is called again with null from the permission result, onResume and onClick, and
		// any IllegalStateException from the superclass is ignored.
		try {
			super.onCreate(savedInstanceState);
		} catch (IllegalStateException e) {
		}

		Util.trackEvent("ShareImage");

		analytics = FirebaseAnalytics.getInstance(this);
		permissions = new PermissionManager(this);
		
		// Returns before started is set and before any layout exists. The permission callback or
		// onResume later calls onCreate again.
		if (!permissions.hasPermission(PermissionManager.Permissions.STORAGE))
		{
			permissions.requestPermission(PermissionManager.Permissions.STORAGE, false);
			return;
		}
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator("1".equals(getString(R.string.is_rtl)) ? R.drawable.ic_arrow_white_right : R.drawable.ic_arrow_white_left);
		
		boolean launchScan = true;
		
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.get(Intent.EXTRA_STREAM) != null)
		{
			// The shared stream Uri is put into the Intent data and handed to onActivityResult as
			// if a picker had returned it, so no picker is launched.
			getIntent().setData(Uri.parse(extras.get(Intent.EXTRA_STREAM).toString()));
			onActivityResult(0, 1, getIntent());
			launchScan = false;
		}
		
		if (launchScan)
		{
			String scan;

			// A remote flag forces "2". With "0" the media scan dialog is shown, and any other
			// value launches the gallery, passing true only for "1".
			if (FirebaseRemoteConfig.getInstance().getBoolean("disable_media_scan"))
				scan = "2";
			else
				scan = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_mediascan", "2");

			if ("0".equals(scan))
				LeerQr.showMediaScanDialog(this);
			else
				LeerQr.launchGallery("1".equals(scan), this);
		}

		started = true;
	}
	
	@Override
	public boolean onSupportNavigateUp()
	{
		onBackPressed();
		return true;
	}
	
	@TargetApi(23)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		this.permissions.handlePermissionResult(requestCode, permissions, grantResults);
		
		// getGrantResult gives null when this result does not include STORAGE, and then nothing
		// happens. On a denial the dialog is shown again, and on a grant onCreate reruns.
		Boolean response = PermissionManager.getGrantResult(PermissionManager.Permissions.STORAGE, permissions, grantResults);
		
		if (response != null)
		{
			if (!response)
			{
				this.permissions.showPermissionDialog(PermissionManager.Permissions.STORAGE, true);
				return;
			}

			onCreate(null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		// A null Intent means the picker returned nothing, so the screen closes.
		if (intent == null)
		{
			Util.trackEvent("ShareImageCanceled");
			finish();
			return;
		}

		Util.log("DeImagen","onActivityResult: "+intent.getDataString());
		
		String path = getPathFromUri(intent.getData());
		
		try
		{
			// Throws when getPathFromUri returned null, which sends the flow to the load error
			// below.
			path.toString();

			// With no dot, lastIndexOf gives -1 and substring throws, which is also caught below.
			// For example, "/sdcard/a/Photo.JPG" gives ".jpg", which is accepted.
			fileExtension = path.substring(path.lastIndexOf(".")).toLowerCase();
			boolean valid = false;
			
			for (String ext : IMAGE_EXTENSIONS)
			{
				if (ext.equals(fileExtension))
				{
					valid = true;
					break;
				}
			}
			
			if (!valid)
			{
				Util.trackEvent("ShareImageErrorExt");
				Util.showToast(this, getString(R.string.image_error_ext));
				finish();
				return;
			}
			
			imageFile = new File(path);
			imageFile.toString();
		}
		catch (Exception e)
		{
			Util.trackEvent("ShareImageErrorSelect");
			Util.showToast(this, getString(R.string.image_error_cargar));
			finish();
			return;
		}

		Util.trackEvent("ShareImageSelected");
		setContentView(R.layout.imagen);
		QrdLib.onActivityReady(this);

		setTitle(R.string.menu_image);
		
		ImageView imgImage = (ImageView)findViewById(R.id.img_image); 
		
		try
		{
			// The preview is loaded from the Uri itself, and any failure, OutOfMemoryError
			// included, only leaves the preview empty.
			imgImage.setImageURI(intent.getData());
		}
		catch (OutOfMemoryError e)
		{ }
		catch (Exception e)
		{ }

		acceptCheck = (CheckBox)findViewById(R.id.chk_acepto);
		durationSpinner = (Spinner)findViewById(R.id.spin_tiempo);

		// Save the state of the terms checkbox and duration spinner
		acceptCheck.setChecked(prefs.getBoolean(PREF_ACCEPTED, false));
		// The stored value is the spinner position, not the hours.
		durationSpinner.setSelection(prefs.getInt(PREF_DURATION, 0));

		acceptCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(PREF_ACCEPTED, isChecked);
				editor.commit();
			}
		});

		durationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(PREF_DURATION, arg2);
				editor.commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{ }
		});
		
		tagEditor = (EditTagCreate)findViewById(R.id.edit_tag_view);
		
		// Existing tag names become suggestions, and the image tag is always added as a preset
		// tag.
		List<TagDatabase.Tag> tags = TagDatabase.getAllTags(this);
		if (tags != null && tags.size() > 0)
		{
			String[] nombres = new String[tags.size()];
			int i = 0;
			for (TagDatabase.Tag t : tags)
			{
				nombres[i] = t.name;
				i++;
			}
			tagEditor.setAllTags(nombres);
		}
		tagEditor.addTag(TagDatabase.getTagKey(this, R.string.menu_image), true);

		nameEdit = (EditText)findViewById(R.id.edit_name);
		nameText = (TextView)findViewById(R.id.txt_name);

		nameText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				nameText.setVisibility(View.GONE);
				nameEdit.setVisibility(View.VISIBLE);
				nameEdit.requestFocus();
				Util.showKeyboard(nameEdit);
			}
		});

		nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView textView, int key, KeyEvent keyEvent)
			{
				if (key == EditorInfo.IME_ACTION_DONE)
				{
					// A blank name returns false, so the editor stays open and nameText is left
					// unchanged.
					if (nameEdit.getText().toString().trim().length() == 0)
						return false;

					nameText.setText(nameEdit.getText());
					nameEdit.setVisibility(View.GONE);
					nameText.setVisibility(View.VISIBLE);

					try
					{
						nameEdit.clearFocus();
						Util.hideKeyboard(nameEdit);
					}
					catch (Exception e)
					{ }

					return true;
				}
				return false;
			}
		});

		findViewById(R.id.btn_publicar).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view)
	{
		// No file has been chosen yet, for example after the permission flow, so the selection
		// starts over.
		if (imageFile == null)
		{
			onCreate(null);
			return;
		}
		
		if (!acceptCheck.isChecked())
		{
			Util.showToast(this, R.string.image_error_aceptar, Toast.LENGTH_LONG);
			return;
		}
		
		int selectedDuration;
		
		// Maps the spinner position to hours: 0→1, 1→8, 2→24, 3→168, 4→720, and anything else →2.
		// The hours are passed as text, for example "168", which becomes params[0] in the task.
		switch (durationSpinner.getSelectedItemPosition())
		{
			case 0:
				selectedDuration = 1;
				break;
			case 1:
				selectedDuration = 8;
				break;
			case 2:
				selectedDuration = 24;
				break;
			case 3:
				selectedDuration = 168;
				break;
			case 4:
				selectedDuration = 720;
				break;
			default:
				selectedDuration = 2;
				break;
		}
		
		progressDialog = ProgressDialog.show(this, "", getString(R.string.image_cargando), true);
		progressDialog.setCancelable(true);
		
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				try
				{
					// Cancelling the AsyncTask means onPostExecute is not called, so no result
					// screen opens.
					uploadTask.cancel(true);
				}
				catch (Exception e)
				{ }
			}
		});
		
		progressDialog.show();
		
		String horas = String.valueOf(selectedDuration);

		try
		{
			uploadTask = new UploadTask();
			// If starting the task throws, the dialog is dismissed and nothing is uploaded.
			Util.executeTask(uploadTask, new String[]{horas});
		}
		catch (Exception e)
		{
			try
			{
				progressDialog.dismiss();
			}
			catch (Exception e1)
			{ }
		}
	}
	
	@SuppressLint("NewApi")
	public String getPathFromUri(Uri uri)
	{
		try
		{
			if (uri.toString().startsWith("file://"))
				return uri.toString().replace("file://", "");
			else if (uri.toString().startsWith("/"))
				return uri.toString();
			
			// DocumentProvider
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(this, uri))
			{
			    // ExternalStorageProvider
			    if (isExternalStorageDocument(uri))
			    {
			        String docId = DocumentsContract.getDocumentId(uri);
			        String[] split = docId.split(":");
			        // A document id such as "primary:DCIM/a.jpg" becomes the external storage
			        // directory plus "/DCIM/a.jpg". Other volume types fall through to the null
			        // below.
			        String type = split[0];

			        if ("primary".equalsIgnoreCase(type))
			            return Environment.getExternalStorageDirectory() + "/" + split[1];
			    }
			    else if (isDownloadsDocument(uri))
			    {
			        String id = DocumentsContract.getDocumentId(uri);
			        // The document id is parsed as a long, and a non-numeric id throws, which the
			        // outer catch turns into null.
			        Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));

			        return queryDataColumn(this, contentUri, null, null);
			    }
			    else if (isMediaDocument(uri))
			    {
			        String docId = DocumentsContract.getDocumentId(uri);
			        String[] split = docId.split(":");
			        String type = split[0];
			        Uri contentUri = null;
			        
			        if ("image".equals(type))
			            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			        else if ("video".equals(type))
			            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			        else if ("audio".equals(type))
			            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

			        // For an id such as "image:42" this queries the images table where _id is 42.
			        // A type other than image, video or audio leaves contentUri null.
			        return queryDataColumn(this, contentUri, "_id=?", new String[]{split[1]});
			    }

				return null;
			}
			
		    // MediaStore (and general)
		    if ("content".equalsIgnoreCase(uri.getScheme()))
		        return queryDataColumn(this, uri, null, null);
		    
		    // File
		    if ("file".equalsIgnoreCase(uri.getScheme()))
		        return uri.getPath();
		}
		catch (Exception e) { }
	    
	    return null;
	}

	/**
	 * Queries only the _data column and returns its value from the first row, or null when there
	 * is no cursor or no row. The finally block closes the cursor even on the early return.
	 */
	public static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs)
	{
	    Cursor cursor = null;
	    String column = "_data";
	    String[] projection = { column };
	    
	    try
	    {
	        cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
	        
	        if (cursor != null && cursor.moveToFirst())
	        {
	            int column_index = cursor.getColumnIndexOrThrow(column);
	            return cursor.getString(column_index);
	        }
	    } finally {
	        if (cursor != null)
	            cursor.close();
	    }
	    
	    return null;
	}

	public static boolean isExternalStorageDocument(Uri uri)
	{
	    return "com.android.externalstorage.documents".equals(uri.getAuthority());
	}

	public static boolean isDownloadsDocument(Uri uri)
	{
	    return "com.android.providers.downloads.documents".equals(uri.getAuthority());
	}

	public static boolean isMediaDocument(Uri uri)
	{
	    return "com.android.providers.media.documents".equals(uri.getAuthority());
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		Util.notifyContext(this);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		Util.notifyContext(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// tagEditor stays null until onActivityResult has built the form.
		if (tagEditor != null)
			tagEditor.finishEditing(false);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		analytics.setCurrentScreen(this, "Create~Image", null);

		// Does nothing while a permission request is pending. Otherwise it asks again when storage
		// is missing, or restarts onCreate if it had stopped early.
		if (!permissions.requesting)
		{
			if (!permissions.hasPermission(PermissionManager.Permissions.STORAGE))
				permissions.showPermissionDialog(PermissionManager.Permissions.STORAGE, true);
			else if (!started && !isFinishing())
				onCreate(null);
		}
	}

	private class UploadTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			// Runs the upload off the main thread, and onPostExecute delivers the result back on
			// the main thread.
			return uploadImage(params);
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			onUploadResult(result);
		}
		
		protected String uploadImage(String... params)
		{
			String json = null;

			try
			{
				Util.trackFlag("ShareImageUploading", true);
				// Any exception during the upload, or while saving tags, leaves null, and
				// onUploadResult treats null as a failed upload.
				json = Util.uploadAndLoadImage(imageFile, params[0], fileExtension);

				// Tags are saved under requestId only after the upload call returns without
				// throwing.
				notifyTagsSaved();
			}
			catch (Exception e)
			{
				json = null;
			}
			
			return json;
		}

		private void notifyTagsSaved() {
			if (tagEditor != null) {
				tagEditor.finishEditing(false);
				TagDatabase.assignTags(DeImagen.this, tagEditor.getTagList(), requestId);
			}
		}

		protected void onUploadResult(String urlKey)
		{
			// Skips all UI work if the activity was closed while the upload ran.
			if (isFinishing()) return;

			try {
				Util.trackEvent("ShareImageUploading");
				progressDialog.dismiss();
			} catch (Exception e) { }

			if (urlKey == null)
			{
				Util.trackEvent("ShareImageUploadingError");
				Util.showToast(DeImagen.this, R.string.image_error_upload, Toast.LENGTH_LONG);
			}
			else
			{
				Util.trackFlag("ShareImageUploadingSuccess", true);

				String displayName = imageFile.getAbsolutePath();

				// Long paths keep their last 22 characters behind "...", giving 25 characters. A
				// 40-character path becomes "..." plus characters 18 to 39.
				if (displayName.length() > 24)
					displayName = "..."+displayName.substring(displayName.length()-22);
				
				Intent intent = createIntentForClass(DeImagen.this, TextoLibre.class);
				intent.putExtra(MostrarQr.EXTRA_TAG_ID, requestId);
				intent.putExtra(TextoLibre.TIPO_DATO_KEY, "http://");
				intent.putExtra(TextoLibre.DATO_CODIFICAR_KEY, urlKey);
				intent.putExtra(TextoLibre.TITULO_URL_KEY, displayName);
				intent.putExtra(TextoLibre.MOSTRAR_COMPARTIR_KEY, true);
				intent.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);

				String name = nameEdit.getText().toString().trim();

				// The optional title is passed only when the user entered a non-blank name.
				if (name.length() > 0)
					intent.putExtra(TextoLibre.DATO_TITULO_IMG_KEY, name);

				startActivity(intent);

				finish();
			}
		}
	}
}
