/*
 * Holds the trustedFacets array and builds it from JSON with Gson.
 */
package com.zenlevex.uaf.client.data;

import com.google.gson.Gson;

public class TrustedFacetList {

	public TrustedFacetID[] trustedFacets;

	/**
	 * Null input gives null, and the parsed entries are returned without any checks.
	 */
	public static TrustedFacetList loadFromJson(String jsonData){
		return new Gson().fromJson(jsonData, TrustedFacetList.class);
	}
}
