/*
 * Shows a read-only summary of a finished trip: start and end addresses, distance and duration,
 * fee, and a paid or unpaid message picked from the order status. setOrder must be called before
 * the view is created; with no order, the layout's own texts stay.
 */
package com.elratia.android.taxi.driver.order;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elratia.android.taxi.driver.ActivityMain;
import com.elratia.android.taxi.driver.R;
import com.elratia.android.taxi.driver.driver_utils.Order;
import com.elratia.android.taxi.driver.driver_utils.Utils;

public class PayFinish extends Fragment
{
    private View view;
    private TextView textview;
    private Order order;
    private ActivityMain activity;
    private TextView starttextview,endtextview,tripview,costview;
    private EditText edittext;
    private String minuteTotal,distanceC;
    @Override
    public View onCreateView(LayoutInflater inflater,
            @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        activity = (ActivityMain) getActivity();
        view = inflater.inflate(R.layout.pay_finish_layout,container, false);
		// Every view below is looked up and filled only when an order was set.
		if (order != null) {
			starttextview = (TextView) view.findViewById(R.id.startview);
			starttextview.setText(order.addrStart);
			endtextview = (TextView) view.findViewById(R.id.endview);
			endtextview.setText(order.addrEnd);

			tripview = (TextView) view.findViewById(R.id.tripview);
			String km = order.km;
			String showDistancStr;
			// km holds tenths of a kilometre with no decimal point, so the last digit is moved
			// after a point: "123" shows 12.3. An empty value, the text "null", "0" and "00" all
			// show 0.
			if (TextUtils.isEmpty(km) || TextUtils.equals(km, "null")) {
				showDistancStr = "里程  0公里";
			}else{
				// 最后一位是小数位
				if (!km.equals("0")) {
					distanceC = km.substring(0, km.length() - 1) + "."
							+ km.substring(km.length() - 1, km.length());
				}
				showDistancStr = "里程  " + distanceC + "公里";
				if (TextUtils.equals(order.km, "00") || TextUtils.equals(order.km, "0")) {
					showDistancStr = "里程  0公里";
				}
			}
			
			log("order.useTimeHaoMiao=="+order.useTimeHaoMiao);
			// useTimeHaoMiao is a millisecond count held as a string. For example, 90000 gives 1.5
			// minutes before Utils.formatPoint with 3 places, and both values go to
			// Utils.getTimeFormatCn for the text added after the distance.
			if(!TextUtils.isEmpty(order.useTimeHaoMiao)){
				String orderTime = order.useTimeHaoMiao;
				double fenContinue = Utils.formatPoint(Long.parseLong(orderTime)/60000.0, 3);
				minuteTotal = Utils.getTimeFormatCn(Long.parseLong(orderTime), fenContinue);
				showDistancStr += "用时  " + minuteTotal;
				
			}
			tripview.setText(showDistancStr);

			costview = (TextView) view.findViewById(R.id.costview);
			costview.setText(order.fee + "");

			textview = (TextView) view.findViewById(R.id.tx_payend);
			// Status 7 gets the paid message and 13 the not-yet-paid one; any other status leaves
			// the layout's text.
			if(order.status ==7){
				textview.setText("打车费用"+order.fee+"元,已支付成功！");
			}else if(order.status==13){
				textview.setText("打车费用"+order.fee+"元,尚未支付！");
			}
		}
        // Consumes every touch so that it does not reach the views behind this fragment.
        view.setOnTouchListener(new View.OnTouchListener()
        {
            
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1)
            {
                return true;
            }
        });
        return view;
    }
    
    public Order getOrder(){
        return order;
    }
    public void setOrder(Order order){
        this.order = order;
    }
    
    private void log(String msg){
        Log.e(getClass().getSimpleName(), msg);
    }
}
