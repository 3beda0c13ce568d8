package com.zenlevex.uaf.client.data;

import com.google.gson.Gson;

/**
 * Parsed trusted facet list document.
 */
public class TrustedFacetList {

	public TrustedFacetID[] trustedFacets;

	/**
	 * Returns null for null or empty input; malformed JSON throws.
	 */
	public static TrustedFacetList loadFromJson(String jsonData){
		Gson gson = new Gson();
		TrustedFacetList trustedFacetList = gson.fromJson(jsonData, TrustedFacetList.class);
		return trustedFacetList;
	}
}
