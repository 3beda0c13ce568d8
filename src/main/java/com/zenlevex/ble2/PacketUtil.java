/*
 * Turns a request body into BLE packets: buildFrame adds a command byte and a two-byte length, and
 * splitPackets cuts the frame into a first packet followed by continuation packets that each start
 * with a sequence byte. buildCommand lays out the body with a seven-byte header and two trailing
 * zero bytes, and stripHeader removes three leading and two trailing bytes from a frame.
 */
package com.zenlevex.ble2;

import com.zenlevex.ble.util.LengthEncoder;

import java.util.LinkedList;
import java.util.List;

public class PacketUtil {

    private static final String TAG = PacketUtil.class.getSimpleName();

    /**
     * packetLen must be at least 2, or continuation packets carry no bytes and the loop never
     * advances. Example with 80 data bytes and packetLen 20: the frame has 83 bytes, the first
     * packet holds bytes 0 to 19, and continuations 0 to 3 carry 19, 19, 19 and 6 bytes.
     */
    public static List<byte[]> splitPackets(byte command, byte[] data, int packetLen) {
        List<byte[]> packets = new LinkedList();
        byte[] src = buildFrame(command, data);
        byte[] cur;
        // With 17 or more data bytes the first packet holds min(frame length, packetLen) bytes;
        // with fewer it holds the whole frame, which is data.length plus 3 bytes.
        if (data.length >= 17) {
            if (src.length < packetLen) {
                cur = new byte[src.length];
                System.arraycopy(src, 0, cur, 0, src.length);
            } else {
                cur = new byte[packetLen];
                System.arraycopy(src, 0, cur, 0, packetLen);
            }
        } else {
            cur = new byte[data.length + 3];
            System.arraycopy(src, 0, cur, 0, src.length);
        }
        packets.add(cur);

        int sequence = 0;
        // Continuations always resume at offset packetLen, which is where a full first packet
        // ends.
        int count = packetLen;
        while (src.length - count > 0) {
            // One byte of each packet goes to the sequence number, so a continuation holds at most
            // packetLen minus 1 frame bytes.
            int length = Math.min(src.length - count, packetLen - 1);
            byte[] packet = new byte[length + 1];
            packet[0] = (byte) sequence;
            System.arraycopy(src, count, packet, 1, length);
            packets.add(packet);
            count += length;
            sequence++;
            // The byte cast wraps the counter after 127, so sequence bytes run 0x00 to 0xFF and
            // then start again at 0x00.
            sequence = (byte) sequence;
        }
        return packets;
    }

    /**
     * The frame is data.length plus 3 bytes; LengthEncoder.encode has to give no more than two
     * bytes, because the data is copied in starting at index 3.
     */
    public static byte[] buildFrame(byte command, byte[] data) {
        int frameLength = data.length + 1 + 2;
        byte[] frame = new byte[frameLength];
        frame[0] = command;
        byte[] lengthBytes = LengthEncoder.encode(data.length);
        System.arraycopy(lengthBytes, 0, frame, 1, lengthBytes.length);
        System.arraycopy(data, 0, frame, 3, data.length);
        return frame;
    }

    /**
     * Types 1 and 2 give 9 plus data.length bytes: byte 1 is the type, byte 2 is 3 only for type
     * 2, bytes 5 and 6 hold the length high byte then low byte, the data follows, and two zero
     * bytes end it. Example: 64 data bytes of type 1 give 73 bytes with bytes 5 and 6 equal to
     * 0x00 and 0x40. Type 3 is always 9 bytes and never reads data; any other type leaves header
     * and data zeroed.
     */
    public static byte[] buildCommand(int type, byte[] data) {
        byte[] command = new byte[type == 3 ? 9 : 7 + 2 + data.length];
        switch (type) {
            case 1:
                command[0] = (byte) 0;
                command[1] = (byte) 1;
                command[2] = (byte) 0;
                command[3] = (byte) 0;
                command[4] = (byte) 0;
                command[5] = (byte) ((data.length - data.length % 256) / 256);
                command[6] = (byte) (data.length % 256);
                System.arraycopy(data, 0, command, 7, data.length);
                break;
            case 2:
                command[0] = (byte) 0;
                command[1] = (byte) 2;
                command[2] = (byte) 3;
                command[3] = (byte) 0;
                command[4] = (byte) 0;
                command[5] = (byte) ((data.length - data.length % 256) / 256);
                command[6] = (byte) (data.length % 256);
                System.arraycopy(data, 0, command, 7, data.length);
                break;
            case 3:
                command[0] = (byte) 0;
                command[1] = (byte) 3;
                command[2] = (byte) 0;
                command[3] = (byte) 0;
                command[4] = (byte) 0;
                command[5] = (byte) 0;
                command[6] = (byte) 0;
                break;
        }
        if (type != 3) {
            command[7 + data.length] = (byte) 0;
            command[(7 + data.length) + 1] = (byte) 0;
        }
        return command;
    }

    /**
     * The frame must be at least 5 bytes long; a 10-byte frame gives the 5 bytes at indices 3 to
     * 7.
     */
    public static byte[] stripHeader(byte[] frame) {
        byte[] payload = new byte[(frame.length - 3) - 2];
        System.arraycopy(frame, 3, payload, 0, frame.length - 5);
        return payload;
    }
}
