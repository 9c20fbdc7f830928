/*
 * Makes one blocking HTTP request per call through HttpURLConnection: a GET when no entity is
 * given, otherwise a POST that writes the entity as the body. It returns the response text on
 * success and a fixed error string on failure, so callers tell the two apart only by comparing the
 * String. The constructor's mode decides once whether timeouts are set.
 */
package com.wj.manager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.http.HttpEntity;

/**
 * HTTP通信:返回服务器应答,出错时返回ThreadManager区分的错误字串
 */
public class HttpManager {

	private static final int CONNECT_TIMEOUT = 10000;// 连接超时(毫秒)
	private static final int SO_TIMEOUT = 20000;// 读取超时(毫秒)
	private char mode;// 't':限时连接,否则不限时

	public HttpManager(char mode) {
		this.mode = mode;
	}

	public String connectHttpGet(String url) {
		return connect(url, null);
	}

	public String connectHttpPost(String url, HttpEntity entity) {
		return connect(url, entity);
	}

	private String connect(String url, HttpEntity entity) {
		if (!CommonManager.isNotEmpty(url))
			return "empty connect";
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Any other mode keeps the connection's default timeouts.
			if (mode == 't') {
				conn.setConnectTimeout(CONNECT_TIMEOUT);
				conn.setReadTimeout(SO_TIMEOUT);
			}
			// Method and Content-Type must be set before connect(), because HttpURLConnection
			// rejects them once connected.
			if (entity != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				if (entity.getContentType() != null)
					conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
			}
			// Only a timeout here gives "connection time out"; one while writing or reading
			// reaches the outer catch as "so time out".
			try {
				conn.connect();
			} catch (SocketTimeoutException e) {
				return "connection time out";
			}
			if (entity != null) {
				OutputStream os = conn.getOutputStream();
				entity.writeTo(os);
				os.close();
			}
			// Any code but 200, even 204, gives "service error" without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return "service error";
			return CommonManager.readText(conn.getInputStream());
		} catch (SocketTimeoutException e) {
			return "so time out";
		} catch (IOException e) {
			e.printStackTrace();
			return "network error";
		} finally {
			// Runs on every return after the connection was opened, including the error strings.
			if (conn != null)
				conn.disconnect();
		}
	}
}
