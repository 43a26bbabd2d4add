/*
 * The application object: loads the app's settings (assets/settings.properties) into the section
 * objects and holds the static helpers that the screens share. Colours are hex ARGB strings
 * without the '#'; server dates are ddMMyyHHmm in the server's time zone.
 */
package radio.tvnuevotiempo;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

public class config extends Application {
	static String serverUrl, imagesUrl, domain;
	static int darkTextColor = 0xFF212121, darkDateColor = 0xFF757575, lightDateColor = 0xFFE0E0E0;
	/**
	 * The server keeps its dates in UTC.
	 */
	static final TimeZone SERVER_TIME_ZONE = TimeZone.getTimeZone("UTC");

	/**
	 * Null until loadSettings has read the settings file.
	 */
	Properties settings;
	String bgColorTop, bgColorBottom, themeColor;
	int currentSection = -1;
	Section[] sections;

	/**
	 * The settings of one section of the app, as section<i>.<field> in the settings file.
	 */
	static class Section {
		int profilePhotos, commentsMode;
		boolean playlistEnabled, showControls, fitLandscape, autoAdvance;
		String bgColorTop, bgColorBottom;
		boolean profileBirthDate, profileGender, profileDescription, profileDistance, chatComments, gallery, chatPrivate;

		Section(Properties p, String prefix) {
			profilePhotos = Integer.parseInt(p.getProperty(prefix + "profilePhotos", "0"));
			commentsMode = Integer.parseInt(p.getProperty(prefix + "commentsMode", "0"));
			playlistEnabled = Boolean.parseBoolean(p.getProperty(prefix + "playlistEnabled"));
			showControls = Boolean.parseBoolean(p.getProperty(prefix + "showControls"));
			fitLandscape = Boolean.parseBoolean(p.getProperty(prefix + "fitLandscape"));
			autoAdvance = Boolean.parseBoolean(p.getProperty(prefix + "autoAdvance"));
			bgColorTop = p.getProperty(prefix + "bgColorTop", "");
			bgColorBottom = p.getProperty(prefix + "bgColorBottom", "");
			profileBirthDate = Boolean.parseBoolean(p.getProperty(prefix + "profileBirthDate"));
			profileGender = Boolean.parseBoolean(p.getProperty(prefix + "profileGender"));
			profileDescription = Boolean.parseBoolean(p.getProperty(prefix + "profileDescription"));
			profileDistance = Boolean.parseBoolean(p.getProperty(prefix + "profileDistance"));
			chatComments = Boolean.parseBoolean(p.getProperty(prefix + "chatComments"));
			gallery = Boolean.parseBoolean(p.getProperty(prefix + "gallery"));
			chatPrivate = Boolean.parseBoolean(p.getProperty(prefix + "chatPrivate"));
		}
	}

	void loadSettings() {
		Properties p = new Properties();
		try (InputStream in = getAssets().open("settings.properties")) {
			p.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("settings.properties is missing", e);
		}
		serverUrl = p.getProperty("serverUrl");
		imagesUrl = p.getProperty("imagesUrl", serverUrl);
		domain = p.getProperty("domain");
		bgColorTop = p.getProperty("bgColorTop", "");
		bgColorBottom = p.getProperty("bgColorBottom", "");
		themeColor = p.getProperty("themeColor", "");
		currentSection = Integer.parseInt(p.getProperty("currentSection", "-1"));
		sections = new Section[Integer.parseInt(p.getProperty("sections", "0"))];
		for (int i = 0; i < sections.length; i++) {
			sections[i] = new Section(p, "section" + i + ".");
		}
		settings = p;
	}

	/**
	 * The user's own profile photo number n, as the profile editor stores it.
	 */
	File profilePhotoFile(Context context, int n) {
		return new File(context.getFilesDir(), "fperfil_own_" + n + ".jpg");
	}

	/**
	 * The theme colour when the app has one, else the given colour.
	 */
	static String resolveColor(String color, String themeColor) {
		return (themeColor == null || themeColor.equals("")) ? color : themeColor;
	}

	static boolean isLightColor(String color) {
		int c = Color.parseColor(color);
		return (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255 > 0.5;
	}

	static int dpToPx(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * The width that a width x height image takes when it is fitted in a maxWidth x maxHeight box.
	 */
	static int targetWidth(int width, int height, int maxWidth, int maxHeight) {
		float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
		return Math.max(1, Math.round(width * scale));
	}

	static void tintProgressBar(ProgressBar progressBar, String color) {
		if (!color.equals("")) {
			progressBar.setIndeterminateTintList(ColorStateList.valueOf(Color.parseColor("#" + color)));
		}
	}

	/**
	 * Light text (or dark text) with the underline in the given colour.
	 */
	static void tintEditText(EditText editText, boolean lightText, String color) {
		editText.setTextColor(lightText ? Color.WHITE : Color.BLACK);
		if (!color.equals("")) {
			editText.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#" + color)));
		}
	}

	/**
	 * A round copy of the image, with a white ring of the given width in pixels.
	 */
	static Bitmap roundBitmap(Bitmap bitmap, int ring) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		if (ring > 0) {
			Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			ringPaint.setStyle(Paint.Style.STROKE);
			ringPaint.setStrokeWidth(ring);
			ringPaint.setColor(Color.WHITE);
			canvas.drawCircle(size / 2f, size / 2f, (size - ring) / 2f, ringPaint);
		}
		return output;
	}

	static String toServerDate(String localDate) {
		return convertDate(localDate, TimeZone.getDefault(), SERVER_TIME_ZONE);
	}

	static String toLocalDate(String serverDate) {
		return convertDate(serverDate, SERVER_TIME_ZONE, TimeZone.getDefault());
	}

	/**
	 * A ddMMyyHHmm date moved from one time zone to another; what does not parse is returned as
	 * it is.
	 */
	private static String convertDate(String date, TimeZone from, TimeZone to) {
		SimpleDateFormat in = new SimpleDateFormat("ddMMyyHHmm");
		SimpleDateFormat out = new SimpleDateFormat("ddMMyyHHmm");
		in.setTimeZone(from);
		in.setLenient(false);
		out.setTimeZone(to);
		try {
			return out.format(in.parse(date));
		} catch (ParseException e) {
			return date;
		}
	}

	static void showToast(Toast toast) {
		toast.show();
	}

	/**
	 * Keeps the banned user's id in the "sh" preferences under usus_ban.
	 */
	static void addBannedUser(Context context, String userId) {
		SharedPreferences prefs = context.getSharedPreferences("sh", Context.MODE_PRIVATE);
		Set<String> banned = new HashSet<>(prefs.getStringSet("usus_ban", new HashSet<String>()));
		banned.add(userId);
		prefs.edit().putStringSet("usus_ban", banned).commit();
	}
}
