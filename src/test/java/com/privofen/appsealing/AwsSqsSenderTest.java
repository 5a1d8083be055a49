/*
 * Runs a local JDK HTTP server that records each request's method, URI, Authorization header and
 * body. It then checks one signed send that succeeds and one that is rejected. The AtomicInteger
 * lets the test choose whether the handler answers 200 or 403.
 */
package com.privofen.appsealing;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class AwsSqsSenderTest {
	@Test
	public void postsASignedSendMessageAndThrowsOnAClientError() throws Exception {
		List<String> requests = new ArrayList<String>();
		AtomicInteger status = new AtomicInteger(200);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n"
					+ exchange.getRequestHeaders().getFirst("Authorization") + "\n"
					+ new String(exchange.getRequestBody().readAllBytes()));
			exchange.sendResponseHeaders(status.get(), -1);
			exchange.close();
		});
		server.start();
		try {
			// Port 0 picked a free port, and the path stands for an account number and a queue
			// name.
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/123456789012/reports";
			new AwsSqsSender().send(url, "Data=0A&Len=2", "AKIDEXAMPLE", "secret");

			assertEquals(1, requests.size());
			String[] request = requests.get(0).split("\n");
			assertEquals("POST /123456789012/reports", request[0]);
			assertTrue(request[1], request[1].matches("AWS4-HMAC-SHA256 Credential=AKIDEXAMPLE/\\d{8}/0/127/aws4_request, "
					+ "SignedHeaders=content-type;host;x-amz-date, Signature=[0-9a-f]{64}"));
			// The report's & and = arrive percent-encoded inside MessageBody.
			assertEquals("Action=SendMessage&MessageBody=Data%3D0A%26Len%3D2&Version=2012-11-05", request[2]);

			status.set(403);
			// A 403 must surface as an IOException.
			assertThrows(IOException.class, () -> new AwsSqsSender().send(url, "x", "AKIDEXAMPLE", "secret"));
		} finally {
			server.stop(0);
		}
	}
}
