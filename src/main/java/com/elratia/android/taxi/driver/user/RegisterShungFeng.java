/*
 * Collects a driver's name, plate number and four pictures, uploads each picture, and then posts a
 * registration request. Each picture slot's click handler opens ActivityPictureChoice and records
 * which ImageView is the target. The chosen bitmap comes back through a local broadcast to
 * onGainPicture, which saves it to a private file and starts TaskUploadImage. A successful upload
 * stores the server's "Msg" in picPaths under the current target. The submit button checks the
 * fields and that all four paths exist, then runs TaskPostRegister, which sends the fields, the
 * stored phone and password, and the four paths.
 */
package com.elratia.android.taxi.driver.user;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elratia.android.taxi.driver.ActivityMain;
import com.elratia.android.taxi.driver.R;
import com.elratia.android.taxi.driver.driver_utils.Constants;
import com.elratia.android.taxi.driver.driver_utils.Utils;
import com.elratia.android.taxi.driver.driver_utils.ViewEditText;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by ActivityMain, because onCreate casts getActivity() to it and later reads its
 * prefs, register1 and removeFragment.
 */
public class RegisterShungFeng extends Fragment {
	
	private ActivityMain activity;
	
	/**
	 * Slot that the next received picture and the next upload result are written to; each slot's
	 * click handler overwrites it.
	 */
	private ImageView ivPictureTarget;
	private ProgressDialog mPostProgressDialog;
	private TaskPostRegister mTaskPostRegister;
	
	private ProgressDialog mProgressDialog;
	private TaskUploadImage mTaskUploadImage;
	private ViewEditText etPlateNumber;
	private TextView tvHintPlateNumber;
	
	private Button btnSubmitRegister;
	private ViewEditText etName;
	private TextView tvHintName;
	private ImageView ivDriverLicense;
	private ImageView ivCarLicense;
	private ImageView ivCarInsurance;
	private ImageView ivCarPic;
	/**
	 * Maps each picture ImageView to the server path returned by its upload; a missing key means
	 * that slot has not been uploaded successfully yet.
	 */
	private HashMap<ImageView,String> picPaths = new HashMap<ImageView, String>();
	
	private static final int REQUEST_CODE_CHOOSE_FROM_GALLERY = 201;
	private static final int REQUEST_CODE_TAKE_PHOTO = 202;
	/**
	 * Holds the private file name once any picture has been compressed successfully, which is all
	 * the portrait check on submit looks for.
	 */
	private String imagePortraitName;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Throws ClassCastException if the host activity is not ActivityMain.
		activity=(ActivityMain)getActivity();
		
		// Publishes this fragment on the activity under the register3 field.
		activity.register3 = RegisterShungFeng.this;
		// Receiver stays registered from here until onDestroy, so pictures chosen while the view
		// is gone still reach onGainPicture.
		LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter("action_picture_choice"));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.register_shunfeng, container,
				false);
		
		etPlateNumber = (ViewEditText)layout.findViewById(R.id.et_plate_number_sf);
		tvHintPlateNumber = (TextView)layout.findViewById(R.id.tv_hint_plate_number_sf);
		// Keeps the hint label visible only while the plate field has text; the name field below
		// uses the same rule.
		etPlateNumber.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				if (s.toString().length() == 0) {
					tvHintPlateNumber.setVisibility(View.GONE);
				} else {
					tvHintPlateNumber.setVisibility(View.VISIBLE);
				}
			}
		});
		
		tvHintName = (TextView)layout.findViewById(R.id.tv_hint_name_sf);
		etName = (ViewEditText)layout.findViewById(R.id.et_name_sf);
		etName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				if (s.toString().length() == 0) {
					tvHintName.setVisibility(View.GONE);
				} else {
					tvHintName.setVisibility(View.VISIBLE);
				}
			}
		});
		btnSubmitRegister = (Button)layout.findViewById(R.id.btn_submit_register);
		
		ivDriverLicense = (ImageView)layout.findViewById(R.id.iv_driver_license);
		ivCarLicense = (ImageView)layout.findViewById(R.id.iv_car_license);
		ivCarInsurance = (ImageView)layout.findViewById(R.id.iv_car_insurance);
		ivCarPic = (ImageView)layout.findViewById(R.id.iv_car_pic);

		ivDriverLicense.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(activity,ActivityPictureChoice.class));
				// Target is set right after the chooser activity is started; the picture only
				// arrives later by broadcast, so the field is already set by then.
				ivPictureTarget = ivDriverLicense;
			}
		});
		
		ivCarLicense.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(activity,ActivityPictureChoice.class));
				ivPictureTarget = ivCarLicense;
			}
		});
		
		ivCarInsurance.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(activity,ActivityPictureChoice.class));
				ivPictureTarget = ivCarInsurance;
			}
		});
		
		ivCarPic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(activity,ActivityPictureChoice.class));
				ivPictureTarget = ivCarPic;
			}
		});
		
		btnSubmitRegister.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in a fixed order and stop at the first failure, so only one toast is
				// shown per tap.
				if (TextUtils.isEmpty(etName.getText().toString())) {
					Utils.toast(activity, "请输入您的姓名！", Toast.LENGTH_LONG);
				}else{
					String regEx = "[\u4e00-\u9fa5]{2,6}";
					String string = etName.getText().toString();  
					if (string.length() < 2||!Pattern.matches(regEx, string)) {
						Utils.toast(activity, "名字只能为2~6个汉字！", Toast.LENGTH_LONG);
					} else {
						// Any plate shorter than 7 characters is rejected before the format check.
						if (etPlateNumber.getText().toString().length() < 7) {
							Utils.toast(activity, "请输入您的车牌号码！", Toast.LENGTH_LONG);
						}else{
							// Requires exactly 7 characters: one ideograph followed by six letters
							// or digits, so an ideograph plus "A12345" passes, while 8 characters
							// pass the length check above but fail here.
							Pattern p1 = Pattern.compile("^[\u4e00-\u9fa5]{1}[A-Za-z0-9]{6}$");  
					        Matcher m = p1.matcher(etPlateNumber.getText().toString()); 
							if (!m.matches()) {
								Utils.toast(activity, "车牌号码格式错误！", Toast.LENGTH_LONG);
							}else if (picPaths.get(ivDriverLicense)==null) {
								Utils.toast(activity, "请设置驾驶证图片！", Toast.LENGTH_LONG);
							}else if (picPaths.get(ivCarLicense)==null) {
								Utils.toast(activity, "请设置行驶证图片！", Toast.LENGTH_LONG);	
							}else if (picPaths.get(ivCarInsurance)==null) {
								Utils.toast(activity, "请设置车保险图片！", Toast.LENGTH_LONG);
							}	
							else if (picPaths.get(ivCarPic)==null) {
								Utils.toast(activity, "请设置人和车图片！", Toast.LENGTH_LONG);
							}else if(TextUtils.isEmpty(imagePortraitName)){
								Utils.toast(activity, "请设置头像！", Toast.LENGTH_LONG);
							}else {
							mTaskPostRegister = new TaskPostRegister();
							mTaskPostRegister.execute();}
						}
					}
				}
			}
		});
		
		return layout;
	}
	
	/**
	 * Handles a picture broadcast by saving the bitmap and starting its upload, then showing it in
	 * the current target slot; a null intent or a missing "data" bitmap does nothing.
	 */
	public void onGainPicture(Intent data) {
        log("onGainPicture(" + data + ")");
        if (data != null) {
            Bitmap bm = data.getParcelableExtra("data");
            log("bm:" + bm);
            if (bm != null) {
            	FileOutputStream out = null;
                try {
                    String tempImage = "tempImag.png";
                    // Every picture is written to the same private file, so each new one replaces
                    // the previous file.
                    out = activity.openFileOutput(tempImage, Context.MODE_PRIVATE);
                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    boolean compress = bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                    log("保存到内部存储：" + compress);

                    if (compress) {
                        imagePortraitName = tempImage;
                        // Cancels any upload still running, so only the latest picture's upload
                        // reports a result.
                        if (mTaskUploadImage != null) {
                			mTaskUploadImage.cancel(true);
                			mTaskUploadImage = null;
                		}
                		mTaskUploadImage = new TaskUploadImage();
                		mTaskUploadImage.execute(imagePortraitName);
                    }
                   
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // If showing the full bitmap throws, the slot is given the result of
                // Utils.zoomImage at 95 by 95 instead.
                try {
                	ivPictureTarget.setImageBitmap(bm);
				} catch (Exception e) {
					ivPictureTarget.setImageBitmap(Utils.zoomImage(bm, 95,95));
				}
            }
        }
    }
	
	/**
	 * Passes each "action_picture_choice" intent sent through LocalBroadcastManager to
	 * onGainPicture.
	 */
	BroadcastReceiver receiver= new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	onGainPicture(intent);
	    }
	};
		
	/**
	 * Dismisses both dialogs and cancels both tasks, so their callbacks do not run against a
	 * destroyed fragment, then releases the receiver registered in onCreate.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		if (mTaskUploadImage != null) {
			mTaskUploadImage.cancel(true);
			mTaskUploadImage = null;
		}
		if (mPostProgressDialog != null) {
			mPostProgressDialog.dismiss();
			mPostProgressDialog = null;
		}
		if (mTaskPostRegister != null) {
			mTaskPostRegister.cancel(true);
			mTaskPostRegister = null;
		}
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
	}

	// Paths in the order the register request expects them
	private String[] getPicString(){
		// Indexes 0 to 3 match the order of the jiashiPath, xingshiPath, chebaoxianPath and
		// renchePath parameters in TaskPostRegister.
		String[] temp = new String[4];
		temp[0] = picPaths.get(ivDriverLicense);
		temp[1] = picPaths.get(ivCarLicense);
		temp[2] = picPaths.get(ivCarInsurance);
		temp[3] = picPaths.get(ivCarPic);
		return temp;
	}
	
	private void log(String msg) {
		Log.e("RegisterShungFeng", msg);
	}

	private void printPic(){
		for (Map.Entry<ImageView, String> entry : picPaths.entrySet()) { 
			log(entry.getKey()+" "+entry.getValue());
			} 
	}
	/**
	 * Sends the registration on a background thread and reports the server's "Result" on the UI
	 * thread.
	 */
	private class TaskPostRegister extends AsyncTask<String, Integer, JSONObject> {
				
		
		@Override
		protected JSONObject doInBackground(String... params) {
			
			JSONObject obj = null;
			// When there is no network, the request is skipped and the result is the JSON from
			// Utils.getNetworkErrorJson, which onPostExecute handles through its "network_error"
			// branch.
			if (!Utils.isNetworkAvailable(activity)) {
				obj = Utils.getNetworkErrorJson();
			} else {
				// publishProgress makes onProgressUpdate open the progress dialog on the UI
				// thread; it is called only when a request is actually sent.
				publishProgress(1);
				// Phone and password are read from prefs under these keys and default to empty
				// strings when absent.
				String register_phone_num = activity.prefs.getString("register_phone_num", "");
				String register_pwd = activity.prefs.getString("register_pwd", "");
				String plateNum = etPlateNumber.getText().toString();
				String realName = etName.getText().toString();
				String[] temp = getPicString();
				String urlStr = Constants.SERVER_URL_HTTPS + "/taxi_driver/";
				urlStr += "registerForShunFeng.faces";
				log(urlStr);
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("realName",realName));
				pairs.add(new BasicNameValuePair("phoneNum", register_phone_num));
				pairs.add(new BasicNameValuePair("carNumber", plateNum));
				pairs.add(new BasicNameValuePair("password", register_pwd));
				pairs.add(new BasicNameValuePair("jiashiPath",temp[0]));
				pairs.add(new BasicNameValuePair("xingshiPath", temp[1]));
				pairs.add(new BasicNameValuePair("chebaoxianPath", temp[2]));
				pairs.add(new BasicNameValuePair("renchePath", temp[3]));
				obj = Utils.doHttpPost(activity, urlStr, pairs);
				log("result:" + obj.toString());
			}
			return obj;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The dialog can be cancelled by the user; the listener then cancels the task with
			// interruption, so onPostExecute does not run and the dialog closes by its own cancel.
			mPostProgressDialog = ProgressDialog.show(activity, null, "正在提交注册，请稍候…", false, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mTaskPostRegister != null) {
						mTaskPostRegister.cancel(true);
						mTaskPostRegister = null;
					}
				}
			});

		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			if (mPostProgressDialog != null) {
				mPostProgressDialog.dismiss();
				mPostProgressDialog = null;
			}
			String resultCode = null;
			try {
				// A missing "Result" key throws here and leaves resultCode null, which is treated
				// as a server error below.
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
				
				Utils.toastServerError(activity);

			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "OK")) {
				try {
					result.getString("Msg");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// On success, both registration fragments are removed from the activity before the
				// toast is shown.
				activity.removeFragment(activity.register1);
				activity.removeFragment(RegisterShungFeng.this);
				Utils.toast(activity, "注册成功,请等待审核！", Toast.LENGTH_LONG);
				
			} else {
				// Any other result code is shown to the user as it is, as the toast text.
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
			
		}
	}
	
	/**
	 * 上传图片
	 */
	private class TaskUploadImage extends AsyncTask<String, Integer, JSONObject> {

		/**
		 * Sends the saved picture file, named by params[0], to the upload endpoint; unlike
		 * registration, it uses Constants.SERVER_URL rather than the HTTPS constant.
		 */
		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject obj = null;
			if (!Utils.isNetworkAvailable(activity)) {
				obj = Utils.getNetworkErrorJson();
			} else {
				publishProgress(1);

				String urlStr = Constants.SERVER_URL + "/taxi_driver/";
				urlStr += "uploadPic.jsp";
				log(urlStr);
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				// The "type" field is sent as the fixed value "y" for every picture slot.
				pairs.add(new BasicNameValuePair("type","y"));
				// The file is read through Utils.File2StrByBase64AfterEncoded and sent in the
				// "strbase64" field.
				String imageStr = Utils.File2StrByBase64AfterEncoded(activity, params[0]);
				log("imageStr:" + imageStr);
				pairs.add(new BasicNameValuePair("strbase64", imageStr));				
				obj = Utils.doHttpPost(activity, urlStr, pairs);
				
				log("result:" + obj.toString());
			}
			return obj;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The user can cancel this dialog; the listener then cancels the upload, so no path is
			// recorded for the slot.
			mProgressDialog = ProgressDialog.show(activity, null, "正在上传，请稍候…", false, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mTaskUploadImage != null) {
						mTaskUploadImage.cancel(true);
						mTaskUploadImage = null;
					}
				}
			});
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			String resultCode = null;
			try {
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Same result handling as registration: a null, empty or "server_error" code all show
			// the server error toast.
			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "OK")) {
				String registerPortraitImageURL = null;
				try {
					registerPortraitImageURL = result.getString("Msg");
					// The path is stored under whichever slot ivPictureTarget refers to when the
					// upload finishes; if "Msg" is missing, the put is skipped because it follows
					// the throwing call.
					picPaths.put(ivPictureTarget, registerPortraitImageURL);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The last uploaded path is also saved to prefs; the value is null if "Msg" was
				// missing.
				SharedPreferences.Editor edit = activity.prefs.edit();
				edit.putString("register_portrait_image_url", registerPortraitImageURL);
				edit.commit();
				Utils.toast(activity, "上传成功！", Toast.LENGTH_LONG);
			} else {
				Utils.toast(activity, "上传失败！", Toast.LENGTH_LONG);
			}
		}

	}
	
}
