package la.droid.qr.comun;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.content.res.AppCompatResources;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.zxing.BarcodeFormat;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.regex.Pattern;

import la.droid.qr.QrDroidApplication;
import la.droid.qr.QrdLib;
import la.droid.qr.R;
import la.droid.qr.ZXingScan;
import la.droid.qr.menu.ExportOptions;
import la.droid.qr.zxing.EscapeUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util
{
    public enum SHORTCUTS{
        SCAN, HISTORY, CREATE, SETTINGS
    }

    private static final String[] AUTHORIZED_SIGNATURES = new String[] {
        "GJEaNyiHOxYRXaYmliJ7RTzbHAg="
    };

    private static double defaultSize = 80;
    private static float density = 0;
    private static Pattern hexPattern;
    private static Pattern digitsPattern;
    private static Boolean largeScreen = null;
    private static Toast currentToast = null;
    private static final SimpleDateFormat TIMEZONE_FORMAT = new SimpleDateFormat("Z");

    public static void showKeyboard(View v)
    {
        if( v!=null && v.getContext()!=null ){
            try
            {
                ((InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
            } catch (Throwable e) {}
        }
    }

    public static void hideKeyboard(View v)
    {
        if (v==null || v.getContext()==null || v.getWindowToken()==null){
            return;
        }
        try{
            ((InputMethodManager) v.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch( Exception e ){}
    }

    public static String sanitizeFileName(String name)
    {
        if (name == null)
        {
            return "";
        }

        name = name.replace("http://", "");
        name = name.replace("https://", "");

        name = name.replace("market://", "");

        name = name.replace("www.", "");

        name = name.replace("market.android.com/", "");
        name = name.replace("details?id=", "");


        int len = name.length();
        if ( len > 20)
        {
            name = name.substring(0, 20);
        }

        name = name.replace(" ", "_");
        name = name.replace("?", "_");
        name = name.replace(":", "_");
        name = name.replace("\\", "_");
        name = name.replace("/", "_");
        name = name.replace("*", "_");
        name = name.replace("\"", "_");
        name = name.replace("\'", "_");
        name = name.replace("<", "_");
        name = name.replace(">", "_");
        name = name.replace("|", "_");
        name = name.replace(",", "_");
        name = name.replace("@", "_");
        name = name.replace("%", "_");
        name = name.replace("+", "_");
        name = name.replace("%A0", "_");
        name = name.replace("=", "_");

        while (name.indexOf("__") != -1)
        {
            name = name.replace("__", "_");
        }

        return name;
    }

    /**
     * Dibuja el codigo; con mezcla los modulos pasan de foreColor a backColor (1 horizontal, 2
     * vertical, 3 y 4 diagonales). Con logo usa la correccion de errores mas alta.
     */
    public static Bitmap generateQr(String code, CharSequence extra, int size, int blend, int foreColor, int backColor, boolean logo) {
        final Bitmap bitmap = getQrImage(code, null, size, foreColor, Color.WHITE, 2, logo ? 3 : 1);
        if (bitmap == null || blend == 0) {
            return bitmap;
        }
        final int w = bitmap.getWidth(), h = bitmap.getHeight();
        final int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (pixels[y * w + x] == Color.WHITE) {
                    continue;
                }
                final float t = blend == 1 ? x / (float) w : blend == 2 ? y / (float) h
                    : blend == 3 ? (x + y) / (float) (w + h) : (w - x + y) / (float) (w + h);
                pixels[y * w + x] = ColorUtils.blendARGB(foreColor, backColor, t);
            }
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    public static Bitmap getQrImage( String contents, String text, int dimension, int colorFont, int colorBg, int safeZone, int lucidity){
        Bitmap img = null;
        try
        {
            if (text != null && text.length() != 0)
            {
                contents = text;
            }
            try
            {
                img =  EscapeUtil.encodeQr(contents, BarcodeFormat.QR_CODE, dimension, dimension, colorFont, colorBg, safeZone, lucidity);
            }
            catch(Exception eex)
            {
                try
                {
                    contents += "\u0000";
                    img =  EscapeUtil.encodeQr(contents, BarcodeFormat.QR_CODE, dimension, dimension, colorFont, colorBg, safeZone, lucidity);
                }
                catch(Exception e2)
                {
                    Util.logException("Util", "getQrImage", e2);
                }
            }
        }
        catch(Exception e)
        {
            img = null;
        }

        return img;
    }


    public static String uploadAndLoadImage(File imagen, String horas, String extension)
    {
        String validate = null;

        try
        {
            Hashtable<String, String> datos = new Hashtable<>();
            datos.put("horas", horas);
            datos.put("ext", extension);
            ArrayList<File> files = new ArrayList<>();
            files.add(imagen);

            String servidor = "https://ssl.barcode-host.example/i/load/load.php";

            Util.log("Util/loadImageI", "load.php/" + horas + "/" + extension + ":" + imagen.getAbsolutePath());

            HttpUtil.HttpResponse result = HttpUtil.postMultipart(servidor, datos, files);

            String recurso = result.text.trim();
            if (recurso.length() > 0)
            {
                validate = recurso;
            }
        }
        catch (Exception e)
        {
            Util.logException("Util", "loadImageI", e);
        }

        return validate;
    }

    public static String googleChartUrl(CharSequence contents, int codeSize, String resolucion, final int encoding)
    {
        if (contents == null)
        {
            return null;
        }

        String contentsString = contents.toString();
        String url = "http://chart.apis.google.com/chart?cht=qr";
        contentsString = contentsString.trim();

        int tamano = codeSize;

        if (tamano < 10)
        {
            tamano = 10;
        }
        else if (tamano > 547)
        {
            tamano = 547;
        }

        String dimensiones = tamano + "x" + tamano;

        if (resolucion != null)
        {
            resolucion = resolucion.trim();
            resolucion = resolucion.toUpperCase();
        }

        url += "&chs=" + dimensiones;
        String charset = charsetParam(contentsString);
        if ( charset!=null )
        {
            url += "&choe=" + charset;
        }

        url += "&chl=" + URLEncoder.encode(contentsString);

        return url;
    }


    private static String charsetParam(CharSequence contents)
    {
        String chars;
        if( "UTF-8".equals(QrdLib.getEncoding()) ) {
            chars = null;
        } else {
            chars = QrdLib.getEncoding();
        }
        return chars;
    }

    public  static  void clearOldFiles(String carpeta)
    {
        File directorio = new File(Environment.getExternalStorageDirectory(), carpeta);
        if (directorio.isDirectory() && directorio.canWrite())
        {
            try
            {
                new File(directorio, ".nomedia").createNewFile();
            }
            catch (Exception e) {}

            File[] archivos = directorio.listFiles();
            for (File archivo : archivos )
            {
                if (archivo.lastModified() < System.currentTimeMillis()-10800000)
                {
                    archivo.delete();
                }
            }
        }
    }


    public static Bitmap loadQrCode(String url, Context context)
    {
        Bitmap result = null;
        boolean done = false;

        if (url == null || url.trim().length() == 0)
        {
            return null;
        }

        if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://"))
        {
            Util.trackEvent("LoadLocalQrCode");
            result = loadLocalBitmap(url, context);
            done = true;
        }

        if (!done)
        {
            Util.trackEvent("LoadUrlQrCode");

            result = loadRemoteImage(url);
        }

        if (result == null)
        {
            return null;
        }


        int w = result.getWidth();
        int h = result.getHeight();

        if (w > 800 || h > 800)
        {
            Bitmap bmp = Bitmap.createScaledBitmap(result, 480, (h*480)/w, false);

            if (bmp != null)
            {
                result = bmp;
            }
        }

        return result;
    }


    public static Bitmap loadLocalBitmap(String archivo, Context context)
    {
        try
        {
            int scale = 1;

            // First pass only reads the image bounds to pick a sample size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;

            InputStream in = context.getContentResolver().openInputStream(Uri.parse(archivo));
            BitmapFactory.decodeStream(in, null, o);
            in.close();

            if (o.outHeight > 800 || o.outWidth > 800)
            {
                scale = Math.max(o.outHeight, o.outWidth);
                double scaleDouble = (double)800 / scale;
                scale = (int)Math.pow(2, (int) Math.round(Math.log(scaleDouble) / Math.log(0.5)));
            }

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inTempStorage = new byte[16*1024];
            o2.inSampleSize = scale;

            in = context.getContentResolver().openInputStream(Uri.parse(archivo));
            BufferedInputStream buf = new BufferedInputStream(in, 100*1024);
            Bitmap resultado = BitmapFactory.decodeStream(buf, null, o2);

            buf.close();
            in.close();

            return resultado;
        }
        catch (Exception e) {}

        if (!archivo.startsWith("file://"))
        {
            return loadQrCode("file://" + archivo, context);
        }

        return null;
    }

    public static Bitmap loadRemoteImage(CharSequence redPath)
    {
        Bitmap resultado = null;

        String red = "";
        try
        {
            red = redPath.toString();
            red = red.replace(" ", "+");

            resultado = BitmapFactory.decodeStream((InputStream)new URL(red).openConnection().getInputStream());
        }
        catch (Exception e)
        {
            logException("Util", "loadRemoteImage", e);
            resultado = null;
        }

        return resultado;
    }

    public static String saveBitmap(Bitmap bitmap, String carpeta, String nombre, boolean jpg, Context context)
    {
        return saveBitmapToFolder(bitmap, carpeta, false, nombre, jpg, context);
    }

    public static String saveBitmapToFolder(Bitmap bitmap, String carpeta, boolean isParentFolder, String nombre, boolean jpg, Context context)
    {
        if (bitmap == null)
        {
            return null;
        }

        FileOutputStream fout = null;

        try
        {
            nombre = nombre.replace(".jpg.jpg", ".jpg").replace(".png.png", ".png");

            Util.log("Util", "downloadImage: " + carpeta + "(" + isParentFolder + ") / " + nombre + "." + jpg);

            File carpetaFile;
            if (isParentFolder)
            {
                carpetaFile = new File(carpeta + "/");
            }
            else
            {
                carpetaFile = new File(Environment.getExternalStorageDirectory(), carpeta + "/");
            }

            carpetaFile.mkdirs();
            File archivo = new File(carpetaFile, nombre);

            if (archivo.exists())
            {
                archivo.delete();
            }

            archivo.createNewFile();

            fout = new FileOutputStream(archivo);

            bitmap.compress(jpg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, fout);
            fout.close();

            if (context != null)
            {
                try
                {
                    ContentValues values = new ContentValues();
                    values.put("title", nombre);
                    values.put("_display_name", context.getString(R.string.app_name));
                    values.put("description", context.getString(R.string.app_name));
                    values.put("date_added", System.currentTimeMillis());
                    values.put("datetaken", System.currentTimeMillis());
                    values.put("date_modified", System.currentTimeMillis());
                    values.put("mime_type", "image/" + ( jpg ? "jpeg" : "png" ));
                    values.put("orientation", 0);

                    String folder = carpetaFile.toString().toLowerCase();
                    String name = carpetaFile.getName().toLowerCase();
                    values.put("bucket_id", folder.hashCode());
                    values.put("bucket_display_name", name);
                    values.put("_size", archivo.length());
                    values.put("_data", archivo.getAbsolutePath());

                    try
                    {
                        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    catch (Exception e)
                    {

                    }

                    context.getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, values);
                }
                catch (Exception e) {}
            }

            return archivo.getCanonicalPath();
        }
        catch (Exception e)
        {
            if (fout != null)
            {
                try
                {
                    fout.close();
                }
                catch (Exception ex) {}
            }
        }

        return null;
    }

    public static String saveFile(StringBuilder archivoDatos, String carpeta, String nombre)
    {
        return saveFile(archivoDatos, carpeta, nombre, false);
    }

    public static String saveFile(StringBuilder archivoDatos, String carpeta, String nombre, boolean isParentFolder)
    {
        return saveFile(archivoDatos, carpeta, nombre, isParentFolder, false);
    }


    public static String saveFile(StringBuilder archivoDatos, String carpeta, String nombre, boolean isParentFolder, boolean usePublicDir)
    {
        BufferedWriter writer = null;
        try
        {
            File carpetaFile;
            if (isParentFolder)
            {
                carpetaFile = new File(carpeta + "/");
            }
            else if (usePublicDir)
            {
                carpetaFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), carpeta + "/");
            }
            else
            {
                carpetaFile = new File(Environment.getExternalStorageDirectory(), carpeta + "/");
            }

            carpetaFile.mkdirs();
            File archivo = new File(carpetaFile, nombre);
            archivo.createNewFile();

            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(archivo), QrdLib.getEncoding().toLowerCase()), 8192);

            for (int i=0; i<archivoDatos.length(); i++)
            {
                writer.append(archivoDatos.charAt(i));
            }

            writer.close();


            return archivo.getCanonicalPath();
        }
        catch(Exception e)
        {
            Util.logException("Util", "saveFile", e);
            if (!usePublicDir)
            {
                return saveFile(archivoDatos, carpeta, nombre, isParentFolder, true);
            }
        }

        return null;
    }

    public static String fetchRemoteText(String url)
    {
        String resultado = "";
        try
        {
            HttpURLConnection con = (HttpURLConnection) new URL(HttpUtil.serverUrl(url)).openConnection();
            BufferedReader r = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String line;
            while (true)
            {
                line = r.readLine();
                if (line == null)
                {
                    break;
                }
                resultado += line + "\n";
            }
        }
        catch( Exception e )
        {
            Util.logException("Util", "getRemoteContent", e);
        }
        return resultado;
    }


    public static String getBookPreview(String busqueda, int anchoCanvas, Context context)
    {
        try
        {
            String url = "http://www.google.com/books/feeds/volumes?q=";

            String json = fetchRemoteText(url + busqueda + "&alt=json");

            JSONObject resultado = new JSONObject(json);

            JSONArray volumenes = resultado.getJSONObject("feed").getJSONArray("entry");
            JSONObject libro = volumenes.getJSONObject(0);

            String titulo = libro.getJSONObject("title").getString("$t");

            String autor = libro.getJSONArray("dc$creator").getJSONObject(0).getString("$t");

            try
            {
                autor += ", " + libro.getJSONArray("dc$date").getJSONObject(0).getString("$t");
            }
            catch (Exception e) {}

            String imagen = "https://ssl.barcode-host.example/book.png";
            JSONArray arrEnlaces = libro.getJSONArray("link");

            for( int i=0; i<arrEnlaces.length(); i++ )
            {
                JSONObject enlace = arrEnlaces.getJSONObject(i);
                if( enlace.getString("type").toLowerCase().startsWith("image") )
                {
                    imagen = enlace.getString("href");
                    break;
                }
            }

            String dimensionFuente = context.getString(R.string.dim_fuente_preview);

            String html = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">" +
                    "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv=\"Content-Type\" content=\"application/xhtml+xml; charset=utf-8\" />" +
                    "<title>QR Droid</title><style type=\"text/css\">body{text-align:center;font-size:{FUENTE}px;font-weight: normal;margin:0;padding:0;font-family:Verdana, Geneva, sans-serif;color:#000000;}" +
                    ".contenedor {width:auto;margin:0px auto 0px auto;}.titulo {font-weight:bold;}.duracion {text-align:right; margin-right:8px}</style></head><body>" +
                    "<div class=\"contenedor\">" +
                    "\t<div class=\"titulo\">" +
                    "\t{TITULO}" +
                    "\t</div>" +
                    "\t<div>" +
                    "\t<img alt='' src='{IMAGEN}' height='{ALTO}px' width='{ANCHO}px' />" +
                    "\t</div>" +
                    "\t<div class=\"duracion\">" +
                    "\t{DURACION}" +
                    "\t</div>" +
                    "</div>" +
                    "</body></html>";

            html = html.replace("{TITULO}", titulo);
            html = html.replace("{DURACION}", autor);
            html = html.replace("{IMAGEN}", imagen);
            html = html.replace("{ALTO}px", "");
            html = html.replace("{ANCHO}px", "");
            html = html.replace("{ANCHOC}", "" + anchoCanvas);
            html = html.replace("{FUENTE}", dimensionFuente);

            return html;
        }
        catch (Exception e)
        {
            Util.logException("Util", "getBookPreview", e);
        }

        return null;
    }

    public static String getMapPreview(String lat, String lon, int anchoTotal)
    {
        int ancho = anchoTotal;
        int alto = (ancho * 240) / 320;

        String html = "<!DOCTYPE html PUBLIC \"-//WAPFORUM//DTD XHTML Mobile 1.0//EN\" \"http://www.wapforum.org/DTD/xhtml-mobile10.dtd\">" +
                "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv=\"Content-Type\" content=\"application/xhtml+xml; charset=utf-8\" /><title>QR Droid</title>" +
                "<style type=\"text/css\">body{text-align:center;font-weight: normal;margin:0;padding:0;font-family:Verdana, Geneva, sans-serif;color:#000000;}" +
                ".contenedor {width:auto;margin:0px auto 0px auto;}</style></head><body>" +
                "<div class=\"contenedor\">" +
                "    <div>" +
                "    <img alt='' src='http://maps.google.com/maps/api/staticmap?center={LAT},{LONG}&zoom=9&size={ANCHO}x{ALTO}&sensor=false&maptype=mobile&markers=color:blue|{LAT},{LONG}' height='{ALTO}px' width='{ANCHO}px' />" +
                "    </div> " +
                "</div>" +
                "</body></html>";

        html = html.replace("{ANCHO}", "" + ancho);
        html = html.replace("{ALTO}", "" + alto);
        html = html.replace("{LAT}", lat);
        html = html.replace("{LONG}", "" + lon);

        return html;
    }

    public static String formatCoordinate(double dato)
    {
        boolean es_negativo = false;

        if (dato < 0)
        {
            es_negativo = true;
        }

        int grados = (int)dato;
        double dec_grados = Math.abs(dato) - Math.abs(grados);
        double minutos = dec_grados * 60;
        int enteros_minutos = (int)minutos;
        double dec_minutos = minutos - enteros_minutos;
        double segundos = roundTwoDecimals(dec_minutos * 60);

        String result = grados + "\u00b0" + " " + enteros_minutos + "' " + segundos + "\"";

        if (grados == 0 && es_negativo)
        {
            result = "-" + result;
        }

        return result;
    }
    private static double roundTwoDecimals(double d)
    {
        double retorno = 0.0;
        DecimalFormat twoDForm;
        try
        {
            twoDForm = new DecimalFormat("#.##");
            retorno = Double.valueOf(twoDForm.format(d));
        }
        catch (Exception e)
        {
            try
            {
                twoDForm = new DecimalFormat("#,##");
                retorno = Double.valueOf(twoDForm.format(d));
            }
            catch (Exception e1) {}
        }

        return retorno;
    }

    public static String md5(String contents)
    {
        byte[] digest;
        try
        {
            digest = MessageDigest.getInstance("MD5").digest(contents.getBytes("UTF-8"));
        }
        catch (NoSuchAlgorithmException nsax)
        {
            return null;
        }
        catch (UnsupportedEncodingException uex)
        {
            return null;
        }

        StringBuilder buf = new StringBuilder(digest.length * 2);
        for (byte b : digest)
        {
            int val = b & 0xff;
            if (val < 16)
            {
                buf.append("0");
            }
            buf.append(Integer.toHexString(val));
        }
        return buf.toString();
    }

    public static int dpToPx(int dp, Context context)
    {
        if (0 == density) {
            density = context.getResources().getDisplayMetrics().density;
        }

        return (int) (dp*density + 0.5f);
    }

    public static boolean isHex(String hex)
    {
        boolean result = false;

        if (hex != null && hex.trim().length() != 0)
        {
            if (hexPattern == null)
            {
                hexPattern = Pattern.compile("^[A-Fa-f0-9]*$");
            }

            result = hexPattern.matcher(hex).matches();
        }

        return result;
    }

    public static boolean isDigits(String nums)
    {
        boolean result = false;

        if (nums != null && nums.trim().length() != 0)
        {
            if (digitsPattern == null)
            {
                digitsPattern = Pattern.compile("^\\d*$");
            }

            result = digitsPattern.matcher(nums).matches();
        }

        return result;
    }

    /** The HTTP client the older code asks for. */
    public static org.apache.http.impl.client.DefaultHttpClient obtenerClienteHttp() {
        return new org.apache.http.impl.client.DefaultHttpClient();
    }

    /** A piece of the store's public key, which the code keeps hidden: it gets no real value here. */
    public static String getKeySegment() {
        return "";
    }

    /** showToast under the name the payment and profile code calls it by. */
    public static void mostrarToast(Context context, CharSequence texto) {
        showToast(context, texto);
    }

    public static void mostrarToastShort(Context context, CharSequence texto) {
        showToast(context, texto.toString(), Toast.LENGTH_SHORT);
    }

    public static int dps2pixels(int dp, Context context) {
        return dpToPx(dp, context);
    }

    public static Bitmap cargarImagenRemota(String url) {
        return loadRemoteImage(url);
    }

    /** A random password of letters and digits, with symbols too when asked. */
    public static String generatePassword(boolean symbols) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789" + (symbols ? "!#$%*+-=?@_" : "");
        java.security.SecureRandom random = new java.security.SecureRandom();
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            password.append(chars.charAt(random.nextInt(chars.length())));
        }
        return password.toString();
    }

    /** A card number (spaces and dashes aside) of 12 to 19 digits that passes the Luhn check. */
    public static boolean isCreditCardValid(String number) {
        String digits = number == null ? "" : number.replaceAll("[ -]", "");
        if (!digits.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    public static void FlurryAgent_logEvent(String event) {
        com.flurry.android.FlurryAgent.logEvent(event);
    }

    public static void FlurryAgent_onStartSession(Context context) {
        com.flurry.android.FlurryAgent.onStartSession(context, "YOUR_FLURRY_API_KEY");
    }

    public static void FlurryAgent_onEndSession(Context context) {
        com.flurry.android.FlurryAgent.onEndSession(context);
    }

    public static void showToast( Context context, CharSequence texto ){
        showToast( context, texto.toString() );
    }

    public static Toast showToast(Context context, String texto)
    {
        return showToast(context, texto, Toast.LENGTH_LONG);
    }

    public static Toast showToast(Context context, int textoId, int duracion)
    {
        try
        {
            QrdLib.applyLanguage(context, false);
            return showToast(context, context.getString(textoId), duracion);
        }
        catch (Throwable e) {}

        return null;
    }

    public static Toast showToast(Context context, String texto, int duracion)
    {
        if (texto == null || texto.trim().length() == 0 || texto.contains(" null.")
            || context == null || context instanceof Activity && ((Activity) context).isFinishing() )
        {
            return null;
        }
        cancelToast(currentToast);

        try
        {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.toast, null);
            TextView txtTexto = (TextView)view.findViewById(R.id.texto);
            if (texto != null)
            {
                txtTexto.setText(Html.fromHtml(texto));
            }

            currentToast = new Toast(context.getApplicationContext());
            currentToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            currentToast.setDuration(duracion);
            currentToast.setView(view);
            currentToast.show();
            return currentToast;
        }
        catch (Throwable e2)
        {
            return makeToast(context, texto, duracion);
        }
    }

    private static Toast makeToast(Context context, String texto, int duracion)
    {
        try
        {
            currentToast = Toast.makeText(context, texto, duracion);
            currentToast.show();
            return currentToast;
        }
        catch (Throwable e4)
        {
        }

        return null;
    }

    private static void cancelToast(Toast toast)
    {
        try
        {
            if (toast != null && toast.getView() != null && toast.getView().isShown())
            {
                toast.cancel();
            }
        }
        catch (Throwable e3) {}
    }

    public static double getTimeZoneOffset()
    {
        double dblOffset;

        try
        {
            String strOffset = TIMEZONE_FORMAT.format(Calendar.getInstance().getTime());
            String strHoras = strOffset.substring(0, 3);
            String strMin = strOffset.substring(3, 5);

            double hrOff = Double.valueOf(strHoras);
            double minOff = Double.valueOf(strMin) / 60;

            if (hrOff < 0)
            {
                minOff = 0 - minOff;
            }

            dblOffset = hrOff + minOff;
        }
        catch(Exception e)
        {
            dblOffset = TimeZone.getDefault().getRawOffset() / 3600000;
        }

        return dblOffset;
    }

    public static boolean isEmail( String texto ){
        return texto != null && texto.contains( "@" ) && texto.contains( "." );
    }

    public static int parseDigits( String text ){
        int number = -1;
        try{
            number = Integer.valueOf( text.trim().replaceAll( "[^\\d]", "" ) );
        }catch(Exception e){}
        return number;
    }

    public static SparseArray<String> splitEscaped(String data, char delimiter, boolean removerDobles )
    {
        SparseArray<String> output = new SparseArray<>();

        if (data == null)
        {
            return output;
        }

        String delimiterStr = String.valueOf(delimiter);
        int index = 0;
        int lastNonDelimiter = 0;
        int escapedLen = data.length();
        int i = 0;
        char c;
        int prevEscape = 0;

        while ( i < escapedLen )
        {
            c = data.charAt(i);

            if ( prevEscape == 0 )
            {
                if ( '\\' == c )
                {
                    prevEscape++;
                    i++;
                }
                else if ( delimiter == c )
                {
                    String seccion = data.substring(lastNonDelimiter, i);
                    seccion = unescape(seccion, delimiterStr, removerDobles);
                    output.put( index++, seccion);
                    i++;
                    lastNonDelimiter = i;
                }
                else
                {
                    i++;
                }
            }
            else
            {
                prevEscape = 0;
                i++;
            }
        }

        String seccion = data.substring(lastNonDelimiter);
        seccion = unescape(seccion, delimiterStr, removerDobles);
        output.put( index, seccion);

        return output;
    }

    private static String unescape( String data, String colons, boolean removerDobles )
    {
        data = data.replace("\\" + colons, colons);

        if( removerDobles )
        {
            data = data.replace( "\\\\", "\\" );
        }

        return data;
    }

    public static String toHexColor(int color)
    {
        return String.format("#%06X", (0xFFFFFF & color));
    }

    @SuppressLint("NewApi")
    public static <T> void executeTask(android.os.AsyncTask<T, ?, ?> task, T... params)
    {
        try{
            if (Build.VERSION.SDK_INT >= 11)
            {
                task.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, params);
            }
            else
            {
                task.execute(params);
            }
        } catch (Throwable e ) {}
    }

    public static AlertDialog showCameraHint(final SharedPreferences prefs, final Activity activity)
    {
        if (prefs.getBoolean(ZXingScan.EXTRA_NO_AUTOFOCUS_SHOWN, false))
        {
            return null;
        }
        AlertDialog.Builder builder = Util.createAlertBuilder(activity);
        builder.setTitle(activity.getString(R.string.no_autofocus_title));
        LinearLayout layout = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.alert_texto_no_mostrar, null);
        TextView txtMostrarTxt = (TextView)layout.findViewById(R.id.txt_mostrar);
        txtMostrarTxt.setText(activity.getString(R.string.no_autofocus));
        builder.setView(layout);
        final CheckBox check = (CheckBox)layout.findViewById(R.id.chk_no_msj_camara);
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                prefs.edit().putBoolean(ZXingScan.EXTRA_NO_AUTOFOCUS_SHOWN, isChecked).commit();
            }
        });
        builder.setNegativeButton(activity.getString(R.string.cerrar), new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });
        return builder.show();
    }

    public static void showCameraErrorDialog(final Activity activity, final Runnable reintentar, final Runnable salir)
    {
        try
        {
            AlertDialog.Builder builder = Util.createAlertBuilder(activity);
            builder.setTitle(activity.getString(R.string.app_name));
            builder.setMessage(activity.getString(R.string.msg_camera_framework_bug));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {
                        reintentar.run();
                    }
                    catch (Throwable e) {}
                }
            });
            builder.setNegativeButton(R.string.cerrar, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {
                        salir.run();
                    }
                    catch (Throwable e) {}
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {

                @Override
                public void onCancel(DialogInterface dialog)
                {
                    try
                    {
                        reintentar.run();
                    }
                    catch (Throwable e) {}
                }
            });
            builder.show();
        }
        catch (Throwable e1) {}
    }

    public static boolean isLargeScreen(Activity activity)
    {
        if (largeScreen == null)
        {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            float density = metrics.xdpi;
            float densityY = metrics.ydpi;
            double x = Math.pow(metrics.widthPixels/density, 2);
            double y = Math.pow(metrics.heightPixels/densityY, 2);
            double screenInches = (double)Math.sqrt(x+y);
            largeScreen = screenInches > 6;
        }

        return largeScreen;
    }

    public static void lockPortrait(Activity activity)
    {
        try
        {
            if (!Util.isLargeScreen(activity))
            {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        catch (Exception e) {}
    }

    public static void log( String tag, String message ){
        log(tag, message, false);
    }

    public static void log(String tag, String message, boolean force) {
        logDetailed(tag, message, false, force);
    }

    public static void logException(String tag, String message, Throwable throwable)
    {
        try
        {
            Crashlytics crashlytics = Crashlytics.getInstance();
            if( crashlytics != null )
            {
                Crashlytics.logException(throwable);
            }
        }
        catch (Exception e) {}
    }

    public static boolean isHoneycombOrLater()
    {
        return Build.VERSION.SDK_INT >= 11;
    }

    public static AlertDialog.Builder createAlertBuilder(Context context)
    {
        AlertDialog.Builder result = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
        applyDialogStyle(result);
        return result;
    }

    public static void applyDialogStyle(AlertDialog.Builder builder)
    {
        if (!isHoneycombOrLater())
        {
            builder.setInverseBackgroundForced(true);
        }
    }

    public static boolean isCallerAuthorized(Context context)
    {
        if (context == null)
        {
            return true;
        }
        boolean isAuthorized = false;
        try
        {
            PackageManager pm = context.getPackageManager();
            String[] packages = pm.getPackagesForUid(Binder.getCallingUid());
            for (String packageName : packages)
            {
                if (packageName.equals("la.droid.qr.widgets") || packageName.equals(QrDroidApplication.getBasePackage()))
                {
                    isAuthorized = hasAuthorizedCertificate(pm, packageName);
                    break;
                }
            }
        }
        catch (Exception e)
        {
            Util.logException("Util", "isCallerQRDWidgets", e);
        }

        return isAuthorized;
    }

    public static boolean hasAuthorizedCertificate(PackageManager pm, String packageName)
    {
        String signature = getCertificateHash(pm, packageName);
        Util.log("Util", "hasAuthorizedCertificate: " + signature);

        if (signature != null)
        {
            for (String authorized : AUTHORIZED_SIGNATURES)
            {
                if (ByteEncoder.toHex(ByteEncoder.decode(authorized)).equalsIgnoreCase(signature))
                {
                    return true;
                }
            }
        }

        Util.log("UnauthorizedCertificate", signature);
        Util.log("UnauthorizedCertificate", "Add to la.droid.qr.comun.Util.AUTHORIZED_SIGNATURES");

        return false;
    }

    public static String getCertificateHash(PackageManager pm, String packageName)
    {
        try
        {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

            byte[] cert = packageInfo.signatures[0].toByteArray();
            InputStream input = new ByteArrayInputStream(cert);

            CertificateFactory cf = CertificateFactory.getInstance("X509");
            X509Certificate c = (X509Certificate)cf.generateCertificate(input);

            MessageDigest md = MessageDigest.getInstance("SHA1");

            byte[] pubkey = md.digest(c.getPublicKey().getEncoded());

            String signature = ByteEncoder.toHex(pubkey);

            return signature;
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    public static String getCallerCertificateHash(Context context, String key)
    {
        try
        {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(pm.getPackagesForUid(Binder.getCallingUid())[0], PackageManager.GET_SIGNATURES);

            byte[] cert = packageInfo.signatures[0].toByteArray();
            InputStream input = new ByteArrayInputStream(cert);

            CertificateFactory cf = CertificateFactory.getInstance("X509");
            X509Certificate c = (X509Certificate)cf.generateCertificate(input);

            MessageDigest md = MessageDigest.getInstance("SHA1");

            byte[] pubkey = md.digest(c.getPublicKey().getEncoded());

            String signature = signHash(pubkey, key);

            return signature;
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    public static String signHash(byte hash[], String key)
    {
        while (key.length() < 16)
        {
            key += key;
        }
        if (key.length() > 16)
        {
            key = key.substring(0, 16);
        }

        char digits[] = key.toCharArray();

        char v[] = new char[hash.length*2];
        for (int j = 0; j < hash.length; j++)
        {
            int val = hash[j]&0xFF;
            v[j*2] = digits[val >>> 4];
            v[j*2+1] = digits[val&0x0F];
        }
        return new String(v);
    }


    public static ExportOptions analyzeUrl(Context context, String url)
    {
        if (url == null || url.trim().length() == 0)
        {
            return null;
        }

        ExportOptions options = new ExportOptions();
        String original = url;

        try
        {
            url = ShortUrlHosts.identity(url);
        }
        catch(Exception e) {}

        options.url = url;
        options.isSameUrl = options.url.equals(original);
        options.isWaze = url.toLowerCase().contains("//waze.to/");
        if (FirebaseRemoteConfig.getInstance().getBoolean("disable_gsb"))
        {
            options.checkSafeBrowsing = false;
        }
        else
        {
            options.checkSafeBrowsing = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_gsb", true);
        }

        if (options.checkSafeBrowsing)
        {
            options.isThreat = Util.checkUrlThreat(context, url);
            Util.log("UrlAnalize", url + ": " + options.isThreat);
        }

        return options;
    }


    public static int getVersionCode(String packageName, Context context)
    {
        PackageManager pm = context.getPackageManager();
        int versionCode = 0;

        try
        {
            PackageInfo info = pm.getPackageInfo(packageName, 1);
            versionCode = info.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {}

        return versionCode;
    }

    public static boolean checkUrlThreat(Context context, String url)
    {
        String key = md5("la.droid.qr.widgets") + context.getString(R.string.msg_camera_option);
        key = md5(md5(key) + AUTHORIZED_SIGNATURES[0]);
        key = md5(url + "|" + key);

        Hashtable<String, String> datos = new Hashtable<String, String>();
        datos.put("url", url);
        datos.put("hash", key);
        String servidor = "https://ssl.barcode-host.example/gsb/";

        boolean isBadUrl = false;

        try
        {
            HttpUtil.HttpResponse result = HttpUtil.postMultipart(servidor, datos, (ArrayList<File>)null);

            String res = result.text.trim();

            JSONObject respuesta = new JSONObject(res);
            if (respuesta.getBoolean("success"))
            {
                isBadUrl = respuesta.getBoolean("threat");
            }
        }
        catch (JSONException e) {}

        return isBadUrl;
    }

    public static BarcodeFormat parseBarcodeFormat(String accountName)
    {
        if( BarcodeFormat.AZTEC.toString().equals( accountName ) ){
            return BarcodeFormat.AZTEC;
        }
        if( BarcodeFormat.CODABAR.toString().equals( accountName ) ){
            return BarcodeFormat.CODABAR;
        }
        if( BarcodeFormat.CODE_128.toString().equals( accountName ) ){
            return BarcodeFormat.CODE_128;
        }
        if( BarcodeFormat.CODE_39.toString().equals( accountName ) ){
            return BarcodeFormat.CODE_39;
        }
        if( BarcodeFormat.CODE_93.toString().equals( accountName ) ){
            return BarcodeFormat.CODE_93;
        }
        if( BarcodeFormat.DATA_MATRIX.toString().equals( accountName ) ){
            return BarcodeFormat.DATA_MATRIX;
        }
        if( BarcodeFormat.EAN_13.toString().equals( accountName ) ){
            return BarcodeFormat.EAN_13;
        }
        if( BarcodeFormat.EAN_8.toString().equals( accountName ) ){
            return BarcodeFormat.EAN_8;
        }
        if( BarcodeFormat.ITF.toString().equals( accountName ) ){
            return BarcodeFormat.ITF;
        }
        if( BarcodeFormat.QR_CODE.toString().equals( accountName ) ){
            return BarcodeFormat.QR_CODE;
        }
        if( BarcodeFormat.RSS_EXPANDED.toString().equals( accountName ) ){
            return BarcodeFormat.RSS_EXPANDED;
        }
        if( BarcodeFormat.UPC_A.toString().equals( accountName ) ){
            return BarcodeFormat.UPC_A;
        }
        if( BarcodeFormat.UPC_E.toString().equals( accountName ) ){
            return BarcodeFormat.UPC_E;
        }
        if( BarcodeFormat.UPC_EAN_EXTENSION.toString().equals( accountName ) ){
            return BarcodeFormat.UPC_EAN_EXTENSION;
        }

        return BarcodeFormat.QR_CODE;
    }

    public static boolean isAutoRotateOn( Context context ){
        boolean enabled = true;
        try{
            enabled = Settings.System.
                    getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
        } catch( Exception e ){}
        return enabled;
    }

    public static float getBeepVolume(Context context )
    {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        int mode = audioManager.getRingerMode();
        if( mode == AudioManager.RINGER_MODE_SILENT || mode == AudioManager.RINGER_MODE_VIBRATE ){
            return 0;
        }

        int streamType = AudioManager.STREAM_NOTIFICATION;

        float max = audioManager.getStreamMaxVolume(streamType)*200;
        float current = audioManager.getStreamVolume(streamType);

        return (current*100)/max;
    }

    public static boolean isPrivateVariant()
    {
        return QrDroidApplication.getBasePackage().contains("priva");
    }

    public static Bitmap getDrawableBitmap(Context context, int drawableId )
    {
        Drawable d = ContextCompat.getDrawable(context, drawableId);
        if( Build.VERSION.SDK_INT < 21 )
        {
            d = DrawableCompat.wrap(d).mutate();
        }
        Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        d.draw(canvas);

        return bitmap;
    }

    public static void trackEvent(String event){
    }

    public static void trackFlag(String event, boolean flag){
    }

    public static void trackScreen(String screen){
    }

    public static void trackWidgetEnabled(Context context){
    }

    public static void trackWidgetDisabled(Context context){
    }

    public static void logWidgetUpdate(String widget){
        log("Widget", "update " + widget);
    }

    public static void rateApp(Context context)
    {
        try
        {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + QrDroidApplication.getBasePackage()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
        catch (Exception e1)
        {
            try
            {
                Util.logException("Util", "rateMe", e1);

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + QrDroidApplication.getBasePackage()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
            catch (Exception e2)
            {
                Util.logException("Util", "rateMe", e2);

                Util.showToast(context, R.string.error_iniciar_market, Toast.LENGTH_LONG);
            }
        }
    }

    public static void showNotification(NotificationCompat.Builder builder, Context context)
    {
        try
        {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= 26)
            {
                String channelId = "qr_droid";
                CharSequence name = context.getString(R.string.app_name);
                String description = context.getString(R.string.app_name);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel(channelId, name, importance);
                channel.setDescription(description);
                channel.enableLights(true);
                channel.setLightColor(Color.GREEN);
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[] {100, 100, 100});
                notificationManager.createNotificationChannel(channel);
            }
            else
            {
                builder.setContentTitle(context.getString(R.string.app_name))
                        .setColor(ContextCompat.getColor(context, R.color.transparent))
                        .setVibrate(new long[] {100, 100})
                        .setLights(Color.GREEN, 500, 5000);
            }


            builder.setChannelId("qr_droid");
            notificationManager.notify(1, builder.build());
        }
        catch (Exception e)
        {
            Util.logException("Util", "Can't showNotification", e);
        }
    }

    /** The language the servers are asked to answer in: the app's language code ("en", "es"...). */
    public static String getAcceptLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    public static void notifyContext(Context context) {
    }

    public static void notifyResume(Context context) {
    }

    public static void notifyActivity(Activity activity) {
    }

    public static void logDetailed(String tabla, String mensaje, boolean forzar, boolean enviarServidor) {
    }

    public static String buildSignatureId()
    {
        String signatureId = Integer.toHexString(12201722);
        signatureId += Integer.toHexString(171745930);
        return signatureId;
    }

    public static ComponentName startServiceSafely(Context context, Intent serviceIntent)
    {
        Util.log("Util", "startService: " + (serviceIntent == null ? null : serviceIntent.getDataString()));
        try
        {
            Thread.UncaughtExceptionHandler defaultHandler = new Thread.UncaughtExceptionHandler()
            {

                @Override
                public void uncaughtException(Thread t, Throwable e)
                {
                    logException("Util", "startService", e);
                }
            };
            Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
            return context.startService(serviceIntent);
        }
        catch (Throwable e)
        {
            logException("startService", "", e);
            return null;
        }
    }

    public static void setImageResource(Context context, RemoteViews rv, int viewId, int vClareId, int vOscId)
    {
        if (Build.VERSION.SDK_INT >= 21)
        {
            rv.setImageViewResource(viewId, vClareId);
        }
        else
        {
            Drawable d = AppCompatResources.getDrawable(context, vOscId);
            Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            d.draw(canvas);
            rv.setImageViewBitmap(viewId, bitmap);
        }
    }

    @TargetApi(25)
    private static ShortcutManager shortcutManager;
    @TargetApi(25)
    public static void reportShortcut(Context context, SHORTCUTS shortcut)
    {
        if (Build.VERSION.SDK_INT < 25)
        {
            return;
        }

        Util.log("Util", "reportShortcut: " + shortcut);

        String id = null;

        try
        {
            switch(shortcut)
            {
                case SCAN:
                    id = "staticScan";
                    break;
                case HISTORY:
                    id = "staticHistory";
                    break;
                case CREATE:
                    id = "staticCreate";
                    break;
                case SETTINGS:
                    id = "staticSettings";
                    break;
            }

            if (id == null)
            {
                return;
            }

            if (shortcutManager == null)
            {
                shortcutManager = context.getApplicationContext().getSystemService(ShortcutManager.class);
            }

            shortcutManager.reportShortcutUsed(id);
        }
        catch (Exception e)
        {

        }
    }

    /** The sync cipher's key: the same on every device of the app, so they read each other's data. */
    public static String deriveKey(Context context, String key)
    {
        return md5(context.getPackageName() + key);
    }

    public static boolean isPackageEnabled(PackageManager pm, String packageName)
    {
        try
        {
            int state = pm.getApplicationEnabledSetting(packageName);
            return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                    && pm.getApplicationInfo(packageName, 0).enabled;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public static void restartActivity(Activity activity)
    {
        activity.recreate();
    }

    /** Shows a page inside the app, for when no browser can open it. */
    public static void showUrl(Activity activity, String url)
    {
        Intent page = new Intent(activity, la.droid.qr.InfoHelp.class);
        page.putExtra("la.droid.qr.nombre.info_help.help", url);
        activity.startActivity(page);
    }

    /** Locations reach GpsReceiver as plain extras. */
    public static boolean usesEncryptedGps()
    {
        return false;
    }

    public static boolean isContactsDisabled()
    {
        return false;
    }

    public static boolean supportsTextSelection()
    {
        return Build.VERSION.SDK_INT >= 11;
    }

    /** Digits with the usual separators (+, spaces, dashes, dots, brackets), at least three digits. */
    public static boolean isPhoneNumber(String text)
    {
        return text != null && text.trim().matches("\\+?[0-9 ()./-]+") && text.replaceAll("[^0-9]", "").length() >= 3;
    }

    /** A message with an OK button. */
    public static void showMessage(Context context, String message)
    {
        createAlertBuilder(context).setMessage(message).setPositiveButton(R.string.ok, null).show();
    }

    /** Deletes the files the app left in its cache folder. */
    public static void clearCache(Context context)
    {
        File[] files = context.getCacheDir().listFiles();
        if (files != null)
        {
            for (File file : files)
            {
                if (file.isFile())
                {
                    file.delete();
                }
            }
        }
    }
}
