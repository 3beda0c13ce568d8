/*
 * Parses the raw advertising bytes of a scan result into service UUIDs, manufacturer data keyed by
 * a 16-bit id, service data keyed by UUID, flags, transmit power and local name. parseRecord walks
 * the bytes as a run of structures, each a length byte, a type byte and length minus 1 data bytes,
 * using extractBytes to copy slices and UuidParser to turn UUID bytes into ParcelUuid values. Any
 * exception while walking yields a record that keeps only the raw bytes, with every parsed field
 * null or at its default.
 */
package com.zenlevex.ble.transport.bluetooth.record;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.ArrayMap;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ScanRecord {
    private final static String TAG = ScanRecord.class.getSimpleName();

    private final List<ParcelUuid> serviceUuids;

    /**
     * Keyed by the little-endian 16-bit id from the first two data bytes of each 0xFF structure; a
     * repeated id keeps the last value.
     */
    private final SparseArray<byte[]> manufacturerData;

    private final Map<ParcelUuid, byte[]> serviceData;

    /**
     * Integer.MIN_VALUE when no 0x0A structure was seen or parsing failed; advertiseFlags likewise
     * stays -1.
     */
    private final int txPowerLevel;

    // 设备名称
    private final String deviceName;

    private final int advertiseFlags;

    // 原始数据
    private final byte[] bytes;

    private ScanRecord(List<ParcelUuid> serviceUuids, SparseArray<byte[]> manufacturerData,
                       Map<ParcelUuid, byte[]> serviceData,
                       int advertiseFlags, int txPowerLevel, String localName, byte[] bytes) {
        this.serviceUuids = serviceUuids;
        this.manufacturerData = manufacturerData;
        this.serviceData = serviceData;
        this.deviceName = localName;
        this.advertiseFlags = advertiseFlags;
        this.txPowerLevel = txPowerLevel;
        this.bytes = bytes;
    }

    /**
     * 获取16bit、32bit、128bit的ServiceUUIDs
     */
    private static int parseUuids(byte[] advertisedData, int offset, int dataLength, int uuidLength,
                                  List<ParcelUuid> serviceUuids) {
        // Reads dataLength / uuidLength UUIDs back to back and returns the position after the
        // last; example: dataLength 4 with uuidLength 2 adds two UUIDs and returns offset + 4.
        int currentPos = offset;
        int remainingLength = dataLength;
        while (remainingLength > 0) {
            // 截取第offset的长度为uuidLength对应字节数目的16进制数据
            byte[] uuidBytes = extractBytes(advertisedData, currentPos, uuidLength);
            serviceUuids.add(UuidParser.parseUuid(uuidBytes));
            remainingLength -= uuidLength;
            currentPos += uuidLength;
        }
        return currentPos;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static ScanRecord parseRecord(byte[] scanRecord) {
        // A null record yields null, unlike malformed bytes, which still yield a record.
        if (scanRecord == null) {
            return null;
        }

        int currentPos = 0;
        int advertiseFlags = -1;
        List<ParcelUuid> serviceUuids = new ArrayList<>();
        SparseArray<byte[]> manufacturerData = new SparseArray<>();
        ArrayMap<ParcelUuid, byte[]> serviceData = new ArrayMap<>();
        String localName = null;
        int txPowerLevel = Integer.MIN_VALUE;

        try {
            while (currentPos < scanRecord.length) {
                // length is unsigned int.
                // 第1个byte为长度，第2个为类型
                int length = scanRecord[currentPos++] & 0xFF;
                // A zero length ends the walk, so trailing zero padding is skipped.
                if (length == 0) {
                    break;
                }
                // Valid data length should be 1 less than length.
                int dataLength = length - 1;
                int fieldType = scanRecord[currentPos++] & 0xFF;
                switch (fieldType) {
                    case 0x01:
                        // 0x01 - LE广播模式
                        advertiseFlags = scanRecord[currentPos] & 0xFF;
                        break;
                    case 0x02:
                    case 0x03:
                        // 0x02 - 不完整的16-bit service UUID
                        // 0x03 - 完整的16-bit service UUID
                        // 解析UUID，需注意，个体通过offset就知道UUID开始位置，通过dataLength知道UUID数组大小
                        // 如：data = {0x03 , 0x03 , 0x0d , 0x18} --- 长度 ， 类型 ， UUID的值
                        parseUuids(scanRecord, currentPos, dataLength, 2, serviceUuids);
                        break;
                    case 0x04:
                    case 0x05:
                        // 0x04 - 不完整的32-bit service UUID
                        // 0x05 - 完整的32-bit service UUID
                        parseUuids(scanRecord, currentPos, dataLength, 4, serviceUuids);
                        break;
                    case 0x06:
                    case 0x07:
                        // 0x06 - 不完整的128-bit service UUID
                        // 0x07 - 完整的128-bit service UUID
                        parseUuids(scanRecord, currentPos, dataLength, 16, serviceUuids);
                        break;
                    case 0x08:
                    case 0x09:
                        // 0x08 - Local name
                        // 0x09 - Local name
                        localName = new String(extractBytes(scanRecord, currentPos, dataLength));
                        break;
                    case 0x0A:
                        // 0x0A - Tx Power
                        txPowerLevel = scanRecord[currentPos];
                        break;
                    case 0x16:
                    case 0x20:
                    case 0x21:
                        // 0x16, 0x20, 0x21 - Service data: a 16, 32 or 128-bit UUID, then its data
                        int serviceUuidLength = fieldType == 0x16 ? 2 : fieldType == 0x20 ? 4 : 16;
                        serviceData.put(UuidParser.parseUuid(extractBytes(scanRecord, currentPos, serviceUuidLength)),
                                extractBytes(scanRecord, currentPos + serviceUuidLength, dataLength - serviceUuidLength));
                        break;
                    case 0xFF:
                        // 0xFF - Manufacturer Specific data
                        int manufacturerId = ((scanRecord[currentPos + 1] & 0xFF) << 8) + (scanRecord[currentPos] & 0xFF);
                        byte[] manufacturerDataBytes = extractBytes(scanRecord, currentPos + 2, dataLength - 2);
                        manufacturerData.put(manufacturerId, manufacturerDataBytes);
                        break;
                    default:
                        break;
                }

                // Helper calls do not move currentPos, so this single step skips the whole data
                // part and lands on the next length byte.
                currentPos += dataLength;
            }
            // No UUIDs are reported as null rather than an empty list, which callers test for.
            if (serviceUuids.isEmpty()) {
                serviceUuids = null;
            }
            return new ScanRecord(serviceUuids, manufacturerData, serviceData, advertiseFlags, txPowerLevel, localName,
                    scanRecord);
        } catch (Exception e) {
            // Out-of-range reads, negative sizes and invalid UUID lengths all end here.
            return new ScanRecord(null, null, null, -1, Integer.MIN_VALUE, null, scanRecord);
        }
    }

    /**
     * 截取
     *
     * @param source    原始数据
     * @param start     开始截取位置
     * @param byteCount 截取长度
     * @return 新的数组
     */
    private static byte[] extractBytes(byte[] source, int start, int byteCount) {
        // Throws for a negative byteCount or a range past the end of source; parseRecord relies on
        // its catch for both.
        byte[] bytes = new byte[byteCount];
        System.arraycopy(source, start, bytes, 0, byteCount);
        return bytes;
    }

    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    @Override
    public String toString() {
        return "ScanRecord [mAdvertiseFlags=" + advertiseFlags + ", mServiceUuids=" + serviceUuids
                + ", mManufacturerSpecificData=" + MapFormatter.formatSparseArray(manufacturerData)
                + ", mServiceData=" + MapFormatter.formatMap(serviceData)
                + ", mTxPowerLevel=" + txPowerLevel + ", mDeviceName="
                + deviceName + "]";
    }
}
