/*
 * Runnable that fetches system information over HTTP and stores it on DriverApp. It picks a news
 * type from the current driver's service type and sends a GET request. It then reads the passenger
 * id, phone number and news id from the JSON reply into a new service Passenger and the app's news
 * counter. The context must be an ActivityMain, because its notice indicator is refreshed when a
 * news id arrives.
 */
package com.elratia.android.taxi.driver;

import android.app.Activity;
import android.content.Context;

import com.elratia.android.entity.Driver;
import com.elratia.android.entity.Passenger;
import com.elratia.android.taxi.driver.driver_utils.Constants;
import com.elratia.android.taxi.driver.driver_utils.CommEnum;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class GetSysInfoTask implements Runnable {

	Context mContext;
	DriverApp myApp;
	
    public GetSysInfoTask(Context context) {
    	mContext = context; 
		// Casts the context to Activity in the constructor, so a non-Activity context throws
		// ClassCastException at construction.
		myApp = (DriverApp) ((Activity) mContext).getApplication();
    	
	}
	@Override
	public void run() {
        // Returns without a request if the running thread is already interrupted.
        if (Thread.currentThread().isInterrupted()) return;
        HttpClient httpclient = new DefaultHttpClient();
    	// Defaults to type 4; a driver whose service type equals SPECIAL gets type 5. With no
    	// current driver, the type stays 4.
    	int newsType = 4;
		Driver curDriver = myApp.getCurDriver();
    	if(curDriver != null) {
    		if(curDriver.getServiceType() == CommEnum.ServiceType.SPECIAL.getVauleInt()) {
    			newsType = 5;
    		}
	    }
        String url = Constants.SERVER_URL + "/taxi_passenger/getSysInfo.faces?newsType=" + newsType;
		HttpGet request = new HttpGet(url);

		String resultStr;
		try {
			// BasicResponseHandler returns the body as a string. For a status of 300 or above it
			// throws HttpResponseException, a ClientProtocolException, which is caught below.
			resultStr = httpclient.execute(request, new BasicResponseHandler());
            if (resultStr == null) return;
            resultStr = resultStr.trim();
            try{
                // A JSON or number-format error is caught here, so the service passenger is not
                // replaced. Missing keys just leave those fields unset.
                JSONObject jsonObj = new JSONObject(resultStr);
                
                Passenger sysPassenger = new Passenger();
                if(jsonObj.has("passengerId"))
                	sysPassenger.setId(jsonObj.getInt("passengerId") + "");
                if(jsonObj.has("phoneNum"))
                	sysPassenger.setPhoneNum(jsonObj.getString("phoneNum"));
                if(jsonObj.has("newsId")){
                	String newsId = jsonObj.getString("newsId");
                	int newIds = Integer.parseInt(newsId);
                	myApp.setNewIds(newIds);
                	((ActivityMain) mContext).setNewNotice();
                }
                myApp.setServicePassenger(sysPassenger);
            }catch(Exception ex){
                ex.printStackTrace();
            }
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including the early return on a null body, so the connection
			// manager is always shut down.
			httpclient.getConnectionManager().shutdown();
		}
	}

}
