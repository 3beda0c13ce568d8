/*
 * Pairs a protocol Version with an array of facet id strings.
 */
package com.zenlevex.uaf.client.data;

import com.zenlevex.uaf.client.data.protocol.Version;

public class TrustedFacetID {
	public Version version;
	public String[] ids;
}
