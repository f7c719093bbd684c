/*
 * Static helpers shared across the app: reading, formatting and arithmetic for dates and times on
 * GregorianCalendar, number parsing, rounding and formatting, money amounts spelled in Portuguese
 * words, bitmap, list-height and display-size utilities, and file copying and downloading. Several
 * helpers exist twice, under a prefixed and an unprefixed name, and run the same steps. Dates pass
 * between them as yyyy-MM-dd text, read at fixed positions and rebuilt with Zerar padding. Most
 * database helpers open their own DB_Empresa: ValidaSeriesTabTipoMov checks whether a document
 * type's series may be used in a year, and QRCode_Check has QRCode_Create build a document's QR
 * text and stores it, while GeraQRCode renders such text as a bitmap. The class has no fields, so
 * calls share no state beyond the MainMod settings they read.
 */
package ixrivik.elsif;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;

/**
 * The class-wide suppression covers the many SimpleDateFormat instances below, which are built
 * with the device's default locale rather than an explicit one.
 */
@SuppressLint("SimpleDateFormat")
public class Funcoes {
	/**
	 * Returns the platform release text from Build.VERSION.RELEASE, unchanged.
	 */
	public static String String_getAndroidVersion() {
		String release = Build.VERSION.RELEASE;
		return release;
	}
	/**
	 * Reads versionName of the running package; any failure in the lookup is swallowed and the
	 * empty string is returned instead.
	 */
	public static String String_getManifestVersion(Context ctx) {
		PackageManager manager = ctx.getPackageManager();
		String version = "";
		try {
			PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
			version = info.versionName;
		} catch (Exception e) {
		}
		return version;
	}
	/**
	 * Formats the current moment with a caller-given SimpleDateFormat pattern; an invalid pattern
	 * throws IllegalArgumentException from the constructor. Each call builds its own formatter, so
	 * no instance is shared between threads.
	 */
	public static String string_getCurrentTime(String format) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
		return simpleDateFormat.format(new GregorianCalendar().getTime());
	}
	/**
	 * Same as the pattern overload, fixed to the 24-hour "HH:mm:ss" form, e.g. 14:05:09.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String string_getCurrentTime() {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
		return simpleDateFormat.format(new GregorianCalendar().getTime());
	}
	/**
	 * Builds a calendar from a 1-based month and treats a zero year, month or day as "use today's
	 * value", so FromParts(0, 0, 0, 14, 5, 0) yields today at 14:05:00. Hours, minutes and seconds
	 * have no such default; the lenient calendar rolls values out of range, so minute 75 becomes
	 * the next hour and 15 minutes.
	 */
	public static GregorianCalendar gregoriancalendar_FromParts(int int_Ano, int int_Mes, int int_Dia, int int_Horas,
												 int int_Minutos, int int_Segundos) {
		// Calendar.MONTH is zero-based, so the 1-based input is shifted first; the month sentinel
		// 0 therefore becomes -1, which is the value the check below tests.
		int_Mes--;

		GregorianCalendar cal = new GregorianCalendar();
		if (int_Ano == 0){
			int_Ano = cal.get(Calendar.YEAR);
		}

		if (int_Mes == -1) {
			int_Mes = cal.get(Calendar.MONTH);
		}

		if (int_Dia == 0) {
			int_Dia = cal.get(Calendar.DAY_OF_MONTH);
		}

		// A fresh calendar is built from the resolved parts, so its milliseconds are zero rather
		// than those of the current instant held by the earlier cal.
		cal = new GregorianCalendar(int_Ano, int_Mes, int_Dia, int_Horas,
											int_Minutos, int_Segundos);

		return cal;

	}
	/**
	 * Reads "HH:mm" or "HH:mm:ss" by fixed character positions, not by separators, so "08:30"
	 * gives today at 08:30:00, while text shorter than five characters throws
	 * StringIndexOutOfBoundsException. Missing seconds pass an empty string, which int_dr turns
	 * into 0 through ParseInt.
	 */
	public static GregorianCalendar gregoriancalendar_FromTime(String strTime) {
		String strHoras = strTime.substring(0, 2);
		String strMin = strTime.substring(3, 5);
		// A length above five means seconds are present; slice 6–8 then expects exactly two digits
		// after the second colon.
		String strSegundos = strTime.length() > 5 ? strTime.substring(6, 8) : "";

		return gregoriancalendar_FromParts(0, 0, 0,
				int_dr(strHoras),
				int_dr(strMin),
				int_dr(strSegundos)
		);

	}
	public static String string_getCalendarDate(GregorianCalendar dCal) {
		return string_getCalendarDate(dCal, "");
	}
	/**
	 * A blank or whitespace-only format falls back to "yyyy-MM-dd HH:mm:ss"; a null format throws
	 * at trim().
	 */
	public static String string_getCalendarDate(GregorianCalendar dCal, String sFormat) {
		SimpleDateFormat simpleDateFormat;

		if (sFormat.trim().length() == 0) {
			sFormat = "yyyy-MM-dd HH:mm:ss";
		}

		simpleDateFormat = new SimpleDateFormat(sFormat);
		return simpleDateFormat.format(dCal.getTime());
	}
	/**
	 * Both overloads share DataAddIntern, which works on a copy and so leaves the argument's
	 * calendar unchanged.
	 */
	public static GregorianCalendar gregoriancalendar_DateAdd(String typeOfInterval, int value, GregorianCalendar dTime) {
		return DataAddIntern(typeOfInterval, value, dTime);
	}
	/**
	 * The text must be in yyyy-MM-dd form; for text shorter than ten characters
	 * gregoriancalendar_GetCalendarFromDataAMD returns null, and the copy step in DataAddIntern
	 * then throws NullPointerException.
	 */
	public static GregorianCalendar gregoriancalendar_DateAdd(String typeOfInterval, int value, String dAMD) {
		return DataAddIntern(typeOfInterval, value, gregoriancalendar_GetCalendarFromDataAMD(dAMD));
	}
    /**
     * Copies year through second into a new calendar in the default time zone; milliseconds are
     * not carried, so the copy's getTimeInMillis can be up to 999 ms below the source's.
     */
    public static GregorianCalendar gregoriancalendar_GetNewCalendarFromCalendar(GregorianCalendar cal) {
        return new GregorianCalendar(
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND));
    }
	/**
	 * Calendar.MONTH counts from zero, hence the +1; Zerar pads each part, so the third month and
	 * fifth day print as "03" and "05" after a four-digit year.
	 */
	public static String string_GetAMDFromCalendar(GregorianCalendar cal) {
        return Zerar(cal.get(Calendar.YEAR) +"", 4) + "-" +
				Zerar((cal.get(Calendar.MONTH) + 1) +"", 2) + "-" +
				Zerar(cal.get(Calendar.DAY_OF_MONTH) +"", 2);
    }
	
	/**
	 * There is no fallback for an empty pattern here, unlike string_getCalendarDate; the pattern
	 * is used exactly as given.
	 */
	public static String string_GetFormatedDateFromCalendar(GregorianCalendar cal, String sFormato) {
		return new SimpleDateFormat(sFormato).format(cal.getTime());
	}

	/**
	 * Defaults to mode 1, banker's rounding, after the half nudge applied in the three-argument
	 * version.
	 */
	public static double double_Arredonda(double dValor, int intD){
		return double_Arredonda(dValor, intD, 1);
	}

	/**
	 * Arredonda: 1 = HALF_EVEN, 2 = HALF_DOWN, 3 = HALF_UP; outro modo devolve o valor sem arredondar
	 * */
	public static double double_Arredonda(double dValor, int intD, int rndModo){
		// Decimal text ending in 5 marks a value on a half; adding 1e-10 lifts it above the binary
		// approximation, because new BigDecimal(double) sees the exact stored value. The stored
		// 2.675 lies just below the half, so without the nudge it would round to 2.67; here
		// 2.6750000001 gives 2.68 in every mode. It also means 2.5 to zero places gives 3 even in
		// HALF_EVEN mode.
		if (String.valueOf(dValor).endsWith("5")){
			dValor = dValor + 0.0000000001;
		}
		BigDecimal bd = new BigDecimal(dValor);
        switch (rndModo){
            case 1:
                bd = bd.setScale(intD, RoundingMode.HALF_EVEN);
                break;
            case 2:
                bd = bd.setScale(intD, RoundingMode.HALF_DOWN);
                break;
            case 3:
                bd = bd.setScale(intD, RoundingMode.HALF_UP);
                break;
            default:
                // For modes other than 1 to 3 the value comes back unrounded, including the nudge
                // when one was added.
                return dValor;
        }
		
		return bd.doubleValue();
	}

	/**
	 * Fixed decimals with a dot forced as the decimal mark, so in a comma-decimal locale 1234.5
	 * with two places gives "1234.50". No grouping flag is used, so the only comma replaced is the
	 * decimal one; the line separator added by %n is stripped afterwards.
	 */
	public static String string_FDNumHash(final double parNum, int parCasas) {

		return String.format("%." + String.valueOf(parCasas) + "f%n", parNum).replace(",", ".").replace("\n", "");

	}

    /**
     * Reads yyyy-MM-dd from fixed slices 0–4, 5–7 and 8–10, so any separator character is
     * accepted. Non-numeric slices become 0 through int_Parse without throwing, and the lenient
     * calendar rolls them; only null or text shorter than ten characters reaches the catch and
     * yields null.
     */
    public static GregorianCalendar gregoriancalendar_GetCalendarFromDataAMD(String dAMD) {
        GregorianCalendar cal = null;
        try {
            cal = new GregorianCalendar(int_Parse(dAMD.substring(0, 4)),
                    int_Parse(dAMD.substring(5, 7)) - 1,
                    int_Parse(dAMD.substring(8, 10))
            );
        } catch (Exception e) {
            cal = null;
        }
        return cal;
    }

	/**
	 * Looks a key up in "key:value;key:value" text and returns the first match's value, e.g. ("b",
	 * "a:1;b:2") gives "2"; an absent key or a blank list gives "". Keys compare exactly,
	 * including case and spaces.
	 */
	public static String string_eselChave(String parChave, String parValores){
		String valorRet = "";

		if(parValores.trim().length() != 0){

			String valores[] = parValores.split(";");
			String valor[];
			for(int i = 0; i < valores.length; i++){
				// A matching entry with no colon has no valor[1] and throws
				// ArrayIndexOutOfBoundsException; a value that itself holds a colon is cut there,
				// so "a:1:2" gives "1" for key "a".
				valor = valores[i].split(":");
				if(valor[0].equals(parChave)) {
					valorRet = valor[1];
					break;
				}
			}
		}

		return valorRet;

	}

		/**
		 * Formats with the default locale's grouping and decimal marks, e.g. 1234567.891 with two
		 * places gives "1,234,567.89" in an English locale and "1.234.567,89" in a locale with a
		 * dot for grouping.
		 */
		public static String string_FDNum(final double parNum, int parCasas) {

		// Se o separador de milhares for o espaço não separável (160), troca-o por um espaço normal
		String strSep = String.valueOf(new DecimalFormatSymbols(Locale.getDefault()).getGroupingSeparator());

		String strRet = String.format("%,." + parCasas + "f", parNum);
		// String.trim() strips only characters up to U+0020, so a non-breaking separator survives
		// the trim and passes the first test; the code-point test then singles out that separator
		// alone.
		if(!strSep.trim().equals(" ") && strSep.codePointAt(0) == 160){
			strRet = strRet.replace(strSep, " ");
		}

		return strRet;

	}

	/**
	 * Rewrites yyyy-MM-dd text in the device's short date order with a four-digit year. The
	 * pattern comes from formatting a fixed sample date and replacing its day, month and year
	 * digits with dd, MM and yyyy, so a short format of day/month/two-digit year becomes
	 * "dd/MM/yyyy".
	 */
	public static String string_gData(String parData) {
		/*
		 ** Retorna a data no formato curto definido pelas regras locais
		 */

		if (parData == null) parData = "";
		if (parData.trim().equals("")) return "";

		GregorianCalendar cal = new GregorianCalendar(1989,11,31);

		String data = DateFormat.getDateInstance(DateFormat.SHORT).format(cal.getTime());
		// The full year is replaced before its last two digits; in the other order the four-digit
		// year would be left half converted. Both the two- and four-digit forms end as yyyy.
		data = data.replace("31", "dd").replace("12","MM").replace("1989","yyyy").replace("89","yyyy");
		// Text of at least ten characters always yields a calendar through lenient slicing;
		// shorter text gives null, and the format call below then throws NullPointerException.
		cal = gregoriancalendar_GetCalendarFromDataAMD(parData);

		return new SimpleDateFormat(data).format(cal.getTime());

	}
    /**
     * Makes the list tall enough to show every row at once: each row view is obtained from the
     * adapter, measured, and the heights are summed together with the dividers. Three rows of 40
     * px with 2 px dividers give 40·3 + 2·2 = 124.
     */
    public static void void_setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();

        if (listAdapter == null) {
            // pre-condition
            return;
        }
        // The list's current width feeds the measure spec, so the method needs the list already
        // laid out; before layout getWidth() returns 0.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row view is passed back as the convert view, letting the adapter reuse
            // one view for every measurement.
            view = listAdapter.getView(i, view, listView);

            // Only the first view gets explicit layout params before measuring; a reused view
            // keeps them.
            if (i == 0){
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // There is one divider fewer than rows; with an empty adapter the sum is 0 and the divider
        // term is negative.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        // requestLayout makes the parent apply the new height on its next pass.
        listView.requestLayout();
    }
    /**
     * Wraps the bitmap in a BitmapDrawable bound to the context's resources, so its density
     * scaling follows the display.
     */
    public static Drawable drawable_bitmap2Drawable(Context context, Bitmap bitmap) {  
    	Drawable dRet = new BitmapDrawable(context.getResources(), bitmap);
        return dRet; 
    } 
    /**
     * Scales to fit inside toWidth by toHeight while keeping the aspect ratio (ScaleToFit.CENTER),
     * so one side can end smaller than requested: a 200×100 bitmap fitted to 100×100 comes back
     * 100×50. Height comes before width in the parameters.
     */
    public static Bitmap bitmap_getResizedBitmap(Bitmap bitmap, int toHeight, int toWidth){
    	Bitmap bitmapRet;
    	
    	Matrix matrix = new Matrix();
    	matrix.setRectToRect(
    			new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
    			new RectF(0, 0, toWidth, toHeight), Matrix.ScaleToFit.CENTER);
    	
    	// createBitmap sizes the output to the transformed bounds, so the centring offset of the
    	// matrix adds no padding; filter=true smooths the scaled pixels.
    	bitmapRet = Bitmap.createBitmap(
    			bitmap, 
    			0,0, 
    			bitmap.getWidth(), bitmap.getHeight(), 
    			matrix, true);
    	
    	return bitmapRet;
    	
    }
    /**
     * Decodes a resource ID into a bitmap; a resource that is not a bitmap image, such as an XML
     * drawable, makes decodeResource return null.
     */
    public static Bitmap bitmap_drawableToBitmap(Context context, int idResourceDrawable){
    	Bitmap bitmapRet = BitmapFactory.decodeResource(context.getResources(), idResourceDrawable);
    	return bitmapRet;
    	
    }
    /**
     * A BitmapDrawable hands back its own bitmap object directly; any other drawable is drawn onto
     * a new ARGB_8888 bitmap at its intrinsic size.
     */
    public static Bitmap bitmap_drawableToBitmap (Drawable drawable) {
        Bitmap bitmapRet = null;

        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        // Drawables without an intrinsic size report -1, which createBitmap rejects with
        // IllegalArgumentException.
        bitmapRet = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmapRet);
        // Bounds are set before draw, since a drawable paints only inside its bounds.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmapRet;
    }

	/**
	 * Draws the source through a colour matrix with saturation 0 to get a grey copy; the ARGB_4444
	 * output keeps only four bits per channel, so smooth gradients show banding.
	 */
	public static Bitmap bitmap_getGrayScaleBitmap(Bitmap srcBitmap) {
		int height = srcBitmap.getHeight();
		Bitmap grayScaleBitmap = Bitmap.createBitmap(srcBitmap.getWidth(), height, Bitmap.Config.ARGB_4444);
		Canvas c = new Canvas(grayScaleBitmap);
		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		paint.setColorFilter(f);
		c.drawBitmap(srcBitmap, 0, 0, paint);
		return grayScaleBitmap;
	}

	/**
	 * Double.parseDouble accepts a dot decimal only, so "1,5" and "" give 0; a null argument
	 * throws at trim(), which runs before the try.
	 */
	public static double double_Parse(String parTxtNum) {
		double dRet = 0;

		parTxtNum = parTxtNum.trim();
		try {
			dRet = Double.parseDouble(parTxtNum);
		} catch (Exception e) {
			dRet = 0;
		}

		return dRet;
	}

	/**
	 * Converts any object through its toString(), so the Integer 7 and the text " 7 " both give 7;
	 * null raises a NullPointerException that is printed and yields 0.
	 */
	public static int int_dr(Object parObj) {
		int iRet = 0;

		try {
			iRet = int_Parse(parObj.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return iRet;
	}

	/**
	 * Same route for doubles; QRCode_Create uses it to read back amounts kept as objects, e.g.
	 * 12.5 goes to "12.5" and back to 12.5.
	 */
	public static double double_dr(Object parObj) {
		double dRet = 0;

		try {
			dRet = double_Parse(parObj.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return dRet;
	}

	/**
	 * Fills metrics of the activity's default display, in pixels and dpi.
	 */
	public static DisplayMetrics displaymetrics_GetDisplayMetrics(Activity parAct) {
		DisplayMetrics dispMetric = new DisplayMetrics();
		parAct.getWindowManager().getDefaultDisplay().getMetrics(dispMetric);
		return dispMetric;
	}

	/**
	 * Same metrics reached through the window service, so it works with any Context, not only an
	 * Activity.
	 */
	public static DisplayMetrics displaymetrics_GetDisplayMetrics(Context parCtx) {
		DisplayMetrics dispMetric = new DisplayMetrics();
        WindowManager wm = (WindowManager) parCtx.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(dispMetric);
		return dispMetric;
	}
	/**
	 * Repeats parString parTot times by replacing each NUL of a parTot-long char array, e.g.
	 * ("ab", 3) gives "ababab"; 0 gives "" and a negative count throws NegativeArraySizeException.
	 */
	public static String getString(String parString, int parTot){
		return new String(new char[parTot]).replace("\0", parString);
	}

	/**
	 * String.split drops trailing empty entries, so "a;b;" gives [a, b] while "a;;b" keeps the
	 * empty middle entry, and "" gives one empty string.
	 */
	public static ArrayList<String> Lista2ArrayList(String parLista){

		ArrayList<String> alRet = new ArrayList<String>();
		String[] arItem = parLista.split(";");
		for(String item : arItem){
			alRet.add(item);
		}

		return alRet;

	}
	/**
	 * Same steps as gregoriancalendar_DateAdd with a calendar.
	 */
	public static GregorianCalendar DateAdd(String typeOfInterval, int value, GregorianCalendar dTime) {
		return DataAddIntern(typeOfInterval, value, dTime);
	}
	/**
	 * Same as the prefixed text overload, reading the date through GetCalendarFromDataAMD.
	 */
	public static GregorianCalendar DateAdd(String typeOfInterval, int value, String dAMD) {
		return DataAddIntern(typeOfInterval, value, GetCalendarFromDataAMD(dAMD));
	}
	/**
	 * Codes: "s" seconds, "n" minutes, "h" hours, "d" days; any other code returns the unchanged
	 * copy. Calendar.add carries into larger fields, so "n" with 90 at 23:00 gives 00:30 on the
	 * next day, and negative values subtract.
	 */
	private static GregorianCalendar DataAddIntern(String typeOfInterval, int value, GregorianCalendar dTime) {
		GregorianCalendar cal;
		// Working on a new calendar keeps the caller's object unchanged; fields below seconds are
		// not copied.
		cal = new GregorianCalendar(dTime.get(Calendar.YEAR),
				dTime.get(Calendar.MONTH),
				dTime.get(Calendar.DAY_OF_MONTH),
				dTime.get(Calendar.HOUR_OF_DAY),
				dTime.get(Calendar.MINUTE),
				dTime.get(Calendar.SECOND));
		
		// Only surrounding spaces are ignored; codes compare case-sensitively, so "D" matches
		// nothing and adds nothing.
		typeOfInterval = typeOfInterval.trim();
		
		if(typeOfInterval.equals("s")){
			cal.add(Calendar.SECOND, value);
		}
		
		if(typeOfInterval.equals("n")){
			cal.add(Calendar.MINUTE, value);
		}else
			
		if(typeOfInterval.equals("h")){
			cal.add(Calendar.HOUR_OF_DAY, value);
		}else
		
		if(typeOfInterval.equals("d")){
			cal.add(Calendar.DAY_OF_MONTH, value);
		}
		
		return cal;

	}

    /**
     * Same copy as gregoriancalendar_GetNewCalendarFromCalendar.
     */
    public static GregorianCalendar GetNewCalendarFromCalendar(GregorianCalendar cal) {
        return new GregorianCalendar(
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND));
    }

    /**
     * Same output as string_GetAMDFromCalendar.
     */
    public static String GetAMDFromCalendar(GregorianCalendar cal) {
        return Zerar(cal.get(Calendar.YEAR) +"", 4) + "-" +
                Zerar((cal.get(Calendar.MONTH) + 1) +"", 2) + "-" +
                Zerar(cal.get(Calendar.DAY_OF_MONTH) +"", 2);
    }

    /**
     * Copies in list order into an array of equal size; QRCode_Check uses it to pass bind
     * arguments to execSQL.
     */
    public static String[] ArrayList2Array(ArrayList<String> alParam){
        String[] arRet = new String[alParam.size()];
        for(int i = 0; i < alParam.size(); i++){
            arRet[i] = alParam.get(i);
        }
        return arRet;
    }
	/**
	 * Current time as HH:mm:ss, same as string_getCurrentTime().
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getCurrentTime() {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
		return simpleDateFormat.format(new GregorianCalendar().getTime());
	}
	/**
	 * Current moment in any SimpleDateFormat pattern; CriaNumeroFicheiroECN calls it once per
	 * part.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getCurrentDate(String format) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
		return simpleDateFormat.format(new GregorianCalendar().getTime());
	}
	public static String getCurrentDateAMD() {
		return getCurrentDate("yyyy-MM-dd");
	}
	public static String getCurrentDateDMA() {
		return getCurrentDate("dd-MM-yyyy");
	}
	/**
	 * Joins two separate clock reads into "yyyy-MM-dd HH:mm:ss".
	 */
	public static String getCurrentDateTime() {
        return getCurrentDateAMD() + " " + getCurrentTime();
	}
	/**
	 * Same steps as string_gData, reading the input through GetCalendarFromDataAMD.
	 */
	public static String gData(String parData) {
	
		/*
		 ** Retorna a data no formato curto definido pelas regras locais
		 */

		if (parData == null) parData = "";
		if(parData.trim().equals("")) return "";

		GregorianCalendar cal = new GregorianCalendar(1989,11,31);

		String data = DateFormat.getDateInstance(DateFormat.SHORT).format(cal.getTime());
		data = data.replace("31", "dd").replace("12","MM").replace("1989","yyyy").replace("89","yyyy");
		cal = GetCalendarFromDataAMD(parData);

		return new SimpleDateFormat(data).format(cal.getTime());

	}

	/**
	 * Same as string_getCalendarDate with the default pattern.
	 */
	public static String getCalendarDate(GregorianCalendar dCal) {
		return getCalendarDate(dCal, "");
	}

	/**
	 * Same fallback to "yyyy-MM-dd HH:mm:ss" as the prefixed version.
	 */
	public static String getCalendarDate(GregorianCalendar dCal, String sFormat) {
		SimpleDateFormat simpleDateFormat;
		
		if (sFormat.trim().length() == 0) {
			sFormat = "yyyy-MM-dd HH:mm:ss";
		}
		
		simpleDateFormat = new SimpleDateFormat(sFormat);
		return simpleDateFormat.format(dCal.getTime());
	}
	/**
	 * Same output as string_FDNum.
	 */
	public static String FDNum(final double parNum, int parCasas){
	
		// Se o separador de milhares for o espaço não separável (160), troca-o por um espaço normal
		String strSep = String.valueOf(new DecimalFormatSymbols(Locale.getDefault()).getGroupingSeparator());

		String strRet = String.format("%,." + parCasas + "f", parNum);
		if(!strSep.trim().equals(" ") && strSep.codePointAt(0) == 160){
			strRet = strRet.replace(strSep, " ");
		}

		return strRet;
		
	}
	/**
	 * The pattern has no %n, so nothing needs stripping; QRCode_Create prints its amounts with
	 * this version, e.g. 23 with two places gives "23.00".
	 */
	public static String FDNumHash(final double parNum, int parCasas){
		
		return String.format("%." + parCasas + "f", parNum).replace(",", ".");

	}
	/**
	 * Rounds to intD places in HALF_EVEN mode.
	 */
	public static double Arredonda(double dValor, int intD){
		return Arredonda(dValor, intD, 1);
	}
	/**
	 * Arredonda: 1 = HALF_EVEN, 2 = HALF_DOWN, 3 = HALF_UP; outro modo devolve o valor sem arredondar
	 * */
	public static double Arredonda(double dValor, int intD, int rndModo){
        // Works on the exact binary value without the half nudge of double_Arredonda, so 2.675 to
        // two places gives 2.67 and 2.5 to zero places gives 2 under HALF_EVEN.
        BigDecimal bd = new BigDecimal(dValor);
        switch (rndModo){
            case 1:
                bd = bd.setScale(intD, RoundingMode.HALF_EVEN);
                break;
            case 2:
                bd = bd.setScale(intD, RoundingMode.HALF_DOWN);
                break;
            case 3:
                bd = bd.setScale(intD, RoundingMode.HALF_UP);
                break;
            default:
                // Modes outside 1 to 3 return the input unrounded.
                return dValor;
        }

		return bd.doubleValue();
	}
	/**
	 * Copies only when the database file exists, and adds ".db" when the name lacks it. I/O
	 * errors, a file that cannot be opened among them, are only printed.
	 */
	public static void CopiaDBToSDCard(Context ctx, String parNomeBd, String parDestino){
		
		try{
			// The source path is the app's data directory plus "/databases/" and the name exactly
			// as given; only the copy's name gets the ".db" suffix.
			File fDbSource = new File(ctx.getApplicationInfo().dataDir + "/databases/" + parNomeBd);
			if(fDbSource.exists()){
				String diretorio = Environment.getExternalStorageDirectory().getAbsolutePath();
				// An empty destination writes at the storage root; otherwise the subfolder is
				// created first, with any missing parents.
				if(!parDestino.equals("")){
					diretorio += "/" + parDestino; 

					File dir = new File(diretorio);
					dir.mkdirs();
				}
				

				// The name is reused to hold the full destination path.
				parNomeBd = diretorio + "/" + parNomeBd;
				if (!parNomeBd.toLowerCase().endsWith(".db")){
					parNomeBd += ".db";
				}

				File fDbDest = new File(parNomeBd);
                // createNewFile makes an empty file only when none exists; the output stream below
                // truncates an existing copy anyway.
                fDbDest.createNewFile();

				InputStream inStream = new FileInputStream(fDbSource);
				OutputStream outStream = new FileOutputStream(fDbDest);
				
				byte dados[] = new byte[1024];
				int lidos = 0;
				// Copies in 1 KB chunks until read reports no more bytes.
				while((lidos = inStream.read(dados)) > 0){
					outStream.write(dados, 0, lidos);
				}
				
				inStream.close();
				outStream.close();
			}
		}catch(FileNotFoundException fnfe){
			System.out.println(fnfe.getMessage());
		}catch(IOException ioe){
			System.out.println(ioe.getMessage());
		}
	}
	
	/**
	 * Overwrites the app database only when that file and the backup both exist.
	 */
	public static void CopiaDBFromSDCard(Context ctx, String parNomeBd, String parOrigem){
		try{
			File fDbDest = new File(ctx.getApplicationInfo().dataDir + "/databases/" + parNomeBd);
			// The local database must already exist; when it does not, nothing is restored.
			if(fDbDest.exists()){
                // A non-empty folder gets a trailing slash so the name can be appended directly.
                if(parOrigem.length() > 0) {
                    parOrigem += "/";
                }

				// Unlike CopiaDBToSDCard, no ".db" is added here, so the backup is looked up under
				// exactly parNomeBd.
				File fDbSource = new File(android.os.Environment.getExternalStorageDirectory().getAbsoluteFile()+ "/" + parOrigem + parNomeBd);
				if(!fDbSource.exists()) return;
				
				InputStream inStream = new FileInputStream(fDbSource);
				// Opening the output truncates the existing database file, so its content is
				// replaced entirely by the backup's bytes.
				OutputStream outStream = new FileOutputStream(fDbDest);
				
				byte dados[] = new byte[1024];
				int lidos = 0;
				while((lidos = inStream.read(dados)) > 0){
					outStream.write(dados, 0, lidos);
				}
				
				inStream.close();
				outStream.close();
			}
		}catch(FileNotFoundException fnfe){
			System.out.println(fnfe.getMessage());
		}catch(IOException ioe){
			System.out.println(ioe.getMessage());
		}
	}
	/**
	 * Same steps as double_Parse.
	 */
	public static double ParseDouble(String parTxtNum) {
		double dRet = 0;
		
		parTxtNum = parTxtNum.trim();
		try {
			dRet = Double.parseDouble(parTxtNum);
		} catch (Exception e) {
			dRet = 0;
		}
		
		return dRet;
		
	}
	
	/**
	 * Integer.parseInt takes an optional sign and decimal digits only, so " 42 " gives 42 while
	 * "4.2", "" and values beyond int range give 0; a failure cannot be told apart from a real 0.
	 * Null throws at trim().
	 */
	public static int ParseInt(String parTxtNum) {
		int iRet = 0;
		
		parTxtNum = parTxtNum.trim();
		try {
			iRet = Integer.parseInt(parTxtNum);
		} catch (Exception e) {
			iRet = 0;
		}
		
		return iRet;
	}
	/**
	 * Spells a money amount in Portuguese words, e.g. 921.89 with "EUROS" and "M" gives
	 * "Novecentos e Vinte e Um Euros e Oitenta e Nove Cêntimos". Moeda must be "DOLARES", "EUROS"
	 * or "ESCUDOS" to get unit words; "" returns "", and any other text spells the digits with no
	 * unit words. Genero "M" picks Um/Dois, anything else Uma/Duas; negative amounts get the
	 * "Menos " prefix.
	 */
	public static String Extenso(double dbValorNum, String Moeda, String Genero)
	{
		/*** Variáveis ***/
		String aStrExt = "";
		String aStrUnidadeSingular = "", aStrUnidadePlural = "";
		String aStrCentSingular = "", aStrCentPlural = "";
		String aStrDolZer = "";
		boolean aBlnMenos = false;
		/*** Procedimento ***/

		if (dbValorNum < 0) {
			aBlnMenos = true;
		}
		// The sign is recorded first and then dropped, so the digit walk below sees only digits
		// and the dot.
		dbValorNum = Math.abs(dbValorNum);
		// The word tables are indexed by digit minus one; zero digits are handled separately and
		// never index them.
		String aStrUnidade[] = new String[10];
		String aStrDezena[] = new String[9];
		String aStrCentena[] = new String[9];
		String aStrDezExt[] = new String[10];
	
		// Seta as unidades dos Dolares de acordo com a moeda
		if (Moeda.equals("DOLARES")) {
			aStrCentSingular = " Cêntimo";
			aStrCentPlural = " Cêntimos";
			aStrUnidadeSingular = " Dollar";
			aStrUnidadePlural = " Dollars";
			// aStrDolZer becomes " Zero " and is appended only when the whole amount is 0.
			aStrDolZer = " Zero " + aStrDolZer;
		}
	
		// Seta as unidades dos Euros de acordo com a moeda
		if (Moeda.equals("EUROS")) {
			aStrCentSingular = " Cêntimo";
			aStrCentPlural = " Cêntimos";
			aStrUnidadeSingular = " Euro";
			aStrUnidadePlural = " Euros";
			aStrDolZer = " Zero " + aStrDolZer;
		}
	
		// Seta as unidades dos Escudos de acordo com a moeda
		if (Moeda.equals("ESCUDOS")) {
			aStrCentSingular = " Centavo";
			aStrCentPlural = " Centavos";
			aStrUnidadeSingular = " Escudo";
			aStrUnidadePlural = " Escudos";
			aStrDolZer = " Zero " + aStrDolZer;
		}
	
		// Retorna caso nenhuma moeda esteja definida
		if (Moeda.equals("")) {
			return "";
		}
	
		// Seta o Feminino ou Masculino
		if (Genero.equals("M")) {
			aStrUnidade[0] = "Um";
			aStrUnidade[1] = "Dois";
		} else {
			aStrUnidade[0] = "Uma";
			aStrUnidade[1] = "Duas";
		}
	
		aStrUnidade[2] = "Três";
		aStrUnidade[3] = "Quatro";
		aStrUnidade[4] = "Cinco";
		aStrUnidade[5] = "Seis";
		aStrUnidade[6] = "Sete";
		aStrUnidade[7] = "Oito";
		aStrUnidade[8] = "Nove";
		aStrUnidade[9] = "Zero";
	
		aStrDezena[0] = "Dez";
		aStrDezena[1] = "Vinte";
		aStrDezena[2] = "Trinta";
		aStrDezena[3] = "Quarenta";
		aStrDezena[4] = "Cinquenta";
		aStrDezena[5] = "Sessenta";
		aStrDezena[6] = "Setenta";
		aStrDezena[7] = "Oitenta";
		aStrDezena[8] = "Noventa";
	
		aStrCentena[0] = "Cento";
		aStrCentena[1] = "Duzentos";
		aStrCentena[2] = "Trezentos";
		aStrCentena[3] = "Quatrocentos";
		aStrCentena[4] = "Quinhentos";
		aStrCentena[5] = "Seiscentos";
		aStrCentena[6] = "Setecentos";
		aStrCentena[7] = "Oitocentos";
		aStrCentena[8] = "Novecentos";
	
		aStrDezExt[0] = "Onze";
		aStrDezExt[1] = "Doze";
		aStrDezExt[2] = "Treze";
		aStrDezExt[3] = "Catorze";
		aStrDezExt[4] = "Quinze";
		aStrDezExt[5] = "Dezasseis";
		aStrDezExt[6] = "Dezassete";
		aStrDezExt[7] = "Dezoito";
		aStrDezExt[8] = "Dezanove";
		aStrDezExt[9] = "Dez";
	
		int iFor, iFAux, aIntCont, aIntLen;
		String aStrValorFormatado;
	
		// String.valueOf always gives at least one decimal, e.g. 15.0 becomes "15.0"; the steps
		// below bring it to exactly two decimals by padding or cutting, so 3.456 becomes "3.45"
		// without rounding.
		String dbValorTxt = String.valueOf(dbValorNum).trim();
		dbValorTxt = dbValorTxt.replace(",", ".");
	
		/*** Preenche a String com e sem Casas Decimais ***/
		if (dbValorTxt.indexOf(".") < 0)
			dbValorTxt = dbValorTxt + ".00";
		iFor = dbValorTxt.indexOf(".");
		// iFAux counts the digits after the dot.
		iFAux = dbValorTxt.length() - iFor - 1;
	
		/*** Preenche com zero se só tiver 1 casa decimal ***/
		if (iFAux == 1)
			dbValorTxt = dbValorTxt + "0";
	
		/*** Só considera 2 casas decimais ***/
		if (iFAux > 2)
			dbValorTxt = dbValorTxt.substring(0, dbValorTxt.indexOf(".") + 3);
	
		/*** Preenche com espaços à esquerda até 12 caracteres Ex: (      921.89) ***/
		aIntLen = dbValorTxt.length();
		aStrValorFormatado = "";
		// The fixed width puts the dot at index 9 for every amount, which the position tests below
		// rely on; nine integer digits is the most that fits.
		for (iFor = 0; iFor < 12 - aIntLen; iFor++) {
			aStrValorFormatado += " ";
		}
	
		aStrValorFormatado += dbValorTxt;
	
		// Posições: 0-2 milhões, 3-5 milhares, 6-8 unidades, 9 ponto, 10-11 cêntimos
		for (aIntCont = 0; aIntCont <= 11; aIntCont++) {
			// Spaces and the dot produce no words of their own; the dot instead triggers the unit
			// word further down.
			String aStrDigito = aStrValorFormatado.substring(aIntCont, aIntCont + 1);
			if (!aStrDigito.equals(" ") && !aStrDigito.equals(".")) {
				// Posição usada para o sufixo da casa; avança quando a unidade já foi escrita (11 a 19)
				int aIntPos = aIntCont;
				boolean aBlnSemSufixo = false;

				if ((aIntCont == 0) || (aIntCont == 3) || (aIntCont == 6)) {
					// Centenas
					if (aStrDigito.equals("1")) {
						// A 1 followed by "00" is the exact hundred "Cem"; in the units group it
						// gets a leading "e" when thousands or millions precede it, so 1100 reads
						// "Mil e Cem Euros".
						if (aStrValorFormatado.substring(aIntCont + 1, aIntCont + 3).equals("00")) {
							if ((aIntCont == 6) && (!aStrValorFormatado.substring(0, 6).equals("      "))) {
								aStrExt += "e Cem";
							} else {
								aStrExt += "Cem";
							}
							aBlnSemSufixo = true;
						} else {
							// "Cento" is used when the hundred is followed by other digits, so 150
							// reads "Cento e Cinquenta Euros".
							aStrExt += aStrCentena[ParseInt(aStrDigito) - 1];
						}
					} else if (aStrDigito.equals("0")) {
						// A zero hundreds digit writes no word and no connector.
						aBlnSemSufixo = true;
					} else {
						aStrExt += aStrCentena[ParseInt(aStrDigito) - 1];
						// A round hundred such as 300 takes no " e " after it.
						if (aStrValorFormatado.substring(aIntCont + 1, aIntCont + 3).equals("00")) {
							aBlnSemSufixo = true;
						}
					}
				} else if ((aIntCont == 2) || (aIntCont == 5) || (aIntCont == 8) || (aIntCont == 11)) {
					// Unidades
					if (aStrDigito.equals("1")) {
						// A lone 1 in the millions place reads "Um Milhão" instead of a unit word
						// followed by " Milhões ".
						if ((aIntCont == 2) && (aStrValorFormatado.substring(0, 2).equals("  "))) {
							aStrExt += "Um Milhão ";
							aBlnSemSufixo = true;
						} else if (((aIntCont == 5) && (aStrValorFormatado.substring(0, 5).equals("     ")))
								|| (aStrValorFormatado.substring(3, 6).equals("001"))) {
							// A thousands digit of 1 with nothing before it reads just "Mil", so
							// 1500 gives "Mil Quinhentos Euros".
							aStrExt += "Mil ";
							aBlnSemSufixo = true;
						} else {
							aStrExt += aStrUnidade[ParseInt(aStrDigito) - 1];
						}
					} else if (!aStrDigito.equals("0")) {
						aStrExt += aStrUnidade[ParseInt(aStrDigito) - 1];
					} else if ((aIntCont == 11) && (aStrValorFormatado.substring(10, 12).equals("00"))) {
						aBlnSemSufixo = true;
					}
				} else if ((aIntCont == 1) || (aIntCont == 4) || (aIntCont == 7) || (aIntCont == 10)) {
					// Dezenas
					if (aStrDigito.equals("1")) {
						// 10 takes "Dez" from the tens table; 11 to 19 take their word from
						// aStrDezExt by the units digit, e.g. 15 gives "Quinze".
						if (aStrValorFormatado.substring(aIntCont + 1, aIntCont + 2).equals("0")) {
							aStrExt += aStrDezena[ParseInt(aStrDigito) - 1];
						} else {
							aStrExt += aStrDezExt[ParseInt(aStrValorFormatado.substring(aIntCont + 1, aIntCont + 2)) - 1];
						}
						// Jumping to the units position keeps that digit from being spelled again
						// and lets the suffix rules of the units place apply, so 15000 reads
						// "Quinze Mil".
						aIntPos = aIntCont + 1;
					} else if (aStrDigito.equals("0")) {
						aBlnSemSufixo = true;
					} else {
						aStrExt += aStrDezena[ParseInt(aStrDigito) - 1];
						// Round tens such as 40 take no connector after them.
						if (aStrValorFormatado.substring(aIntCont + 1, aIntCont + 2).equals("0")) {
							aBlnSemSufixo = true;
						}
					}
				}

				if (!aBlnSemSufixo) {
					// Suffixes by place: index 2 adds " Milhões ", index 5 adds " Mil " or "De"
					// for whole millions (2000000 reads "Dois Milhões De Euros"), index 11 adds
					// the singular or plural cents word, index 8 adds nothing, and every other
					// place adds " e ".
					if (aIntPos == 2) {
						aStrExt += " Milhões ";
					} else if (aIntPos == 5) {
						if (aStrValorFormatado.substring(3, 9).equals("000000")) {
							aStrExt += "De";
						} else if (!aStrValorFormatado.substring(3, 6).equals("000")) {
							aStrExt += " Mil ";
						}
					} else if (aIntPos == 11) {
						if (aStrValorFormatado.substring(10, 12).equals("01")) {
							aStrExt += aStrCentSingular;
						} else {
							aStrExt += aStrCentPlural;
						}
					} else if (aIntPos != 8) {
						aStrExt += " e ";
					}
				}

				aIntCont = aIntPos;
			}
	
			// At the dot the integer part picks the unit word: exactly 1 singular, above 1 plural,
			// a total of 0 the zero word; an amount between 0 and 1 such as 0.50 gets no unit word
			// and reads "Cinquenta Cêntimos".
			if (aStrValorFormatado.substring(aIntCont, aIntCont + 1).equals(".")) {
				if (ParseInt(aStrValorFormatado.substring(0, aIntCont)) == 1) {
					aStrExt += aStrUnidadeSingular;
				} else if (ParseDouble(aStrValorFormatado.substring(0,
						aIntCont)) > 1) {
					aStrExt += aStrUnidadePlural;
				} else if (ParseDouble(aStrValorFormatado) == 0) {
					aStrExt += aStrDolZer;
				}
	
				// " e " joins units and cents only when cents are present and the amount exceeds
				// 1, so 1.50 reads "Um Euro e Cinquenta Cêntimos".
				if (!aStrValorFormatado.substring(10, 12).equals("00") && ParseDouble(aStrValorFormatado) > 1) {
					aStrExt += " e ";
				}
			}
		}
		
		if(aBlnMenos){
			return "Menos " + aStrExt;
		}else{
			return aStrExt;
		}
		
	}
	
	/**
	 * Same as gregoriancalendar_GetCalendarFromDataAMD.
	 */
	public static GregorianCalendar GetCalendarFromDataAMD(String dAMD) {
		GregorianCalendar cal = null;
		
		try{
			cal = new GregorianCalendar(ParseInt(dAMD.substring(0, 4)),
					ParseInt(dAMD.substring(5, 7)) - 1,
					ParseInt(dAMD.substring(8, 10))
					);
		}catch (Exception e) {
			cal = null;
		}
		
		return cal;
		
	}
	/**
	 * Calcula a diferença entre duas datas (yyyy-MM-dd) e devolve nessa unidade
	 * 
	 * @param typeOfInterval
	 *            "yyyy" Ano, "m" = Mês, "q" = Trimestres, "ww" = Semana, "d" =
	 *            Dias, "h" = Horas, "n" = Minutos, "s" = Segundos, "" = Milissegundos
	 * @param dAMD1
	 *            Data de Inicio
	 * @param dAMD2
	 *            Data de Fim
	 * 
	 * @return o numero de unidades; Integer.MIN_VALUE se a data de inicio for inválida,
	 *         Integer.MAX_VALUE se a data de fim for inválida
	 * 
	 * **/
	public static int DateDiff(String typeOfInterval, String dAMD1, String dAMD2) {
		 // parse only checks that the text starts like a yyyy-MM-dd date, and the default lenient
		 // formatter also accepts months and days out of range; the calendars are then built at
		 // midnight from fixed slices. A bad start date returns before the end date is examined.
		 SimpleDateFormat sdfSql = new SimpleDateFormat("yyyy-MM-dd");  

		 GregorianCalendar gcDiaUm = null, gcDiaDois = null;
		 String strDiaUm = dAMD1, strDiaDois = dAMD2;
		 
			try {  
				sdfSql.parse(strDiaUm);
				gcDiaUm = new GregorianCalendar(
						ParseInt(strDiaUm.substring(0, 4)), 
						ParseInt(strDiaUm.substring(5, 7)) -1, 
						ParseInt(strDiaUm.substring(8, 10)),
						0, 0, 0);
			} catch (ParseException ex) {  
				return Integer.MIN_VALUE;
			}

			try {  
				sdfSql.parse(strDiaDois);
				gcDiaDois = new GregorianCalendar(
						ParseInt(strDiaDois.substring(0, 4)), 
						ParseInt(strDiaDois.substring(5, 7)) -1, 
						ParseInt(strDiaDois.substring(8, 10)),
						0, 0, 0);
			} catch (ParseException ex) {  
				return Integer.MAX_VALUE;
			}
			
			// Equal text makes both arguments the same calendar, so every unit comes out 0.
			if(strDiaUm.equals(strDiaDois)){
				gcDiaDois = gcDiaUm;
			}
			
			return DateDiff(typeOfInterval, gcDiaUm, gcDiaDois);
	}
	
	/**
	 * Orders the pair so the arithmetic runs from earlier to later, then negates the result when
	 * the arguments came in reverse: two calendars 90 seconds apart give "s" 90, "n" 1 and "h" 0,
	 * and swapping them gives -90, -1 and 0.
	 */
	public static int DateDiff(String typeOfInterval, GregorianCalendar gDiaUm, GregorianCalendar gDiaDois) {
		Date dFrom, dTo;
		
		boolean blnInvert = false;
		
		if(gDiaDois.getTimeInMillis() - gDiaUm.getTimeInMillis() < 0){
			dFrom = gDiaDois.getTime();
			dTo = gDiaUm.getTime();
			blnInvert = true;
			// The swap also reorders the calendars passed on to CheckIntervaloDatas, whose
			// day-stepping loops need the start before the end.
			GregorianCalendar gDiaTemp = gDiaDois;
			gDiaDois = gDiaUm;
			gDiaUm = gDiaTemp;
		}else{
			
			dFrom = gDiaUm.getTime();
			dTo = gDiaDois.getTime();
		}
	
		long timeDiff = dTo.getTime() - dFrom.getTime();
	
		// An empty unit returns the raw millisecond difference cast to int.
		if (typeOfInterval.equals("")) {
			if(blnInvert){
				return -1 * (int) timeDiff;
			}else{
				return (int) timeDiff;
			}
		}

        // Millisecond remainders are dropped for every unit from seconds up.
        long diff = timeDiff/1000;
	
		if (typeOfInterval.equals("s")) {
			if(blnInvert){
				return -1 * (int) diff;
			}else{
				return (int) (diff);
			}
		}
	
		int iRetorno = 0;
		
		// Trimming happens only here, so " s" skips the seconds branch above, matches none of n, h
		// or d, and goes to CheckIntervaloDatas, which returns 0 for it.
		typeOfInterval = typeOfInterval.trim();

		if (typeOfInterval.equals("n")) {
			iRetorno = (int) ((diff) / 60);
		} else if (typeOfInterval.equals("h")) {
			iRetorno = (int) ((diff) / 3600);
		} else if (typeOfInterval.equals("d")) {
			// Whole days of elapsed seconds: 172800 seconds give 2 and 172799 give 1.
			iRetorno = (int) ((diff) / 3600 / 24);
		} else {
			iRetorno = (int)CheckIntervaloDatas(gDiaUm, gDiaDois, typeOfInterval);
		}
		
		if(blnInvert){
			return -1 * iRetorno;
		}else{
			return iRetorno;
		}
		
	}
	
	/**
	 * Counts calendar boundaries crossed rather than elapsed periods; it works on clones, so the
	 * caller's calendars are not moved by the day steps.
	 */
	private static long CheckIntervaloDatas(GregorianCalendar gDiaUm, GregorianCalendar gDiaDois, String parTipo) {
		long intRetorno = 0;
	
		gDiaUm = (GregorianCalendar) gDiaUm.clone();
		gDiaDois = (GregorianCalendar) gDiaDois.clone();
		
		if (parTipo.equals("yyyy")) {
			// Only the year fields count: the last day of one year to the first day of the next
			// gives 1, and two dates eleven months apart within one year give 0.
			return gDiaDois.get(Calendar.YEAR) - gDiaUm.get(Calendar.YEAR);
		} else if (parTipo.equals("m")) {
			
			int iMesAnterior = gDiaUm.get(Calendar.MONTH);
			// Steps one day at a time and counts each change of month, so the 28th of one month to
			// the 3rd of the next counts 1 while the 1st to the 30th of one month counts 0. Long
			// spans cost one loop pass per day.
			while(gDiaUm.getTimeInMillis() < gDiaDois.getTimeInMillis()){
				
				gDiaUm.add(Calendar.DAY_OF_MONTH, 1);
				
				if (iMesAnterior != gDiaUm.get(Calendar.MONTH)) {
					intRetorno++;
					iMesAnterior = gDiaUm.get(Calendar.MONTH);
				}
			}
			
			return intRetorno;
		} else if (parTipo.equals("ww")) {
			
			// Same stepping with WEEK_OF_YEAR, whose week start follows the default locale; the
			// move from the last week of a year to week 1 counts as one change.
			int iSemanaAnterior = gDiaUm.get(Calendar.WEEK_OF_YEAR);

			while(gDiaUm.getTimeInMillis() < gDiaDois.getTimeInMillis()){
				
				gDiaUm.add(Calendar.DAY_OF_MONTH, 1);
				
				if (iSemanaAnterior != gDiaUm.get(Calendar.WEEK_OF_YEAR)) {
					intRetorno++;
					iSemanaAnterior = gDiaUm.get(Calendar.WEEK_OF_YEAR);
				}
			}
			return intRetorno;
		} else if (parTipo.equals("q")) {
			// Conta as mudanças de mês e divide por 3
			int iMesAnterior = gDiaUm.get(Calendar.MONTH);
		
			while(gDiaUm.getTimeInMillis() < gDiaDois.getTimeInMillis()){
				
				gDiaUm.add(Calendar.DAY_OF_MONTH, 1);
				
				if (iMesAnterior != gDiaUm.get(Calendar.MONTH)) {
					intRetorno++;
					iMesAnterior = gDiaUm.get(Calendar.MONTH);
				}
			}
			
			// Integer division, so four month changes count as 1 quarter and two count as 0.
			return intRetorno / 3;
			
		}
		
		// Any other unit code reaches here and returns 0.
		return intRetorno;
	}

	/**
	* Preenche um texto com zeros à esquerda até ficar com o número de
	* posições dado.
	* EXEMPLOS: Zerar("24324",8) -> 00024324
	*           Zerar("043",3) -> 043
	*/
	public static String Zerar(String parConteudo, int parCasas) {
		return Zerar(parConteudo, parCasas, "0");
	}

	/**
	 * Preenche um texto à esquerda com o texto de preenchimento dado até ficar
	 * com o número de posições dado.
	 * EXEMPLOS: Zerar("24324",8,"0") -> 00024324
	 *           Zerar("043",3,"0") -> 043
	 */
	public static String Zerar(String parConteudo, int parCasas, String parPreenchimento) {
		parConteudo = isNulo(parConteudo, "").toString();
        // The fill text is repeated once per missing position, so a multi-character fill makes the
        // result longer than parCasas; content longer than parCasas gives a negative array size
        // and throws NegativeArraySizeException. Null content becomes "" through isNulo, giving
        // only the fill.
        return (new String(new char[parCasas-parConteudo.length()]).replace("\0",parPreenchimento)) + parConteudo;
	}
	
	/**
	 * Preenche uma String da esqueda para a direita dado um tamanho
	 * */
	public static String ZerarD(String parConteudo, int parCasas, String parPreenchimento) {
		parConteudo = isNulo(parConteudo, "").toString();
        // Longer content is returned whole, not cut; content of exactly parCasas gets an empty
        // pad.
        if (parConteudo.length() > parCasas){
        	return parConteudo;
        }else{
        	return parConteudo + (new String(new char[parCasas-parConteudo.length()]).replace("\0",parPreenchimento));
        }
	}
	/**
	 * Converte um Boolen em Inteiro True = 1 e False = 0
	 * */
	public static int BoolToInt(boolean parBln){
		return parBln ? 1 : 0;
	}
	/**
	 * Converte Inteiro em Boolean: 1 = true, qualquer outro valor = false
	 * */
	public static boolean IntToBool(int parInt) {
		return parInt == 1? true : false;
	}
	/**
	 * Same as double_dr, through ParseDouble.
	 */
	public static double drdouble(Object parObj) {
		double dRet = 0;
		
		try {
			dRet = ParseDouble(parObj.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return dRet;
	}
	
	/**
	 * Same as int_dr, through ParseInt.
	 */
	public static int drint(Object parObj) {
		int iRet = 0;
		
		try {
			iRet = ParseInt(parObj.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return iRet;
	}

	/**
	 * The prefix check ignores case; any other text comes back unchanged, and a null argument
	 * throws at toLowerCase().
	 */
	public static String getKSoapStringResult(String parString){

		// Resultados começados por anyType{} são tratados como vazios
		if (parString.toLowerCase().startsWith("anytype{}")) {
			parString = "";
		}else{
			return parString;
		}

		return parString;

	}

	/**
	 * Builds a twelve-digit stamp from the current time: the last two year digits, then month,
	 * day, hour, minute and second, two digits each, each part from a separate getCurrentDate
	 * call.
	 */
	public static String CriaNumeroFicheiroECN() {
		/*
		 * Cria o nome do ficheiro ECN baseado no seguinte formato:
		 * AAMMDDHHmmss
		 * AA - Ano
		 * MM - Mes
		 * DD - Dia
		 * HH - Hora
		 * mm - Minuto
		 * ss - Segundo
		 *
		 * */

		String strRet = "";
		String strDataActual = "";

		strDataActual = getCurrentDate("yyyy");
		strDataActual = Zerar(strDataActual, 4, "0");
		// substring(2) keeps the last two digits of the padded four-digit year.
		strRet = strDataActual.substring(2) +
					Zerar(getCurrentDate("MM"), 2, "0") +
					Zerar(getCurrentDate("dd"), 2, "0") +
					Zerar(getCurrentDate("HH"), 2, "0") +
					Zerar(getCurrentDate("mm"), 2, "0") +
					Zerar(getCurrentDate("ss"), 2, "0");

		return strRet;
	}
	public static GregorianCalendar getDateFromXMLDateTime(String strDateTime) {
		// Every "T" becomes a space; DateFormat.parse(String) reads from the start and ignores
		// trailing text such as fractional seconds or a zone suffix.
		return getDateFromDateTime(strDateTime.replace("T", " "), "yyyy-MM-dd HH:mm:ss");

	}
	/**
	 * An empty format falls back to "yyyy-MM-dd HH:mm:ss". The result is the formatter's own
	 * calendar as left set by parse, and a new formatter per call keeps it from being shared
	 * between calls. Unparseable text or an invalid pattern yields null.
	 */
	public static GregorianCalendar getDateFromDateTime(String strDateTime, String Format) {

		GregorianCalendar gcRet = null;
		SimpleDateFormat sdfFormat = null;

		try {

			if(Format.equals("")){
				Format = "yyyy-MM-dd HH:mm:ss";
			}

			sdfFormat = new SimpleDateFormat(Format);
			sdfFormat.parse(strDateTime);
			gcRet = (GregorianCalendar) sdfFormat.getCalendar();

		} catch (ParseException e) {
			e.printStackTrace();

		} catch (IllegalArgumentException iae) {
			iae.printStackTrace();
		}
		return gcRet;
	}

	/**
	 * Saves the bytes at parUrl to parDestino, or under parNmBd in the app's cache directory when
	 * the destination is blank; any failure is rethrown to the caller unchanged.
	 */
	public static void DowloadFile(Context parCtx, String parNmBd, String parUrl,
			String parDestino) throws Exception {
		try {
			String diretorio = parDestino;
			if(parDestino.trim().length() == 0){
				diretorio = parCtx.getCacheDir() + "/" + parNmBd;
			}
			
			URL u = new URL(parUrl);
		    URLConnection c = u.openConnection();
		    c.connect();
		    // The content length comes from this first connection; the bytes are then read through
		    // a second stream that u.openStream() opens on the same URL.
		    int filesize = c.getContentLength();
		    
		    InputStream in = new BufferedInputStream(u.openStream());
			OutputStream outStream = new FileOutputStream(diretorio);
			
		    byte[] buffer = new byte[filesize > 0 && filesize < 8192 ? filesize : 8192]; // Buffer up to the file size, capped at 8 KB
            
            int bytes = 0;
            // Reads until the stream reports -1, writing each chunk before the flush and close.
            while ((bytes = in.read(buffer)) != -1) {
                outStream.write(buffer, 0, bytes);
            }
            outStream.flush();
            outStream.close();
            in.close();
            
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Takes parTamanho characters from parInicio, e.g. ("abcdef", 2, 3, false) gives "cde"; a
	 * range past the end, a negative start or null text prints the exception and gives "". With
	 * parTrim, padding of fixed-width fields is removed.
	 */
	public static String cSubString(String parTexto, int parInicio, int parTamanho, boolean parTrim) {
		String strRet;

		try {
			strRet = parTexto.substring(parInicio, parInicio + parTamanho);
		} catch (Exception e) {
			e.printStackTrace();
			strRet = "";
		}

		return parTrim ? strRet.trim() : strRet;
	}
	
	/**
	 * Same metrics as displaymetrics_GetDisplayMetrics(Activity).
	 */
	public static DisplayMetrics GetDisplayMetrics(Activity act) {
		DisplayMetrics dispMetric = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(dispMetric);
		return dispMetric;
	}
	
	/**
	 * Physical diagonal in inches from pixel size and densityDpi: a 1080×1920 screen at 480 dpi is
	 * 2.25 by 4 inches, so √(5.0625 + 16) ≈ 4.59. densityDpi is a density bucket, so the figure is
	 * approximate.
	 */
	public static double double_tabletSize(Activity parAct)
    {
    	/*
    	 * Tamanho da diagonal do ecrã em polegadas
    	 * */
		DisplayMetrics dm = new DisplayMetrics();
		parAct.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int widthPixels = dm.widthPixels;
		int heightPixels = dm.heightPixels;
		int dens = dm.densityDpi;
		double wi = (double) widthPixels / (double) dens;
		double hi = (double) heightPixels / (double) dens;
		double x = Math.pow(wi, 2);
		double y = Math.pow(hi, 2);
        double screenInches = Math.sqrt(x + y);
        return screenInches;
    }

    public static boolean IsBigDisplay(Activity parAct){
		// Six inches or more counts as big; the 4.59-inch example above does not.
		return double_tabletSize(parAct) >= 6 ? true : false; 
	}

	/**
	 * Pixel width per column by integer division of the display width, e.g. 1080 px over 7 columns
	 * gives 154; a column count of 0 throws ArithmeticException.
	 */
	public static int getTotBotoesPorCol(Activity parAct, int parNumColunas){
		int iTamRet;
		
		DisplayMetrics dispMetric = GetDisplayMetrics(parAct);

		iTamRet = dispMetric.widthPixels / parNumColunas;
		
		if((iTamRet * parNumColunas) > dispMetric.widthPixels){
			iTamRet--;
		}
		
		return iTamRet;
	}
	
	/**
	 * Replaces every apostrophe with a backtick, so "D'Ouro" becomes "D`Ouro"; other characters
	 * pass unchanged.
	 */
	public static String ReplacePelicula(String parString){
		return parString.replace("'", "`");
	}
	
	/**
	 * Gives a header TextView a light grey background and black text; an ID that resolves to no
	 * view, or to a view of another type, ends in a printed exception and no change.
	 */
	public static void SetCorCab(Activity parAct, int parResourceID){

		try {

			TextView txtView = (TextView)parAct.findViewById(parResourceID);

			txtView.setBackgroundColor(Color.LTGRAY);
			txtView.setTextColor(Color.BLACK);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Goes through ParseInt, so only values within int range convert: "3000000000" gives 0.
	 */
	public static long long_dr(Object parObj) {
		long lRet = 0;
		
		try {
			lRet = ParseInt(parObj.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return lRet;
	}
	/**
	 * Delegates to ParseInt, with the same 0 for any failure.
	 */
	public static int int_Parse(String parTxtNum) {
		return ParseInt(parTxtNum);
	}

	/**
	 * Removes every line feed and carriage return without adding a space, so "a\r\nb" becomes
	 * "ab".
	 */
	public static String string_LimpaStringsChrEsp(String parTexto){

		return parTexto.replace("\n", "").replace("\r", "");

	}

	/**
	 * Copies parOrigem to parDestino in 1 KB chunks when the source exists. The result is false
	 * only after FileNotFoundException; a missing source, a finished copy or any other IOException
	 * all return true, and I/O messages are shown as long toasts on ctx.
	 */
	public static boolean CopyFile(Context ctx, String parOrigem, String parDestino){

		boolean blnRet = false;

		try{
			File fDbSource = new File(parOrigem);

			if(fDbSource.exists()){
				File fDbDest = new File(parDestino);
				fDbDest.createNewFile();

				InputStream inStream = new FileInputStream(fDbSource);
				OutputStream outStream = new FileOutputStream(fDbDest);

				byte dados[] = new byte[1024];
				int lidos = 0;
				while((lidos = inStream.read(dados)) > 0){
					outStream.write(dados, 0, lidos);
				}

				inStream.close();
				outStream.close();
			}
		}catch(FileNotFoundException fnfe){
			Toast.makeText(ctx, fnfe.getMessage(), Toast.LENGTH_LONG).show();

			return blnRet;

		}catch(IOException ioe){
			Toast.makeText(ctx, ioe.getMessage(), Toast.LENGTH_LONG).show();
		}

		blnRet = true;

		return blnRet;

	}

	/**
	 * Builds a document number: before the fixed threshold year, or with a blank or "@@@" series,
	 * it is type, space, year, "/", number; otherwise the series code and a space lead, and type
	 * and year are joined with no space. Years compare as text, which orders four-digit years as
	 * numbers. ValidaSeriesTabTipoMov counts the series-less form as already used.
	 */
	public static String GetNumDocAT(String parCodSerie, String parTipo, String parNumero, String parAno){

		String strRet = "";

		if(parAno.compareTo("2022") < 0){
			strRet = parTipo + " " + parAno + "/"+parNumero;
		}else{

			if(parCodSerie.equals("") || parCodSerie.equals("@@@")){
				strRet = parTipo + " " + parAno + "/"+parNumero;
			}else{
				strRet = parCodSerie + " " + parTipo + parAno + "/" + parNumero;
			}

		}

		return strRet;
	}

	/**
	 * Returns the CodigoValidaAT stored for the type and the year in dAMD's first four characters,
	 * joined to the number by a hyphen, e.g. code "ABC123" and number "57" give "ABC123-57". No
	 * row, a blank code or any error gives "". The caller's DB_Empresa is used as is; the method
	 * neither opens nor closes it.
	 */
	public static String GetATCUD(DB_Empresa parDbe, String parTipo, String parNumero, String dAMD){

		String strRet = "";
		String strCodValidaAT = "";
		String strSql = "";
		String strAno = dAMD.substring(0, 4);
		Cursor cr;

		try {
			strSql = "Select CodigoValidaAT from TabTipoMovSeriesAT Where Tipo=? and Ano=?";
			// Type and year are bound as parameters rather than joined into the SQL text.
			cr = parDbe.Database().rawQuery(strSql, new String[] { parTipo, strAno });

			if (cr.moveToFirst()) {
				strCodValidaAT = cr.getString(cr.getColumnIndex("CodigoValidaAT"));

				if(strCodValidaAT.trim().length() > 0){
					strRet = cr.getString(cr.getColumnIndex("CodigoValidaAT")) + "-" + parNumero;
				}

			}
			cr.close();

		}catch (Exception e){
			System.out.println(e.getMessage());
		}

		return strRet;

	}

	/**
	 * Checks whether documents of a type may be issued in the year of parData (yyyy-MM-dd), with
	 * its own DB_Empresa. Unclassified types pass; from MainMod.Config_QRCode_AnoIniValidaSeries
	 * on, a series not communicated or without a validation code fails; a series flagged Anulada
	 * or Finalizada fails in any year. From the fixed threshold year, a passing check also fails
	 * if any document of the type already carries the series-less NumDocAT. The error goes to an
	 * alert or into Msg.
	 */
	public static FuncoesWEuroGest_Val_Msg_RET ValidaSeriesTabTipoMov(Context parCtx, String parTipo, String parData, boolean parMostraErro){

        FuncoesWEuroGest_Val_Msg_RET proRet = new FuncoesWEuroGest_Val_Msg_RET();

		Cursor cr;
		DB_Empresa dbe;
		String strSql = "";

		String strAno;
		String strClassificacao = "", strCodValidaAT, strDataInicio, strSerieComunicada;
		int iAnulada, iFinalizada;
		String strMensagem = "";

		String strTabela = "";

		proRet.Msg ="";
		proRet.blnRet = true;

		strAno = parData.substring(0, 4);

		strSql = strSql + "Select TipoMov.TipoMovClassifica ";
		strSql = strSql + ",IfNull(TabTipoMovSeriesAT.CodigoValidaAT,'') as MCodigoValidaAT ";
		strSql = strSql + ",IfNull(TabTipoMovSeriesAT.DataInicio,'') as MDataInicio, IfNull(TabTipoMovSeriesAT.SerieComunicada, '') as MSerieComunicada ";
		strSql = strSql + ", IfNull(TabTipoMovSeriesAT.Anulada,0) as MAnulada ";
		strSql = strSql + ", IfNull(TabTipoMovSeriesAT.Finalizada,0) as MFinalizada ";
		strSql = strSql + ", 'FC' as MModulo ";

		strSql = strSql + " from TipoMov ";
		// The left outer join keeps the TipoMov row when the type has no series row for the year;
		// the IfNull defaults then make the series look not communicated.
		strSql = strSql + " Left outer join TabTipoMovSeriesAT on (TabTipoMovSeriesAT.Tipo=TipoMov.Codigo and TabTipoMovSeriesAT.Ano=?)";

		strSql = strSql + " where TipoMov.Codigo=?";

		// Each database helper here opens its own DB_Empresa on MainMod.DB_EmpresaName and closes
		// it in its finally block.
		dbe = new DB_Empresa(parCtx, MainMod.DB_EmpresaName);

		try{

			dbe.open();

			cr = dbe.Database().rawQuery(strSql, new String[] { strAno, parTipo });
			if(cr != null){

				if (cr.moveToFirst()) {

					strClassificacao = FuncoesDB.cs(cr, "TipoMovClassifica");
					strDataInicio = FuncoesDB.cs(cr, "MDataInicio");

					if (strClassificacao.equals("") || strClassificacao.equals("@@@")) { // se não estiver preenchido não é preciso testar mais nada
						proRet.blnRet = true;
					}else{

						strSerieComunicada = FuncoesDB.cs(cr, "MSerieComunicada");
						if (strSerieComunicada.equals("")) {

							// Série não comunicada à AT: só impede a emissão a partir do ano inicial de validação
							if (strAno.compareTo(MainMod.Config_QRCode_AnoIniValidaSeries) >= 0) {
								strMensagem = "Não comunicou a série à AT.";
								proRet.blnRet = false;
							}

						}else {

							strCodValidaAT = FuncoesDB.cs(cr, "MCodigoValidaAT");
							if(strCodValidaAT.equals("")) {
								if (strAno.compareTo(MainMod.Config_QRCode_AnoIniValidaSeries) >= 0) {
									strMensagem = "Série sem código de validação da AT.";
									proRet.blnRet = false;
								}
							}else{
								iAnulada = FuncoesDB.ci(cr, "MAnulada");
								if(iAnulada != 0){
									strMensagem = "A Série foi anulada.\r\nNão pode emitir documentos desta série neste ano.";
									proRet.blnRet = false;
								}

								// Finalizada is checked after Anulada, so when both are set the
								// Finalizada message is the one kept.
								iFinalizada = FuncoesDB.ci(cr, "MFinalizada");
								if(iFinalizada != 0){
									strMensagem = "A Série foi finalizada.\r\nNão pode emitir documentos desta série neste ano.";
									proRet.blnRet = false;
								}

							}
						}

					}

				}
				cr.close();
			}

			if(strAno.compareTo("2022") >= 0 && proRet.blnRet == true){ // A partir de 2022 verifica se a série já foi usada com o NumDocAT no formato antigo

				// The module compared here is the literal "FC" also used for the query's MModulo
				// column, so the first branch holds and MovCliente is the table searched.
				if(("FC").equals("CL") || ("FC").equals("FC")){
					strTabela = "MovCliente";
				}else if(("FC").equals("FO") || ("FC").equals("FF")){
					strTabela = "MovFornece";
				}else if (("FC").equals("EC")){
					strTabela = "MovEnc";
				}

				strSql = "Select count(numregisto) as contagem from " + strTabela;

				// Matches rows whose NumDocAT equals the series-less form that GetNumDocAT builds:
				// type, space, year, "/", number.
				strSql = strSql + " Where Tipo=? and Ano=? and " + "NumDocAT=Tipo || ' ' || Ano || '/' || Numero";
				cr = dbe.Database().rawQuery(strSql, new String[] { parTipo, strAno });

				if(cr.moveToFirst()) {
					if (cr.getInt(cr.getColumnIndex("contagem")) > 0) {
						proRet.blnRet = false;
						proRet.Msg = "A série foi utilizada antes da atualização obrigatória do programa que deveria ter acontecido até 31/12/2021.\r\n";
						proRet.Msg = proRet.Msg + "Não é possível utiliza-la neste ano!";
					}
				}
				cr.close();

			}

			// parMostraErro picks between an alert on parCtx and leaving the text in Msg for the
			// caller to show.
			if(proRet.blnRet == false){

				if(parMostraErro) {
					new Alert(parCtx).ShowInfoAlert("Controlo de séries à AT",
							strMensagem + "\rTipo:" + parTipo + " do ano " + strAno, "Ok").show();
				}else{
					proRet.Msg = strMensagem + "\rTipo:" + parTipo + " do ano " + strAno;
				}

			}

		}catch (Exception e) {
			e.printStackTrace();
			// Any exception, such as a missing table, makes the check fail.
			proRet.blnRet = false;
		}finally {
			if(dbe.Database().isOpen()){
				dbe.close();
			}
		}

		return proRet;

	}

	/**
	 * Makes sure the document with this type, number and year has a QR string stored, creating it
	 * through QRCode_Create when the stored one is empty or parForcaCriacao is set. Years before
	 * MainMod.Config_QRCode_AnoIniQRCode, unclassified types, types absent from TipoMov and
	 * modules without a movement table return true without touching documents. A missing
	 * validation code from the series-validation year on, a document not found or an empty final
	 * QR string return false.
	 */
	public static boolean QRCode_Check(Context parCtx, String parTipo, String parNum, String parAno, boolean parForcaCriacao){

		String strSql = "";
		Cursor cr;
		DB_Empresa dbe;
		boolean blnRet = false;
		String strEstado = "";
		String strCodValidaAt = "";
		String strModulo = "";
		String strClassificacao = "";
		String strIBAN = "";
		String strQRCodeString = "";
		long lngNumRegisto = 0;
        String strTabela = "";
		int iCMB = 0, iCIBAN = 0, iGuiaTransp = 0;

		// Years compare as text, which orders four-digit years as numbers.
		if(parAno.compareTo(MainMod.Config_QRCode_AnoIniQRCode) < 0){
			return true;
		}
		
		strSql = "Select TipoMov.Modulo, IfNull(TabTipoMovSeriesAT.CodigoValidaAT,'') as CodigoValidaAT, TipoMov.TipoMovClassifica, TipoMov.GuiaTransp, ";
		strSql = strSql + "\rIfNull(TabTipoMovSeriesAT.Considera_MB,0) as Considera_MB, IfNull(TabTipoMovSeriesAT.Considera_IBAN,0) as Considera_IBAN, IfNull(TabTipoMovSeriesAT.IBAN,'') as IBAN";
		strSql = strSql + "\rFrom TipoMov ";
		strSql = strSql + "\rLeft Outer Join TabTipoMovSeriesAT on TabTipoMovSeriesAT.Tipo = TipoMov.Codigo and TabTipoMovSeriesAT.Ano=? ";
		strSql = strSql + "\rWhere TipoMov.Codigo=? ";

		dbe = new DB_Empresa(parCtx, MainMod.DB_EmpresaName);

		try{

			dbe.open();

			cr = dbe.Database().rawQuery(strSql, new String[] { parAno, parTipo });
			if(cr != null){

				if (cr.moveToFirst()) {
					strModulo = FuncoesDB.cs(cr, "Modulo");
					strCodValidaAt = FuncoesDB.cs(cr, "CodigoValidaAT");
					strClassificacao = FuncoesDB.cs(cr, "TipoMovClassifica");
					iCMB = FuncoesDB.ci(cr, "Considera_MB");
					iCIBAN = FuncoesDB.ci(cr, "Considera_IBAN");
					strIBAN = FuncoesDB.cs(cr, "IBAN");
					iGuiaTransp = FuncoesDB.ci(cr, "GuiaTransp");

					if(strClassificacao.equals("") || strClassificacao.equals("@@@")){	// se não estiver preenchido não é preciso testar mais nada

						cr.close();
						dbe.close();
						return true;
					}

					if(strCodValidaAt.equals("") && parAno.compareTo(MainMod.Config_QRCode_AnoIniValidaSeries) >= 0){

						cr.close();
						dbe.close();
						return false;

					}

					cr.close();

					if(strCodValidaAt.equals("") && parAno.compareTo(MainMod.Config_QRCode_AnoIniValidaSeries) >= 0){
						dbe.close();
						return false;
					}else{

						// The module code picks the header table: CL and FC read MovCliente, FO
						// and FF read MovFornece, EC reads MovEnc; the same name is passed to
						// QRCode_Create as the header table.
						if(strModulo.equals("CL") || strModulo.equals("FC")){
							strTabela = "MovCliente";
						}else if(strModulo.equals("FO") || strModulo.equals("FF")){
							strTabela = "MovFornece";
						}
						else if (strModulo.equals("EC")){
							strTabela = "MovEnc";
						}

						if(strTabela.equals("")){

							dbe.close();
							return true;

						}

					}

				}else{
					cr.close();
					dbe.close();
					return true;
				}

			}else{
				return false;
			}

			// A partir daqui uma exceção devolve true
			blnRet = true;

			// 'N' is a constant Estado column; it reaches QRCode_Create as parEstadoDocumento.
			strSql = "Select Mov.NumRegisto, ifnull(Mov.QrCode,'') as QRCode, 'N' as Estado ";
			strSql = strSql + "\rfrom " + strTabela + " as Mov";
			strSql = strSql + "\rWhere Mov.Tipo=? and Numero=? and Ano=? ";

			cr = dbe.Database().rawQuery(strSql, new String[] { parTipo, parNum, parAno });
			if(cr != null){

				if (cr.moveToFirst()) {

					strEstado = FuncoesDB.cs(cr, "Estado");

					strQRCodeString = FuncoesDB.cs(cr, "QRCode");

					lngNumRegisto = FuncoesDB.cl(cr, "NumRegisto");

					// A stored QR string is kept unless creation is forced, so repeated calls
					// leave finished documents as they are.
					if(strQRCodeString.equals("") || parForcaCriacao){

						strQRCodeString = QRCode_Create(parCtx, parTipo, parNum, parAno, strModulo, strCodValidaAt, iCMB, iCIBAN, strIBAN, strEstado, strTabela, iGuiaTransp);
						ArrayList<String> alValues = new ArrayList<String>();

						alValues.add(strQRCodeString);
						alValues.add("" + lngNumRegisto);
						// The update binds the QR text and the NumRegisto read above as
						// parameters, converted to a String array by ArrayList2Array.
						dbe.Database().execSQL("Update " + strTabela + " set QRCode=? Where NumRegisto=?", Funcoes.ArrayList2Array(alValues));

					}

					blnRet = true;
				}else{
					blnRet = false;
				}

				cr.close();
				// An empty result, stored or freshly built (QRCode_Create returns "" on any
				// error), marks the check as failed.
				if(strQRCodeString .equals("")){
					blnRet = false;
				}

			}else{
				return false;
			}

		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			// The early returns inside the try close the database themselves and still pass
			// through this finally, which is why it checks isOpen before closing.
			if (dbe.Database().isOpen()){
				dbe.close();
			}
		}

		return blnRet;

	}

	/**
	 * Reads one document header with its six tax-rate slots and builds the QR text as "key:value"
	 * pairs joined by "*", keys A to S with I, J and K split into eight numbered fields each.
	 * Values are collected in objArrValoresQRCode by index and printed in key order. Years before
	 * MainMod.Config_QRCode_AnoIniQRCode and any exception return "".
	 */
	private static String QRCode_Create(Context parCtx, String parTipo, String parNum, String parAno, String parModulo, String parCodValidaAT, int parConsideraMB, int parConsideraIBAN, String parIBAN, String parEstadoDocumento, String parTabelaPai, int parGuiaTransp){

		String strSql_L = "";
		Cursor cr;
		DB_Empresa dbe;
		String strRet = "";
		String strTabelaLinhas = "";
		String strClassificacao = "";
		String strDataMov = "";
		String strSaftIvaIseRegiao = "";
		String strMotIseCl = "";
		String strReferenciaMB = "";
		double dbIseMovCl = 0;
		double dbDescFinPerc = 0;
		boolean blnSemTabIva = false;

		// Posições dos campos de país (I1, J1 e K1); os 7 campos seguintes são os valores desse país
		int[] parArrayPos = new int[] { 8, 16, 24 };

		// Index i of the key array names objArrValoresQRCode[i]: 0–7 are A–H, 8–31 the three
		// country blocks I, J and K, then 32 L, 33 M, 34 N, 35 O, 36 P, 37 Q, 38 R and 39 S.
		String[] strArrCamposQRCode = new String[] { "A", "B", "C", "D", "E", "F", "G", "H",
				"I1", "I2", "I3", "I4", "I5", "I6", "I7", "I8",
				"J1", "J2", "J3", "J4", "J5", "J6", "J7", "J8",
				"K1", "K2", "K3", "K4", "K5", "K6", "K7", "K8",
				"L", "M", "N", "O", "P", "Q", "R", "S" };
		// When the header query finds no row the slots stay null, and the print loop's getClass()
		// throws; the catch turns that into "".
		Object[] objArrValoresQRCode = new Object[40];
		// Campos impressos sempre; os restantes só quando têm valor
		boolean[] blnArrValoresQrCodePrint = new boolean[] {
				true, true, true, true, true, true, true, true,
				true, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false,
				false, false, true, true, false, true, true, false };

		if(parAno.compareTo(MainMod.Config_QRCode_AnoIniQRCode) < 0){
			return "";
		}

		if(parModulo.equals("FC") || parModulo.equals("FF")){
			if(parGuiaTransp == 0) {
				strTabelaLinhas = "MovProduto";
			}else{
				strTabelaLinhas = "HistoricoGuias";
			}
		}

		if(parTabelaPai.toLowerCase().equals("movenc")){
			strTabelaLinhas = "movenclin";
		}

		// The 'PT' constant column means field C is always "PT".
		strSql_L = "Select 'N' as Estado, Mov.Tipo, Mov.Numero, Mov.Data, ifnull(Mov.NumDocAt,'') as NumDocAt, Mov.Contribuinte, 'PT' as Pais,  IfNull(Mov.ATCUD,'') as ATCUD,  ";

		strSql_L = strSql_L + "\rMov.TabIva1, Mov.TaxaIva1 as TaxIva1, Mov.Iliquido1 as Valor1, Mov.Desconto1, Mov.Iva1 as ValIva1, IfNull(MotIse1.MotivoOficial,'') as MotivoIse1, ";
		strSql_L = strSql_L + "\rIfNull(TabIva1.Saft_TaxType,'') as Saft_TaxType1, IfNull(TabIva1.Saft_TaxCountryRegion,'') as Saft_TaxCountryRegion1, IfNull(TabIva1.Saft_TaxCode,'') as Saft_TaxCode1, ";
		strSql_L = strSql_L + "\rIfNull(TabIva1.QRCode_EnquadraIvaNaoSuj,0) as QRCode_EnquadraIvaNaoSuj1, ";

		strSql_L = strSql_L + "\rMov.TabIva2, Mov.TaxaIva2 as TaxIva2, Mov.Iliquido2 as Valor2, Mov.Desconto2, Mov.Iva2 as ValIva2, IfNull(MotIse2.MotivoOficial,'') as MotivoIse2, ";
		strSql_L = strSql_L + "\rIfNull(TabIva2.Saft_TaxType,'') as Saft_TaxType2, IfNull(TabIva2.Saft_TaxCountryRegion,'') as Saft_TaxCountryRegion2, IfNull(TabIva2.Saft_TaxCode,'') as Saft_TaxCode2, ";
		strSql_L = strSql_L + "\rIfNull(TabIva2.QRCode_EnquadraIvaNaoSuj,0) as QRCode_EnquadraIvaNaoSuj2, ";

		strSql_L = strSql_L + "\rMov.TabIva3, Mov.TaxaIva3 as TaxIva3, Mov.Iliquido3 as Valor3, Mov.Desconto3, Mov.Iva3 as ValIva3, IfNull(MotIse3.MotivoOficial,'') as MotivoIse3, ";
		strSql_L = strSql_L + "\rIfNull(TabIva3.Saft_TaxType,'') as Saft_TaxType3, IfNull(TabIva3.Saft_TaxCountryRegion,'') as Saft_TaxCountryRegion3, IfNull(TabIva3.Saft_TaxCode,'') as Saft_TaxCode3, ";
		strSql_L = strSql_L + "\rIfNull(TabIva3.QRCode_EnquadraIvaNaoSuj,0) as QRCode_EnquadraIvaNaoSuj3, ";

		strSql_L = strSql_L + "\rMov.TabIva4, Mov.TaxaIva4 as TaxIva4, Mov.Iliquido4 as Valor4, Mov.Desconto4, Mov.Iva4 as ValIva4, IfNull(MotIse4.MotivoOficial,'') as MotivoIse4, ";
		strSql_L = strSql_L + "\rIfNull(TabIva4.Saft_TaxType,'') as Saft_TaxType4, IfNull(TabIva4.Saft_TaxCountryRegion,'') as Saft_TaxCountryRegion4, IfNull(TabIva4.Saft_TaxCode,'') as Saft_TaxCode4, ";
		strSql_L = strSql_L + "\rIfNull(TabIva4.QRCode_EnquadraIvaNaoSuj,0) as QRCode_EnquadraIvaNaoSuj4, ";

		strSql_L = strSql_L + "\rMov.TabIva5, Mov.TaxaIva5 as TaxIva5, Mov.Iliquido5 as Valor5, Mov.Desconto5, Mov.Iva5 as ValIva5, IfNull(MotIse5.MotivoOficial,'') as MotivoIse5, ";
		strSql_L = strSql_L + "\rIfNull(TabIva5.Saft_TaxType,'') as Saft_TaxType5, IfNull(TabIva5.Saft_TaxCountryRegion,'') as Saft_TaxCountryRegion5, IfNull(TabIva5.Saft_TaxCode,'') as Saft_TaxCode5, ";
		strSql_L = strSql_L + "\rIfNull(TabIva5.QRCode_EnquadraIvaNaoSuj,0) as QRCode_EnquadraIvaNaoSuj5, ";

		strSql_L = strSql_L + "\rMov.TabIva6, Mov.TaxaIva6 as TaxIva6, Mov.Iliquido6 as Valor6, Mov.Desconto6, Mov.Iva6 as ValIva6, IfNull(MotIse6.MotivoOficial,'') as MotivoIse6, ";
		strSql_L = strSql_L + "\rIfNull(TabIva6.Saft_TaxType,'') as Saft_TaxType6, IfNull(TabIva6.Saft_TaxCountryRegion,'') as Saft_TaxCountryRegion6, IfNull(TabIva6.Saft_TaxCode,'') as Saft_TaxCode6, ";
		strSql_L = strSql_L + "\rIfNull(TabIva6.QRCode_EnquadraIvaNaoSuj,0) as QRCode_EnquadraIvaNaoSuj6, ";

		// These columns are constants (ValorIRS 0, ImpSelo 0, ReferenciaMB empty,
		// DescontoFinanceiroPerc 0). So P is 0 and omitted, M starts at 0, no MB reference is
		// added and no financial discount applies. The header is read from parTabelaPai.
		strSql_L = strSql_L + "\rMov.TotalIva as Iva, Mov.TotalIliquido as Valor, Mov.TotalDesconto as Desconto, Mov.TotalGeral as TotalDoc, 0 ValorIRS, Mov.Hash, TipoMov.TipoMovClassifica, 0 as ImpSelo, '' as ReferenciaMB, 0 as DescontoFinanceiroPerc, Mov.Data as DataPrint, Mov.TotalGeral as TotalDocPrint, ";
		strSql_L = strSql_L + "\rIfNull(Armazens.ClassificacaoIvaIsento,'')  as  SAFT_IvaIseRegiao ";
		strSql_L = strSql_L + ", IfNull(Tipomov.AutoFacturacao,0) as AutoFacturacao, IfNull(TipoMov.SAFT_DocResumo,0) as SAFT_DocResumo ";
		strSql_L = strSql_L + "\rfrom " + parTabelaPai + " as Mov ";
		strSql_L = strSql_L + "\rInner Join TipoMov on TipoMov.Codigo = Mov.Tipo ";

		strSql_L = strSql_L + "\rLeft Outer Join Armazens on Armazens.Codigo = Mov.Armazem ";

		strSql_L = strSql_L + "\rLeft Outer Join TabIva as TabIva1 on TabIva1.Codigo = Mov.TabIva1 ";
		strSql_L = strSql_L + "\rLeft Outer Join TabIva as TabIva2 on TabIva2.Codigo = Mov.TabIva2 ";
		strSql_L = strSql_L + "\rLeft Outer Join TabIva as TabIva3 on TabIva3.Codigo = Mov.TabIva3 ";
		strSql_L = strSql_L + "\rLeft Outer Join TabIva as TabIva4 on TabIva4.Codigo = Mov.TabIva4 ";
		strSql_L = strSql_L + "\rLeft Outer Join TabIva as TabIva5 on TabIva5.Codigo = Mov.TabIva5 ";
		strSql_L = strSql_L + "\rLeft Outer Join TabIva as TabIva6 on TabIva6.Codigo = Mov.TabIva6 ";

		strSql_L = strSql_L + "\rLeft Outer Join TabMotivosIseIva as MotIse1 on MotIse1.Codigo = TabIva1.MotivoIseIva ";
		strSql_L = strSql_L + "\rLeft Outer Join TabMotivosIseIva as MotIse2 on MotIse2.Codigo = TabIva2.MotivoIseIva ";
		strSql_L = strSql_L + "\rLeft Outer Join TabMotivosIseIva as MotIse3 on MotIse3.Codigo = TabIva3.MotivoIseIva ";
		strSql_L = strSql_L + "\rLeft Outer Join TabMotivosIseIva as MotIse4 on MotIse4.Codigo = TabIva4.MotivoIseIva ";
		strSql_L = strSql_L + "\rLeft Outer Join TabMotivosIseIva as MotIse5 on MotIse5.Codigo = TabIva5.MotivoIseIva ";
		strSql_L = strSql_L + "\rLeft Outer Join TabMotivosIseIva as MotIse6 on MotIse6.Codigo = TabIva6.MotivoIseIva ";

		strSql_L = strSql_L + "\rWhere Mov.Tipo=? and Numero=? and Mov.Ano=? ";

		// The header row is looked up by type, number and year; only the first row is read.
		dbe = new DB_Empresa(parCtx, MainMod.DB_EmpresaName);

		try {

			dbe.open();

			cr = dbe.Database().rawQuery(strSql_L, new String[] { parTipo, parNum, parAno });
			if(cr != null){
				if(cr.moveToFirst()){

					strDataMov = FuncoesDB.cs(cr, "DataPrint");

					strClassificacao = FuncoesDB.cs(cr, "TipoMovClassifica");
					objArrValoresQRCode[0] = MainMod.Config_ContribuinteEmpresa;
					objArrValoresQRCode[1] = FuncoesDB.cs(cr, "Contribuinte");
					objArrValoresQRCode[2] = FuncoesDB.cs(cr, "Pais");
					objArrValoresQRCode[3] = strClassificacao;

					// Autofaturação = S, documento resumo = R, restantes = N
					if(FuncoesDB.ci(cr, "AutoFacturacao") == 1) {
						objArrValoresQRCode[4] = "S";
					}else if(FuncoesDB.ci(cr, "SAFT_DocResumo") == 1) {
						objArrValoresQRCode[4] = "R";
					}else {
						objArrValoresQRCode[4] = "N";
					}

					if((strClassificacao.equals("RC") || strClassificacao.equals("RG")) && !strDataMov.equals("")){
						// Removing the hyphens turns yyyy-MM-dd into the eight-digit form used for
						// field F.
						objArrValoresQRCode[5] = strDataMov.replace("-", "");
					}else{
						objArrValoresQRCode[5] = FuncoesDB.cs(cr, "Data").replace("-", "");
					}

					objArrValoresQRCode[6] = FuncoesDB.cs(cr, "NumDocAt");

					if(FuncoesDB.cs(cr, "ATCUD").trim().length() > 0){
						objArrValoresQRCode[7] = FuncoesDB.cs(cr, "ATCUD");
					}else {
						// Field H falls back to "0" when no ATCUD is stored.
						objArrValoresQRCode[7] = "0";
					}

					// Valores por país e não sujeitos começam a zero; os campos de país vazios
					for(int intCont = 8; intCont <= 32; intCont++){
						objArrValoresQRCode[intCont] = 0.0;
					}
					// The three country-code slots start as empty text so the lookup loop below
					// can claim them in order.
					objArrValoresQRCode[8] = "";
					objArrValoresQRCode[16] = "";
					objArrValoresQRCode[24] = "";

					objArrValoresQRCode[33] = FuncoesDB.cd(cr, "ImpSelo");
					// N starts as total tax plus stamp duty; non-subject slots later take their
					// own tax back out.
					objArrValoresQRCode[34] = FuncoesDB.cd(cr, "Iva") + FuncoesDB.cd(cr, "ImpSelo");

					if (strClassificacao.equals("RC") || strClassificacao.equals("RG")) {
						if(FuncoesDB.cd(cr, "TotalDocPrint") == 0.00){
							objArrValoresQRCode[35] = FuncoesDB.cd(cr, "TotalDoc") + FuncoesDB.cd(cr, "ValorIRS");
						}else{
							objArrValoresQRCode[35] = FuncoesDB.cd(cr, "TotalDocPrint") + FuncoesDB.cd(cr, "ValorIRS");
						}
					}else {
						objArrValoresQRCode[35] = FuncoesDB.cd(cr, "TotalDoc") + FuncoesDB.cd(cr, "ValorIRS");
					}

					objArrValoresQRCode[36] = FuncoesDB.cd(cr, "ValorIRS");

					String strSignature = FuncoesDB.cs(cr, "Hash");
					// Field Q is the 1st, 11th, 21st and 31st characters of the stored Hash.
					objArrValoresQRCode[37] = Mid(strSignature, 0, 1) + Mid(strSignature, 10, 1) + Mid(strSignature, 20, 1) + Mid(strSignature, 30, 1);
					objArrValoresQRCode[38] = "365";

					if(parConsideraMB == 1 && !FuncoesDB.cs(cr, "ReferenciaMB").equals("")) {
						strReferenciaMB = "MB;" + MainMod.config_SIBS_Entidade + MainMod.config_SIBS_SubEntidade + ";" + FuncoesDB.cs(cr, "ReferenciaMB") + ";" + FDNumHash(FuncoesDB.cd(cr, "TotalDoc"), 2);
					}

					if(parConsideraIBAN == 1 && !parIBAN.equals("")) {
						if (!strReferenciaMB.equals("")){
							strReferenciaMB += ";";
						}
						// The transfer part is "TB;", the IBAN, ";" and the total with two
						// decimals and a dot, e.g. a total of 123.4 ends in ";123.40"; a ";"
						// separates it from a preceding MB part.
						strReferenciaMB += "TB;" + parIBAN + ";" + FDNumHash(FuncoesDB.cd(cr, "TotalDoc"), 2);
					}

					objArrValoresQRCode[39] = strReferenciaMB;

					strSaftIvaIseRegiao = FuncoesDB.cs(cr, "SAFT_IvaIseRegiao");
					strMotIseCl = FuncoesDB.cs(cr, "MotivoIse1");
					// Header base minus header discount; it is used only when no tax slot is
					// filled.
					dbIseMovCl = FuncoesDB.cd(cr, "Valor") - FuncoesDB.cd(cr, "Desconto");
					dbDescFinPerc = FuncoesDB.cd(cr, "DescontoFinanceiroPerc");
					// A document counts as having no tax slots only when all six TabIva codes are
					// blank.
					blnSemTabIva = (FuncoesDB.cs(cr, "TabIva1").trim() +FuncoesDB.cs(cr, "TabIva2").trim() +
							FuncoesDB.cs(cr, "TabIva3").trim() +FuncoesDB.cs(cr, "TabIva4").trim() +
							FuncoesDB.cs(cr, "TabIva5").trim() +FuncoesDB.cs(cr, "TabIva6").trim()).equals("");

					if (!blnSemTabIva){

						for(int intVar = 1; intVar <= 6; intVar++) {

							if (!FuncoesDB.cs(cr, "TabIva" + intVar).equals("")) {

								// Base of the slot net of its discount, e.g. Valor 100 and
								// Desconto 10 give 90.
								double dbBase = FuncoesDB.cd(cr, "Valor" + intVar) - FuncoesDB.cd(cr, "Desconto" + intVar);
								double dbIva = FuncoesDB.cd(cr, "ValIva" + intVar);

								if(dbDescFinPerc > 0){
									dbBase = dbBase - (dbDescFinPerc / 100) * dbBase;
								}

								String strTaxType = FuncoesDB.cs(cr, "Saft_TaxType" + intVar);
								String strTaxCode = FuncoesDB.cs(cr, "Saft_TaxCode" + intVar);
								String strMotivoIse = FuncoesDB.cs(cr, "MotivoIse" + intVar);
								String strRegiao = FuncoesDB.cs(cr, "Saft_TaxCountryRegion" + intVar);

								// Não sujeitos e isenções que somam ao campo L
								boolean blnNaoSujeito = strTaxType.equals("NS")
										|| (strTaxType.equals("IVA") && strTaxCode.equals("OUT") && FuncoesDB.cd(cr, "TaxIva" + intVar) == 0)
										|| (strTaxType.equals("IVA") && (strMotivoIse.equals("M99") || strMotivoIse.equals("M12") || strMotivoIse.equals("M13") || strMotivoIse.equals("M14") || strMotivoIse.equals("M15")))
										|| (FuncoesDB.ci(cr, "QRCode_EnquadraIvaNaoSuj" + intVar) == 1);

								// Procura o país no array ou ocupa o primeiro campo de país livre
								int intIseMotivo;
								// Country blocks fill in first-come order: a region already in a
								// block reuses it, otherwise the first empty block takes it. When
								// all three hold other regions, intIseMotivo ends at 3 and that
								// slot's amounts stay out of the country fields.
								for (intIseMotivo = 0; intIseMotivo < parArrayPos.length; intIseMotivo++) {
									if (objArrValoresQRCode[parArrayPos[intIseMotivo]].toString().equals(strRegiao)) {
										break;
									} else if (objArrValoresQRCode[parArrayPos[intIseMotivo]].toString().equals("")) {
										objArrValoresQRCode[parArrayPos[intIseMotivo]] = strRegiao;
										break;
									}
								}

								// Non-subject slots add base plus tax to L and remove their tax
								// from N, so N keeps only taxed amounts; a base of 100 with no tax
								// adds 100 to L.
								if (blnNaoSujeito) {
									objArrValoresQRCode[32] = double_dr(objArrValoresQRCode[32]) + dbBase + dbIva;
									objArrValoresQRCode[34] = double_dr(objArrValoresQRCode[34]) - dbIva;

								} else if (strTaxType.equals("IS")) {
									// IS slots add their tax to M and their base to the first
									// amount field of their block.
									objArrValoresQRCode[33] = double_dr(objArrValoresQRCode[33]) + dbIva;

									if (intIseMotivo <= parArrayPos.length - 1) {
										objArrValoresQRCode[parArrayPos[intIseMotivo] + 1] = double_dr(objArrValoresQRCode[parArrayPos[intIseMotivo] + 1]) + dbBase;
									}

								} else {

									if (intIseMotivo <= parArrayPos.length - 1) {

										// Offsets inside a block: ISE base at +1, RED base and tax
										// at +2 and +3, INT at +4 and +5, NOR at +6 and +7; a PT
										// slot with NOR, base 100 and tax 23 prints
										// "I7:100.00*I8:23.00". Other tax codes add nothing.
										if (strTaxCode.equals("ISE")) {
											objArrValoresQRCode[parArrayPos[intIseMotivo] + 1] = double_dr(objArrValoresQRCode[parArrayPos[intIseMotivo] + 1]) + dbBase;
										}else if (strTaxCode.equals("RED")) {
											objArrValoresQRCode[parArrayPos[intIseMotivo] + 2] = double_dr(objArrValoresQRCode[parArrayPos[intIseMotivo] + 2]) + dbBase;
											objArrValoresQRCode[parArrayPos[intIseMotivo] + 3] = double_dr(objArrValoresQRCode[parArrayPos[intIseMotivo] + 3]) + dbIva;
										}else if (strTaxCode.equals("INT")) {
											objArrValoresQRCode[parArrayPos[intIseMotivo] + 4] = double_dr(objArrValoresQRCode[parArrayPos[intIseMotivo] + 4]) + dbBase;
											objArrValoresQRCode[parArrayPos[intIseMotivo] + 5] = double_dr(objArrValoresQRCode[parArrayPos[intIseMotivo] + 5]) + dbIva;
										}else if (strTaxCode.equals("NOR")) {
											objArrValoresQRCode[parArrayPos[intIseMotivo] + 6] = double_dr(objArrValoresQRCode[parArrayPos[intIseMotivo] + 6]) + dbBase;
											objArrValoresQRCode[parArrayPos[intIseMotivo] + 7] = double_dr(objArrValoresQRCode[parArrayPos[intIseMotivo] + 7]) + dbIva;
										}
									}

								}

							}

						}

					}

				}
				cr.close();
			}

			// Documento sem taxas de IVA: o total vai para o país da isenção ou para o campo L
			if(blnSemTabIva) {

				// RG puts "0" in I1, zero in I2 and the net header amount in L; RC leaves the
				// blocks as they are; any other classification puts the warehouse region in I1 and
				// the amount in L when the reason is M99, otherwise in I2.
				if (strClassificacao.equals("RG")) {
					objArrValoresQRCode[8] = "0";
					objArrValoresQRCode[9] = 0.0;
					objArrValoresQRCode[32] = dbIseMovCl;
				} else if (!strClassificacao.equals("RC")) {
					objArrValoresQRCode[8] = strSaftIvaIseRegiao;
					if (!strMotIseCl.equals("")) {
						if (strMotIseCl.equals("M99")) {
							objArrValoresQRCode[32] = dbIseMovCl;
						} else {
							objArrValoresQRCode[9] = dbIseMovCl;
						}
					} else {
						objArrValoresQRCode[9] = dbIseMovCl;
					}
				}

			}

			// Impostos por linha, atualmente desativado
			if (!"".equals("")) {

				strSql_L = "Select MovProduto.IvaTabela, ";
				strSql_L = strSql_L + "\rTabMotivosIseIva.MotivoOficial as MotivoIse, ImpostosMovProduto.Imposto ";
				strSql_L = strSql_L + "\rfrom " + strTabelaLinhas + " as MovProduto ";

				strSql_L = strSql_L + "\rInner Join TabIva  on TabIva.Codigo = MovProduto.IvaTabela";
				strSql_L = strSql_L + "\rInner Join  as ImpostosMovProduto  ";

				strSql_L = strSql_L + "\r    on ImpostosMovProduto.Tipo = MovProduto.Tipo";
				strSql_L = strSql_L + "\r    and ImpostosMovProduto.Numero = MovProduto.Numero";
				strSql_L = strSql_L + "\r    and ImpostosMovProduto.Ano = MovProduto.Ano";

				strSql_L = strSql_L + "\r    and ImpostosMovProduto.Produto  = MovProduto.Codigo";
				strSql_L = strSql_L + "\r    and ImpostosMovProduto.Identifica = MovProduto.Identifica";

				strSql_L = strSql_L + "\rInner Join TabMotivosIseIva on TabMotivosIseIva.Codigo = ImpostosMovProduto.MotivoIseIva";

				strSql_L = strSql_L + "\rWhere MovProduto.Tipo = ? and MovProduto.Numero=? and MovProduto.Ano = ?";
				strSql_L = strSql_L + "\rand ImpostosMovProduto.TabIVA = ''";

				cr = dbe.Database().rawQuery(strSql_L, new String[] { parTipo, parNum, parAno });
				if(cr != null){
					while (cr.moveToNext()){

						if(FuncoesDB.cs(cr, "MotivoIse").equals("M99")){
							objArrValoresQRCode[32] = double_dr(objArrValoresQRCode[32]) + FuncoesDB.cd(cr, "Imposto");
						}else{

							int intIseMotivo;
							for(intIseMotivo = 0; intIseMotivo < parArrayPos.length; intIseMotivo++){
								if(objArrValoresQRCode[parArrayPos[intIseMotivo]].toString().equals(strSaftIvaIseRegiao)) {
									break;
								}else if(objArrValoresQRCode[parArrayPos[intIseMotivo]].toString().equals("")) {
									objArrValoresQRCode[parArrayPos[intIseMotivo]] = strSaftIvaIseRegiao;
									break;
								}

							}

							if(intIseMotivo <= parArrayPos.length - 1) {
								objArrValoresQRCode[parArrayPos[intIseMotivo] + 1] = double_dr(objArrValoresQRCode[parArrayPos[intIseMotivo] + 1]) + FuncoesDB.cd(cr, "Imposto");
							}

						}

					}
					cr.close();
				}
			}

			strRet = "";
			// A field prints when its flag is set or it carries a value: non-zero for values whose
			// class name contains "double", non-empty text otherwise. So A–H, I1, N, O, Q and R
			// always appear, while an unused block adds nothing. Amounts print through FDNumHash
			// with two decimals, e.g. "O:123.40".
			for(int intCont = 0; intCont < strArrCamposQRCode.length; intCont++){
				if(blnArrValoresQrCodePrint[intCont] || (
						objArrValoresQRCode[intCont].getClass().getName().toLowerCase().contains("double") ? double_dr(objArrValoresQRCode[intCont]) != 0 : (!objArrValoresQRCode[intCont].toString().equals(""))
				)){
					// "*" goes between pairs and never before the first one.
					if(!strRet.equals("")){
						strRet = strRet + "*";
					}

					strRet = strRet + strArrCamposQRCode[intCont] + ":";
					if(objArrValoresQRCode[intCont].getClass().getName().toLowerCase().contains("double")){
						strRet = strRet + FDNumHash(double_dr(objArrValoresQRCode[intCont]), 2);
					}else{
						strRet = strRet + objArrValoresQRCode[intCont].toString();
					}
				}
			}

		}catch (Exception e) {
			e.printStackTrace();
			strRet = "";
		}finally {
			if (dbe.Database().isOpen()){
				dbe.close();
			}
		}

		return strRet;
	}

	/**
	 * Substring of parChar characters from start, e.g. ("abcdef", 2, 3) gives "cde"; when parChar
	 * exceeds the whole length it returns everything from start, so ("ab", 0, 5) gives "ab". Other
	 * ranges past the end throw StringIndexOutOfBoundsException.
	 */
	public static String Mid(String parText, int start, int parChar) {

		if(parChar > parText.length()) {
            return  parText.substring(start);
        }else {
            return parText.substring(start, start + parChar);
        }
	}

	/**
	 * Returns "UTF-8" as soon as any character is above 0xFF and null otherwise; null leaves the
	 * character set to the writer's default.
	 */
	private static String guessAppropriateEncoding(CharSequence contents) {
		for (int i = 0; i < contents.length(); i++) {
			if (contents.charAt(i) > 0xFF) {
				return "UTF-8";
			}
		}
		return null;
	}

	/**
	 * Renders parTexto as a black-on-white QR bitmap at least parLargura by parAltura pixels, with
	 * error correction M and a margin of parMargem modules. A non-zero parQRVersion wins;
	 * otherwise text of up to 180 characters is forced to version 9 and longer text lets the
	 * writer pick. Text that does not fit the forced version, or any other encoding error, returns
	 * null.
	 */
	public static Bitmap GeraQRCode(String parTexto, int parLargura, int parAltura, int parMargem, int parQRVersion){

		final int WHITE = 0xFFFFFFFF;
		final int BLACK = 0xFF000000;

		Bitmap bmpRet = null;

		BarcodeFormat format = BarcodeFormat.QR_CODE;

		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.MARGIN, parMargem);
		hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);

		if(parQRVersion != 0){
			hints.put(EncodeHintType.QR_VERSION, parQRVersion);
		}else if(parTexto.length() <= 180){
			// Fixing the version gives every text of up to 180 characters the same module grid and
			// so the same module size in the bitmap.
			hints.put(EncodeHintType.QR_VERSION, 9);

		}

		String encoding = guessAppropriateEncoding(parTexto);
		if (encoding != null) {
			hints.put(EncodeHintType.CHARACTER_SET, encoding);
		}

		MultiFormatWriter writer = new MultiFormatWriter();
		BitMatrix result = null;

		try {
			result=writer.encode(parTexto, format, parLargura, parAltura,hints);

		}catch (IllegalArgumentException iae) {
			return null;

		}catch (WriterException e) {
			return null;

		}

		// The bitmap takes the matrix dimensions, which may exceed the requested size.
		int w = result.getWidth();
		int h = result.getHeight();
		int[] pixels = new int[w * h];

		// Pixels are laid out row by row at index y·w + x, matching the stride w passed to
		// setPixels.
		for (int y = 0; y < h; y++) {
			int offset = y * w;
			for (int x = 0; x < w; x++) {
				pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
			}
		}

		bmpRet = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmpRet.setPixels(pixels, 0, w, 0, 0, w, h);

		return bmpRet;

	}
	/**
	 * Copies source to dest in 1 KB chunks; the nested finally blocks close the output and then
	 * the input even when the copy throws, and every IOException goes to the caller.
	 */
	public static void fileCopy(File source, File dest) throws IOException {
		InputStream in = new FileInputStream(source);
		try {
			OutputStream out = new FileOutputStream(dest);
			try {
				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;

				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Returns the fallback only for null; empty strings and zeros pass through unchanged.
	 */
	public static Object isNulo(Object valorVerificar, Object isNulValor){
		return valorVerificar == null ? isNulValor : valorVerificar;
	}

}
