/*
 * Activity where the user switches the scan beep on or off and picks which sound plays. A toggle
 * row saves a boolean to the default shared preferences. A list of radio rows, built from parallel
 * static tables of titles and raw resource ids, saves the chosen index to the app's named
 * preferences and previews the sound through a MediaPlayer. Choosing the first row instead opens
 * the system notification ringtone picker, and its result is handled in onActivityResult. Builds
 * whose is_low_end string is "1" use shorter tables that omit the pager and tone sounds.
 */
package la.droid.qr;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.IOException;

import la.droid.qr.comun.Util;

public class SelectBeep extends AppCompatActivity {

    /**
     * Titles and raw ids line up by index. Index 0 (built-in) has raw id 0 because it plays a
     * picked ringtone rather than a raw resource.
     */
    private static final Integer[] beepTitles = new Integer[]{
            R.string.beep_built_in, R.string.beep, R.string.beep_down, R.string.beep_micro,
            R.string.beep_pager, R.string.beep_short, R.string.beep_soft, R.string.beep_tone
    };
    private static final Integer[] beepRawIds = new Integer[]{
            0, R.raw.beep, R.raw.down, R.raw.microbeep,
            R.raw.pager, R.raw.short_beep, R.raw.soft, R.raw.tone
    };
    /**
     * The low-end tables omit pager and tone, so the same index can mean a different sound. For
     * example, index 4 is short_beep here but pager in the full tables.
     */
    private static final Integer[] lowEndBeepTitles = new Integer[]{
            R.string.beep_built_in, R.string.beep, R.string.beep_down, R.string.beep_micro,
            R.string.beep_short, R.string.beep_soft
    };
    private static final Integer[] lowEndBeepRawIds = new Integer[]{
            0, R.raw.beep, R.raw.down, R.raw.microbeep,
            R.raw.short_beep, R.raw.soft
    };

    private SharedPreferences prefs;
    private LayoutInflater inflater;
    private MediaPlayer player;
    private ListView list;
    /**
     * Filled by the ViewHolder constructor under the position the row was first inflated for. A
     * recycled row keeps that original key.
     */
    private SparseArray<ViewHolder> holders = new SparseArray<ViewHolder>();

    private final String beepPrefKey = "pref_beep";
    private SharedPreferences defaultPrefs;

    /**
     * Returns the low-end table only when the build flag is "1" and position fits inside it;
     * otherwise it returns the full table. On a low-end build, position 3 gives the 6-entry table
     * and position 7 gives the full one. The adapter passes 0, so it always gets the low-end table
     * there.
     */
    public static Integer[] getBeepTitles(Context context, int position) {
        final boolean isLowEnd = "1".equals(context.getString(R.string.is_low_end));
        return isLowEnd && position < lowEndBeepTitles.length ? lowEndBeepTitles : beepTitles;
    }

    /**
     * Uses the same selection rule as getBeepTitles, but the click handler passes the real row
     * position.
     */
    public static Integer[] getBeepRawIds(Context context, int position) {
        final boolean isLowEnd = "1".equals(context.getString(R.string.is_low_end));
        return isLowEnd && position < lowEndBeepRawIds.length ? lowEndBeepRawIds : beepRawIds;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Util.notifyActivity(this);
        QrdLib.applyLanguage(this, false);

        inflater = LayoutInflater.from(this);
        prefs = getSharedPreferences(QrdLib.prefsName, 0);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.select_beep);
        QrdLib.onActivityReady(this);

        setTitle(R.string.beep);

        // The toggle row is wired before the list adapter is set.
        setupToggleItem();

        list = (ListView) findViewById(android.R.id.list);
        final BeepAdapter adapter = new BeepAdapter(this);
        list.setAdapter(adapter);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The arrow direction follows the is_rtl string resource.
        getSupportActionBar().setHomeAsUpIndicator("1".equals(getString(R.string.is_rtl))
                ? R.drawable.ic_arrow_white_right : R.drawable.ic_arrow_white_left);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The Up button behaves like Back, and returning true marks the event as handled.
        onBackPressed();
        return true;
    }

    private void setupToggleItem() {
        final View itmBeep = findViewById(R.id.itm_beep);
        final ToggleButton chkCheck = (ToggleButton) itmBeep.findViewById(R.id.chk_check);
        final TextView title = (TextView) itmBeep.findViewById(R.id.txt_title);
        final TextView description = (TextView) itmBeep.findViewById(R.id.txt_description);
        final ImageView imgIcon = (ImageView) itmBeep.findViewById(R.id.img_icon);

        title.setText(R.string.pref_beep);
        description.setText(R.string.pref_beep_detalle);
        imgIcon.setImageResource(R.drawable.ic_vector_settings_beep);
        // Tapping anywhere on the row flips the toggle. That fires the checked-change listener
        // below, so the preference is written in only one place.
        itmBeep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chkCheck.setChecked(!chkCheck.isChecked());
            }
        });
        // Defaults to true when nothing is stored. The state is set before the listener is
        // attached, so loading it does not write the preference back.
        chkCheck.setChecked(defaultPrefs.getBoolean(beepPrefKey, true));
        chkCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                defaultPrefs.edit().putBoolean(beepPrefKey, isChecked).commit();
            }
        });
    }

    /**
     * Stops and releases any earlier preview first, so only one player exists at a time.
     */
    private void playBeep(final int resId) {
        if (player != null) {
            try {
                player.stop();
                player.release();
                player = null;
            } catch (Exception ex) {
            }
        }

        prepareBeep(resId);

        // prepareBeep leaves player null when the volume is zero or loading fails, so start is
        // skipped in those cases.
        if (player != null) {
            try {
                player.start();
            } catch (Exception ex) {
            }
        }
    }

    private void prepareBeep(final int resId) {
        final float volume = Util.getBeepVolume(this);
        // A zero volume creates no player, so the preview stays silent.
        if (0.0f == volume) {
            return;
        }

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Releases the player and clears the field once playback finishes, so a finished preview
        // does not keep the player.
        player.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                synchronized (player) {
                    if (player != null) {
                        player.release();
                        player = null;
                    }
                }
            }
        });

        // The raw resource is read through a descriptor with a start offset and length, because
        // raw resources sit inside the package file.
        final AssetFileDescriptor file = this.getResources().openRawResourceFd(resId);
        try {
            player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            file.close();
            player.setVolume(volume, volume);
            player.prepare();
        } catch (final IOException ex) {
            // Clearing the field on failure makes playBeep skip start.
            player = null;
        }
    }

    /**
     * Asks for notification sounds. A previously saved URI is passed as the existing choice so the
     * picker can show it; null is passed when none is saved.
     */
    void pickRingtone() {
        final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.beep_built_in));
        final String sound = prefs.getString("la.droid.qr.BEEP_BUILT_IN", null);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, sound == null ? null : Uri.parse(sound));

        // The same request code is checked in onActivityResult.
        startActivityForResult(intent, 59846);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == 59846) {
            // The picked URI can be null, and it is then saved as a null string. Index 0 is saved
            // only here, so cancelling the picker leaves the stored index unchanged even though
            // the list shows row 0 checked.
            final Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            final String sound = uri == null ? null : uri.toString();
            prefs.edit().putInt("la.droid.qr.BEEP_ITEM", 0).putString("la.droid.qr.BEEP_BUILT_IN", sound).commit();
            Util.log("SelectBeep", "onActivityResult: " + sound);
        }
    }

    /**
     * Caches a row's title and radio views and registers itself in holders.
     */
    private class ViewHolder {
        public TextView title;
        public RadioButton radio;

        public ViewHolder(final View view, final int position) {
            title = (TextView) view.findViewById(R.id.txt_title);
            radio = (RadioButton) view.findViewById(R.id.rad_selected);
            holders.put(position, this);
        }
    }

    public class BeepAdapter extends ArrayAdapter<ViewHolder> {

        /**
         * Defaults to 1, the first raw beep, when no choice is stored.
         */
        int selectedPosition = prefs.getInt("la.droid.qr.BEEP_ITEM", 1);
        ViewHolder selected = null;

        public BeepAdapter(final Context context) {
            super(context, 0);
        }

        @Override
        public int getCount() {
            // Position 0 always fits the low-end table, so low-end builds show 6 rows and other
            // builds show 8.
            return getBeepTitles(SelectBeep.this, 0).length;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated and tagged with its holder; a recycled row reuses the holder
            // from its tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.select_beep_item, parent, false);
                holder = new ViewHolder(convertView, position);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final ViewHolder selectedHolder = holder;
            final Integer[] beeps = getBeepTitles(SelectBeep.this, 0);
            holder.title.setText(getString(beeps[position]));
            // The radio is set on every bind because a recycled row may still show an earlier
            // check. selected tracks the holder now showing the chosen row.
            if (position == selectedPosition) {
                selected = holder;
                selected.radio.setChecked(true);
            } else {
                holder.radio.setChecked(false);
            }
            final OnClickListener listener = new OnClickListener() {

                @Override
                public void onClick(final View v) {
                    // Single selection is kept by hand: the previous holder is unchecked before
                    // this one is checked.
                    if (selected != null) {
                        selected.radio.setChecked(false);
                    }
                    selected = selectedHolder;
                    selectedPosition = position;
                    selected.radio.setChecked(true);
                    // Rows above 0 play the sound and save the index at once. Row 0 leaves saving
                    // to the ringtone picker's result.
                    if (position > 0) {
                        final Integer[] beeps = getBeepRawIds(SelectBeep.this, position);
                        playBeep(beeps[position]);
                        prefs.edit().putInt("la.droid.qr.BEEP_ITEM", position).commit();
                    } else {
                        pickRingtone();
                    }
                }
            };
            holder.radio.setOnClickListener(listener);

            // A tap on the whole row forwards to the radio's listener, which ignores its argument,
            // so null is passed.
            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(null);
                }
            });
            return convertView;
        }

        @Override
        public long getItemId(final int position) {
            // Row ids are simply positions, since the adapter holds no items of its own.
            return position;
        }
    }
}
