/*
 * Holds one order offer: route text, passenger and goal coordinates as doubles, the passenger's
 * phone, time strings, grab flags, price, tip and cancellation data. DriverOrder's copy
 * constructor reads orderId, fromStr, toStr, the four coordinates, pasengerMobile, passengerReason
 * and useCarTime from it and turns each double into a string. Several fields start as empty
 * strings or 0 rather than null. Most fields have package access, so classes in this package can
 * read them without the getters.
 */
package com.elratia.android.entity;

import java.io.Serializable;

public class OrderInfo implements Serializable{
	Integer bondId;
	/**
	 * Kept as text, but DriverOrder parses it with Integer.parseInt, so a non-null value must be a
	 * decimal integer by the time it is copied there.
	 */
	String orderId;
	String type;
	String description;
	/**
	 * 司机到乘客位置之间的距离
	 **/
	String distanceStr;

	/**
	 * 开始的位置
	 **/
	String fromStr;
	/**
	 * 送乘客的目的地；
	 **/
	String toStr;
	String msgBodySequence;
	String useCarTime;
	/**
	 * 是否抢单
	 **/
	boolean isGrab;
	/**
	 * 是否抢单成功
	 **/
	boolean isSuccess;
	/**
	 * Stays 0 until setLocalOrderId is called; no other code here writes it.
	 */
	private long localOrderId;
	/**
	 * This field and the other string fields below that start as "" begin empty rather than null,
	 * so calling a method on an unset value does not throw NullPointerException.
	 */
	String invalidTime = "";
	/**
	 * All four coordinates default to 0, which DriverOrder turns into "0.0", so an unset
	 * coordinate cannot be told apart from a real 0 value.
	 */
	double passengerLongitudeDouble = 0;
	double passengerlatitudeDouble = 0;
	double goalLongitudeDouble = 0;
	double goalLatitudeDouble = 0;
	String pasengerMobile = "";
	String nightStartDistance = "";
	String nightEndDistance = "";
	String orderStartTime = "";
	//用户语音描述；
	String voiceUrl;
	//人数；
	Integer peopleCount;
	/**
	 * A primitive int that stays 0 until set, while DriverOrder keeps its status as an Integer and
	 * a String.
	 */
	private int status;
	//价格；
	private double price;
	
	// 乘客取消原因
	private String passengerReason;
	// 司机取消原因
	private String driverReason;
	
	private Integer passengerSex;
	
	/**
	 * Kept as text, unlike the Integer tips in DriverOrder, and DriverOrder's constructor does not
	 * copy it.
	 */
	private String  tipPrice;
	
	/**
	 * As a primitive it reads false until set, whereas the Boolean subsidies in DriverOrder can be
	 * null; the getter here is isSubsidies.
	 */
	private boolean  subsidies; /** true 有补贴 */
	
	
	
	public String getTipPrice() {
		return tipPrice;
	}
	public void setTipPrice(String tipPrice) {
		this.tipPrice = tipPrice;
	}
	public double getPrice() {
		return price;
	}
	
	public void setPrice( double price) {
		this.price = price;
	}
	public Integer getPeopleCount() {
		return peopleCount;
	}
	public void setPeopleCount(Integer peopleCount) {
		this.peopleCount = peopleCount;
	}
	public Integer getBondId() {
		return bondId;
	}
	public void setBondId(Integer bondId) {
		this.bondId = bondId;
	}
	/**
	 * Boxes the primitive isGrab field, so this method never returns null.
	 */
	public Boolean getIsGrab() {
		return isGrab;
	}
	/**
	 * Unboxes its argument into the primitive field, so passing null throws NullPointerException;
	 * setGrab below writes the same field and takes a primitive.
	 */
	public void setIsGrab(Boolean isGrab) {
		this.isGrab = isGrab;
	}
	public Boolean getIsSuccess() {
		return isSuccess;
	}
	/**
	 * Unboxes its argument in the same way as setIsGrab; setSuccess also writes this field.
	 */
	public void setIsSuccess(Boolean isSuccess) {
		this.isSuccess = isSuccess;
	}
	public String getVoiceUrl() {
		return voiceUrl;
	}
	public void setVoiceUrl(String voiceUrl) {
		this.voiceUrl = voiceUrl;
	}
	public String getDistanceStr() {
		return distanceStr;
	}
	public void setDistanceStr(String distanceStr) {
		this.distanceStr = distanceStr;
	}
	public String getFromStr() {
		return fromStr;
	}
	public void setFromStr(String fromStr) {
		this.fromStr = fromStr;
	}
	public String getToStr() {
		return toStr;
	}
	public void setToStr(String toStr) {
		this.toStr = toStr;
	}
	public String getMsgBodySequence() {
		return msgBodySequence;
	}
	public void setMsgBodySequence(String msgBodySequence) {
		this.msgBodySequence = msgBodySequence;
	}
	public String getUseCarTime() {
		return useCarTime;
	}
	public void setUseCarTime(String useCarTime) {
		this.useCarTime = useCarTime;
	}
	public String getInvalidTime() {
		return invalidTime;
	}
	public void setInvalidTime(String invalidTime) {
		this.invalidTime = invalidTime;
	}
	public double getPassengerLongitudeDouble() {
		return passengerLongitudeDouble;
	}
	public void setPassengerLongitudeDouble(double passengerLongitudeDouble) {
		this.passengerLongitudeDouble = passengerLongitudeDouble;
	}
	public double getPassengerlatitudeDouble() {
		return passengerlatitudeDouble;
	}
	public void setPassengerlatitudeDouble(double passengerlatitudeDouble) {
		this.passengerlatitudeDouble = passengerlatitudeDouble;
	}
	public double getGoalLongitudeDouble() {
		return goalLongitudeDouble;
	}
	public void setGoalLongitudeDouble(double goalLongitudeDouble) {
		this.goalLongitudeDouble = goalLongitudeDouble;
	}
	public double getGoalLatitudeDouble() {
		return goalLatitudeDouble;
	}
	public void setGoalLatitudeDouble(double goalLatitudeDouble) {
		this.goalLatitudeDouble = goalLatitudeDouble;
	}
	public String getPasengerMobile() {
		return pasengerMobile;
	}
	public void setPasengerMobile(String pasengerMobile) {
		this.pasengerMobile = pasengerMobile;
	}
	public String getOrderId() {
		return orderId;
	}
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	public String getNightStartDistance() {
		return nightStartDistance;
	}

	public void setNightStartDistance(String nightStartDistance) {
		this.nightStartDistance = nightStartDistance;
	}

	public String getNightEndDistance() {
		return nightEndDistance;
	}

	public void setNightEndDistance(String nightEndDistance) {
		this.nightEndDistance = nightEndDistance;
	}

	public String getOrderStartTime() {
		return orderStartTime;
	}

	public void setOrderStartTime(String orderStartTime) {
		this.orderStartTime = orderStartTime;
	}
	public long getLocalOrderId() {
		return localOrderId;
	}
	
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public void setLocalOrderId(long localOrderId) {
		this.localOrderId = localOrderId;
	}
	public void setSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}
	public void setGrab(boolean isGrab) {
		this.isGrab = isGrab;
	}
	public boolean isSubsidies() {
		return subsidies;
	}
	public void setSubsidies(boolean subsidies) {
		this.subsidies = subsidies;
	}
	public String getPassengerReason() {
		return passengerReason;
	}
	public void setPassengerReason(String passengerReason) {
		this.passengerReason = passengerReason;
	}
	public String getDriverReason() {
		return driverReason;
	}
	public void setDriverReason(String driverReason) {
		this.driverReason = driverReason;
	}
	public Integer getPassengerSex() {
		return passengerSex;
	}
	public void setPassengerSex(Integer passengerSex) {
		this.passengerSex = passengerSex;
	}

	
	
}
