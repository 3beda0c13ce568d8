package com.zenlevex.cloud.cloudauth.push;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.zenlevex.cloud.cloudauth.data.AppConfig;
import com.zenlevex.cloud.cloudauth.data.SafeJson;
import com.zenlevex.cloud.cloudauth.core.CloudMessageCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

public abstract class NetAsyncTask extends AsyncTask {
	private static final String TAG = NetAsyncTask.class.getSimpleName();
	private String host;
	private Socket socket = null;
	private int port;

	public NetAsyncTask(String destServer) {
		if (TextUtils.isEmpty(destServer)) {
			Log.e(TAG, "server is null, asynctask cannot execute!");
			return;
		}
		try {
			int colon = destServer.indexOf(":");
			if (colon < 1) {
				Log.e(TAG, "server is null, asynctask cannot execute!");
				return;
			}
			host = destServer.substring(0, colon);
			port = Integer.parseInt(destServer.substring(colon + 1));
		} catch (Exception e) {
			Log.e(TAG, "server is correct, asynctask cannot execute!");
			return;
		}

	}

	public abstract void onResult(SafeJson jsonResult);
	
	public SafeJson nextRequest(SafeJson nextReq){
		return null;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return exchange((SafeJson) params[0]);
	}

	@Override
	protected void onPostExecute(Object result) {
		deliverResult((SafeJson) result);
	}

	protected void deliverResult(SafeJson result) {
		onResult(result);
	}

	protected SafeJson exchange(SafeJson... safeJsons) {
		SafeJson req = safeJsons[0];
		SafeJson result = null;
		try {
			if (socket == null) {
				socket = new Socket();
				socket.setSoTimeout(AppConfig.readTimeoutMs);
				socket.connect(new InetSocketAddress(host, port),
						AppConfig.connectTimeoutMs);
			}
			while (true) {
				boolean pushReq = req.getBooleanOrDefault("ToPushServer", false);
				boolean singleReq = req.getBooleanOrDefault("singleRequest", true);
				boolean needResponse = req.getBooleanOrDefault("waitResponse", true);
				req.remove("ToPushServer");
				req.remove("singleRequest");
				req.remove("waitResponse");
				String data;
				if(pushReq) {
					data = CloudMessageCodec.buildRequest(req);
				}else{
					data = CloudMessageCodec.encodeRequest(req);
				}
				OutputStream writer = socket.getOutputStream();
				writer.write(data.getBytes());
				writer.flush();
				if(needResponse) {
					InputStream reader = socket.getInputStream();
					int readCount = 0;
					int bufferSize = 1024;
					// 读取服务器返回
					byte[] buffer = new byte[bufferSize];
					StringBuilder stringBuilder = new StringBuilder();
					while (readCount != -1) {
						readCount = reader.read(buffer);
						byte[] chunk = new byte[readCount];
						System.arraycopy(buffer, 0, chunk, 0, readCount);
						String res = new String(chunk, "utf-8");
						res = res.replace("{}", "");
						stringBuilder.append(res);
						if (res.endsWith("}") && stringBuilder.length() > 0 )
							break;
					}
					result = CloudMessageCodec.parseResponse(stringBuilder.toString());
					int res = result.getIntOrDefault("result", -1);
					if (res != 0) {
						break;
					} else {
						if (!singleReq) {
							req = nextRequest(result);
							continue;
						}
						break;
					}
				}
				if(result == null){
					result = new SafeJson();
					result.putValue("result", 0);
				}
				break;
			}
		} catch (SocketException socketE) {
			result = new SafeJson();
			result.putValue("result", 1002);
			socketE.printStackTrace();
		} catch (IOException ioE) {
			result = new SafeJson();
			ioE.printStackTrace();
			result.putValue("result", 1003);
			ioE.printStackTrace();
		} catch (Exception e) {
			result = new SafeJson();
			result.putValue("result", 1000);
			e.printStackTrace();
		} finally {
			if (result == null) {
				result = new SafeJson().putValue("result", 0);
			}
			try {
				if (socket.isConnected()) {
					if (!socket.isOutputShutdown()) {
						socket.shutdownOutput();
					}
					if (!socket.isInputShutdown()) {
						socket.shutdownInput();
					}
					socket.close();
				}
				socket = null;
			} catch (Exception e2) {
				Log.e(TAG, "NetAsyncTask unhandled exceptin :" + e2);
			}

		}
		return result;
	}

}
