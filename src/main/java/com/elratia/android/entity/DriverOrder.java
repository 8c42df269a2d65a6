/*
 * Holds one order as the driver side sees it: addresses, coordinates as text, driver and passenger
 * contacts, prices, comments, cancellation reasons and status. An instance can be built empty,
 * copied from an OrderInfo, or filled from a JSON object whose keys differ from several field
 * names, such as addr, longti and driverId. Most fields are boxed types, so null means the value
 * was never supplied, while price is a primitive double that reads 0.0 when absent. No method here
 * checks one field against another; the getters and setters only read and write.
 */
package com.elratia.android.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverOrder implements Serializable {
	private Integer id;
	private String startAddr;
	private String endAddr;
	private String startLongi;
	/**
	 * Filled from the JSON key lati or from OrderInfo's passenger latitude; its getter and setter
	 * also use the lower-case l.
	 */
	private String startlati; // 经纬度
	private String endLongi;
	private String endLati;// 经纬度
	/**
	 * The JSON constructor fills this from the key driverId, not from a carId key, and neither
	 * constructor sets the driverId field below.
	 */
	private Integer carId;
	private String driverName;
	private String driverTel;
	/**
	 * When the order is built from JSON, this field and createTimeStr both receive the
	 * createTimeStr text, so the two hold identical strings.
	 */
	private String startTime;
	private String createTimeStr;
	private String passengerName;
	private String passengerTel;
	private String message;

	private Integer passengerId;
	private Integer driverId;
	
	private String orderType;
	/**
	 * Read as an int from the JSON key status; the same key is read again as text into status, so
	 * both fields come from one value.
	 */
	private Integer orderStatus;

	// 乘客评价内容
	private String fromPassengerCommentText;
	// 司机评价内容
	private String fromDriverCommentText;
	// 乘客评分
	private Double fromPassengerCommentRank;
	// 司机评分
	private Double fromDriverCommentRank;
	//人数；
	private Integer peopleCount;
	//价格；
	private double price;
	//保证金；
	private Integer bondId;
	//出发时间；
	private String useTimeStr;
	//应付金额；
	private Double payPrice;
	//小费；
	private Integer tips;
	/**
	 * Set from the JSON key reasion or, in the OrderInfo constructor, from
	 * OrderInfo.getPassengerReason; that constructor leaves passengerReason itself null.
	 */
	private String reasion;
	
	//乘客性别；
	private Integer passengerSex;
	// 乘客取消原因
	private String passengerReason;
	// 司机取消原因
	private String driverReason;

	private String status;
	/** true 有补贴 */
	private Boolean subsidies;
	
	
	public Boolean getSubsidies() {
		return subsidies;
	}

	public void setSubsidies(Boolean subsidies) {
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
	
    /**
     * Copies id, both addresses, the four coordinates, the passenger phone, the reason and the use
     * time; every other field keeps its default, so price is 0.0 and subsidies, peopleCount and
     * status stay null. A null order throws NullPointerException at the first call.
     */
    public DriverOrder(OrderInfo order){
    	// A null orderId leaves id null, while a non-numeric one, such as an empty string, makes
    	// parseInt throw NumberFormatException out of the constructor.
    	if (order.getOrderId()!=null) {
			setId(Integer.parseInt(order.getOrderId()));
		}
    	setStartAddr(order.getFromStr());
    	// String concatenation turns the double into text, so 31.2 becomes "31.2", and an unset
    	// coordinate, which OrderInfo starts at 0, becomes "0.0" rather than null.
    	setStartlati(order.getPassengerlatitudeDouble()+"");
    	setStartLongi(order.getPassengerLongitudeDouble()+"");
    	setEndAddr(order.getToStr());
    	setEndLati(order.getGoalLatitudeDouble()+"");
    	setEndLongi(order.getGoalLongitudeDouble()+"");
    	setPassengerTel(order.getPasengerMobile());
    	setReasion(order.getPassengerReason());
    	setUseTimeStr(order.getUseCarTime());
    }
    
	public Integer getPassengerSex() {
		return passengerSex;
	}
	public void setPassengerSex(Integer passengerSex) {
		this.passengerSex = passengerSex;
	}
	public String getReasion() {
		return reasion;
	}
	public void setReasion(String reasion) {
		this.reasion = reasion;
	}
	public Double getPayPrice() {
		return payPrice;
	}

    /**
     * Leaves every field null except price, which is 0.0.
     */
    public DriverOrder() {
		super();
	}
	public void setPayPrice(Double payPrice) {
		this.payPrice = payPrice;
	}
	public String getUseTimeStr() {
		return useTimeStr;
	}
	public void setUseTimeStr(String useTimeStr) {
		this.useTimeStr = useTimeStr;
	}

	public Integer getBondId() {
		return bondId;
	}
	public void setBondId(Integer bondId) {
		this.bondId = bondId;
	}
	public Integer getPeopleCount() {
		return peopleCount;
	}
	/**
	 * The setter for peopleCount is named setPeopleNum, while its getter is getPeopleCount.
	 */
	public void setPeopleNum(Integer peopleCount) {
		this.peopleCount = peopleCount;
	}
	/**
	 * price is a primitive, so an order without a price reads 0.0 and cannot be told apart from a
	 * zero price; payPrice, being boxed, stays null when absent.
	 */
	public double getPrice() {
		return price;
	}
	public void setPrice(double price) {
		this.price = price;
	}
	/**
	 * Neither constructor fills this field; only setDriverResponse writes it.
	 */
	private String driverResponse;

	public String getDriverResponse() {
		return driverResponse;
	}

	public void setDriverResponse(String driverResponse) {
		this.driverResponse = driverResponse;
	}

	/**
	 * @return the fromPassengerCommentText
	 */
	public String getFromPassengerCommentText() {
		return fromPassengerCommentText;
	}

	/**
	 * @param fromPassengerCommentText
	 *            the fromPassengerCommentText to set
	 */
	public void setFromPassengerCommentText(String fromPassengerCommentText) {
		this.fromPassengerCommentText = fromPassengerCommentText;
	}

	/**
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * @param status
	 *            the status to set
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * @return the fromDriverCommentText
	 */
	public String getFromDriverCommentText() {
		return fromDriverCommentText;
	}

	/**
	 * @param fromDriverCommentText
	 *            the fromDriverCommentText to set
	 */
	public void setFromDriverCommentText(String fromDriverCommentText) {
		this.fromDriverCommentText = fromDriverCommentText;
	}

	/**
	 * @return the fromPassengerCommentRank
	 */
	public Double getFromPassengerCommentRank() {
		return fromPassengerCommentRank;
	}

	/**
	 * @param fromPassengerCommentRank
	 *            the fromPassengerCommentRank to set
	 */
	public void setFromPassengerCommentRank(Double fromPassengerCommentRank) {
		this.fromPassengerCommentRank = fromPassengerCommentRank;
	}

	/**
	 * @return the fromDriverCommentRank
	 */
	public Double getFromDriverCommentRank() {
		return fromDriverCommentRank;
	}

	/**
	 * @param fromDriverCommentRank
	 *            the fromDriverCommentRank to set
	 */
	public void setFromDriverCommentRank(Double fromDriverCommentRank) {
		this.fromDriverCommentRank = fromDriverCommentRank;
	}

	public String getCreateTimeStr() {
		return createTimeStr;
	}

	public void setCreateTimeStr(String createTimeStr) {
		this.createTimeStr = createTimeStr;
	}

	public Integer getTips() {
		return tips;
	}

	public void setTips(Integer tips) {
		this.tips = tips;
	}

	/**
	 * @return the passengerId
	 */
	public Integer getPassengerId() {
		return passengerId;
	}

	/**
	 * @param passengerId
	 *            the passengerId to set
	 */
	public void setPassengerId(Integer passengerId) {
		this.passengerId = passengerId;
	}

	/**
	 * @return the driverId
	 */
	public Integer getDriverId() {
		return driverId;
	}

	/**
	 * @param driverId
	 *            the driverId to set
	 */
	public void setDriverId(Integer driverId) {
		this.driverId = driverId;
	}

	/**
	 * @return the passengerName
	 */
	public String getPassengerName() {
		return passengerName;
	}

	/**
	 * @param passengerName
	 *            the passengerName to set
	 */
	public void setPassengerName(String passengerName) {
		this.passengerName = passengerName;
	}

	/**
	 * @return the passengerTel
	 */
	public String getPassengerTel() {
		return passengerTel;
	}

	/**
	 * @param passengerTel
	 *            the passengerTel to set
	 */
	public void setPassengerTel(String passengerTel) {
		this.passengerTel = passengerTel;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Each field is set only when its key is present, so an absent key leaves the field null, or
	 * 0.0 for price. A null json throws NullPointerException at the first has call.
	 */
	public DriverOrder(JSONObject json) {
		super();
		// One try block covers every key. If a getter throws JSONException for a value of the
		// wrong type, all keys after it are skipped, while fields already set keep their values.
		try {
			if (json.has("id")) {
				this.id = json.getInt("id");
			}
			if (json.has("addr")) {
				this.startAddr = json.getString("addr");
			}
			if (json.has("destination")) {
				this.endAddr = json.getString("destination");
			}

			if (json.has("longti")) {
				this.startLongi = json.getString("longti");
			}
			if (json.has("lati")) {
				this.startlati = json.getString("lati");
			}

			if (json.has("endLongi")) {
				this.endLongi = json.getString("endLongi");
			}
			if (json.has("endLati")) {
				this.endLati = json.getString("endLati");
			}

			if (json.has("driverId")) {
				this.carId = json.getInt("driverId");
			}
			if (json.has("driverName")) {
				this.driverName = json.getString("driverName");
			}

			if (json.has("driverPhoneNum")) {
				this.driverTel = json.getString("driverPhoneNum");
			}

			if (json.has("createTimeStr")) {
				this.startTime = json.getString("createTimeStr");
				this.createTimeStr = json.getString("createTimeStr");
			}

			if (json.has("passengerName")) {
				this.passengerName = json.getString("passengerName");
			}
			if (json.has("passengerPhoneNum")) {
				this.passengerTel = json.getString("passengerPhoneNum");
			}
			if (json.has("type")) {
				this.orderType = json.getString("type");
			}
			if (json.has("status")) {
				this.orderStatus = json.getInt("status");
			}
			if(json.has("peopleCount")){
				this.peopleCount = json.getInt("peopleCount");
			}
			if(json.has("price")){
				this.price = json.getDouble("price");
			}
			if(json.has("bondId")){
				this.bondId = json.getInt("bondId");
			}
			if(json.has("useTimeStr")){
				this.useTimeStr = json.getString("useTimeStr");
			}
			if(json.has("payPrice")){
				this.payPrice = json.getDouble("payPrice");
			}
			if(json.has("tips")){
				this.tips = json.getInt("tips");
			}
			if(json.has("reasion")){
				this.reasion = json.getString("reasion");
			}
			if (json.has("passengerSex")) {
				this.setPassengerSex(json.getInt("passengerSex"));
			}
			if (json.has("passengerReason")) {
				this.setPassengerReason(json.getString("passengerReason"));
			}
			if (json.has("driverReason")) {
				this.setDriverReason(json.getString("driverReason"));
			}
			if (json.has("subsidies")) {
				// Without the key, subsidies stays null and getSubsidies returns that null, so a
				// caller that unboxes the result to boolean gets a NullPointerException.
				this.setSubsidies(json.getBoolean("subsidies"));
			}
			// This is the last key read, so if this text read throws, every other present key has
			// already been applied and only status stays unset.
			if (json.has("status")) {
				this.status = json.getString("status");
			}

		} catch (JSONException e) {
			// The exception is printed and swallowed, so the caller gets a partly filled object
			// with no sign that parsing stopped early.
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when neither a JSON id nor an OrderInfo orderId was supplied.
	 */
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getStartAddr() {
		return startAddr;
	}

	public void setStartAddr(String startAddr) {
		this.startAddr = startAddr;
	}

	public String getEndAddr() {
		return endAddr;
	}

	public void setEndAddr(String endAddr) {
		this.endAddr = endAddr;
	}

	public String getStartLongi() {
		return startLongi;
	}

	public void setStartLongi(String startLongi) {
		this.startLongi = startLongi;
	}

	public String getStartlati() {
		return startlati;
	}

	public void setStartlati(String startlati) {
		this.startlati = startlati;
	}

	public String getEndLongi() {
		return endLongi;
	}

	public void setEndLongi(String endLongi) {
		this.endLongi = endLongi;
	}

	public String getEndLati() {
		return endLati;
	}

	public void setEndLati(String endLati) {
		this.endLati = endLati;
	}

	public Integer getCarId() {
		return carId;
	}

	public void setCarId(Integer carId) {
		this.carId = carId;
	}

	public String getDriverName() {
		return driverName;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	public String getDriverTel() {
		return driverTel;
	}

	public void setDriverTel(String driverTel) {
		this.driverTel = driverTel;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getOrderType() {
		return orderType;
	}

	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}

	public Integer getOrderStatus() {
		return orderStatus;
	}

	public void setOrderStatus(Integer orderStatus) {
		this.orderStatus = orderStatus;
	}

}
