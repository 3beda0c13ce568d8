package com.zenlevex.cloud.cloudauth.push;

import android.os.Handler;
import android.util.Log;

import com.zenlevex.cloud.cloudauth.CloudAuthApplication;
import com.zenlevex.cloud.cloudauth.data.AppConfig;
import com.zenlevex.cloud.cloudauth.data.SafeJson;
import com.zenlevex.cloud.cloudauth.core.CloudMessageCodec;
import com.zenlevex.cloud.cloudauth.service.PushService;

import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class ConnectTask implements Runnable {
	private static final String TAG = ConnectTask.class.getSimpleName();
	private Socket socket;
	private PushConnection connection;
	private Handler handler;
	private boolean connected = false;

	public ConnectTask(PushConnection connection, Handler handler) {
		this.connection = connection;
		this.handler = handler;
	}

	@Override
	public void run() {
		this.connection.connecting = true;
		connected = false;
		String pushServer = PushService.pushServer;
		try {
			String[] hostinfo = pushServer.split(":");
			String host = hostinfo[0];
			int port = Integer.parseInt(hostinfo[1]);
			if (socket == null || socket.isClosed() || !socket.isConnected()) {
				socket = new Socket();
				socket.setKeepAlive(true);
				socket.connect(new InetSocketAddress(host, port),
						AppConfig.connectTimeoutMs);
			}

			OutputStream outputStream = socket.getOutputStream();

			SafeJson req = new SafeJson();
			req.putValue("reqtype", "1").putValue(
					"udid", CloudAuthApplication.udid);
			String data = CloudMessageCodec.buildRequest(req);
			outputStream.write(data.getBytes());
			outputStream.flush();
			connected = true;
			this.connection.onSocketConnected(socket);

		} catch (ConnectException connectError) {
			Log.e(TAG, "connectionException error " + connectError.getMessage());
		} catch (SocketException se) {
			Log.e(TAG, "SocketException error " + se.getMessage());
		} catch (UnknownHostException e) {
			Log.e(TAG, "UnknownHostException " + e.getMessage());
		} catch (Exception e) {
			Log.e(TAG, "connection exception !" + e.getMessage());
		} finally {
			this.connection.connecting = false;
			this.handler.obtainMessage(0, connected).sendToTarget();
		}
	}
}
