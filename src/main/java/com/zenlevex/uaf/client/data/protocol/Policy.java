/*
 * Holds accepted criteria as an array of arrays beside a flat disallowed array.
 */
package com.zenlevex.uaf.client.data.protocol;

public class Policy {
    public MatchCriteria[][] accepted;
    public MatchCriteria[] disallowed;
}
