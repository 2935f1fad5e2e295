/*
 * Shows a full-screen help overlay whose layout is picked by an integer from the intent extras (1,
 * 2 or 4), then fills its texts, icons and sizes in code. The static active flag and instance make
 * a second launch finish itself at once while one overlay is open, and let finishIfOpen close the
 * open one from elsewhere; onDestroy clears both. An optional array of view ids from the extras is
 * hidden after the layout is set, and a tap on the root layout acts as the back key.
 */
package la.droid.qr;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import la.droid.qr.comun.Util;

/**
 * Determina que layout debe desplegar segun lo indicado en el intent
 */
public class OverlayHelp extends Activity implements View.OnClickListener {
	
	private static OverlayHelp instance;
	public static final String helpKey = QrdLib.getPackagePrefix()+".info_help.help",
			hideKey = QrdLib.getPackagePrefix()+".info_help.hide";
	
	private Typeface typeface;
	private static boolean active=false;
	private boolean isEnglish;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final String l= getString(R.string.lang);
		// Only the first two characters of the lang string count, so "en-US" and "en" both give
		// English; a null string gives false.
		isEnglish= "en".equals(l!=null && l.length()>2 ? l.substring(0,2) : l);
		
		if(active) {
			// Ya hay una ayuda abierta: se cierra sin animacion
			finish();
			overridePendingTransition(0, 0);
		} else {
			final Bundle extras= getIntent().getExtras();
			// A help value other than 1, 2 or 4 matches no case and sets no content view.
			setupLayout(extras.getInt(helpKey));
			
			// optional
			final int[] ids= extras.getIntArray(hideKey);
			if(ids!=null && ids.length>0) {
				for(int id: ids) {
					// An id of 0, or one the chosen layout does not hold, is skipped.
					if(id!=0 && findViewById(id)!=null)
						findViewById(id).setVisibility(View.GONE);
				}
			}
			
			// Help 1 layouts use help4Layout as the tappable root and the others use helpLayout;
			// tapping it calls onBackPressed.
			findViewById(extras.getInt(helpKey)==1 ? R.id.help4Layout : R.id.helpLayout).setOnClickListener(this);
			
			// The flag is set only after setup, so later launches finish themselves until
			// onDestroy resets it.
			active= true;
			instance= this;
		}
	}
	
	public static void finishIfOpen() {
		if(instance!=null && active)
			try { instance.finish(); } catch(Exception ignore) { /**/ }
	}
	
	private void setupLayout(final int help) {
		switch(help) {
			case 4:
				setContentView(R.layout.help1);
				setCompoundDrawable(R.id.textViewTitle, R.drawable.help32, 27, 24, true);
				setDrawableBounds(R.id.drawableRight, R.drawable.ww2, 27, true);
				setDrawableBounds(R.id.drawableLeft, R.drawable.cons, 27, true);
				
				((TextView)findViewById(R.id.drawableRight)).setText(Html.fromHtml(getString(R.string.txHelpRead_d)+"<br/><b>"+getString(R.string.cNote4)+"</b> "+getString(R.string.txHelpWrite_d)));
				break;
				
			case 2:
				setContentView(R.layout.help);
				setCompoundDrawable(R.id.textViewTitle, R.drawable.help32, 27, 24, true);
				setCompoundDrawable(R.id.textViewSubtitle, R.drawable.backkey32back_d, 25, 27, true);
				setDrawableBounds(R.id.textVClipboard, R.drawable.crt2, 27, false);
				setDrawableBounds(R.id.textVRefresh, R.drawable.cont2, 27, false);
				break;
				
			case 1:
				// textMessage2 to textMessage4 are filled and hidden only under isEnglish,
				// matching this choice of the English layout.
				final int layout= isEnglish ? R.layout.help4_en : R.layout.help4_es;
				setContentView(layout);
				
				setupText(R.id.textTitleHead);
				setupText(R.id.textMessage);
				setupText(R.id.textOr);
				setupText(R.id.textCloseDown);
				setupText(R.id.textCloseHint);
				// textCloseTop only gets its font and size here, so it keeps whatever text the
				// layout holds.
				styleTextView(R.id.textCloseTop, 22);
				
				if(isEnglish) {
					setupText(R.id.textMessage2);
					setupText(R.id.textMessage3);
					setupText(R.id.textMessage4);
				}
				
				final DisplayMetrics metrics= new DisplayMetrics();
				// heightPixels is in physical pixels, not dp, so the 900 cut-off depends on
				// density as well as screen size.
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				
				// Pantallas pequenas: se ocultan textos secundarios
				if(metrics.heightPixels < 900) {
					findViewById(R.id.textCloseTop).setVisibility(View.GONE);
					if(isEnglish) {
						findViewById(R.id.textMessage2).setVisibility(View.GONE);
						findViewById(R.id.textMessage3).setVisibility(View.GONE);
						findViewById(R.id.textMessage4).setVisibility(View.GONE);
					}
					styleTextView(R.id.textPress, 15);
				} else
					findViewById(R.id.textPress).setVisibility(View.GONE);
				break;
		}
	}
	
	private TextView styleTextView(int id, int textSize) {
		final TextView tv= (TextView)findViewById(id);
		// The custom font applies only when the customFont resource is "1"; the typeface is loaded
		// from assets on first use and reused for later views.
		if("1".equals(getString(R.string.customFont))) {
			if(typeface==null)
				typeface= Typeface.createFromAsset(getAssets(), "fonts/handsean.ttf");
			tv.setTypeface(typeface);
		}
		tv.setTextSize(textSize);
		return tv;
	}
	
	private void setupText(int id) {
		// The value 14 also selects the line-splitting branch further down.
		final int textSize= 
				id==R.id.textMessage2 || id==R.id.textMessage3 || id==R.id.textMessage4 ? 13 :
				id==R.id.textCloseTop ? 22 :
				id==R.id.textPress ? 17 :
				14;
		final TextView tv= styleTextView(id, textSize);
		
		int stringId= 0;
		if(id==R.id.textTitleHead)
			stringId= R.string.txHelpTitle;
		else if(id==R.id.textCloseTop)
			stringId= R.string.cNote6b;
		else if(id==R.id.textCloseDown) // Abajo
			stringId= R.string.cNote6a;
		else if(id==R.id.textCloseHint)
			stringId= R.string.txHelpClose;
		else if(id==R.id.textMessage)
			stringId= R.string.cNote8;
		else if(id==R.id.textOr)
			stringId= R.string.textAnd;
		else if(id==R.id.textPress)
			stringId= R.string.cNote7b;
		else if(id==R.id.textMessage2)
			stringId= R.string.txHelpMsg3;
		else if(id==R.id.textMessage3)
			stringId= R.string.txHelpMsg4;
		else if(id==R.id.textMessage4)
			stringId= R.string.txHelpMsg5;
		
		if(stringId!=0) {
			String s= getString(stringId);
			// Primera letra en mayuscula, resto en minuscula
			try { s= s.substring(0,1).toUpperCase(Locale.getDefault())+s.substring(1).toLowerCase(Locale.getDefault()); } catch(Exception ignore) {/**/}
			
			if(textSize==14) { // Mensaje normal
				// Sin salto de linea en idiomas rtl (iw, ar)
				final String l= getString(R.string.lang);
				if(!"iw".equals(l) && !"ar".equals(l) && s.contains(" ")) {
					// In English the words are rejoined with a line break after word (length-1)/2.
					// For example, "Press the key here" has 4 words and (4-1)/2 is 1, so the break
					// follows "the" and the result is "Press the\nkey here " with a trailing
					// space. Other languages get the words back joined by single spaces.
					final String[] split= s.split(" ");
					s= ""; int n= 0;
					for(String t: split) {
						s+= t;
						// n only increments when isEnglish is true, because && skips the rest of
						// the test otherwise.
						if(isEnglish && n++==(split.length-1)/2)
							s+= "\n";
						else
							s+= " ";
					}
				}
			}
			tv.setText(isEnglish ? s+"\n " : s);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onClick(View v) {
		onBackPressed();
	}
	
	private void setDrawableBounds(final int id, final int res, final int sizeDp, final boolean left) {
		setCompoundDrawable(id, res, sizeDp, sizeDp, left);
	}
	
	private void setCompoundDrawable(final int id, final int res, final int sizeDp1, final int sizeDp2, final boolean left) {
		final BitmapDrawable bmp= new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), res));
		// Sizes are given in dp and converted to pixels. The bounds must be set here, because
		// setCompoundDrawables draws nothing without them.
		bmp.setBounds(0, 0, Util.dpToPx(sizeDp1, this), Util.dpToPx(sizeDp2, this));
		((TextView) findViewById(id)).setCompoundDrawables(left ? bmp : null, null, left ? null : bmp, null);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing both lets the next launch show its help and keeps finishIfOpen from finishing a
		// destroyed activity.
		active= false;
		instance= null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Util.notifyResume(this);
	}
	
}
