/*
 * Plain data holder that pairs a content type and a content string with optional PNG display
 * characteristics for showing that content.
 */
package com.zenlevex.uaf.asm.data;

import com.zenlevex.uaf.asm.data.client.DisplayPNGCharacteristicsDescriptor;

public class Transaction {
    public String contentType;
    public String content;
    public DisplayPNGCharacteristicsDescriptor tcDisplayPNGCharacteristics;
}
