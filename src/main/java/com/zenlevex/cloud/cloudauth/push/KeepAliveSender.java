package com.zenlevex.cloud.cloudauth.push;

import android.os.Handler;

import java.io.OutputStream;
import java.net.Socket;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class KeepAliveSender implements Runnable {
	private Socket socket;
	public static String TAG = KeepAliveSender.class.getSimpleName();
	public Handler handler;
	private final Queue<String> data = new ConcurrentLinkedQueue<String>();

	public KeepAliveSender(Handler handler, Socket socket) {
		this.handler = handler;
		this.socket = socket;
	}

	public void setData(String data) {
		this.data.add(data);
	}

	@Override
	public void run() {

		try {
			synchronized (socket) {
				String data = this.data.poll();
				if (data == null) {
					data = "{}";
				}

				OutputStream out = socket.getOutputStream();
				out.write(data.getBytes());
				out.flush();
			}
		} catch (Exception e) {
			handler.obtainMessage(2,
					"Exception throwed when send data to keep-alive-connection:"
							+ e).sendToTarget();
			socket = null;
		}
	}
}
