/*
 * Serves files from the app's private storage over a minimal HTTP/1.0 GET exchange on its own
 * thread. run() binds a server socket to the local-host address, then accepts one connection at a
 * time and hands its reader and writer to http_handler. http_handler takes the path from the
 * request line, opens that file through the Context, and writes a header from
 * construct_http_header followed by the file's bytes. interrupt() sets the thread's interrupt flag
 * and also closes the socket, so a blocked accept() throws and the loop can see the flag.
 */
package com.appspot.dranoto.kmlserver;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class WebServer extends Thread {
	/**
	 * Exceptions guarded by this flag are dropped silently unless it is set to true.
	 */
	private boolean DEBUG=false;
	/**
	 * Length of the queue for pending connections handed to ServerSocket.
	 */
	private int backlog=50;
	private InetAddress address=null;
	private int port;
	private Context context;
	private ServerSocket serversocket;
	
	public WebServer(int listen_port, Context local_context) {
		this.port=listen_port;
		this.context=local_context;
	}

	public void run()
	{
		Socket connectionsocket;
		DataOutputStream output;
		BufferedReader input;
		// Any failure to resolve the address or bind the port ends the thread without serving
		// anything.
		try
		{
			address=InetAddress.getLocalHost();
			serversocket=new ServerSocket(port,backlog,address);
		}
		catch (Exception e)
		{
			if (DEBUG){e.printStackTrace();}
			return;	
		}
		// Each pass handles one whole request before the next accept(), so clients are served in
		// turn; a failure on one connection is swallowed and the loop goes on.
		while (!this.isInterrupted()) {
			try
			{
			connectionsocket = serversocket.accept();
			input = new BufferedReader(new InputStreamReader(connectionsocket.getInputStream()));
			output = new DataOutputStream(connectionsocket.getOutputStream());
			http_handler(input, output);
			}
			catch (Exception e)
			{
				if (DEBUG){e.printStackTrace();}
			}
		}
		try
		{
			serversocket.close();
		}
		catch (IOException e)
		{
			if (DEBUG){e.printStackTrace();}
		}
	}

	// ends a waiting accept() too, so the port is free at once
	public void interrupt()
	{
		super.interrupt();
		try
		{
			serversocket.close();
		}
		catch (Exception e)
		{
			if (DEBUG){e.printStackTrace();}
		}
	}
	
	private void http_handler(BufferedReader in, DataOutputStream out)
	{
		String line="";
		String path="";
		int start;
		try
		{
			line = in.readLine();
			// Any method other than GET gets a bare 501 header with no body, and the stream is
			// closed.
			if (!line.startsWith("GET"))
			{
				try
				{
					out.writeBytes(construct_http_header(501, 0));
					out.close();
					return;
				}catch (Exception e) {if (DEBUG){e.printStackTrace();}};
			}
			// skip "GET /"
			start = 5;
			// Takes the text from index 5 up to the next space, e.g. 'GET /track.kml HTTP/1.0'
			// yields 'track.kml'.
			path = line.substring(start, line.indexOf(" ", start));
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d("SERVER","\nClient requested:" + new java.io.File(path).getAbsolutePath() + "\n");
		 
		
		FileInputStream requestedfile = null;
		try
		{
			// The name is looked up among the Context's private files; if it cannot be opened, the
			// client gets a 404 header.
			requestedfile = context.openFileInput(path);
		}
		catch (Exception e)
		{
			try
			{
				out.writeBytes(construct_http_header(404, 0));
				out.close();
			}
			catch (Exception e2) { e2.printStackTrace();}
		}
		
		try
		{
			// Suffix checks run in order, and each later match overwrites type_is, e.g.
			// 'photo.jpeg' ends with 1 (jpeg) and 'map.kmz' with 6.
			int type_is = 0; 
			//0=unspecified,1=jpg,2=gif,3=zip,4=ico,5=kml,6=kmz
			
			if (path.endsWith(".jpg") || path.endsWith(".jpeg")) {
				type_is = 1;
			}
			if (path.endsWith(".gif")) {
				type_is = 2;
			}
			if (path.endsWith(".zip")) {
				type_is = 3;
			}
			if (path.endsWith(".ico")) {
				type_is = 4;
			}
			if (path.endsWith(".kml")) {
				type_is = 5;
			}
			if (path.endsWith(".kmz")) {
				type_is = 6;
			}
			
			out.writeBytes(construct_http_header(200, type_is));
			
			// Copies the file to the socket in chunks of up to 1024 bytes until read returns -1.
			byte[] buffer = new byte[1024];
			int bytesRead;
			while ((bytesRead = requestedfile.read(buffer, 0, 1024)) != -1) {
				out.write(buffer, 0, bytesRead);
			}
			out.close();
			requestedfile.close();
		} catch (Exception e) {}
		
	}

	
	/**
	 * Builds the status line and headers. A code missing from the switch leaves the status line as
	 * just 'HTTP/1.0 '. file_type 0 sends no Content-Type, and values above 6 send text/html. The
	 * final blank line ends the headers.
	 */
	private String construct_http_header(int return_code, int file_type)
	{
		String s = "HTTP/1.0 ";
		switch (return_code)
		{
		case 200:
			s=s + "200 OK";
			break;
		case 400:
			s=s + "400 Bad Request";
			break;
		case 403:
			s=s + "403 Forbidden";
			break;
		case 404:
			s=s + "404 Not Found";
			break;
		case 500:
			s=s + "500 Internal Server Error";
			break;
		case 501:
			s=s + "501 Not Implemented";
			break;
		}
		s=s + "\r\n";
		s=s + "Connection: close\r\n";
		s=s + "Server: KML to Earth v0\r\n";
		
		//0=unspecified,1=jpg,2=gif,3=zip,4=ico,5=kml,6=kmz, other=html
		switch (file_type)
		{
		case 0:
			break;
		case 1:
			s=s + "Content-Type: image/jpeg\r\n";
			break;
		case 2:
			s=s + "Content-Type: image/gif\r\n";
			break;
		case 3:
			s=s + "Content-Type: application/x-zip-compressed\r\n";
			break;
		case 4:
			s=s + "Content-Type: image/x-icon\r\n";
			break;
		case 5:
			s=s + "Content-Type: application/vnd.google-earth.kml+xml\r\n";
			break;		
		case 6:
			s=s + "Content-Type: application/vnd.google-earth.kmz\r\n";
			break;
		default:
			s=s + "Content-Type: text/html\r\n";
			break;
		}
		s=s + "\r\n";
		return s;
	}
}
