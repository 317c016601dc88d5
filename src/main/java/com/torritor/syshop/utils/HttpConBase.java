/*
 * Sends a JSON body by POST over HttpURLConnection and returns the response body, decoded with the
 * same charset that encoded the request and named in Content-Type.
 */
package com.torritor.syshop.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpConBase {

	// POST json数据, 返回按charset解码的结果; 连接失败或HTTP错误时抛出异常
	public static String getJsonByPost(String url, String json, String charset)
			throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url)
				.openConnection();
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/json; charset=" + charset);
			OutputStream out = conn.getOutputStream();
			out.write(json.getBytes(charset));
			// Closing the stream finishes the request body before the response code is read.
			out.close();
			// Any status other than 200, including other 2xx codes, becomes an IOException
			// carrying the code, such as "HTTP 404".
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			return new String(conn.getInputStream().readAllBytes(), charset);
		} finally {
			// Runs on success and on every exception, releasing the connection.
			conn.disconnect();
		}
	}
}
