/*
 * Maps the driver service types to the integer codes 1 and 2 that Driver.serviceType stores.
 */
package com.elratia.android.taxi.driver.driver_utils;

/**
 * 公用枚举
 */
public class CommEnum {
	/**
	 * 司机服务类型
	 */
	public enum ServiceType {
		NORMAL(1), // 普通
		SPECIAL(2);// 专车

		private final int value;

		private ServiceType(int value) {
			this.value = value;
		}

		public int getVauleInt() {
			return value;
		}
	}
}
