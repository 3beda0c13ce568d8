package com.zenlevex.cloud.cloudauth.push;

import android.os.Handler;
import android.util.Log;

import com.zenlevex.cloud.cloudauth.data.SafeJson;
import com.zenlevex.cloud.cloudauth.core.CloudMessageCodec;

import java.net.Socket;

public class PushConnection {
	public String TAG = PushConnection.class.getSimpleName();

	private Socket socket;
	public boolean connecting = false;
	private Handler handler;
	private TaskExecutor executor;
	private ConnectTask connectTask;
	private ReceiveTask receiveTask;
	private KeepAliveSender keepAliveSender;
	private String serverAddress;

	public PushConnection(Handler handler, String serverAddress) {
		this.handler = handler;
		this.serverAddress = serverAddress;
		executor = TaskExecutor.getInstance();
	}

	public void start() {
		if (connectTask == null) {
			connectTask = new ConnectTask(this, handler);
		}
		this.executor.execute(this, connectTask);
	}

	/**
	 * Sends data asynchronously over the keep-alive connection.
	 * 
	 * @param req
	 */
	public void send(SafeJson req) {
		try {
			String data = CloudMessageCodec.buildRequest(req);
			keepAliveSender.setData(data);
			this.executor.execute(keepAliveSender);
		} catch (Exception e) {
			Log.e(TAG, "send data error !");
			handler.sendEmptyMessage(2);
		}

	}

	public void sendAck(String msgId, String reqid, String userid) {
		SafeJson req = new SafeJson();
		req.putValue("reqtype", "3")
				.putValue("msgid", msgId).putValue("reqid", reqid)
				.putValue("userid", userid);
		send(req);
	}

	public void onSocketConnected(Socket socket) {
		this.socket = socket;
		startTasks();
	}

	public void startTasks() {
		if (this.socket != null) {
			receiveTask = new ReceiveTask(handler, this.socket);
			keepAliveSender = new KeepAliveSender(handler, this.socket);
			this.executor.execute(receiveTask);
		}
	}

	public boolean isConnected() {
		return (this.socket != null && this.socket.isConnected());
	}

	public void sendKeepAlive() {
		if (!connecting && keepAliveSender != null) {
			this.executor.execute(keepAliveSender);
		}
	}

	public void disconnect() {
		if (receiveTask != null) {
			receiveTask.close();
		}
		this.socket = null;
		connectTask = null;
	}
}
