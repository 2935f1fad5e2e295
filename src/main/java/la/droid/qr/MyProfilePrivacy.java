/*
 * Shows the privacy screen of the user profile. It has five checkbox rows: three control whether
 * the app prompts before sharing personal, card and address data, a master row controls all three,
 * and one row controls whether a PIN guards the profile. Checkbox states live in the preferences
 * file that initSettings opens into the static settings field. onResume loads them with the change
 * listener muted, and onPause writes them back. onCheckedChanged ties the master prompt box to its
 * three sub-boxes and routes PIN changes through dialogs that may first collect an email, then set
 * or remove a PIN-encrypted copy of TEST, or wipe stored profile data when the PIN is forgotten.
 * Static helpers let other screens read the saved choices and check a PIN without opening this
 * activity.
 */
package la.droid.qr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import la.droid.qr.comun.Crypt;
import la.droid.qr.comun.Util;
import la.droid.qr.zapper.constant.QuestionEnum;
import la.droid.qr.zapper.constant.QuestionGroupEnum;
import la.droid.qr.zapper.constant.SettingsKey;
import la.droid.qr.zapper.util.MyProfileUtils;

/**
 * activity que despliega opciones de privacidad para perfil de usuario
 *
 */
public class MyProfilePrivacy extends Activity implements OnClickListener,
        OnCheckedChangeListener {

    /**
     * Every privacy preference key below shares this prefix inside the same preferences file that
     * initSettings opens.
     */
    private static final String PREF_PRE = "la.droid.qr.nombre_prefs.zt_privacy.";
    private static final String PIN = PREF_PRE + "pin";
    private static final String PROMPT = PREF_PRE + "prompt";
    /**
     * Key under which TEST, encrypted with the user's PIN, is stored; isPin treats its presence as
     * a PIN being set, and storing null removes it.
     */
    public static final String ENCRYPTED_TEST = PREF_PRE + "test";
    /**
     * Known plaintext: the PIN itself is never stored, only TEST encrypted with it, and a PIN is
     * later accepted when decrypting (isPinValid) or re-encrypting (the disable path) reproduces
     * this value.
     */
    public static final String TEST = "aA.bB.cC";
    private static final String PROMPT_PERSONAL = PROMPT + ".personal";
    private static final String PROMPT_CREDIT = PROMPT + ".credit";
    private static final String PROMPT_ADDRESS = PROMPT + ".address";

    private RelativeLayout relPrompt;
    private RelativeLayout relPromptPersonal;
    private RelativeLayout relPromptCards;
    private RelativeLayout relPromptAddress;
    private RelativeLayout relPin;

    private CheckBox chkPrompt;
    private CheckBox chkPromptPersonal;
    private CheckBox chkPromptCards;
    private CheckBox chkPromptAddress;
    private CheckBox chkPin;

    /**
     * Static so the static helpers can read preferences without an instance; initSettings fills it
     * from whichever Context calls first, and every method here reads it after that call.
     */
    private static SharedPreferences settings = null;

    /**
     * Guard for onCheckedChanged: code that sets checkboxes programmatically clears it first so
     * those changes do not cascade to sub-boxes, open PIN dialogs or log events, and restores it
     * afterwards.
     */
    private boolean isCheckChangedEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Util.FlurryAgent_logEvent("ZT_Privacy");

        setContentView(R.layout.my_profile_privacy);

        TextView txtView = (TextView) findViewById(R.id.txt_titlebar);
        txtView.setText(R.string.zapper_privacy_title);

        findViewById(R.id.img_titlebar).setVisibility(View.GONE);

        // init layout values
        initViews();
        initLogic();
        // Must run before the terms check below, which reads settings.
        initSettings(this);

        // If the terms flag is not set, the terms screen opens with request code 111;
        // onActivityResult closes this screen unless it comes back with RESULT_OK.
        if (!settings.getBoolean("la.droid.qr.nombre_prefs.my_profile" + ".tc_agreed", false))
            startActivityForResult(new Intent(this, ZlTerms.class), 111);

    }

    /**
     * Get the layout reference
     */
    private void initViews() {

        relPrompt = (RelativeLayout) findViewById(R.id.my_profile_privacy_prompt);
        relPromptPersonal = (RelativeLayout) findViewById(R.id.my_profile_privacy_prompt_personal);
        relPromptCards = (RelativeLayout) findViewById(R.id.my_profile_privacy_prompt_card);
        relPromptAddress = (RelativeLayout) findViewById(R.id.my_profile_privacy_prompt_address);
        relPin = (RelativeLayout) findViewById(R.id.my_profile_privacy_pin);

        // Each row contains the same child layout, so every checkbox and label is looked up by the
        // shared ids inside its own row.
        chkPrompt = (CheckBox) relPrompt.findViewById(R.id.chk_option);
        chkPromptPersonal = (CheckBox) relPromptPersonal.findViewById(R.id.chk_option);
        chkPromptCards = (CheckBox) relPromptCards.findViewById(R.id.chk_option);
        chkPromptAddress = (CheckBox) relPromptAddress.findViewById(R.id.chk_option);
        chkPin = (CheckBox) relPin.findViewById(R.id.chk_option);

    }

    /**
     * Set the values in controls and button's actions
     */
    private void initLogic() {
        // Principal
        TextView txtView = (TextView) relPrompt.findViewById(R.id.txt_option);
        txtView.setText(R.string.zapper_prompt);

        txtView = (TextView) relPin.findViewById(R.id.txt_option);
        txtView.setText(R.string.zapper_require_pin);

        // Secundario
        setUpSecondaryOption(relPromptPersonal, R.string.zapper_prompt_personal);
        setUpSecondaryOption(relPromptCards, R.string.zapper_prompt_cards);
        setUpSecondaryOption(relPromptAddress, R.string.zapper_prompt_address);

        // Set su action on click for all RelativeLayout
        relPrompt.setOnClickListener(this);
        relPromptPersonal.setOnClickListener(this);
        relPromptCards.setOnClickListener(this);
        relPromptAddress.setOnClickListener(this);
        relPin.setOnClickListener(this);

        // Both rows and checkboxes report to this activity: a row click toggles its box in
        // onClick, and that toggle then reaches onCheckedChanged like a direct tap.
        chkPrompt.setOnCheckedChangeListener(this);
        chkPromptPersonal.setOnCheckedChangeListener(this);
        chkPromptCards.setOnCheckedChangeListener(this);
        chkPromptAddress.setOnCheckedChangeListener(this);
        chkPin.setOnCheckedChangeListener(this);

    }

    /**
     * Set values in Secondary Options
     */
    private void setUpSecondaryOption(RelativeLayout option, int text) {
        TextView txtView;
        txtView = (TextView) option.findViewById(R.id.txt_option);
        txtView.setText(text);
        // Sub-options show the left margin image and blue text so they appear as children of the
        // master prompt row.
        option.findViewById(R.id.img_margin_left).setVisibility(View.VISIBLE);
        txtView.setTextColor(getResources().getColor(R.color.zapper_blue_color));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // QrdLib gets the key first; only keys it does not consume fall through to the default
        // handling.
        if (QrdLib.handleKeyDown(this, keyCode, event))
            return true;
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Click sobre las opciones
     */
    @Override
    public void onClick(View v) {

        CheckBox chk = null;

        switch (v.getId()) {
            case R.id.my_profile_privacy_prompt:
                chk = chkPrompt;
                break;
            case R.id.my_profile_privacy_prompt_personal:
                chk = chkPromptPersonal;
                break;
            case R.id.my_profile_privacy_prompt_card:
                chk = chkPromptCards;
                break;
            case R.id.my_profile_privacy_prompt_address:
                chk = chkPromptAddress;
                break;
            case R.id.my_profile_privacy_pin:
                chk = chkPin;
                break;

            default:
                break;
        }

        // Flipping the box fires onCheckedChanged, so a row tap goes through the same logic as
        // tapping the box; clicks on any other view leave chk null and do nothing.
        if (chk != null)
            chk.setChecked(!chk.isChecked());

    }

    @Override
    protected void onPause() {

        super.onPause();

        // Saves all five boxes together with commit, so the static helpers called from other
        // screens see them once this screen is paused. The PIN box is saved as shown even if no
        // encrypted test value exists; isPin checks both.
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PROMPT, chkPrompt.isChecked())
                .putBoolean(PROMPT_PERSONAL, chkPromptPersonal.isChecked())
                .putBoolean(PROMPT_CREDIT, chkPromptCards.isChecked())
                .putBoolean(PROMPT_ADDRESS, chkPromptAddress.isChecked())
                .putBoolean(PIN, chkPin.isChecked()).commit();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Muted while restoring; otherwise setting chkPrompt would copy its value over the three
        // saved sub-box values, and setting chkPin would open a PIN dialog.
        isCheckChangedEnabled = false;

        initSettings(this);

        chkPrompt.setChecked(settings.getBoolean(PROMPT, false));
        chkPromptPersonal.setChecked(settings.getBoolean(PROMPT_PERSONAL, false));
        chkPromptCards.setChecked(settings.getBoolean(PROMPT_CREDIT, false));
        chkPromptAddress.setChecked(settings.getBoolean(PROMPT_ADDRESS, false));
        chkPin.setChecked(settings.getBoolean(PIN, false));

        // Sub-rows are hidden only when the saved master prompt is off; when it is on they keep
        // their current visibility.
        if (!settings.getBoolean(PROMPT, false)) {
            relPromptPersonal.setVisibility(View.GONE);
            relPromptCards.setVisibility(View.GONE);
            relPromptAddress.setVisibility(View.GONE);
        }

        isCheckChangedEnabled = true;

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

        if (isCheckChangedEnabled) {

            String chkName = null;

            // The master prompt copies its state to the three sub-boxes and shows or hides their
            // rows. Each sub-box setChecked re-enters this method through the else branch while
            // the guard is still on. Example, unchecking the master with all three on: Personal
            // goes off while Cards and Address are on, then Cards goes off while Address is on.
            // Address goes off last with none remaining, so chkPrompt.setChecked(false) runs, but
            // it is already false and no further callback happens. Each sub-box also logs its own
            // Unset event.
            if (chkPrompt.equals(buttonView)) {
                chkName = "Promt";
                chkPromptPersonal.setChecked(isChecked);
                chkPromptCards.setChecked(isChecked);
                chkPromptAddress.setChecked(isChecked);
                relPromptPersonal.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                relPromptCards.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                relPromptAddress.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
            else if (chkPin.equals(buttonView)) {
                chkName = "Pin";

                // A valid stored email is required before a PIN can be set or removed, because the
                // forgot-PIN path verifies the user by having them retype it.
                String email = MyProfileUtils.getEmail(null, settings);
                Log.e("Email", email + "");

                if (Util.isEmail(email)) // si tiene email configurado
                    managePinChecked(isChecked);

                else {
                    // asegurar si quiere activar el mecanismo de restauración
                    // del PIN
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // Without a valid email, this dialog asks for one first; only a valid entry is
                    // saved and leads on to the PIN dialog.
                    builder.setInverseBackgroundForced(true);
                    final AlertDialog alert = builder.create();
                    LayoutInflater inflater = LayoutInflater.from(this);
                    View view = inflater.inflate(R.layout.zapper_dialog_email, null);
                    final TextView txtEmail = (TextView) view.findViewById(R.id.txt_email);
                    // Prefills any stored email, valid or not, so the user can correct it.
                    if (email != null)
                        txtEmail.setText(email);

                    TextView txtView = (TextView) view.findViewById(R.id.txt_confirm);
                    txtView.setText(R.string.zapper_password_email);

                    view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            String newEmail = txtEmail.getText().toString().trim();
                            // An invalid entry only shows a toast and leaves the dialog open.
                            if (!Util.isEmail(newEmail))
                                Util.mostrarToastShort(MyProfilePrivacy.this,
                                        getString(R.string.zapper_error_email));
                            else {
                                // Stores the email under the EMAIL question key with group 0, then
                                // moves on to the PIN dialog; dismiss rather than cancel keeps the
                                // checkbox change.
                                settings.edit()
                                        .putString(
                                                SettingsKey.getSettingsKey(QuestionEnum.EMAIL
                                                        .getId(), 0), newEmail).commit();
                                Log.e("newEmail", newEmail);
                                managePinChecked(isChecked);
                                alert.dismiss();
                            }

                        }
                    });
                    view.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            alert.cancel();
                        }
                    });
                    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {

                            // Cancelling (the Cancel button or Back) undoes the tap: chkPin is
                            // flipped back with the guard off so no new dialog opens.
                            isCheckChangedEnabled = false;
                            chkPin.setChecked(!isChecked);
                            isCheckChangedEnabled = true;

                        }
                    });

                    alert.setView(view, 0, 0, 0, 0);
                    alert.setCustomTitle(null);
                    alert.show();
                }
            }

            else {
                // cuales otras views
                if (chkPromptPersonal.equals(buttonView)) {
                    chkName = "PromtPersonal";
                }
                else if (chkPromptCards.equals(buttonView)) {
                    chkName = "PromtCards";
                }
                else if (chkPromptAddress.equals(buttonView)) {
                    chkName = "PromtAddress";
                }

                // When the last sub-box goes off, the master goes off too, which re-enters the
                // master branch and hides the three rows. Turning a sub-box on never turns the
                // master on.
                if (!(chkPromptPersonal.isChecked() || chkPromptCards.isChecked() || chkPromptAddress
                        .isChecked()))
                    chkPrompt.setChecked(false);
            }

            // The event name is the prefix, the box name and Set or Unset, e.g. ZT_PrivacyPinSet.
            // For the PIN it is logged on the tap, before any dialog result.
            if (chkName != null)
                Util.FlurryAgent_logEvent("ZT_Privacy" + chkName + (isChecked ? "Set" : "Unset"));
        }
    }

    /**
     * Shows the password dialog for the new PIN state: isChecked true sets a PIN, false removes
     * one. Dismiss on success keeps chkPin as tapped, and any cancel flips it back through the
     * shared cancel listener below.
     */
    private void managePinChecked(final boolean isChecked) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setInverseBackgroundForced(true);
        final AlertDialog alert = builder.create();
        LayoutInflater inflater = LayoutInflater.from(this);
        View view;
        view = inflater.inflate(R.layout.zapper_dialog_password, null);

        final TextView txtPassword = (TextView) view.findViewById(R.id.txt_password);
        final TextView txtPasswordConfirm = (TextView) view
                .findViewById(R.id.txt_password_confirm);

        if (isChecked) {
            TextView txtView = (TextView) view.findViewById(R.id.txt_confirm);
            txtView.setText(R.string.password);
            txtPasswordConfirm.setVisibility(View.VISIBLE);

            view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    String password1 = txtPassword.getText().toString().trim();
                    String password2 = txtPasswordConfirm.getText().toString().trim();

                    // Both fields must be non-empty and equal after trimming; each failure shows a
                    // toast and keeps the dialog open.
                    if (password1.length() == 0 || password2.length() == 0) {
                        Util.mostrarToastShort(MyProfilePrivacy.this,
                                getString(R.string.crypt_encriptado_error_no));
                        return;
                    }
                    else if (!password1.equals(password2)) {
                        Util.mostrarToastShort(MyProfilePrivacy.this,
                                getString(R.string.crypt_error_claves));
                        return;
                    }

                    // aceptar
                    SharedPreferences.Editor editor = settings.edit();
                    try {
                        // Only TEST encrypted with the password is kept; a Crypt failure leaves
                        // the stored value unchanged and the dialog open.
                        Crypt crypt = new Crypt(password1);
                        String encPwd = crypt.encrypt(TEST);
                        editor.putString(ENCRYPTED_TEST, encPwd).commit();
                        alert.dismiss();
                    } catch (Exception e) {
                        Util.mostrarToastShort(MyProfilePrivacy.this,
                                getString(R.string.remover_error_commit));
                        return;
                    }

                }
            });
        }

        else {

            TextView txtView = (TextView) view.findViewById(R.id.txt_confirm);
            txtView.setText(R.string.password_reset);
            txtView = (TextView) view.findViewById(R.id.txt_link);
            // Underlined link to the forgot-PIN flow, shown only when removing a PIN.
            txtView.setText(Html
                    .fromHtml("<u>" + getString(R.string.zapper_forgot_password) + " >></u>"));
            txtView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Cancelling this dialog after opening the reset dialog runs the cancel
                    // listener, which sets chkPin back to checked; the reset dialog unchecks it
                    // again if the email matches.
                    askUserToClearAllMyProfileInfo();
                    alert.cancel();

                }
            });
            txtView.setVisibility(View.VISIBLE);

            view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    String password = txtPassword.getText().toString().trim();

                    if (password.length() == 0) {// validar campo
                        Util.mostrarToastShort(MyProfilePrivacy.this,
                                getString(R.string.crypt_encriptado_error_no));
                        return;
                    }

                    // validar contra lo que se espera
                    try {
                        // The entered PIN is accepted when encrypting TEST with it gives exactly
                        // the stored string. If nothing is stored, calling equals on null throws
                        // and ends in the same error toast as a wrong PIN.
                        Crypt crypt = new Crypt(password);
                        String encrypted = crypt.encrypt(TEST);
                        if (!settings.getString(ENCRYPTED_TEST, null).equals(encrypted))
                            throw new Exception();
                    } catch (Exception e) {
                        Util.mostrarToastShort(MyProfilePrivacy.this,
                                getString(R.string.crypt_encriptado_error));
                        return;
                    }

                    // Storing null removes the key, so isPin returns false from now on.
                    settings.edit().putString(ENCRYPTED_TEST, null).commit();
                    alert.dismiss();
                }
            });
        }

        view.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                alert.cancel();
            }
        });
        // Shared by both modes: a cancel returns chkPin to its state before the tap without
        // re-entering onCheckedChanged.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                isCheckChangedEnabled = false;
                chkPin.setChecked(!isChecked);
                isCheckChangedEnabled = true;
            }
        });

        alert.setView(view, 0, 0, 0, 0);
        alert.setCustomTitle(null);
        alert.show();
    }

    /**
     * Lets a user who forgot the PIN clear the PIN and all stored profile answers by retyping the
     * stored email.
     */
    private void askUserToClearAllMyProfileInfo() {

        Util.mostrarToastShort(this, getString(R.string.zapper_password_forgot_button));

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setInverseBackgroundForced(true);

        // Read once when the dialog opens. If no email is stored this is null and no typed text
        // can match, so only the error toast appears.
        final String email = MyProfileUtils.getEmail(null, settings);
        final AlertDialog alert = builder.create();
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.zapper_dialog_email, null);
        final TextView txtEmail = (TextView) view.findViewById(R.id.txt_email);
        TextView txtView = (TextView) view.findViewById(R.id.txt_confirm);
        txtView.setText(R.string.zapper_password_forgot);
        Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        btnOk.setText(R.string.zapper_password_forgot_button);
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String email2 = txtEmail.getText().toString().trim();
                // Comparison is exact and only the typed text is trimmed, so letter case must
                // match.
                if (email2.equals(email)) {

                    isCheckChangedEnabled = false;
                    chkPin.setChecked(false);
                    isCheckChangedEnabled = true;

                    SharedPreferences.Editor editor = settings.edit();

                    // Removes the PIN test value along with the data, so isPin is false
                    // afterwards.
                    editor.putString(ENCRYPTED_TEST, null);
                    // here we delete all personal data
                    for (int idQuestion = 0; idQuestion < 100; idQuestion++) {
                        for (int i = 0; i < 3; i++) {
                            editor.remove(SettingsKey.getSettingsKey(idQuestion, 0, i))
                                    .remove(SettingsKey.getObfuscatedSettingsKey(idQuestion, 0, i))
                                    .remove(SettingsKey.getEncryptedSettingsKey(idQuestion, 0, i));
                            for (QuestionGroupEnum g : QuestionGroupEnum.values())
                                editor.remove(SettingsKey.getSettingsKey(idQuestion, g.getId(), i))
                                        .remove(
                                                SettingsKey.getObfuscatedSettingsKey(idQuestion, g
                                                        .getId(), i))
                                        .remove(
                                                SettingsKey.getEncryptedSettingsKey(idQuestion, g
                                                        .getId(), i));
                        }
                        editor.remove(SettingsKey.getSettingsPagesKey(idQuestion));
                    }

                    // Remove FB session and wizard progress
                    editor
                            .remove("la.droid.qr.nombre_prefs.fb.access_token")
                            .remove("la.droid.qr.nombre_prefs.fb.access_expires");

                    // Clears the saved wizard step as well.
                    editor.remove("la.droid.qr.nombre_prefs.my_profile.latest_step_wiz");
                    // All removals apply in one commit before the profile and wizard screens are
                    // closed.
                    editor.commit();

                    MyProfile.forceFinish();
                    MyProfileWizard.forceFinish();

                    Util.mostrarToast(MyProfilePrivacy.this,
                            getString(R.string.zapper_password_forgot_done));
                    alert.dismiss();
                }

                else {
                    Util.mostrarToastShort(MyProfilePrivacy.this,
                            getString(R.string.zapper_password_forgot_error));
                }

            }
        });
        view.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                alert.cancel();
            }
        });

        alert.setView(view, 0, 0, 0, 0);
        alert.setCustomTitle(null);
        alert.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Only the terms request started in onCreate uses code 111; any result other than
        // RESULT_OK, including Back, shows a notice and closes this screen.
        if (requestCode == 111 && resultCode != RESULT_OK) {
            Util.mostrarToast(this, getString(R.string.zl_help_4));
            finish();
        }

    }

    /**
     * Opens the preferences file once; later calls keep the first instance whatever Context they
     * pass.
     */
    private static void initSettings(Context context) {
        if (settings == null)
            settings = context.getSharedPreferences("la.droid.qr.nombre_prefs", Activity.MODE_PRIVATE);
    }

    /**
     * The static readers see the values saved by onPause, not unsaved changes on an open screen; a
     * missing key reads as false.
     */
    public static boolean isPromptPersonal(Context context) {

        initSettings(context);
        return settings.getBoolean(PROMPT_PERSONAL, false);
    }

    public static boolean isPromptCards(Context context) {
        initSettings(context);
        return settings.getBoolean(MyProfilePrivacy.PROMPT_CREDIT, false);
    }

    public static boolean isPromptAddress(Context context) {
        initSettings(context);
        return settings.getBoolean(MyProfilePrivacy.PROMPT_ADDRESS, false);
    }

    /**
     * A PIN counts as on only when the flag is set and the encrypted test value exists, so a
     * removed or never-set PIN returns false even if the box was saved as checked.
     */
    public static boolean isPin(Context context) {
        initSettings(context);
        return settings.getBoolean(PIN, false)
                && settings.getString(MyProfilePrivacy.ENCRYPTED_TEST, null) != null;
    }

    /**
     * Decrypts the stored value with the given PIN and accepts it only if the result equals TEST.
     * Any exception, such as a missing stored value or a failed decrypt, is swallowed and gives
     * false.
     */
    public static boolean isPinValid(Context context, String pin) {
        initSettings(context);
        boolean isValid = false;
        try {
            Crypt crypt = new Crypt(pin);
            String expected = settings.getString(MyProfilePrivacy.ENCRYPTED_TEST, null);
            String decrypted = crypt.decrypt(expected);
            isValid = decrypted.equals(TEST);
        } catch (Exception e) {

        }
        return isValid;
    }

    @Override
    protected void onStart() {

        super.onStart();
        // The analytics session starts here and ends in onStop, so events logged while the screen
        // is visible fall inside it.
        Util.FlurryAgent_onStartSession(this);
    }

    @Override
    protected void onStop() {

        super.onStop();
        Util.FlurryAgent_onEndSession(this);

    }

}
