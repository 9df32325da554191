/*
 * Sends one UDP datagram of URL-encoded device and brand details to the server and turns the XML
 * reply into the public static fields plus a status number. setOpxmlUDP tries each listed port
 * until one answers. parse then overwrites every public field, so values from an earlier reply
 * never outlive a later one. The fields are shared process-wide and read after the call returns.
 */
package com.telvalin.talk.Iconstants;

import android.content.Context;

import com.telvalin.talk.ui.Splash;
import com.telvalin.talk.utils.Log;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilderFactory;

public class DataParsing {

	// Filled from the server's reply, each from the element of the same name.
	public static String balance = "", size = "", vpn = "", newkey = "", en_pref = "", prefix = "", oldkey = "",
			key = "", sprt = "", rtrp = "", rereg = "", keep = "", registrarIp = "", ip = "";

	// How long each port is given to answer.
	private static final int TIMEOUT = 2000;

	// Asks the server at link on each port of method ("15201;16200") in turn; returns the reply's
	// status, or 3 when no port answers.
	public static int setOpxmlUDP(String link, String method, String displayName, Context context) {
		// Each pair is key=value with both sides encoded in UTF-8 and joined with &. A null
		// display name or an unstored preference is sent as an empty value.
		byte[] request = (field(Splash.brand_key, displayName == null ? "" : displayName)
				+ "&" + field(Splash.country_key, preference(context, "locationname"))
				+ "&" + field(Splash.isp_key, preference(context, "ispname"))
				+ "&" + field(Splash.imei_key, preference(context, "imeinum"))
				+ "&" + field(Splash.versionNum_key, preference(context, "versionnum"))
				+ "&" + field(Splash.Osversion_key, Splash.osversionNum)).getBytes();

		for (String port : method.split(";")) {
			try (DatagramSocket socket = new DatagramSocket()) {
				socket.setSoTimeout(TIMEOUT);
				socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(link),
						Integer.parseInt(port.trim())));
				DatagramPacket reply = new DatagramPacket(new byte[8192], 8192);
				socket.receive(reply);
				// A timeout, unknown host, non-numeric port, bad XML or missing status all land in
				// the catch, and the next port is tried.
				return parse(new String(reply.getData(), 0, reply.getLength(), "UTF-8"));
			} catch (Exception e) {
				Log.e("DataParsing", "No answer on port " + port + ": " + e);
			}
		}
		// An empty method splits into one empty port whose parseInt fails, so it also ends here.
		return 3;
	}

	private static String field(String key, String value) {
		try {
			return URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Each value lives in a preferences file of its own name, under a key of that same name.
	 */
	private static String preference(Context context, String name) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(name, "");
	}

	private static int parse(String xml) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml)));
		// Each public field takes the first element of its name anywhere in the reply; a reply
		// without <vpn>, for example, leaves vpn as "".
		for (Field field : DataParsing.class.getFields()) {
			NodeList nodes = doc.getElementsByTagName(field.getName());
			field.set(null, nodes.getLength() > 0 ? nodes.item(0).getTextContent() : "");
		}
		// Without a status element item(0) is null, and the resulting exception sends the caller
		// on to the next port.
		return Integer.parseInt(doc.getElementsByTagName("status").item(0).getTextContent().trim());
	}
}
