/*
 * Empty abstract base shared by RegisterResponse and SignResponse.
 */
package com.zenlevex.ble2;

public abstract class ResponseBase {
}
