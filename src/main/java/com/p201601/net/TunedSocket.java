package com.p201601.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A socket that connects and reads with timeouts, so a silent server cannot hang a request.
 */
public class TunedSocket extends Socket {
	public TunedSocket(String host, int port) throws IOException {
		super();
		setSoTimeout(15 * 1000);
		connect(new InetSocketAddress(host, port), 10 * 1000);
	}
}
