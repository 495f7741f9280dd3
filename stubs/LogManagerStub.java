/*
 * Stand-in for the log manager server, which is not to be had: it binds 127.0.0.1 on the port
 * given as the first argument, prints each PUT body it receives on a line of its own and answers
 * 200. Any other method gets 405. Run it with: java stubs/LogManagerStub.java 8089
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LogManagerStub {

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			if( "PUT".equals(exchange.getRequestMethod()) ){
				System.out.println(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				exchange.sendResponseHeaders(200, -1);
			}else{
				exchange.sendResponseHeaders(405, -1);
			}
			exchange.close();
		});
		server.start();
		System.out.println("log manager stand-in listening on 127.0.0.1:" + args[0]);
	}

}
