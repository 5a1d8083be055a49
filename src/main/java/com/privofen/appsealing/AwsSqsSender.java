/*
 * Builds an SQS SendMessage form body from the report text and signs it with a key derived from
 * the secret key, the current UTC date, and the region and service taken from the queue URL's
 * host. It then posts the body over HttpURLConnection. The signature covers only content-type,
 * host and x-amz-date, so those header values must be sent exactly as they were signed. Any answer
 * outside 2xx becomes an IOException.
 */
package com.privofen.appsealing;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

// Posts a report to an SQS queue as a SendMessage request signed with AWS Signature Version 4.
public class AwsSqsSender {
	private static final String ALGORITHM = "AWS4-HMAC-SHA256";
	private static final String CONTENT_TYPE = "application/x-www-form-urlencoded";
	private static final String SIGNED_HEADERS = "content-type;host;x-amz-date";

	public void send(String url, String postData, String accessKey, String secretKey)
			throws IOException, InvalidKeyException, NoSuchAlgorithmException {
		URL queue = new URL(url);
		// The host reads "<service>.<region>.…", e.g. sqs.<region>.amazonaws.com.
		String[] hostParts = queue.getHost().split("\\.");
		String service = hostParts[0];
		String region = hostParts.length > 1 ? hostParts[1] : "";
		// The port is part of the signed host only when the URL names one explicitly.
		String host = queue.getPort() == -1 ? queue.getHost() : queue.getHost() + ":" + queue.getPort();
		// An empty path is signed as "/", the canonical form for the root.
		String path = queue.getPath().isEmpty() ? "/" : queue.getPath();

		// Encoding keeps the report's own & and = from splitting the form, e.g. "Data=0A&Len=2"
		// becomes "Data%3D0A%26Len%3D2".
		String body = "Action=SendMessage&MessageBody=" + URLEncoder.encode(postData, "UTF-8") + "&Version=2012-11-05";
		byte[] bodyBytes = body.getBytes(StandardCharsets.UTF_8);

		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String amzDate = format.format(new Date());
		// The first eight characters, yyyyMMdd, are the date used in the scope and in the first
		// key step.
		String dateStamp = amzDate.substring(0, 8);

		// The canonical request is the method, the path, an empty query line, the three signed
		// headers in lower case and sorted order, a blank line, the signed header list, and the
		// hex SHA-256 of the body. Any difference from what is actually sent makes the signature
		// fail.
		String canonicalRequest = "POST\n" + path + "\n\n"
				+ "content-type:" + CONTENT_TYPE + "\nhost:" + host + "\nx-amz-date:" + amzDate + "\n\n"
				+ SIGNED_HEADERS + "\n" + hex(sha256(bodyBytes));
		String scope = dateStamp + "/" + region + "/" + service + "/aws4_request";
		String stringToSign = ALGORITHM + "\n" + amzDate + "\n" + scope + "\n"
				+ hex(sha256(canonicalRequest.getBytes(StandardCharsets.UTF_8)));

		// Each HMAC output keys the next step: first the date, then the region, then the service,
		// then the fixed terminator. The result is the signing key.
		byte[] key = hmac(("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8), dateStamp);
		key = hmac(key, region);
		key = hmac(key, service);
		key = hmac(key, "aws4_request");
		String signature = hex(hmac(key, stringToSign));

		HttpURLConnection connection = (HttpURLConnection) queue.openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", CONTENT_TYPE);
			connection.setRequestProperty("X-Amz-Date", amzDate);
			connection.setRequestProperty("Authorization", ALGORITHM + " Credential=" + accessKey + "/" + scope
					+ ", SignedHeaders=" + SIGNED_HEADERS + ", Signature=" + signature);
			// Writing the body sends the request, and getResponseCode then waits for the answer.
			OutputStream out = connection.getOutputStream();
			out.write(bodyBytes);
			out.close();

			int code = connection.getResponseCode();
			if (code < 200 || code >= 300)
				throw new IOException("SQS answered " + code);
		} finally {
			// Runs even when writing or the status check throws.
			connection.disconnect();
		}
	}

	private static byte[] sha256(byte[] data) throws NoSuchAlgorithmException {
		return MessageDigest.getInstance("SHA-256").digest(data);
	}

	private static byte[] hmac(byte[] key, String data) throws NoSuchAlgorithmException, InvalidKeyException {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
	}

	private static String hex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		// %02x formats a byte as unsigned, giving two lowercase hex digits, e.g. -1 becomes ff.
		for (byte b : data)
			sb.append(String.format("%02x", b));
		return sb.toString();
	}
}
