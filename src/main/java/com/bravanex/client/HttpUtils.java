/*
 * Sends an HTTP GET with an optional URL-encoded query string and returns the whole response body
 * decoded as UTF-8, buffered in memory through FileUtils.copy.
 */
package com.bravanex.client;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public final class HttpUtils {
	private HttpUtils() {
	}

	/**
	 * GET请求，params不为null时作为查询串附加，返回UTF-8文本
	 */
	public static String sendGet(String url, Map<String, String> params) throws Exception {
		StringBuilder query = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				// The first pair opens with "?" and each later one with "&", in the map's
				// iteration order; for example {a=1, b=x y} gives "?a=1&b=x+y", since URLEncoder
				// turns a space into "+".
				query.append(query.length() == 0 ? "?" : "&")
						.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url + query).openConnection();
		try (InputStream input = connection.getInputStream()) {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			FileUtils.copy(input, output);
			return new String(output.toByteArray(), "UTF-8");
		} finally {
			// Runs whether the read succeeds or throws, so the connection is released on both
			// paths.
			connection.disconnect();
		}
	}
}
