/*
 * Checks off the main thread whether a TCP connection to a host and port can be opened, then hands
 * the boolean to an optional callback on the UI thread. execute takes the host first and the port
 * as a decimal string second.
 */
package com.jalrator.barolo.util;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class WifiConnectionCheck extends AsyncTask<String, Integer, Boolean> {

	public interface ConnectionSyncCheckFinish {
		void onResult(boolean result);
	}
	private static Boolean isReachable(String... hostAndPort) {

		if (hostAndPort.length < 2)
			return false; // Bad argument count

		if (hostAndPort[0] == null)
			return false; // ip address is null

		if (hostAndPort[1] == null)
			return false; // port is null

		int port;
		try {
			port = Integer.parseInt(hostAndPort[1], 10);
		} catch(Exception e) {
			return false;
		}

		Boolean reachable = false;
		Socket socket = null;

		try {
			SocketAddress socketAddress = new InetSocketAddress(hostAndPort[0], port);
			socket = new Socket();
			// Waits at most 2500 ms; a refused, unresolved or timed-out connection throws
			// IOException, leaving reachable false.
			socket.connect(socketAddress, 2500);
			reachable = true;
		} catch (IOException e) {
		} finally {
			// Closes the probe socket whether or not the connect succeeded.
			if (socket != null)
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return reachable;
	}

	ConnectionSyncCheckFinish callback;

	@Override
	protected void onPostExecute(Boolean result) {
		if (callback != null) {
			callback.onResult(result);
		}
	}

	public WifiConnectionCheck(ConnectionSyncCheckFinish callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		return isReachable(params);
	}
}
