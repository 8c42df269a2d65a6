/*
 * Runs as a bindable, sticky Android service that owns the Baidu location client, a TextToSpeech
 * engine, a single MediaPlayer for short sounds and an OpenFireManager. Each location fix goes
 * through onNewLocation, which caches it in memory and in SharedPreferences and then broadcasts
 * action_location_received, so listeners can read getCurrentlocation(). Bound clients reach the
 * instance through LocalBinder and call startLocating, speak, newOrder or playLocalVoice. newOrder
 * raises a playing flag that stays true until setPlayingFalse or stopSound clears it. onDestroy
 * stops location, sound, speech and the chat connection, in that order.
 */
package com.elratia.android.taxi.driver;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.elratia.android.entity.OrderInfo;
import com.elratia.android.taxi.driver.im.OpenFireManager;

import java.util.Locale;

/**
 * 常驻的定位服务：保存当前位置并广播 action_location_received，
 * 另外负责语音播报、提示音和客服聊天连接。
 */
public class ServiceLocation extends Service {
	/** 普通定位间隔（毫秒） */
	private static final int SCAN_SPAN_NORMAL = 10000;
	/** 高频定位间隔（毫秒） */
	private static final int SCAN_SPAN_FAST = 3000;

	private final IBinder mBinder = new LocalBinder();
	private SharedPreferences prefs;
	private LocationClient mLocClient;
	// 当前位置
	private volatile BDLocation currentLocation;
	private String thisCity;
	// 语音播报
	private TextToSpeech tts;
	// 新订单播报中
	private volatile boolean playing = false;
	private MediaPlayer mMediaPlayer;
	/** 收款成功的提示音 */
	public final int pay_success = R.raw.pay_success;
	// 终端消息流水号
	private int orderSerial = 0;

	public OpenFireManager openFireManager;

	public class LocalBinder extends Binder {
		public ServiceLocation getService() {
			return ServiceLocation.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		log("onCreate()");
		// The preference file is named after the app_name string. Utils.sendCarFareAndMileage
		// opens the same name, so both share one file.
		prefs = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
		tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if (status == TextToSpeech.SUCCESS) {
					// The language is set only after a successful init; a failed init leaves the
					// engine untouched.
					tts.setLanguage(Locale.CHINA);
				}
			}
		});
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				onNewLocation(location);
			}
		});
		// Starts at the normal 10-second interval; callers switch to 3 seconds with
		// startLocating(true).
		startLocating(false);
		openFireManager = new OpenFireManager(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed, so location
		// updates resume.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		log("onDestroy()");
		mLocClient.stop();
		stopSound();
		tts.shutdown();
		openFireManager.disConnection();
	}

	/**
	 * 每次定位：保存位置并广播
	 */
	private void onNewLocation(BDLocation location) {
		// A null callback value is ignored, and the previous fix stays current.
		if (location == null) {
			return;
		}
		currentLocation = location;
		// A fix without a city keeps the previous city, so getThisCity is null only until the
		// first fix that carries one.
		if (location.getCity() != null) {
			thisCity = location.getCity();
		}
		log("定位：" + location.getLatitude() + "," + location.getLongitude() + " " + location.getAddrStr());
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("location_last_latitude", String.valueOf(location.getLatitude()));
		edit.putString("location_last_longtitude", String.valueOf(location.getLongitude()));
		if (location.getAddrStr() != null) {
			edit.putString("location_last_assress", location.getAddrStr());
		}
		// commit writes synchronously, so the stored position is saved before the broadcast goes
		// out.
		edit.commit();
		sendBroadcast(new Intent("action_location_received"));
	}

	/**
	 * 开始定位
	 * @param fast true：高频定位，false：普通频率
	 */
	public void startLocating(boolean fast) {
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setScanSpan(fast ? SCAN_SPAN_FAST : SCAN_SPAN_NORMAL);
		option.setProdName(getResources().getString(R.string.app_name));
		// The client is stopped first so that a running client restarts with the new option and
		// its new scan span.
		mLocClient.stop();
		mLocClient.setLocOption(option);
		mLocClient.start();
	}

	public BDLocation getCurrentlocation() {
		return currentLocation;
	}

	/**
	 * 当前所在城市，还没有定位到时为null
	 */
	public String getThisCity() {
		return thisCity;
	}

	/**
	 * 语音播报
	 */
	@SuppressWarnings("deprecation")
	public void speak(String text) {
		log("speak(" + text + ")");
		// QUEUE_FLUSH drops any speech still queued, so a newer announcement cuts off an older
		// one.
		tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
	}

	public void stopSpeak() {
		tts.stop();
	}

	/**
	 * 播报新订单，播报中 isplaying() 为true，直到 setPlayingFalse()
	 */
	public void newOrder(OrderInfo order) {
		// The flag is raised before speaking and is not cleared when the speech ends; only
		// setPlayingFalse or stopSound reset it.
		playing = true;
		speak("有新的订单，从" + order.getFromStr() + "到" + order.getToStr());
	}

	public boolean isplaying() {
		return playing;
	}

	/**
	 * 解除播放控制
	 */
	public void setPlayingFalse() {
		playing = false;
	}

	/**
	 * 停止所有声音（语音和提示音）
	 */
	public void stopSound() {
		stopSpeak();
		if (mMediaPlayer != null) {
			// The player is released and nulled, so a later playLocalVoice starts from a fresh
			// instance.
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		playing = false;
	}

	/**
	 * 播放本地提示音（raw资源）
	 */
	public void playLocalVoice(int resId) {
		// Any sound still playing is released first, so at most one MediaPlayer exists at a time.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		try {
			// MediaPlayer.create returns null when the resource cannot be prepared; then nothing
			// plays.
			mMediaPlayer = MediaPlayer.create(this, resId);
			if (mMediaPlayer != null) {
				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
						// The field is cleared only if it still points at this player, so a newer
						// player started meanwhile is left alone.
						if (mMediaPlayer == mp) {
							mMediaPlayer = null;
						}
					}
				});
				mMediaPlayer.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 当前的终端消息流水号
	 */
	public int getOrderSerial() {
		return orderSerial;
	}

	/**
	 * 流水号转成2字节的十六进制文字，如 1 -> "0001"
	 */
	public static String getSerialNumber(int serial) {
		// Masks to the low 16 bits, then pads to four upper-case hex digits: 26 gives "001A", and
		// 65537 wraps to "0001".
		return String.format("%04X", serial & 0xFFFF);
	}

	private void log(String text) {
		// Every message is logged at error level under the ServiceLocation tag.
		Log.e("ServiceLocation", text);
	}
}
