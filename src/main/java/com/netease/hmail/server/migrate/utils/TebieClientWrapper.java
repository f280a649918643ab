/*
 * Wraps a socket-based IClient to read and change user attributes, connecting on demand. Both
 * calls hold the shared lock, connect, make one request and retry on IOException. Unless keep is
 * set the connection is closed after every call; with keep, the socket and client fields stay open
 * for the next call to reuse.
 */
package com.netease.hmail.server.migrate.utils;

import java.io.IOException;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tebie.applib.api.APIContext;
import tebie.applib.api.IClient;

public class TebieClientWrapper {

	private boolean keep = false;
	private static int maxRetryCount = 3;
	/**
	 * Read timeout in milliseconds set on each new socket.
	 */
	private static int soTimeOut = 20000;
	private Socket socket = null;
	private IClient client = null;
	private Object lock = new Object();

	private static Logger log = LoggerFactory.getLogger(TebieClientWrapper.class);

	public void setKeep(boolean keep) {
		this.keep = keep;
	}

	public APIContext getUserAttr(String userAtDomain, String attributeNames, String host, int port)
			throws IOException {
		String info = "fetch(" + userAtDomain + "," + attributeNames + ")";
		APIContext context = null;

		synchronized (lock) {
			int ec = 0;
			// At most maxRetryCount attempts: ec goes 0, 1, 2, and the third IOException, making
			// it 3, is rethrown. Each failure first closes the connection so the next attempt
			// opens a fresh one; other exceptions are not retried.
			while (ec < maxRetryCount) {
				try {
					connect(host, port);
					context = client.getAttrsEx(userAtDomain, attributeNames);
					message(info + "|" + toString(context));
				} catch (IOException e) {
					message(info + "|" + toString(context) + "|" + e.getMessage());

					close();

					if (++ec >= maxRetryCount) {
						message(info + "|" + e.getMessage());

						throw e;
					}
					continue;
				} finally {
					if (!keep)
						close();
				}
				return context;
			}
		}

		return context;
	}

	public APIContext alterUserAttr(String userAtDomain, String attributes, String host, int port)
			throws IOException {

		String info = "alter(" + userAtDomain + "," + attributes + ")";
		APIContext context = null;
		synchronized (lock) {
			int ec = 0;
			while (ec < maxRetryCount) {
				try {
					connect(host, port);
					context = client.changeAttrs(userAtDomain, attributes);
					message(info + "|" + toString(context));
				} catch (IOException e) {
					message(info + "|" + toString(context) + "|" + e.getMessage());

					close();

					if (++ec >= maxRetryCount) {
						message(info + "|" + e.getMessage());

						throw e;
					}
					continue;
				} finally {
					if (!keep)
						close();
				}
				return context;
			}
		}

		return context;
	}

	private void connect(String host, int port) throws IOException {

		// An open connection is reused, so the host and port passed on later calls are ignored
		// while keep holds it open.
		if (socket != null && client != null) {
			return;
		}

		String info = "connect(" + host + "," + port + ")";

		try {
			socket = new Socket(host, port);

			socket.setSoTimeout(soTimeOut);

			client = APIContext.getClient(socket);
		} catch (IOException e) {
			throw e;
		}

		message(info + "|success");
	}

	public void close() throws IOException {
		String info = "close()";

		try {
			if (client != null) {
				client.close();
			}

			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			throw e;
		} finally {

			// The fields are cleared even when closing throws, so the next connect starts over.
			client = null;
			socket = null;
		}

		message(info + "|success");

	}

	private String toString(APIContext context) {
		if (context == null) {
			return "<context NULL/>";
		} else {
			return "<context retCode='" + context.getRetCode() + "' result='" + context.getResult() + "' errorInfo='"
					+ context.getErrorInfo() + "'/>";
		}
	}

	private void message(String str) {
		// Masks each password value up to the next ampersand before debug logging.
		str = str.replaceAll("password=[^&]+", "password=********");
		log.debug(str);
	}

	public Object getLock() {
		return lock;
	}
}
