/*
 * Reassembles one response from a stream of BLE notification packets and lets a caller block until
 * it is whole. onResult routes each packet: one whose first byte is -126 goes straight to the
 * listener, the first other packet goes to parseHeader, which reads the length and sizes buffer,
 * and later ones go to appendPacket until buffer is full. buffer, response and complete are
 * volatile because they are written on the notifying thread and polled by ResponseCallable on the
 * executor thread. start must run before awaitResult, and since buffer is never reset and
 * awaitResult shuts the executor down, each instance serves one response.
 */
package com.zenlevex.ble;

import com.zenlevex.ble.util.ByteConcat;
import com.zenlevex.ble.util.BytesUtil;
import com.zenlevex.ble.util.LogUtil;
import com.zenlevex.ble2.PacketUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class NotifyCallback implements SdkVersion.DataCallback {
    private static final String TAG = NotifyCallback.class.getSimpleName();
    /**
     * Payload length read from the header; the buffer holds this plus the 3 header bytes.
     */
    private int expectedLength = 0;
    /**
     * When true, awaitResult returns response; otherwise it returns ByteConcat.concat of every
     * frame received, header packet included.
     */
    private boolean rawMode = false;
    private List<byte[]> frames;
    private SdkVersion.DataCallback listener;
    private volatile ByteBuffer buffer;
    private volatile byte[] response;
    private volatile boolean complete = false;
    /**
     * The task wraps the spinning callable and runs on a single worker thread, so awaitResult can
     * bound the wait with a timeout.
     */
    private ResponseCallable responseCallable = new ResponseCallable();
    private ResultTask resultTask = new ResultTask(responseCallable);
    private ExecutorService executor = Executors.newFixedThreadPool(1);

    public NotifyCallback(boolean rawMode, SdkVersion.DataCallback listener) {
        this.rawMode = rawMode;
        this.listener = listener;
    }

    private void parseHeader(byte[] packet) {
        frames = new LinkedList<>();
        expectedLength = 0;
        // With fewer than 3 bytes no buffer is made, so the next packet is again treated as a
        // header.
        if (packet.length < 3) {
            LogUtil.logDebug(TAG, "Invalid data length");
        } else {
            // bytes 1..2 of the first frame hold the payload length
            expectedLength = BytesUtil.readShort(Arrays.copyOfRange(packet, 1, 3));
            LogUtil.logDebug(TAG, "Receive Data Length = " + expectedLength);
            if (expectedLength < 0) {
                LogUtil.logDebug(TAG, "Invalid data length");
                expectedLength = 0;
                return;
            }
            // Example: a length of 40 gives a 43-byte buffer; any bytes of the first packet past
            // the capacity are dropped.
            buffer = ByteBuffer.allocate(expectedLength + 3);
            buffer.put(packet, 0, Math.min(packet.length, buffer.capacity()));
            frames.add(packet);
            // A length up to 17 means the whole message, 17 + 3 = 20 bytes, fits in the first
            // packet, so it completes here without appendPacket.
            if (expectedLength <= 17) {
                // not fragment
                if (rawMode && buffer.array().length <= 5) {
                    // In raw mode a message of at most 2 payload bytes, a buffer of 5 or fewer,
                    // keeps only the last two buffer bytes.
                    response = Arrays.copyOfRange(buffer.array(), buffer.array().length - 2, buffer.array().length);
                } else {
                    response = PacketUtil.stripHeader(buffer.array());
                }
                complete = true;
            }
        }
    }

    private void appendPacket(byte[] packet) {
        // Packets arriving after completion are ignored, so extra notifications do not change
        // response.
        if (!isComplete()) {
            frames.add(packet);
            // Each follow-up packet has one leading byte that is skipped. Example: with 43 bytes
            // and a 20-byte first packet, 23 remain, so the next 20-byte packet adds 19 (4 left)
            // and the one after fills the last 4 and finishes.
            if (packet.length <= buffer.remaining()
                    && buffer.remaining() > 19 ) {
                // not last packet, just append data
                buffer.put(packet, 1, packet.length - 1);
            } else if (buffer.remaining() <= 19) {
                buffer.put(packet, 1, Math.min(packet.length - 1, buffer.remaining()));
                if (!buffer.hasRemaining()) {
                    // it's the last frame
                    LogUtil.log(TAG, "the last data package");
                    if ("9000".getBytes().equals(Arrays.copyOfRange(buffer.array(), buffer.array().length - 2, buffer.array().length - 1))) {
                        LogUtil.logDebug(TAG, "status code is not 9000");
                    }
                    if (rawMode) {
                    }
                    response = PacketUtil.stripHeader(buffer.array());
                    complete = true;
                }
            }
        }
    }

    /**
     * Only keep-alive packets reach the listener; reassembled data is returned through awaitResult
     * instead.
     */
    private void notifyListener(byte[] packet) {
        listener.onData(packet);
    }

    @Override
    public void onData(byte[] data) {
        // do nothing
    }

    @Override
    public void onResult(int result, byte[] packet) {
        // Null, empty or over-512-byte packets are logged and dropped without touching the buffer.
        if (packet == null || packet.length == 0 || packet.length > 512) {
            LogUtil.logDebug(TAG, "Invalid data length");
        } else if (-126 == packet[0]) {
            LogUtil.logInfo(TAG, "keep alive");
            notifyListener(packet);
        } else {
            // A null buffer means no header has been accepted yet.
            if (buffer == null) {
                // process header
                parseHeader(packet);
            } else {
                appendPacket(packet);
            }
        }

    }

    /**
     * All four conditions must hold, so a full buffer alone does not count as complete. The
     * volatile complete is read first, so the buffer filled before it was set is seen whole.
     */
    public boolean isComplete() {
        return complete && response != null && buffer != null && !buffer.hasRemaining();
    }

    private class ResultTask extends FutureTask<byte[]> {
        public ResultTask(Callable<byte[]> callable) {
            super(callable);
        }
    }

    private class ResponseCallable implements Callable<byte[]> {
        public byte[] waitForResponse() {
            // Spins until the response is complete, or until awaitResult stops the pool.
            while (!isComplete() && !Thread.currentThread().isInterrupted()) {
            }
            return rawMode ? response : ByteConcat.concat(frames);
        }

        @Override
        public byte[] call() {
            return waitForResponse();
        }
    }

    /**
     * Waits at most timeout; the finally shutdownNow interrupts the worker so its spin loop ends
     * even on timeout or failure, which also means the executor cannot run the task again.
     */
    public byte[] awaitResult(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        try {
            return resultTask.get(timeout, unit);
        } finally {
            executor.shutdownNow();
        }
    }

    /**
     * Must precede awaitResult; otherwise nothing runs the task and get waits out the full
     * timeout.
     */
    public void start() {
        executor.submit(resultTask);
    }
}
