/*
 * Shows a post-trip screen with a QR code image and a fee panel inside a sliding drawer. The
 * drawer is opened on creation, and its hint text changes as it opens or closes. The enter button
 * shows a progress dialog that the user cannot cancel. showDialogConfirmCancelOrder builds a
 * confirmation dialog that removes this fragment on confirm. onDestroy dismisses that dialog if it
 * is still referenced.
 */
package com.elratia.android.taxi.driver.order;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elratia.android.taxi.driver.ActivityMain;
import com.elratia.android.taxi.driver.R;
import com.elratia.android.taxi.driver.driver_utils.MultiDirectionSlidingDrawer;
import com.elratia.android.taxi.driver.driver_utils.Utils;

/**
 * 订单结束后显示二维码和费用的界面
 * 
 */
public class OrderFinished extends Fragment {
	private ImageView ivBarCode;
	private RelativeLayout layoutOrderDetail;
	private Button btnEnter;
	private ProgressDialog mProgressDialog;
	private ActivityMain activity;
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			}
		};
	};
	/**
	 * Kept as a field so onDestroy can dismiss it, so the dialog's window does not outlive the
	 * fragment.
	 */
	private AlertDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("onCreate(" + savedInstanceState + ")");
		// Taken in onCreate so the click handlers and dialog builder have it later.
		activity = (ActivityMain) getActivity();
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		log("onCreateView()");
		View layout = inflater.inflate(R.layout.order_finished, container, false);

		ivBarCode = (ImageView) layout.findViewById(R.id.iv_bar_code);
		// The image is set only when a bitmap comes back; otherwise the view keeps whatever the
		// layout defines.
		Bitmap bmBarcode = Utils.create2DCode("￥200.5元");
		if (bmBarcode != null) {
			ivBarCode.setImageBitmap(bmBarcode);
		}

		layoutOrderDetail = (RelativeLayout) layout.findViewById(R.id.layout_order_detail);
		// Consumes every touch so it does not reach views underneath the detail panel.
		layoutOrderDetail.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		btnEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The two calls below turn off both back-button and outside-touch cancelling, so
				// the empty cancel listener never runs.
				mProgressDialog = ProgressDialog.show(activity, null, "正在操作，请稍候…", false, true, new DialogInterface.OnCancelListener() {
										
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				});
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);
			}
		});

		final TextView tvHanderHint = (TextView) layout.findViewById(R.id.tv_handler_hint);
		final MultiDirectionSlidingDrawer drawer = (MultiDirectionSlidingDrawer) layout.findViewById(R.id.drawer);
		drawer.setOnDrawerCloseListener(new MultiDirectionSlidingDrawer.OnDrawerCloseListener() {

			@Override
			public void onDrawerClosed() {
				tvHanderHint.setText("下滑查看费用");
			}
		});
		drawer.setOnDrawerOpenListener(new MultiDirectionSlidingDrawer.OnDrawerOpenListener() {

			@Override
			public void onDrawerOpened() {
				tvHanderHint.setText("上滑查看二维码");
			}
		});
		// The drawer starts open, so the first thing shown is the fee panel rather than the code.
		drawer.open();

		return layout;
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		log("onDestroy()");
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		log("onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		log("onPause");
	}
	
	private void log(String msg) {
		// Logs at error level under the fixed tag "Map".
		Log.e("Map", msg);
	}

	@SuppressLint("NewApi")
	private void showDialogConfirmCancelOrder(int payType) {
		// The themed Builder constructor needs API 14, so older devices get the default theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(activity).create();
		}
		// Inflated with a null parent because the dialog takes ownership of the view through
		// setView.
		View layout = activity.getLayoutInflater().inflate(R.layout.dialog_layout, null);

		ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		final TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		tvQuestion.setText("取消订单将降低您的信誉度，是否取消？");

		Button btnDialogCancel = (Button) layout.findViewById(R.id.btn_cancel);
		btnDialogCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses the dialog before removing the fragment, so it is not left attached to
				// a fragment that is going away.
				dialog.dismiss();
				activity.removeFragment(OrderFinished.this);
			}
		});
		dialog.setView(layout);
		dialog.show();
		// Set after show, because the window's size is applied once the dialog is shown. The width
		// is 80% of the screen (1080 px gives 864) and the height wraps the content.
		dialog.getWindow().setLayout((int) (activity.mDisplayMetrics.widthPixels * 0.8f),
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}
}
