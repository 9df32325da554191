/*
 * Stand-in for the provisioning server that the dialer asks over UDP (DataParsing.setOpxmlUDP).
 * It listens on a loopback port and answers each request from a brands file (brands.properties):
 * status 5 and the brand's settings for an active brand, 2 for an inactive one, 4 for an unknown
 * brand key or a brand pin that differs from the brand's.
 */
package stubs;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class ProvisioningServer extends Thread {

	private final Properties brands = new Properties();
	private final DatagramSocket socket;

	// Port 0 takes any free port.
	public ProvisioningServer(int port, String brandsFile) throws IOException {
		try (Reader in = new FileReader(brandsFile)) {
			brands.load(in);
		}
		socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
		setDaemon(true);
		start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	@Override
	public void run() {
		byte[] buffer = new byte[8192];
		while (!socket.isClosed()) {
			try {
				DatagramPacket request = new DatagramPacket(buffer, buffer.length);
				socket.receive(request);
				byte[] reply = answer(new String(request.getData(), 0, request.getLength(), StandardCharsets.UTF_8))
						.getBytes(StandardCharsets.UTF_8);
				socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
			} catch (IOException e) {
				System.out.println("Provisioning stand-in: " + e);
			}
		}
	}

	// The request is key=value pairs joined by '&'; the brand is the pair whose key names a brand.
	private String answer(String request) {
		String brand = null, pin = "";
		for (String pair : request.split("&")) {
			String[] field = pair.split("=", 2);
			String key = URLDecoder.decode(field[0], StandardCharsets.UTF_8);
			if (brands.containsKey(key + ".active")) {
				brand = key;
				pin = field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "";
			}
		}
		int status = 5;
		if (brand == null || (pin.length() > 0 && !pin.equals(brands.getProperty(brand + ".pin")))) {
			status = 4;
		} else if (!Boolean.parseBoolean(brands.getProperty(brand + ".active"))) {
			status = 2;
		}
		StringBuilder xml = new StringBuilder("<opxml><status>" + status + "</status>");
		for (String name : brands.stringPropertyNames()) {
			String setting = name.substring(name.indexOf('.') + 1);
			if (status == 5 && name.startsWith(brand + ".") && !setting.equals("pin")) {
				xml.append('<').append(setting).append('>').append(brands.getProperty(name))
						.append("</").append(setting).append('>');
			}
		}
		return xml.append("</opxml>").toString();
	}
}
