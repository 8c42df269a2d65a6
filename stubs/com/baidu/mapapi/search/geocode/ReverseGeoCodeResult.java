// Stand-in for the Baidu Map SDK's ReverseGeoCodeResult: the answer to a reverse geocode (point to address) request.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {
	private final AddressComponent addressDetail = new AddressComponent();

	ReverseGeoCodeResult(ERRORNO error) {
		this.error = error;
	}

	public AddressComponent getAddressDetail() {
		return addressDetail;
	}

	public static class AddressComponent {
		public String city;
	}
}
