/*
 * Posts a body to a URL over HttpURLConnection and returns the whole reply as text, using UTF-8
 * both ways. The two-argument form passes an empty header map to the three-argument form. That
 * form sets the JSON Content-Type first, then the caller's headers, writes the body, checks the
 * status and reads the reply. It disconnects whether it returns or throws.
 */
package ebf.servicefactory.stub.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * 使用java.net.HttpURLConnection发送POST请求，请求和返回报文均为UTF-8
 */
public class HttpClientUtil {
	
	public static String sendPostRequestByJava(String uri, String body) throws Exception {
		return sendPostRequestByJava(uri, body, new HashMap<String, String>());
	}
	
	/**
	 * Sends each header entry as a request header; a status outside 2xx throws.
	 */
	public static String sendPostRequestByJava(String uri, String body, HashMap<String, String> header) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// Caller headers are applied after this line, so a caller-supplied Content-Type
			// replaces this one.
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			for (Map.Entry<String, String> entry : header.entrySet()) {
				conn.setRequestProperty(entry.getKey(), entry.getValue());
			}
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes(StandardCharsets.UTF_8));
			out.close();
			
			// getResponseCode completes the exchange; for a 4xx or 5xx status getInputStream would
			// throw on its own, so the range is checked first to report the status and URI.
			int status = conn.getResponseCode();
			if (status < 200 || status >= 300) {
				throw new Exception("服务器返回状态码" + status + "，请求地址为" + uri);
			}
			// The reply is read until the stream ends, so its whole length is held in memory
			// before decoding.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				reply.write(buffer, 0, n);
			}
			in.close();
			return new String(reply.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			conn.disconnect();
		}
	}
}
