/*
 * Checked exception for BLE failures that keeps an integer status code next to its message.
 */
package com.zenlevex.transport.error;

public class BleException extends Exception {

  private final int statusCode;

  public BleException(String message, int statusCode) {
    super(message);
    this.statusCode = statusCode;
  }

  @Override
  public String getMessage() {
    return super.getMessage();
  }

}
