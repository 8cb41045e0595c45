/*
 * Checks that isSiteConnect is true only for a 200 answer, and false for a 500 or a port with
 * nothing listening.
 */
package com.melrelia.wp_faces01.utils;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;

public class NetUtilsTest {

	private static String site(int code) throws Exception {
		// Port 0 lets the system pick a free port, which is read back for the URL.
		HttpServer server=HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(code, -1);
			ex.close();
		});
		server.start();
		return "http://localhost:"+server.getAddress().getPort()+"/stat";
	}

	@Test
	public void onlyOkAnswerCounts() throws Exception {
		NetUtils net=new NetUtils(null);
		assertTrue(net.isSiteConnect(site(200)));
		assertFalse(net.isSiteConnect(site(500)));

		// A socket opened and closed at once leaves a port that most likely has no listener, so
		// the connection is refused.
		ServerSocket closed=new ServerSocket(0);
		closed.close();
		assertFalse(net.isSiteConnect("http://localhost:"+closed.getLocalPort()+"/stat"));
	}
}
