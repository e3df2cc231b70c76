package adserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the ad server, which can't be had: serves the files under stubs/www on port 80 of
 * this machine, where stubs/hosts points www.ads-host.example.
 */
public class AdServer
{
	public static HttpServer start() throws IOException
	{
		HttpServer server=HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange ->
		{
			File file=new File("stubs/www"+exchange.getRequestURI().getPath());
			if(file.isFile())
			{
				exchange.sendResponseHeaders(200, file.length());
				Files.copy(file.toPath(), exchange.getResponseBody());
			}
			else
			{
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}
}
