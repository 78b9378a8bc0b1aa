package ch.dunes.util.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The IP addresses of this machine and their DNS names.
 */
public final class IPHelper {

	private IPHelper() {
	}

	/** @return the addresses of this machine's interfaces that are up */
	public static String[] getIPAddresses() {
		List<String> result = new ArrayList<String>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (ni.isUp()) {
					for (InetAddress address : Collections.list(ni.getInetAddresses())) {
						String ip = address.getHostAddress();
						int scope = ip.indexOf('%');
						result.add(scope < 0 ? ip : ip.substring(0, scope));
					}
				}
			}
		} catch (IOException e) {
			// no interface can be read: no address
		}
		return result.toArray(new String[result.size()]);
	}

	/** @return the DNS name of the IP address, null when it has none or is not an IP address */
	public static String getDNSNameForIP(String ip) {
		if (ip == null || !ip.matches("[0-9.]+|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*")) {
			return null;
		}
		try {
			String name = InetAddress.getByName(ip).getCanonicalHostName();
			return name.equals(ip) || name.equals(InetAddress.getByName(ip).getHostAddress()) ? null : name;
		} catch (IOException e) {
			return null;
		}
	}
}
