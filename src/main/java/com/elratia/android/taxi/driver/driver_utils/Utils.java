/*
 * Collects static helpers used across the app. Network calls go from doHttpGet or doHttpPost
 * through executeJson to execute. Each call creates a fresh Apache HttpClient with a 15 s connect
 * timeout and a 30 s read timeout, and shuts it down afterwards. JSON callers always get an object
 * back, with failures reported as {"Result":"network_error"} or {"Result":"server_error"}. The
 * other helpers cover toasts from any thread, rounding and money text, duration text and night
 * overlap, call, camera and gallery intents, file reading and QR code bitmaps.
 */
package com.elratia.android.taxi.driver.driver_utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.elratia.android.entity.CarFareAndMileage;
import com.elratia.android.entity.OrderInfo;
import com.elratia.android.taxi.driver.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 工具类：提示、网络请求、数字和时间格式化、图片等
 */
public class Utils {
	/**
	 * Connecting may take up to 15 s and each read may wait 30 s before an IOException is thrown.
	 */
	private static final int CONNECTION_TIMEOUT = 15000;
	private static final int SO_TIMEOUT = 30000;
	/**
	 * 86,400,000 ms; ReturnTimelong adds it to unwrap periods that pass midnight.
	 */
	private static final long DAY_MILLIS = 24 * 3600 * 1000L;

	/**
	 * 打印调试信息
	 */
	private static void log(String text) {
		Log.e("Utils", text);
	}

	/**
	 * 显示提示，可在任意线程调用
	 */
	public static void toast(final Context context, final String text, final int duration) {
		// On the main thread the toast shows at once; from any other thread it is posted to the
		// main looper, since a Toast needs a looper thread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, text, duration).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, text, duration).show();
				}
			});
		}
	}

	public static void toastServerError(Context context) {
		toast(context, "服务器出错，请稍后重试", Toast.LENGTH_SHORT);
	}

	public static void toastNetworkError(Context context) {
		toast(context, "网络出错，请检查网络连接", Toast.LENGTH_SHORT);
	}

	/**
	 * {"Result":"network_error"}
	 */
	public static JSONObject getNetworkErrorJson() {
		return getResultJson("network_error");
	}

	private static JSONObject getResultJson(String result) {
		JSONObject json = new JSONObject();
		// put with a literal key on a fresh object does not fail here; the catch only satisfies
		// the checked exception.
		try {
			json.put("Result", result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo is null when no network is active, which counts as unavailable.
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	private static HttpClient newHttpClient() {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
		return client;
	}

	/**
	 * 日志里不输出密码
	 */
	private static String hidePassword(String url) {
		// Masks the value after password= or passwd= up to the next &: "a?passwd=abc&x=1" becomes
		// "a?passwd=***&x=1".
		return url.replaceAll("(passw(or)?d=)[^&]*", "$1***");
	}

	/**
	 * 执行请求，返回响应内容；状态码不是2xx时返回null。网络出错抛出IOException。
	 */
	private static String execute(HttpUriRequest request) throws IOException {
		HttpClient client = newHttpClient();
		try {
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			// The body is read in full before the status check, while the connection is still
			// open.
			String body = entity == null ? null : EntityUtils.toString(entity, "UTF-8");
			// A non-2xx answer returns null, which executeJson turns into server_error.
			if (status < 200 || status >= 300) {
				log("HTTP " + status + "：" + hidePassword(request.getURI().toString()));
				return null;
			}
			return body;
		} finally {
			// Every request gets its own client, which is shut down here even on failure, so no
			// connection is shared between calls.
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * 执行请求并解析成JSON：网络出错返回 {"Result":"network_error"}，
	 * 服务器出错或无法解析返回 {"Result":"server_error"}，不会返回null
	 */
	private static JSONObject executeJson(HttpUriRequest request) {
		String body;
		// An IOException means network trouble; any RuntimeException from the client is reported
		// as a server error instead.
		try {
			body = execute(request);
		} catch (IOException e) {
			e.printStackTrace();
			return getNetworkErrorJson();
		} catch (RuntimeException e) {
			e.printStackTrace();
			return getResultJson("server_error");
		}
		// Logs the raw body, which may be null.
		log("返回：" + body);
		if (body != null) {
			try {
				// trim drops surrounding whitespace such as a trailing newline; a body that is not
				// a JSON object falls through to server_error.
				return new JSONObject(body.trim());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return getResultJson("server_error");
	}

	public static JSONObject doHttpGet(Context context, String url) {
		log("doHttpGet:" + hidePassword(url));
		// new HttpGet throws IllegalArgumentException for a malformed URL, which is reported as
		// server_error.
		try {
			return executeJson(new HttpGet(url));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return getResultJson("server_error");
		}
	}

	/**
	 * https 地址（Constants.SERVER_URL_HTTPS）的GET请求，处理同 doHttpGet
	 */
	public static JSONObject doHttpsGet(Context context, String url) {
		// Forwards the URL unchanged, so whether HTTPS is used depends only on the URL passed in.
		return doHttpGet(context, url);
	}

	/**
	 * 表单POST请求（UTF-8），处理同 doHttpGet
	 */
	public static JSONObject doHttpPost(Context context, String url, List<NameValuePair> params) {
		// Only the URL is logged; the form fields are not.
		log("doHttpPost:" + url);
		try {
			HttpPost request = new HttpPost(url);
			// An unsupported encoding would surface as an IOException, which is caught below as
			// server_error.
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			return executeJson(request);
		} catch (IOException e) {
			e.printStackTrace();
			return getResultJson("server_error");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return getResultJson("server_error");
		}
	}

	/**
	 * GET请求，返回响应文字；出错返回null
	 */
	public static String doHttpGetString(Context context, String url) {
		log("doHttpGetString:" + hidePassword(url));
		try {
			// Unlike the JSON helpers, every failure, including a non-2xx status, comes back as
			// null.
			return execute(new HttpGet(url));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 下载文件到程序内部存储（openFileOutput），成功返回true
	 */
	public static boolean doHttpDownload(Context context, String url, String fileName) {
		log("doHttpDownload:" + url);
		HttpClient client = newHttpClient();
		OutputStream out = null;
		try {
			HttpResponse response = client.execute(new HttpGet(url));
			HttpEntity entity = response.getEntity();
			// Only an exact 200 with a body is written; any other code counts as failure here,
			// unlike execute, which accepts all 2xx codes.
			if (response.getStatusLine().getStatusCode() != 200 || entity == null) {
				return false;
			}
			// The file is opened only after a good response, so a rejected request leaves an
			// existing file untouched.
			out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			entity.writeTo(out);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// The stream is closed before the client shuts down, on success and failure alike.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * 往服务器发送实时定位和实时计费的信息
	 */
	public static void sendCarFareAndMileage(Context context, CarFareAndMileage fare) {
		// Reads the same preference file that ServiceLocation writes; a missing driver_unique_code
		// is sent as an empty string.
		SharedPreferences prefs = context.getSharedPreferences(
				context.getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("driverId", prefs.getString("driver_unique_code", "")));
		params.add(new BasicNameValuePair("orderId", fare.getOrderId()));
		params.add(new BasicNameValuePair("startLat", fare.getStartLat()));
		params.add(new BasicNameValuePair("startLng", fare.getStartLng()));
		params.add(new BasicNameValuePair("startTime", fare.getStartTime()));
		params.add(new BasicNameValuePair("currentLat", fare.getCurrentLat()));
		params.add(new BasicNameValuePair("currentLng", fare.getCurrentLng()));
		params.add(new BasicNameValuePair("currentTime", fare.getCurrentTime()));
		params.add(new BasicNameValuePair("distance", fare.getDistance()));
		params.add(new BasicNameValuePair("distancePrice", fare.getDistancePrice()));
		params.add(new BasicNameValuePair("longTime", fare.getLongTime()));
		params.add(new BasicNameValuePair("longTimePrice", fare.getLongTimePrice()));
		params.add(new BasicNameValuePair("chaoMileage", fare.getChaoMileage()));
		params.add(new BasicNameValuePair("chaoMileagePrice", fare.getChaoMileagePrice()));
		params.add(new BasicNameValuePair("nightTime", fare.getNightTime()));
		params.add(new BasicNameValuePair("nightPrice", fare.getNightPrice()));
		params.add(new BasicNameValuePair("totalPrice", fare.getAddChaoMileageChaoNightTotalPrice()));
		params.add(new BasicNameValuePair("timeMinute", fare.getTimeMinute()));
		// Blocks the calling thread until the POST finishes; the result is only logged, never
		// returned.
		JSONObject result = doHttpPost(context, Constants.SERVER_URL + "/taxi_driver/uploadOrderFare.faces", params);
		log("实时计费上传结果：" + result);
	}

	/**
	 * 四舍五入保留2位小数
	 */
	public static double formatNum2(double num) {
		// Goes through the double overload, so 2.345 becomes 2.35.
		return formatPoint(num, 2);
	}

	/**
	 * 四舍五入保留scale位小数
	 */
	public static float formatPoint(float num, int scale) {
		// NaN and infinity have no BigDecimal form, so they are returned as they are.
		if (Float.isNaN(num) || Float.isInfinite(num)) {
			return num;
		}
		// Float.toString gives the shortest decimal text for the float, so 1.005f rounds to 1.01
		// rather than 1.00.
		return new BigDecimal(Float.toString(num)).setScale(scale, BigDecimal.ROUND_HALF_UP).floatValue();
	}

	/**
	 * 四舍五入保留scale位小数
	 */
	public static double formatPoint(double num, int scale) {
		if (Double.isNaN(num) || Double.isInfinite(num)) {
			return num;
		}
		// BigDecimal.valueOf goes through Double.toString, so 2.675 rounds to 2.68 instead of
		// 2.67.
		return BigDecimal.valueOf(num).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/**
	 * 去掉小数点后面多余的0，如 12.50 -> 12.5，3.0 -> 3
	 */
	public static String subPointBackLastZero(double num) {
		// toPlainString avoids exponent notation: 1e-7 gives "0.00000010", which trims to
		// "0.0000001".
		String str = BigDecimal.valueOf(num).toPlainString();
		// Zeros are stripped only after a point. 1e20 prints as twenty-one digits with no point,
		// so it keeps its zeros.
		if (str.indexOf('.') >= 0) {
			str = str.replaceAll("0+$", "");
			if (str.endsWith(".")) {
				str = str.substring(0, str.length() - 1);
			}
		}
		return str;
	}

	/**
	 * 金额显示：保留2位小数
	 */
	public static String formatMoney(double money) {
		// Locale.US keeps a dot as the decimal point whatever the device locale.
		return String.format(Locale.US, "%.2f", money);
	}

	/**
	 * 金额显示：保留2位小数；不是数字时原样返回
	 */
	public static String formatMoney(String money) {
		try {
			// " 12.5 " gives "12.50"; non-numeric text such as "--" comes back unchanged.
			return formatMoney(Double.parseDouble(money.trim()));
		} catch (NumberFormatException e) {
			return money;
		}
	}

	/**
	 * 文字中[start, end)的部分显示为color颜色
	 */
	public static CharSequence colorString(int start, int end, String text, int color) {
		SpannableString span = new SpannableString(text);
		// An empty or reversed range leaves the text uncoloured.
		if (start < end) {
			span.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return span;
	}

	/**
	 * 时长的中文显示，如“1小时5分30秒”、“12分3秒”、“45秒”
	 * @param millis 时长（毫秒），显示按它计算
	 * @param minutes 同一时长的分钟数（计费用）
	 */
	public static String getTimeFormatCn(long millis, double minutes) {
		// Only millis drives the output: 3930500 ms is 3930 s, which is 1 hour, 5 minutes and 30
		// seconds; the leftover 500 ms is dropped.
		long seconds = millis / 1000;
		long hour = seconds / 3600;
		long minute = seconds % 3600 / 60;
		long second = seconds % 60;
		if (hour > 0) {
			return hour + "小时" + minute + "分" + second + "秒";
		} else if (minute > 0) {
			return minute + "分" + second + "秒";
		}
		return second + "秒";
	}

	/**
	 * 夜间时段与行车时段重叠的时长（分钟）。时间格式都是 HH:mm:ss，两个时段都可以跨过零点。
	 */
	public static double ReturnTimelong(String nightStart, String nightEnd, String tripStart,
			String tripEnd) throws ParseException {
		// SimpleDateFormat uses the default time zone, but subtracting the parsed midnight cancels
		// it out and leaves milliseconds since 00:00.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		long zero = sdf.parse("00:00:00").getTime();
		long ns = sdf.parse(nightStart).getTime() - zero;
		long ne = sdf.parse(nightEnd).getTime() - zero;
		long ts = sdf.parse(tripStart).getTime() - zero;
		long te = sdf.parse(tripEnd).getTime() - zero;
		// A period whose end comes before its start, such as 23:00 to 05:00, is unwrapped so its
		// end becomes 29:00.
		if (ne < ns) {
			ne += DAY_MILLIS;
		}
		if (te < ts) {
			te += DAY_MILLIS;
		}
		long overlap = 0;
		// 夜间时段前后各移一天再比较，覆盖跨零点的情况
		for (long shift = -DAY_MILLIS; shift <= DAY_MILLIS; shift += DAY_MILLIS) {
			// The night period is compared one day earlier, on the same day and one day later.
			// Night 23:00–05:00 against a trip of 04:00–06:00 overlaps only on the -24h shift:
			// min(6h, 5h) - max(4h, -1h) = 1h, so 60.0 is returned.
			overlap += Math.max(0, Math.min(te, ne + shift) - Math.max(ts, ns + shift));
		}
		return overlap / 60000.0;
	}

	/**
	 * 语音文件所在目录（以“/”结尾）
	 */
	public static String getExternalPathPrefix(Context context) {
		// getExternalFilesDir returns null when external storage is unavailable, and internal
		// storage is used instead.
		File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		return dir.getAbsolutePath() + "/";
	}

	/**
	 * 拨打电话
	 */
	public static void call(Context context, String tel) {
		// ACTION_CALL dials straight away, which needs the CALL_PHONE permission.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
		// Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * 本机号码，取不到时返回""
	 */
	public static String getPhoneNum(Context context) {
		String num = null;
		try {
			// A SecurityException or a SIM that does not expose its number both end up as "".
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			num = tm.getLine1Number();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (num == null) {
			return "";
		}
		// Strips the +86 country prefix and keeps only the local digits.
		if (num.startsWith("+86")) {
			num = num.substring(3);
		}
		return num;
	}

	/**
	 * 读出程序内部存储的文件，返回Base64文字；出错返回""
	 */
	public static String File2StrByBase64AfterEncoded(Context context, String fileName) {
		InputStream in = null;
		try {
			in = context.openFileInput(fileName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Reads 4 KB at a time until read returns -1, then encodes with NO_WRAP so the result
			// has no line breaks.
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
		} catch (IOException e) {
			e.printStackTrace();
			// A missing file throws FileNotFoundException, an IOException, so it also yields "".
			return "";
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 缩放图片到指定宽高
	 */
	public static Bitmap zoomImage(Bitmap bm, int width, int height) {
		return Bitmap.createScaledBitmap(bm, width, height, true);
	}

	/**
	 * 拍照，结果的Intent里 "data" 是缩略图
	 */
	public static void takePhoto(Activity activity, int requestCode) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Without EXTRA_OUTPUT the camera returns only a small thumbnail under "data".
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 从相册选图并裁剪，结果的Intent里 "data" 是裁剪后的图片
	 */
	public static void chooseFromGallery(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		// These extras ask the picker for a 1:1 crop scaled to 300x300 and returned inline under
		// "data"; whether they are honoured depends on the picker app.
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", true);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 订单类型：0 实时，1 预约（type 为 "r" 或本地存的 "01"）
	 */
	public static int getOrderType(OrderInfo order) {
		String type = order.getType();
		// TextUtils.equals accepts null, so a null type counts as real-time (0).
		if (TextUtils.equals(type, "r") || TextUtils.equals(type, "01")) {
			return 1;
		}
		return 0;
	}

	/**
	 * 把 Addr.toString() 的文字还原成地址；为空时返回null
	 */
	public static Addr formatString2Addr(String str) {
		if (TextUtils.isEmpty(str)) {
			return null;
		}
		// Splits on a literal "|", escaped for the regex. Limit -1 keeps empty fields, so "A||B"
		// still gives three parts with an empty district.
		String[] arr = str.split("\\" + Addr.SEPARATOR, -1);
		if (arr.length == 3) {
			return new Addr(arr[0], arr[1], arr[2]);
		}
		// Any other part count, for example a plain name with no separator, gives an Addr with
		// only key set.
		return new Addr(null, null, str);
	}

	/**
	 * 生成二维码图片，失败返回null
	 */
	public static Bitmap create2DCode(String str) {
		try {
			Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
			// The UTF-8 hint lets non-ASCII text, such as Chinese addresses, be encoded.
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			BitMatrix matrix = new QRCodeWriter().encode(str, BarcodeFormat.QR_CODE, 300, 300, hints);
			int width = matrix.getWidth();
			int height = matrix.getHeight();
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Each set module of the 300x300 matrix becomes a black pixel and every other
					// module a white pixel, stored row by row.
					pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// Copies the whole row-major array with a stride equal to the width.
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			return bitmap;
		} catch (WriterException e) {
			e.printStackTrace();
			return null;
		}
	}
}
