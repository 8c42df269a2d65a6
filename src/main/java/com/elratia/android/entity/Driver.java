/*
 * Holds a driver's profile and car details. It is either built empty and filled by setters, or
 * parsed from a JSON object whose keys match the field names. The JSON constructor uses optXxx
 * lookups, so absent keys give null strings, id 0, onDuty false, available "0" and serviceType 1.
 * These are the same defaults the field initialisers give.
 */
package com.elratia.android.entity;

import org.json.JSONObject;

/**
 * 司机信息。登录（chk_login.faces 的 "driver"）和 driver_info.faces 返回的 JSON 都用同一组键；
 * 没有的键保持默认值。
 */
public class Driver {
	private int id;
	private String name;
	private String tel;
	private String password;
	private String carCode;// 车牌号
	private String carServiceType;
	private String carBrand;
	private String companyName;
	private String license;// 营运证号码
	private String identityCard;// 身份证号
	/**
	 * Review status kept as text; it defaults to "0" both here and in the JSON constructor, and it
	 * has no setter.
	 */
	private String available = "0";// 审核状态
	/**
	 * Stored as a plain int that matches the CommEnum.ServiceType codes (1 or 2), not as the enum
	 * itself.
	 */
	private int serviceType = 1;// 服务类型，见 CommEnum.ServiceType
	private boolean onDuty;

	public Driver() {
	}

	public Driver(JSONObject json) {
		// A null object returns early and leaves every field at its initialiser value.
		if (json == null) {
			return;
		}
		id = json.optInt("id");
		// A fallback of null keeps a missing key as null rather than an empty string.
		name = json.optString("name", null);
		tel = json.optString("tel", null);
		password = json.optString("password", null);
		carCode = json.optString("carCode", null);
		carServiceType = json.optString("carServiceType", null);
		carBrand = json.optString("carBrand", null);
		companyName = json.optString("companyName", null);
		license = json.optString("license", null);
		identityCard = json.optString("identityCard", null);
		available = json.optString("available", "0");
		serviceType = json.optInt("serviceType", 1);
		// optBoolean without a fallback yields false when the key is missing.
		onDuty = json.optBoolean("onDuty");
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getCarCode() {
		return carCode;
	}

	public void setCarCode(String carCode) {
		this.carCode = carCode;
	}

	public String getCarServiceType() {
		return carServiceType;
	}

	public void setCarServiceType(String carServiceType) {
		this.carServiceType = carServiceType;
	}

	public String getCarBrand() {
		return carBrand;
	}

	public void setCarBrand(String carBrand) {
		this.carBrand = carBrand;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getLicense() {
		return license;
	}

	public void setLicense(String license) {
		this.license = license;
	}

	public String getIdentityCard() {
		return identityCard;
	}

	public void setIdentityCard(String identityCard) {
		this.identityCard = identityCard;
	}

	public String getAvailable() {
		return available;
	}

	public int getServiceType() {
		return serviceType;
	}

	public boolean isOnDuty() {
		return onDuty;
	}

	public void setOnDuty(boolean onDuty) {
		this.onDuty = onDuty;
	}
}
