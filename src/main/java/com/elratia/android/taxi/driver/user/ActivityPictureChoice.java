/*
 * Offers three buttons to take a photo, pick one from the gallery or cancel, and closes when
 * touched outside. Either choice starts the matching Utils helper with its own request code; when
 * the result returns, the bitmap from the "data" extra is sent in a local broadcast with action
 * action_picture_choice. The activity finishes after any result, and since it sets no result of
 * its own, the picture reaches the rest of the app only through that broadcast.
 */
package com.elratia.android.taxi.driver.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.elratia.android.taxi.driver.R;
import com.elratia.android.taxi.driver.driver_utils.Utils;

/**
 * 选择图片页
 * */
@SuppressLint("NewApi")
public class ActivityPictureChoice extends Activity {

	private Button btnTakePhoto,btnChoosePicture,btnCancel;
	
	/**识别码*/
	private static final int REQUEST_CODE_CHOOSE_FROM_GALLERY = 201;
	/**
	 * Both codes get the same handling in onActivityResult, so either source produces the same
	 * broadcast.
	 */
	private static final int REQUEST_CODE_TAKE_PHOTO = 202;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_picture_choice);

		// Touching outside the window closes the chooser like the cancel button does.
		setFinishOnTouchOutside(true);

	
		this.btnTakePhoto = (Button) findViewById(R.id.btn_take_photo);
		this.btnChoosePicture = (Button) findViewById(R.id.btn_choose);
		this.btnCancel = (Button) findViewById(R.id.btn_cancel);

		btnTakePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.takePhoto(ActivityPictureChoice.this, REQUEST_CODE_TAKE_PHOTO);
			}
		});

		btnChoosePicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.chooseFromGallery(ActivityPictureChoice.this, REQUEST_CODE_CHOOSE_FROM_GALLERY);
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		log("onActivityResult(" + requestCode + "," + resultCode + "," + intent + ")");

		if (requestCode == REQUEST_CODE_CHOOSE_FROM_GALLERY || requestCode == REQUEST_CODE_TAKE_PHOTO) {
			if (resultCode == RESULT_OK) {
				// Reads the bitmap from the extras bundle first and falls back to the parcelable
				// extra of the same name.
				Bitmap bm = (Bitmap) intent.getExtras().get("data");
				if(bm==null){
					bm=intent.getParcelableExtra("data");
				}
				log("bm:" + bm);
				//发送应用内广播，传递所选图片
				Intent broadcastIntent = new Intent("action_picture_choice");
				broadcastIntent.putExtra("data", bm);
				// LocalBroadcastManager delivers the broadcast only to receivers registered inside
				// this app.
				LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
			}	
		}
		// Runs for cancelled, failed and unknown results too, so the chooser always closes after
		// one round.
		finish();
	}

	
	private void log(String msg) {
		Log.e(getClass().getSimpleName(), msg);
	}
}
