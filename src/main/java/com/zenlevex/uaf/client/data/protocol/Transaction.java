/*
 * One transaction: content type, content and PNG display characteristics.
 */
package com.zenlevex.uaf.client.data.protocol;

public class Transaction {
    public String contentType;
    public String content;
    public DisplayPNGCharacteristicsDescriptor tcDisplayPNGCharacteristics;
}
