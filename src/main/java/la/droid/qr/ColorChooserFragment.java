/*
 * Lets the user pick one color, either from a fixed palette of six groups with six shades each or
 * by typing red, green and blue values or a six-digit hex code, and keeps these inputs and two
 * preview cards in agreement. Clicking a group card runs selectGroup, which shows and recolors the
 * shade row, and clicking a shade runs selectShade, which writes that color into every text field.
 * Typing goes through onColorInputChanged, which cleans the text and fills the other fields, and
 * ignoreTextChanges is turned off during writes made by code so the watchers skip them. Every
 * color change passes through setCurrentColor, which reports it with colorNumber to the host
 * QrColorActivity, and the gradient icons report their choice to the same activity. bindViews must
 * run before any of this, since all of it uses the views it stores.
 */
package la.droid.qr;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import la.droid.qr.comun.Util;

public class ColorChooserFragment extends Fragment implements View.OnClickListener {

    /**
     * Down-arrow image that showArrow places under the selected group card; the other arrow slots
     * are set to null.
     */
    private Drawable arrowDrawable;

    private EditText redText;
    private EditText greenText;
    private EditText blueText;
    private EditText hexText;

    private LinearLayout rgbLayout;
    private LinearLayout hexLayout;

    private LinearLayout secColorsLayout;

    private LinearLayout arrowsLayout;

    private CardView rgbPreviewCard;
    private CardView hexPreviewCard;


    private ImageView horizontalGradientIcon;
    private ImageView verticalGradientIcon;
    private ImageView diagonal1GradientIcon;
    private ImageView diagonal2GradientIcon;

    /**
     * Parallel arrays indexed by group or shade number 0 to 5 and filled by bindViews; loops over
     * one array index into the others and into finales, so every length must stay 6 to match the
     * six groups and six shades per group.
     */
    private final LinearLayout[] mainLayouts = new LinearLayout[6];
    private final LinearLayout[] secLayouts = new LinearLayout[6];
    private final CardView[] mainCards = new CardView[6];
    private final CardView[] secCards = new CardView[6];
    private final ImageView[] arrowViews = new ImageView[6];
    /**
     * Platform fade animations, each shared by the arrow row and the shade row in
     * setShadesVisible.
     */
    private Animation fadeOutAnim;
    private Animation fadeInAnim;

    private SharedPreferences prefs;

    /**
     * Which of the two QR colors this fragment edits: 1 reads PREF_COLOR_1, and any other value,
     * including the default -1, reads PREF_COLOR_2; -1 also hides the direction controls.
     */
    private int colorNumber = -1;

    private static final String QR_COLOR = "QrColor";

    /**
     * Each group holds six shades as #rrggbb strings; findColorPosition lowercases them before
     * comparing, so their case does not matter here.
     */
    private final String red[] = new String[]{
            "#c82525",
            "#bb1717",
            "#a90e0e",
            "#8e0808",
            "#620404",
            "#370202"
    };
    private final String green[] = new String[]{
            "#036103",
            "#245404",
            "#334e03",
            "#013e01",
            "#293f03",
            "#1d2c03"
    };
    private final String blue[] = new String[]{
            "#2525c8",
            "#1818ae",
            "#0d0d91",
            "#07076f",
            "#04044d",
            "#010138"
    };
    private final String brown_yellow[] = new String[]{
            "#993f13",
            "#81320a",
            "#5e2408",
            "#6a3b0d",
            "#501c03",
            "#421702"
    };
    private final String purple[] = new String[]{
            "#b02494",
            "#a822a6",
            "#9a1780",
            "#6b0d58",
            "#520a44",
            "#400534"
    };
    private final String black[] = new String[]{
            "#000000",
            "#444343",
            "#2f2f2f",
            "#1b1b1b",
            "#101010",
            "#0c0c0c"
    };

    /**
     * Shade 0 of each group, painted on the six main cards by bindViews.
     */
    private final String[] finalColors = new String[]{red[0],
            green[0],
            blue[0],
            brown_yellow[0],
            purple[0],
            black[0]};

    /**
     * Palette table indexed as finales[group][shade]; the group order here fixes what every group
     * index means in the fragment, so reordering it changes which main card opens which shades.
     */
    private final String[][] finales = new String[][]{red,
            green,
            blue,
            brown_yellow,
            purple,
            black};

    /**
     * -1 means nothing is chosen; selectShade does nothing but reset while selectedGroup is -1,
     * and a chosen shade index is kept when the group changes.
     */
    private int selectedGroup = -1;
    private int selectedShade = -1;

    /**
     * Last color passed to setCurrentColor, read back to fill the RGB fields and the preview
     * cards.
     */
    private int currentColor = Color.BLACK;

    /**
     * True while the watchers should process input; code sets it false around its own setText
     * calls so that those writes return at once in onColorInputChanged.
     */
    private boolean ignoreTextChanges = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QrdLib.applyLanguage(getActivity(),false);
        if (getArguments() != null) {
            // With no arguments or no such key, colorNumber stays -1.
            colorNumber = getArguments().getInt("la.droid.qr_color_number", -1);
        }

        // Lets AppCompat load vector drawable resources such as the arrow and gradient icons.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        prefs = getContext().getSharedPreferences(QrdLib.prefsName, Context.MODE_PRIVATE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.choose_color, container, false);

        // Without a color number, the gradient direction label and icon row are hidden.
        if(colorNumber == -1) {
            view.findViewById(R.id.lbl_direction).setVisibility(View.GONE);
            view.findViewById(R.id.lin_direction).setVisibility(View.GONE);
        }

        bindViews(view);


        Util.log(QR_COLOR,"pref_name: " + (colorNumber == 1 ? MostrarQr.PREF_COLOR_1 : MostrarQr.PREF_COLOR_2));

        // A stored 0 counts as nothing saved, so nothing is selected and the text fields keep
        // their layout content; a saved color outside the palette also selects nothing.
        int color = prefs.getInt(colorNumber == 1 ? MostrarQr.PREF_COLOR_1 : MostrarQr.PREF_COLOR_2, 0);
        Util.log(QR_COLOR,"PREF_COLOR_QR: " + color);
        if (color != 0) {
            String coloHex = Util.colorToHex(color);
            Util.log(QR_COLOR,"PREF_COLOR_QR HEX: " + coloHex);
            // Selecting the matching group and shade also fills the text fields and reports the
            // color to the activity.
            setSelectedColor(coloHex);
        }
        return view;
    }

    private double findColorPosition(String coloHex) {
        //Retorna grupo + tonalidad / 10 si el color es reconocido y -1 si no lo es.

        if (coloHex == null || coloHex.trim().length() == 0) {
            return -2;//Color invalido
        }
        coloHex = coloHex.toLowerCase();
        if (!coloHex.startsWith("#"))
            coloHex = "#" + coloHex;

        // Linear search over all 36 entries, returning the first match. Example: "#0d0d91" matches
        // at i = 2, j = 2, giving 2 + 2 / 10 = 2.2, which setSelectedColor splits back into group
        // 2 and shade 2. Because j is a double, j / 10 keeps its fraction.
        for (int i = 0; i < finales.length; i++) {
            for (double j = 0; j < finales[i].length; j++) {
                if (coloHex.equals(finales[i][(int) j].toLowerCase())) {
                    return 0 + i + j / 10;
                }
            }
        }
        return -1;
    }

    /**
     * Looks up each view once and stores it in the fields the rest of the fragment uses; the group
     * layouts, shade layouts and gradient icons get this fragment as their click listener, and
     * each text field gets a watcher that forwards its trimmed text to onColorInputChanged.
     */
    private void bindViews(View view) {
        fadeInAnim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        fadeOutAnim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);

        mainLayouts[0] = (LinearLayout) view.findViewById(R.id.viewLin0);
        mainLayouts[0].setOnClickListener(this);
        mainLayouts[1] = (LinearLayout) view.findViewById(R.id.viewLin1);
        mainLayouts[1].setOnClickListener(this);
        mainLayouts[2] = (LinearLayout) view.findViewById(R.id.viewLin2);
        mainLayouts[2].setOnClickListener(this);
        mainLayouts[3] = (LinearLayout) view.findViewById(R.id.viewLin3);
        mainLayouts[3].setOnClickListener(this);
        mainLayouts[4] = (LinearLayout) view.findViewById(R.id.viewLin4);
        mainLayouts[4].setOnClickListener(this);
        mainLayouts[5] = (LinearLayout) view.findViewById(R.id.viewLin5);
        mainLayouts[5].setOnClickListener(this);

        mainCards[0] = (CardView) view.findViewById(R.id.viewMain0);
        mainCards[1] = (CardView) view.findViewById(R.id.viewMain1);
        mainCards[2] = (CardView) view.findViewById(R.id.viewMain2);
        mainCards[3] = (CardView) view.findViewById(R.id.viewMain3);
        mainCards[4] = (CardView) view.findViewById(R.id.viewMain4);
        mainCards[5] = (CardView) view.findViewById(R.id.viewMain5);

        secLayouts[0] = (LinearLayout) view.findViewById(R.id.viewLinSec0);
        secLayouts[0].setOnClickListener(this);
        secLayouts[1] = (LinearLayout) view.findViewById(R.id.viewLinSec1);
        secLayouts[1].setOnClickListener(this);
        secLayouts[2] = (LinearLayout) view.findViewById(R.id.viewLinSec2);
        secLayouts[2].setOnClickListener(this);
        secLayouts[3] = (LinearLayout) view.findViewById(R.id.viewLinSec3);
        secLayouts[3].setOnClickListener(this);
        secLayouts[4] = (LinearLayout) view.findViewById(R.id.viewLinSec4);
        secLayouts[4].setOnClickListener(this);
        secLayouts[5] = (LinearLayout) view.findViewById(R.id.viewLinSec5);
        secLayouts[5].setOnClickListener(this);

        secCards[0] = (CardView) view.findViewById(R.id.viewSecondary0);
        secCards[1] = (CardView) view.findViewById(R.id.viewSecondary1);
        secCards[2] = (CardView) view.findViewById(R.id.viewSecondary2);
        secCards[3] = (CardView) view.findViewById(R.id.viewSecondary3);
        secCards[4] = (CardView) view.findViewById(R.id.viewSecondary4);
        secCards[5] = (CardView) view.findViewById(R.id.viewSecondary5);

        arrowViews[0] = (ImageView) view.findViewById(R.id.viewArrow0);
        arrowViews[1] = (ImageView) view.findViewById(R.id.viewArrow1);
        arrowViews[2] = (ImageView) view.findViewById(R.id.viewArrow2);
        arrowViews[3] = (ImageView) view.findViewById(R.id.viewArrow3);
        arrowViews[4] = (ImageView) view.findViewById(R.id.viewArrow4);
        arrowViews[5] = (ImageView) view.findViewById(R.id.viewArrow5);

        arrowDrawable = AppCompatResources.getDrawable(getContext(), R.drawable.ic_vector_arrow_down);

        horizontalGradientIcon = (ImageView) view.findViewById(R.id.img_qr_horizontal);
        horizontalGradientIcon.setOnClickListener(this);

        verticalGradientIcon = (ImageView) view.findViewById(R.id.img_qr_vertical);
        verticalGradientIcon.setOnClickListener(this);

        diagonal1GradientIcon = (ImageView) view.findViewById(R.id.img_qr_diagonal1);
        diagonal1GradientIcon.setOnClickListener(this);

        diagonal2GradientIcon = (ImageView) view.findViewById(R.id.img_qr_diagonal2);
        diagonal2GradientIcon.setOnClickListener(this);


        redText = (EditText) view.findViewById(R.id.txt_r);
        TextWatcher textWatcherRed = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only afterTextChanged does work, so the handler sees the whole edited text; the
                // other two callbacks are empty in all four watchers.
                onColorInputChanged(redText, s.toString().trim());
            }
        };
        redText.addTextChangedListener(textWatcherRed);

        greenText = (EditText) view.findViewById(R.id.txt_g);
        TextWatcher textWatcherGreen = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                onColorInputChanged(greenText, s.toString().trim());
            }
        };
        greenText.addTextChangedListener(textWatcherGreen);


        blueText = (EditText) view.findViewById(R.id.txt_b);
        TextWatcher textWatcherBlue = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                onColorInputChanged(blueText, s.toString().trim());
            }
        };
        blueText.addTextChangedListener(textWatcherBlue);


        hexText = (EditText) view.findViewById(R.id.txt_hex);
        TextWatcher textWatcherHex = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                onColorInputChanged(hexText, s.toString().trim());
            }
        };
        hexText.addTextChangedListener(textWatcherHex);

        arrowsLayout = (LinearLayout) view.findViewById(R.id.lin_arrows);
        secColorsLayout = (LinearLayout) view.findViewById(R.id.lin_sec_colors);

        rgbLayout = (LinearLayout) view.findViewById(R.id.lin_rgb);
        hexLayout = (LinearLayout) view.findViewById(R.id.lin_hex);

        rgbPreviewCard = (CardView) view.findViewById(R.id.img_rgb);
        hexPreviewCard = (CardView) view.findViewById(R.id.img_hex);


        // The main cards show shade 0 of their group.
        for (int i = 0; i < mainCards.length; i++) {
            mainCards[i].setCardBackgroundColor(Color.parseColor(finalColors[i]));
        }


    }

    /**
     * The hex field accepts hex digits and the RGB fields accept decimal digits, checked by Util
     * one character at a time.
     */
    private boolean isValidChar(String c, boolean isHex) {

        if (isHex)
            return Util.isHexDigit(c);
        else
            return Util.isDigit(c);
    }

    /**
     * Cleans the edited field and then derives the other fields from it. Characters that fail
     * isValidChar are dropped, hex letters are upper-cased, and collecting stops at 6 hex or 3
     * decimal characters, so "ff 00zz11" becomes "FF0011".
     */
    private void onColorInputChanged(EditText view, String value) {
        // ignoreTextChanges en false indica que el texto se esta cambiando por codigo
        if (!ignoreTextChanges) {
            return;
        }
        boolean isHex = view.getId() == R.id.txt_hex;

        int maxLength = isHex ? 6 : 3;

        String salida_temp = "";
        int len = value.length();
        for (int i = 0; i < len; i++) {
            if (isValidChar(value.substring(i, i + 1), isHex)) {
                String currentChar = value.substring(i, i + 1);

                if (isHex)
                    currentChar = currentChar.toUpperCase();

                salida_temp += currentChar;
                if (salida_temp.length() == maxLength) {
                    break;
                }
            }
        }

        // Decimal values are clamped to one byte: typing "300" in the red field leaves "255".
        if (!isHex) {
            if (salida_temp.length() > 0 && Util.parseDigits(salida_temp) > 255) {
                salida_temp = "" + Integer.toString(255);
            }
        }

        // The field is rewritten only when cleaning changed it. The flag is cleared first because
        // setText fires this watcher again, and the cursor moves to the end so typing continues
        // after the kept text.
        if (!value.equals(salida_temp)) {
            synchronized (this) {
                ignoreTextChanges = false;
                view.setText(salida_temp);
                view.setSelection(salida_temp.length());
                ignoreTextChanges = true;
            }
        }

        // The hex path refreshes only the RGB fields and the RGB path only the hex field, so the
        // field being edited is never overwritten by its own change.
        if (isHex) {
            int color;
            try {
                // Anything Color.parseColor rejects, such as fewer than six digits or an empty
                // field, falls back to black, so the RGB fields show 0, 0 and 0 while a hex code
                // is half typed.
                color = Color.parseColor(("#" + view.getText()).replace("\n", "").replace("\r", ""));
            } catch (Exception ex) {
                color = Color.BLACK;
            }
            setCurrentColor(color);
            synchronized (this) {
                ignoreTextChanges = false;
                redText.setText("" + Color.red(currentColor));
                greenText.setText("" + Color.green(currentColor));
                blueText.setText("" + Color.blue(currentColor));
                ignoreTextChanges = true;
            }
        } else {
            // An empty field or a parse error counts as 0, so red 255, a blank green and blue 16
            // give hex FF0010.
            int r = 0;
            int g = 0;
            int b = 0;

            if (redText.getText().toString().trim().length() != 0) {
                try {
                    r = Util.parseDigits(redText.getText().toString().trim());
                } catch (Exception e) {
                    r = 0;
                }
            }
            if (greenText.getText().toString().trim().length() != 0) {
                try {
                    g = Util.parseDigits(greenText.getText().toString().trim());
                } catch (Exception e) {
                    g = 0;
                }
            }
            if (blueText.getText().toString().trim().length() != 0) {
                try {
                    b = Util.parseDigits(blueText.getText().toString().trim());
                } catch (Exception e) {
                    b = 0;
                }
            }
            setCurrentColor(Color.rgb(r, g, b));
            synchronized (this) {
                ignoreTextChanges = false;
                // The mask drops the alpha byte that Color.rgb sets to FF, leaving six hex digits.
                hexText.setText(String.format("%06X", currentColor & 0x00ffffff));
                ignoreTextChanges = true;
            }
        }

        rgbPreviewCard.setCardBackgroundColor(currentColor);
        hexPreviewCard.setCardBackgroundColor(currentColor);
    }

    /**
     * Only the arrow under the given group gets the drawable.
     */
    private void showArrow(int group) {
        for (int i = 0; i < arrowViews.length; i++) {
            arrowViews[i].setImageDrawable(group == i ? arrowDrawable : null);
        }
    }

    /**
     * Any index outside 0 to 5, such as -1, leaves every group card unhighlighted.
     */
    private void highlightGroup(int group) {
        for (int i = 0; i < mainLayouts.length; i++) {
            mainLayouts[i].setBackgroundResource(group == i ? R.drawable.choose_color_bg_on : R.drawable.choose_color_bg);
        }
    }

    /**
     * Same rule for the shade cards: an index outside 0 to 5 highlights none.
     */
    private void highlightSecondary(int group) {
        for (int i = 0; i < secLayouts.length; i++) {
            secLayouts[i].setBackgroundResource(group == i ? R.drawable.choose_color_bg_on : R.drawable.choose_color_bg);
        }
    }

    /**
     * Checks the clicked view's id against the group layouts first, then the shade layouts, then
     * the four gradient icons, which map to gradient codes 1 to 4 and are reported to the
     * activity.
     */
    @Override
    public void onClick(View v) {
        for (int i = 0; i < mainLayouts.length; i++) {
            if (v.getId() == mainLayouts[i].getId()) {
                selectGroup(i);
                return;
            }
        }

        for (int i = 0; i < secLayouts.length; i++) {
            if (v.getId() == secLayouts[i].getId()) {
                selectShade(i);
                return;
            }
        }

        if (v.getId() == R.id.img_qr_horizontal) {
            applyGradient(1, true);
        } else if (v.getId() == R.id.img_qr_vertical) {
            applyGradient(2, true);
        } else if (v.getId() == R.id.img_qr_diagonal1) {
            applyGradient(3, true);
        } else if (v.getId() == R.id.img_qr_diagonal2) {
            applyGradient(4, true);
        }

    }

    /**
     * @param color color en hexadecimal
     *              <p>
     *              Los colores se organizan en 6 grupos y 6 tonalidades cada grupo, desde el 0 hasta el 5.
     *              Grupos:
     *              0: Rojo
     *              1: Verde
     *              2: Azul
     *              3: Marrón-Amarillo
     *              4: Morado
     *              5: Negro-Gris
     */
    private void setSelectedColor(String color) {
        Util.log(QR_COLOR,"setSelectedColor C" + color);
        // Negative results, meaning a blank color or one outside the palette, select nothing.
        double code = findColorPosition(color);
        if (code >= 0) {
            Util.log(QR_COLOR,"setSelectedColor P" + code);
            int lGroup = (int) Math.floor(code);
            Util.log(QR_COLOR,"setSelectedColor M" + lGroup);
            selectGroup(lGroup);
            // Math.round is used instead of a cast because (2.2 - 2) * 10 comes out as
            // 2.0000000000000018 in double arithmetic, and a result just below a whole number
            // would be truncated to the shade below.
            int shade = (int) Math.round((code - lGroup) * 10);
            Util.log(QR_COLOR,"setSelectedColor S" + shade);
            selectShade(shade);
        }
    }

    /**
     * Values outside -1 to 5 become -1, which clears the highlight, hides the shade row and
     * forgets the group while keeping selectedShade.
     */
    private void selectGroup(int group) {
        if(group < -1 || group >= mainLayouts.length)
            group = -1;

        this.highlightGroup(group);
        if (-1 == group) {
            this.setShadesVisible(false);
            this.selectedGroup = -1;
            return;
        }

        this.showArrow(group);
        this.setShadesVisible(true);

        this.selectedGroup = group;

        // The shade cards are recolored with the new group's six shades.
        for (int i = 0; i < secCards.length; i++) {
            secCards[i].setCardBackgroundColor(Color.parseColor(finales[group][i]));
        }

        // A chosen shade index carries over: with shade 3 chosen in red, picking green selects
        // "#013e01" and updates the fields and the activity.
        if (-1 != this.selectedShade) {
            this.selectShade(this.selectedShade);
        }
    }

    /**
     * Showing makes both rows visible and then starts the fade-in; hiding starts the fade-out and
     * sets both rows gone in the same call.
     */
    private void setShadesVisible(boolean visible) {
        if (visible) {
            arrowsLayout.setVisibility(View.VISIBLE);
            secColorsLayout.setVisibility(View.VISIBLE);

            arrowsLayout.startAnimation(fadeInAnim);
            secColorsLayout.startAnimation(fadeInAnim);

        } else {
            arrowsLayout.startAnimation(fadeOutAnim);
            secColorsLayout.startAnimation(fadeOutAnim);

            arrowsLayout.setVisibility(View.GONE);
            secColorsLayout.setVisibility(View.GONE);

        }
    }

    /**
     * Needs a selected group and otherwise resets through selectGroup(-1). The first shade chosen
     * runs setShadesVisible(true) again, replaying the fade-in.
     */
    private void selectShade(int shade) {
        if (this.selectedGroup < 0 || this.selectedGroup >= mainLayouts.length) {
            this.selectGroup(-1);
            return;
        }

        this.highlightSecondary(shade);
        if (-1 == this.selectedShade) {
            this.setShadesVisible(true);
        }

        this.selectedShade = shade;

        String color = this.finales[selectedGroup][this.selectedShade];

        this.setCurrentColor(Color.parseColor(color));

        synchronized (this) {
            ignoreTextChanges = false;
            redText.setText("" + Color.red(currentColor));
            greenText.setText("" + Color.green(currentColor));
            blueText.setText("" + Color.blue(currentColor));
            // The hex field takes the palette string without its # instead of formatting
            // currentColor, and the watchers are muted so none of these four writes is cleaned or
            // synced again.
            hexText.setText(color.replace("#", "").toUpperCase());
            ignoreTextChanges = true;
        }

        rgbPreviewCard.setCardBackgroundColor(currentColor);
        hexPreviewCard.setCardBackgroundColor(currentColor);
    }




    /**
     * Single place where the color is stored and reported; the host activity must be a
     * QrColorActivity for the cast to work.
     */
    private void setCurrentColor(int color) {
        this.currentColor = color;
        ((QrColorActivity)getActivity()).setPreviewColor(color,colorNumber);
    }

    /**
     * Lets the host mark a gradient: only the icons change and, unlike a click, onGradientSelected
     * is not called back.
     */
    public void setGradient(int gradient){
        applyGradient(gradient,false);
    }


    /**
     * Codes 1 (horizontal), 2 (vertical), 3 and 4 (the two diagonals) light the matching icon and
     * reset the other three, and any other code leaves all four off. The icons are null until
     * bindViews runs, so the null checks let setGradient be called before the view exists; any
     * exception thrown here is caught and ignored.
     */
    private void applyGradient(int gradient,boolean isGradientSelected){
        try{
            if (horizontalGradientIcon != null) {
                horizontalGradientIcon.setImageResource((gradient == 1) ? R.drawable.ic_vector_gradient_horizontal_on : R.drawable.ic_vector_gradient_horizontal);
            }
            if (verticalGradientIcon != null) {
                verticalGradientIcon.setImageResource((gradient == 2) ? R.drawable.ic_vector_gradient_vertical_on : R.drawable.ic_vector_gradient_vertical);
            }
            if (diagonal1GradientIcon != null) {
                diagonal1GradientIcon.setImageResource((gradient == 3) ? R.drawable.ic_vector_gradient_diagonal_1_on : R.drawable.ic_vector_gradient_diagonal_1);
            }
            if (diagonal2GradientIcon != null) {
                diagonal2GradientIcon.setImageResource((gradient == 4) ? R.drawable.ic_vector_gradient_diagonal_2_on : R.drawable.ic_vector_gradient_diagonal_2);
            }
            if(isGradientSelected) {
                ((QrColorActivity) getActivity()).onGradientSelected(gradient, colorNumber);
            }
        }catch (Exception e){
        }
    }
}
