/*
 * Holds an IP address as raw bytes and compares and hashes it by content; static helpers order
 * byte arrays and build a 4-byte address from a number.
 */
package ru.seltevo.common.inet;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * IP-адрес (IPv4 или IPv6) в виде массива байт.
 */
public class IpAddress {

	protected final byte[] address;

	public IpAddress(byte[] address) {
		this.address = address;
	}

	/**
	 * Сравнение адресов: байты без знака, более короткий адрес меньше.
	 */
	public static int compare(byte[] ip1, byte[] ip2) {
		if (ip1.length != ip2.length) {
			return ip1.length < ip2.length ? -1 : 1;
		}
		for (int i = 0; i < ip1.length; i++) {
			// Masking with 0xFF reads each byte as unsigned, so (byte)200 sorts above 10 instead
			// of below it as a signed -56.
			int b1 = ip1[i] & 0xFF;
			int b2 = ip2[i] & 0xFF;
			if (b1 != b2) {
				return b1 < b2 ? -1 : 1;
			}
		}
		return 0;
	}

	public static boolean equals(byte[] ip1, byte[] ip2) {
		return Arrays.equals(ip1, ip2);
	}

	/**
	 * Младшие 4 байта числа как IPv4-адрес.
	 */
	public static byte[] convertBigIntToIp4Address(BigInteger value) {
		// longValue keeps the low 64 bits and the shifts take the low 32 of those. Example:
		// 0x01020304 gives {1, 2, 3, 4}; higher bits are dropped.
		long v = value.longValue();
		return new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v };
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof IpAddress && Arrays.equals(address, ((IpAddress) obj).address);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(address);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < address.length; i++) {
			if (i > 0) {
				sb.append('.');
			}
			// Each byte is written as an unsigned decimal number.
			sb.append(address[i] & 0xFF);
		}
		return sb.toString();
	}
}
