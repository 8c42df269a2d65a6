/*
 * Lets a driver sign in with phone number and password, then stores the returned driver profile in
 * preferences and moves to the off-duty screen. The phone field is prefilled from the last login,
 * else the registration number, else the device number; a drop-down list shows numbers saved under
 * logined_phone_num and hides once the field has text. Login runs in an AsyncTask that posts the
 * number and an MD5 of the password, shows a cancellable progress dialog, and branches on the
 * reply's Result field. Half a second after the view is built, a handler message turns the input
 * views' current top positions into margins. onDestroy cancels the running task and closes the
 * dialog.
 */
package com.elratia.android.taxi.driver.user;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elratia.android.entity.Driver;
import com.elratia.android.taxi.driver.ActivityMain;
import com.elratia.android.taxi.driver.R;
import com.elratia.android.taxi.driver.driver_utils.Constants;
import com.elratia.android.taxi.driver.driver_utils.MD5;
import com.elratia.android.taxi.driver.driver_utils.Utils;
import com.elratia.android.taxi.driver.driver_utils.ViewEditText;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Fragment {
	private ActivityMain activity;
	private ViewEditText etPhoneNum, etPwd;
	private LinearLayout  layoutInput;
	private ProgressDialog mProgressDialog;
	private TaskLogin mTaskLogin;
	private ListView listView;
	/**
	 * The adapter reads listPhoneNum directly, so the list must be filled before
	 * notifyDataSetChanged is called.
	 */
	private PhoneAdapter adapter = new PhoneAdapter();
	private List<String> listPhoneNum = new ArrayList<String>();
    InputMethodManager manager;
    
@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      View layout = inflater.inflate(R.layout.login, container, false);
      layoutInput=(LinearLayout) layout.findViewById(R.id.layout_input);
      this.activity = (ActivityMain) getActivity();
      listView = ((ListView)layout.findViewById(R.id.listview));
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// The clicked position indexes listPhoneNum directly, since the adapter maps positions
			// to list entries one to one.
			etPhoneNum.setText(listPhoneNum.get(arg2));
			listView.setVisibility(View.GONE);
		}
      });
      listView.setAdapter(adapter);
      this.etPhoneNum = (ViewEditText) layout.findViewById(R.id.et_phone_num);
      etPhoneNum.addTextChangedListener(new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Any non-empty text hides the drop-down; clearing the field does not bring it back
			// here.
			if(s.toString().length()>0){
				listView.setVisibility(View.GONE);
			}
		}
	  });
      
      String phoneNum = activity.prefs.getString("login_last_phone_num", "");
      // Fallback order: last logged-in number, then the registration number, then the number
      // Utils.getPhoneNum returns.
      if (TextUtils.isEmpty(phoneNum)){
			phoneNum = activity.prefs.getString("register_phone_num", ""); 
			if (TextUtils.isEmpty(phoneNum)){
				phoneNum = Utils.getPhoneNum(activity);
			}
		}
      
      this.etPhoneNum.setText(phoneNum);       
	  this.etPwd = (ViewEditText) layout.findViewById(R.id.et_pwd);
      
	  layout.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
		
	  @Override
	  public void onClick(View v) {
		  // Only lengths are checked: under 11 characters of phone number or under 6 of password
		  // stops with a toast, so a 6-character password passes.
		  if (etPhoneNum.getText().toString().length() < 11) {
			  Utils.toast(activity, "请输入正确的手机号码！", Toast.LENGTH_SHORT);
		  } else if (etPwd.getText().toString().length() < 6) {
			  Utils.toast(activity, "请输入长度大于6位的密码！", Toast.LENGTH_SHORT);
		  } else {
			  // A new task is made on each tap; the field keeps the latest so onDestroy and the
			  // dialog's cancel can stop it.
			  mTaskLogin = new TaskLogin();
			  mTaskLogin.execute();
		  	}
		}
	  });
	  
	  layout.findViewById(R.id.tv_forgot_password).setOnClickListener(new View.OnClickListener() {
	      @Override
	      public void onClick(View v) {
	    	  activity.addFragment(new ResetPassword1());
	      }
       });
	  
       String loginedPhoneNums =activity.prefs.getString("logined_phone_num", "");
       listPhoneNum.clear();
       // The preference is a comma-separated list; empty pieces, such as those from an empty
       // preference or a trailing comma, are skipped, so an empty preference gives an empty list.
       String[] arr = loginedPhoneNums.split(",");
       for(int i=0;arr.length>0&&i<arr.length;i++){
    	   String phone = arr[i];
    	   if(!TextUtils.isEmpty(phone)){
    		   listPhoneNum.add(phone);
    	   }
       }
       adapter.notifyDataSetChanged();
       // The 500 ms delay lets layout run first, so getTop returns measured positions rather than
       // 0.
       mHandler.sendEmptyMessageDelayed(WHAT_SET_MARGIN, 500);
	       
	   return layout;
	}

   final private int WHAT_SET_MARGIN=101;
   private Handler mHandler=new Handler(){
	   @Override
	   public void handleMessage(Message msg) {
		   switch (msg.what) {
		    case WHAT_SET_MARGIN:
		   		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) etPhoneNum.getLayoutParams();
		   		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layoutInput.getLayoutParams();
		   		log("etPhoneNum.getTop():"+etPhoneNum.getTop());
		   		//设置控件的top属性
		   		params.setMargins(params.leftMargin, etPhoneNum.getTop(), params.rightMargin, params.bottomMargin);
		   		etPhoneNum.setLayoutParams(params);
		   		layoutParams.setMargins(layoutParams.leftMargin, layoutInput.getTop(), layoutParams.rightMargin, layoutParams.bottomMargin);
		   		layoutInput.setLayoutParams(layoutParams);
		   		RelativeLayout parent=(RelativeLayout) etPhoneNum.getParent();
		   		//设置viewgroup的属性
		   		parent.setGravity(Gravity.TOP);
				break;
		}
	  }
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mTaskLogin != null) {
			mTaskLogin.cancel(true);
			mTaskLogin = null;
		}
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	class PhoneAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return listPhoneNum.size();
		}

		@Override
		public Object getItem(int position) {
			return listPhoneNum.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the click handler uses the position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a row is inflated only when none is passed in, and its TextView
			// is cached in a ViewHolder stored as the row's tag.
			if(convertView==null){
				convertView=LayoutInflater.from(activity).inflate(R.layout.layout_login_phone_num_drop, null);
				holder=new ViewHolder();
				holder.tvPhoneNum=(TextView) convertView.findViewById(R.id.textView1);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			holder.tvPhoneNum.setText(listPhoneNum.get(position));
			return convertView;
		}
		
	}
	
	static class ViewHolder{
		TextView tvPhoneNum;
	}
   /**
    * 删除司机
    * 
    * */
	
	@SuppressWarnings("unused")
	private class TaskDelUser extends AsyncTask<Void, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			publishProgress(1);
			String url = Constants.SERVER_URL_HTTPS + "?module=User&" +
					"action=DeleteUser"
					+ "&PhoneNo="
					+ etPhoneNum.getText().toString()
					+ "&userType="
					+ "1";
			JSONObject result = Utils.doHttpsGet(activity, url);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null, "正在删除，请稍候…", false, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mTaskLogin != null) {
						mTaskLogin.cancel(true);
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
				// A JSONException leaves resultCode null, which the next check treats as a server
				// error.
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "OK")) {

			}
		}
	}

	private class TaskLogin extends AsyncTask<Void, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			// publishProgress makes onProgressUpdate show the dialog on the main thread before the
			// network call starts.
			publishProgress(1);
			String companyName = activity.prefs.getString("register_company_name", "");
			try {
				URLEncoder.encode(companyName, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String pwd=etPwd.getText().toString();
			// Only the MD5 of the password is sent; the same hash is stored as register_pwd after
			// a successful login.
			pwd=MD5.makeMD5Str(pwd);
			// 手机号和密码放在https的请求体里，不放进地址
			String urlPath= Constants.SERVER_URL_HTTPS + "/taxi_driver/chk_login.faces";
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("tel", etPhoneNum.getText().toString()));
			pairs.add(new BasicNameValuePair("passwd", pwd));
			JSONObject result = Utils.doHttpPost(activity, urlPath, pairs);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The dialog is cancellable; cancelling it cancels the login task, and a cancelled
			// AsyncTask does not call onPostExecute.
			mProgressDialog = ProgressDialog.show(activity, null, "正在登录，请稍候…", false, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mTaskLogin != null) {
						mTaskLogin.cancel(true);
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
				// A reply without a Result string leaves resultCode null, and the empty check
				// below reports a server error.
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Outcomes are checked in order: empty or server_error, network_error, OK; any other
			// code is shown as the message and the password field is cleared.
			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "OK")) {
				// An OK reply without a driver object changes nothing.
				if (result.has("driver")) {
					Driver driver = new Driver(result.optJSONObject("driver"));
					//用于设置临时存储的司机信息
					activity.setCurDriver(driver);
					SharedPreferences.Editor edit = activity.prefs.edit();
					edit.putString("register_phone_num", driver.getTel());
					edit.putString("register_name", driver.getName());
					edit.putString("login_last_phone_num", driver.getTel());
					// The driver id is stored as a string under driver_unique_code.
					edit.putString("driver_unique_code", driver.getId() + "");// 将司机id当作唯一识别吗
					// Stores this single number under the key the drop-down list is built from.
					edit.putString("logined_phone_num", driver.getTel()); // 登录过的手机号
					edit.putString("car_code", driver.getCarCode());
					edit.putString("car_service_type", driver.getCarServiceType());
					edit.putString("car_brand", driver.getCarBrand());
					edit.putString("company_name", driver.getCompanyName());
					edit.putString("register_yyz_number", driver.getLicense());
					edit.putString("register_id_number", driver.getIdentityCard());
					// The string from getAvailable is parsed into the stored verification status.
					edit.putInt("driver_verify_status",Integer.parseInt(driver.getAvailable()));
					
					String pwd=etPwd.getText().toString();
					pwd=MD5.makeMD5Str(pwd);
					edit.putString("register_pwd", pwd);
					edit.commit();

					// After the profile is committed, the screen switches to MyOffDuty, the
					// service's openFireManager reconnects, and the menu opens.
					activity.replaceFragment(new MyOffDuty());
					activity.mService.openFireManager.reConnection();
					activity.openMenu();
					return;
				} 
			}else {
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
				etPwd.setText("");
			}
		}
	}

	private void log(String msg) {
		Log.e(getClass().getSimpleName(), msg);
	}
}
