/*
 * Keeps one lazily opened LocalSocket to a named service in Android's reserved socket namespace
 * and sends each command as UTF-8 text. The instance is a synchronized singleton, so commands from
 * several threads run one at a time and each reply pairs with its own command. Any I/O failure
 * drops the connection, so the next execute reconnects from scratch.
 */
package com.letv.superbackup.utils;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * 把 shell 命令交给手机上有权限的命令服务（本地 socket）执行。
 * 每条命令一行，服务执行完后回一行结果；连接在 disconnect() 前一直复用。
 * 服务不存在时 execute 抛出 IOException，disconnect 什么也不做。
 */
public class CmdTransporter {
	private static final String TAG = "CmdTransporter";
	private static final String SOCKET_NAME = "superbackup_cmd";

	private static CmdTransporter mInstance;

	private LocalSocket mSocket;
	private BufferedReader mReader;

	private CmdTransporter() {
	}

	public static synchronized CmdTransporter getInstance() {
		if (mInstance == null) {
			mInstance = new CmdTransporter();
		}
		return mInstance;
	}

	/**
	 * 发送命令并等待服务回报执行完毕
	 */
	public synchronized void execute(String cmd) throws IOException {
		// Connects lazily on first use or after a failure.
		if (mSocket == null) {
			connect();
		}
		try {
			OutputStream out = mSocket.getOutputStream();
			out.write((cmd + "\n").getBytes("UTF-8"));
			out.flush();
			// No read timeout is set here, so this waits as long as the service takes to answer.
			String result = mReader.readLine();
			if (result == null) {
				throw new IOException("Command Server Closed");
			}
			Log.d(TAG, "execute " + cmd + " -> " + result);
		} catch (IOException e) {
			// Dropping the socket stops a later command from reading a reply that belongs to this
			// one.
			disconnect();
			throw e;
		}
	}

	private void connect() throws IOException {
		LocalSocket socket = new LocalSocket();
		try {
			socket.connect(new LocalSocketAddress(SOCKET_NAME,
					LocalSocketAddress.Namespace.RESERVED));
			// mSocket is assigned only after the reader exists, so a failed connect leaves the
			// instance unconnected.
			mReader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		} catch (IOException e) {
			socket.close();
			throw e;
		} catch (RuntimeException | LinkageError e) {
			// 没有本地 socket 实现的环境
			socket.close();
			throw new IOException("Command Server Unavailable", e);
		}
		mSocket = socket;
	}

	public synchronized void disconnect() {
		if (mSocket == null) {
			return;
		}
		try {
			mSocket.close();
		} catch (IOException e) {
			LogUtils.printException(e);
		}
		// Clearing both fields makes the next execute reconnect.
		mSocket = null;
		mReader = null;
	}
}
