/*
 * Runs a TCP round-trip test against a host. Each test call starts a worker thread that connects
 * or reuses the socket, starts a reader thread if none is alive, and then writes the message. The
 * reader thread blocks on the input stream and passes each received chunk to the listener, with
 * the time since the last send. One shared instance holds the socket, streams, reader thread and
 * timestamps, so close() shuts the socket down, stops the reader and then releases the streams.
 */
package com.lannotix.droneapp.Function;

import android.os.Handler;

import com.lannotix.droneapp.Common.Log.AppLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * 使用Socket 通信和传递信息
 *
 */

public class SocketCommunicationTest {
	private static final String TAG = SocketCommunicationTest.class.getSimpleName();
	private Socket socket;
	private DataInputStream reader;
	private ReadThread readThread;
	private DataOutputStream writer;
	/**
	 * Loop flag of the reader thread; it is volatile because stopThread clears it from another
	 * thread.
	 */
	private volatile boolean isRun = true;
	private CommunicationStatusListener listener;
	private Handler handler = new Handler();
	private String ip = "192.168.1.1";
	private int port = 8888;
	private static SocketCommunicationTest socketCommunicationTest;
	/**
	 * sendTime is set just before each write and receiveTime on each read, so the reported delay
	 * is measured from the latest send.
	 */
	private long sendTime, receiveTime;

	private SocketCommunicationTest() {

	}

	/**
	 * Lazily creates the shared instance on the first call.
	 */
	public static SocketCommunicationTest getInstance() {
		if (socketCommunicationTest == null) {
			socketCommunicationTest = new SocketCommunicationTest();
		}
		return socketCommunicationTest;
	}

	/**
	 * Connecting and writing block, so they run on a new thread; a failed connect skips the send,
	 * and the connect step has already told the listener.
	 */
	public void testSocketCommunication(final String ip, final int port, final String msg) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (connectServerWithTCPSocket(ip, port) == false) {
					return;
				}
				if (readThread == null || readThread.isAlive() == false) {
					readThread = new ReadThread();
					readThread.start();
				}

				sendContent(msg);
			}
		}).start();
	}

	/**
	 * Uses the ip and port stored by the last connect, which start as the fields' initial values.
	 */
	public void testSocketCommunication(final String msg) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (connectServerWithTCPSocket(ip, port) == false) {
					return;
				}
				if (readThread == null || readThread.isAlive() == false) {
					readThread = new ReadThread();
					readThread.start();
				}

				sendContent(msg);

			}
		}).start();
	}

	/**
	 * Synchronized, so two test threads cannot connect at once; it returns true only when a socket
	 * is ready, and a repeat call to the same ip and port with a connected socket does nothing.
	 */
	private synchronized boolean connectServerWithTCPSocket(final String ip, final int port) {
		if (this.ip.equals(ip) && this.port == port) {
			if (socket != null && socket.isConnected()) {
				AppLog.i(TAG, "need not reconnect!");
				return true;
			}
		}
		this.ip = ip;
		this.port = port;
		// A socket to another target is closed, with its streams and reader, before the new one
		if (socket != null) {
			close();
		}
		try {
			socket = new Socket(ip, port);
			AppLog.i(TAG, "socket 成功建立！");
			reader = new DataInputStream(socket.getInputStream());
			writer = new DataOutputStream(socket.getOutputStream());
			return true;
		} catch (UnknownHostException e) {
			AppLog.i(TAG, "UnknownHostException");
			if (listener != null) {
				listener.onSocketConnectFailed();
			}
			e.printStackTrace();

			return false;
		} catch (IOException e) {
			AppLog.i(TAG, "IOException");
			if (listener != null) {
				listener.onSocketConnectFailed();
			}
			e.printStackTrace();
			return false;
		}
	}

	private class ReadThread extends Thread {

		@Override
		public void run() {
			readResponse();
		}

		/**
		 * Clears the shared flag and waits for the loop to end; the flag is checked only between
		 * reads, which is why close() shuts input down first to release a blocked read.
		 */
		public void stopThread() {
			isRun = false;
			try {
				this.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void readResponse()// 使用线程来监听接收消息
	{
		isRun = true;
		while (isRun) {
			try {
				if (socket != null) {
					AppLog.i(TAG, "检测数据");
					// Each read takes at most 1024 bytes, so a longer reply reaches the listener
					// in several pieces.
					byte[] bytes = new byte[1024];
					int bytesRead = reader.read(bytes);
					// -1: the server closed the connection or close() shut the input down
					if (bytesRead < 0) {
						break;
					}
					String message = new String(bytes, 0, bytesRead, "utf8");
					AppLog.d(TAG, "receive data =" + message);
					receiveTime = System.currentTimeMillis();
					if (listener != null) {
						// For example, a send at 1000 ms and a read at 1045 ms report 45.
						listener.onReceiveContent(message, receiveTime - sendTime);
					}
				}
			} catch (Exception e) {
				AppLog.i(TAG, "数据接收错误" + e.getMessage());
				e.printStackTrace();
				if (listener != null) {
					listener.onReceiveException();
				}
			}
		}
		AppLog.i(TAG, "read thread is stopped!!");
	}

	private void sendContent(String object) {
		sendTime = System.currentTimeMillis();
		try {
			if (socket != null) {
				AppLog.i(TAG, "发送" + object + "至" + socket.getInetAddress().getHostAddress() + ":"
						+ socket.getPort());

				// Writes to the socket's own output stream rather than through the writer field.
				socket.getOutputStream().write(object.getBytes("UTF-8"));

				AppLog.i(TAG, "发送成功");
			} else {
				AppLog.i(TAG, "client 不存在");
			}
		} catch (Exception e) {
			AppLog.i(TAG, "send error");
			e.printStackTrace();
			if (listener != null) {
				listener.onSendException();
			}
		} finally {
			AppLog.i(TAG, "发送完毕");
		}
	}

	public void close() {
		AppLog.i(TAG, "start close");
		if (socket != null) {
			try {
				// Shutting down input makes a blocked read return -1, which ends the reader loop
				// before the join.
				socket.shutdownOutput();
				socket.shutdownInput();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Joins the reader before closing the streams, so the loop is not left reading from a
		// closed stream.
		if (readThread != null) {
			readThread.stopThread();
		}
		try {
			if (socket != null) {
				AppLog.i(TAG, "close reader");
				reader.close();
				reader = null;
				AppLog.i(TAG, "close writer");
				writer.close();
				writer = null;
				AppLog.i(TAG, "close client");
				socket.close();
				// Clearing the socket makes the next connect build a fresh one.
				socket = null;
			}
		} catch (Exception e) {
			AppLog.i(TAG, "close err");
			e.printStackTrace();
		}
		AppLog.i(TAG, "end close");
	}

	public void setCommunicationStatusListener(CommunicationStatusListener listener) {
		this.listener = listener;
	}

	public interface CommunicationStatusListener {
		void onReceiveContent(String content,long time);

		void onSendException();

		void onReceiveException();

		void onSocketConnectFailed();
	}
}
