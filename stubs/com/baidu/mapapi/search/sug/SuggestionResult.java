// Stand-in for the Baidu Map SDK's SuggestionResult: the places suggested for a keyword.
package com.baidu.mapapi.search.sug;

import java.util.ArrayList;
import java.util.List;

public class SuggestionResult {
	private final List<SuggestionInfo> suggestions = new ArrayList<SuggestionInfo>();

	public List<SuggestionInfo> getAllSuggestions() {
		return suggestions;
	}

	public static class SuggestionInfo {
		public String key;
		public String city;
		public String district;
	}
}
