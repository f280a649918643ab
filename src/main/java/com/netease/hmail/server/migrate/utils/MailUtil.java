/*
 * Sends a plain-text notice through a raw SMTP conversation: HELO, MAIL FROM, one RCPT TO per
 * recipient, DATA with headers and body, then QUIT, consuming one server reply after each step.
 */
package com.netease.hmail.server.migrate.utils;

import com.netease.hmail.server.migrate.SysConfig;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;

public class MailUtil {
	private static  String END_FLAG = "\r\n";

	public static void sendMail(List<String> recipients, String subject,
			String content) throws Exception {
		
		// A non-numeric port setting throws NumberFormatException before connecting.
		String host= SysConfig.getSetting("smtp-host", "smtp-relay.example");
		int port=Integer.parseInt(SysConfig.getSetting("smtp-port", "10025"));
		InetAddress addr = InetAddress.getByName(host);
		Socket socket = new Socket(addr, port);
		try {
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();	
		
		response(in);
		send("HELO mail.example" + END_FLAG, out);
		response(in);
		send("MAIL FROM: notice@mail.example" + END_FLAG, out);
		response(in);

		// RCPT TO
		String addrs = "";
		for (String email : recipients) {
			send("RCPT TO: " + email + END_FLAG, out);
			response(in);
			// Recipients are joined with commas for the To header; the trailing comma is cut, and
			// an empty list gives an empty header.
			addrs+= email + ",";
		}
		if (addrs.length() > 0) {
			addrs = addrs.substring(0, addrs.length() - 1);
		}
		
		// DATA: send ok
		send("DATA" + END_FLAG, out);
		response(in);
		send("From: notice@mail.example" + END_FLAG, out);	
		send("To: "+addrs + END_FLAG, out);
		send("Subject: "+subject + END_FLAG, out);	
		// After the Subject line's CRLF this adds the blank line ending the headers plus one empty
		// body line.
		send(END_FLAG+END_FLAG, out);			
		// A leading "." on any content line is doubled, so the text cannot end DATA early.
		send(content.replaceAll("(?m)^\\.", "..") + END_FLAG, out);	
		send(END_FLAG+"."+END_FLAG, out);	
		response(in);
		
		// QUIT: send ok
		send("QUIT" + END_FLAG, out);
		response(in);

		in.close();
		out.close();
		} finally {
			socket.close();
		}
	}

	public static void response(InputStream in) throws Exception {
		byte[] buffer = new byte[1024];
		// Reads once, at most 1024 bytes, without examining the text; if the server closed the
		// connection, read returns -1 and the String constructor throws.
		int n = in.read(buffer);
		String message = new String(buffer, 0, n);
	}

	public static void send(String s, OutputStream out) throws Exception {
		// Encodes with the platform default charset.
		byte[] buffer = s.getBytes();
		out.write(buffer);
		out.flush();
	}
}
