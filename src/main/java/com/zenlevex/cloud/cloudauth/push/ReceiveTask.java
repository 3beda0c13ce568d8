package com.zenlevex.cloud.cloudauth.push;

import android.os.Handler;
import android.util.Log;

import com.zenlevex.cloud.cloudauth.data.SafeJson;
import com.zenlevex.cloud.cloudauth.core.CloudMessageCodec;

import java.io.InputStream;
import java.net.Socket;

public class ReceiveTask implements Runnable {
	private static String TAG = "ReceiveTask";
	private Socket socket;
	private Handler handler;
	private boolean running;

	public ReceiveTask(Handler handler, Socket socket) {
		this.handler = handler;
		this.socket = socket;
		running = true;
	}

	public void close() {
		running = false;
		try {
			if (socket.isInputShutdown() == false) {
				socket.shutdownInput();
			}

			if (socket.isOutputShutdown() == false) {
				socket.shutdownOutput();
			}
			socket.close();
			socket = null;
		} catch (Exception e) {
		}
	}

	@Override
	public void run() {
		try {
			int readCount = 0;
			int bufferSize = 4096;
			InputStream reader = socket.getInputStream();
			byte[] buffer = new byte[bufferSize];
			StringBuilder stringBuilder = new StringBuilder();
			SafeJson jsonResult = null;
			while (running) {
				readCount = reader.read(buffer);
				String res = "";
				if (readCount != -1) {
					byte[] data = new byte[readCount];
					System.arraycopy(buffer, 0, data, 0, readCount);
					res = new String(data, "utf-8");
				} else {
					throw new java.io.EOFException("closed by the push server");
				}
				// 收到的心跳包 忽略
				res = res.replace("{}", "");
				if (res.length() < 1) {
					continue;
				}

				stringBuilder.append(res);
				if (res.endsWith("}")) {
					jsonResult = CloudMessageCodec.parseResponse(stringBuilder
							.toString());
					stringBuilder.delete(0, stringBuilder.length());
				} else {
					continue;
				}

				if (!jsonResult.has("pushtype")) {
					continue;
				}
				handler.obtainMessage(1, jsonResult)
						.sendToTarget();
			}

		} catch (Exception e) {
			if (running) {
				handler.obtainMessage(2,
						"Network has been disconnected \uff01" + e).sendToTarget();
				Log.e(TAG, "Network Exception , keep-alive-connection disconnect ...." + e.getMessage());
			}
		} finally {
			close();
		}
	}
}
