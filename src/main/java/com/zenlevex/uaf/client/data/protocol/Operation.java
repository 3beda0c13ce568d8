/*
 * Lists the three operation kinds Reg, Auth and Dereg that a header carries.
 */
package com.zenlevex.uaf.client.data.protocol;

public enum Operation {
    Reg,
    Auth,
    Dereg
}
