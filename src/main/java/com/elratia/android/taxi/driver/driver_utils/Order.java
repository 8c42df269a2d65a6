/*
 * Holds one locally stored order: trip addresses, coordinates, fee and status, plus a fare
 * breakdown kept as strings. The constructor sets only the core fields. Distance, tip, timing and
 * fare fields start null and are assigned directly, since every field is public.
 */
package com.elratia.android.taxi.driver.driver_utils;

/**
 * 本地历史订单（history_order 表的一行）。
 * 本地状态 status：9 已接单（实时），10 已接单（预约），2 乘客已上车，3 已到达，6 已取消，7 现金已付，13 等待在线支付。
 */
public class Order {
	public int id;
	public String driverPhoneNum;
	public int type;// 0 实时，1 预约
	public long time;
	public String addrStart;
	public String addrEnd;
	public double addrStartLatitude;
	public double addrStartLongitude;
	public double addrEndLatitude;
	public double addrEndLongitude;
	/**
	 * The fee is a double, while the fare parts below are strings.
	 */
	public double fee;
	/**
	 * Holds one of the local status codes listed above, a separate numbering from
	 * Constants.OrderStatus.
	 */
	public int status;
	public String phoneNum;
	public String operateId;// 服务器订单号
	public String voiceUrl;
	public String distance;
	public String tipPrice;// 小费
	public String useTime;
	public String km;// 里程，最后一位是小数位
	public String orderStartTime;
	public String orderEndTime;
	// 计费字段
	public String startFare;// 起步价
	public String distancePrice;// 里程费
	public String longTimePrice;// 时长费
	public String chaoMileage;// 超里程
	public String chaoMileagePrice;// 超里程费
	public String nightTime;// 夜间里程
	public String nightPrice;// 夜间费
	public String nightStartDistance;
	public String nightEndDistance;
	public String useTimeHaoMiao;// 用时（毫秒）

	public Order(int id, String driverPhoneNum, int type, long time, String addrStart, String addrEnd,
			double addrStartLatitude, double addrStartLongitude, double addrEndLatitude,
			double addrEndLongitude, double fee, int status, String phoneNum, String operateId,
			String voiceUrl) {
		this.id = id;
		this.driverPhoneNum = driverPhoneNum;
		this.type = type;
		this.time = time;
		this.addrStart = addrStart;
		this.addrEnd = addrEnd;
		this.addrStartLatitude = addrStartLatitude;
		this.addrStartLongitude = addrStartLongitude;
		this.addrEndLatitude = addrEndLatitude;
		this.addrEndLongitude = addrEndLongitude;
		this.fee = fee;
		this.status = status;
		this.phoneNum = phoneNum;
		this.operateId = operateId;
		this.voiceUrl = voiceUrl;
	}

	@Override
	public String toString() {
		// Prints only some fields, leaving out coordinates, phone numbers and most fare parts.
		return "Order [id=" + id + ", operateId=" + operateId + ", type=" + type + ", status=" + status
				+ ", addrStart=" + addrStart + ", addrEnd=" + addrEnd + ", fee=" + fee + ", km=" + km
				+ ", tipPrice=" + tipPrice + ", startFare=" + startFare + ", orderStartTime="
				+ orderStartTime + ", orderEndTime=" + orderEndTime + ", useTimeHaoMiao="
				+ useTimeHaoMiao + "]";
	}
}
