/*
 * Lets a thread block until a characteristic read delivers bytes through the DataCallback. start
 * submits a task that spins on a one-thread pool until onResult stores non-null data, and start
 * must come before awaitData for that task to run. awaitData waits on the task with a timeout and
 * then shuts the pool down, which interrupts the spin. Because the pool is shut down after one
 * wait, each reader serves one read.
 */
package com.zenlevex.ble;

import com.zenlevex.ble.util.LogUtil;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CharacteristicReader implements SdkVersion.DataCallback
{
    private static final String TAG = CharacteristicReader.class.getSimpleName();
    private volatile boolean hasData = false;
    private volatile byte[] data;
    private ExecutorService executor = Executors.newFixedThreadPool(1);
    private DataWaiter waiter = new DataWaiter();
    private FutureTask<byte[]> task = new FutureTask<byte[]>(waiter);

    // Busy-waits until the first result has been stored
    private class DataWaiter implements Callable<byte[]>
    {
        public byte[] waitForData()
        {
            // This loop spins on a pool thread until the volatile fields show the result, or until
            // awaitData stops the pool.
            while (!isReady() && !Thread.currentThread().isInterrupted())
            {
            }
            return data;
        }

        @Override
        public byte[] call()
        {
            return waitForData();
        }
    }

    private void storeData(byte[] data)
    {
        this.data = data;
        hasData = true;
    }

    @Override
    public void onResult(int result, byte[] data)
    {
        // Keeps the first non-null result. A null result sets hasData but leaves isReady false, so
        // a later result can still be stored.
        if (this.data == null)
        {
            storeData(data);
        }
    }

    @Override
    public void onData(byte[] data)
    {
    }

    public boolean isReady()
    {
        return data != null && hasData;
    }

    public byte[] awaitData(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException
    {
        try
        {
            return task.get(timeout, unit);
        }
        finally
        {
            executor.shutdownNow();
        }
    }

    public void start()
    {
        LogUtil.log(TAG, "Start Read");
        executor.submit(task);
    }
}
