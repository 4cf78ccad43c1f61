/*
 * Holds a range as two address arrays, and compares and hashes it by the contents of both arrays.
 */
package ru.seltevo.common.inet;

import java.util.Arrays;

/**
 * Диапазон IP-адресов с границами включительно.
 */
public class IpRange {

	protected final byte[] addressFrom;

	protected final byte[] addressTo;

	public IpRange(byte[] addressFrom, byte[] addressTo) {
		// The arrays are stored and returned as given, so they must not change afterwards, because
		// equals and hashCode read their contents.
		this.addressFrom = addressFrom;
		this.addressTo = addressTo;
	}

	public byte[] getAddressFrom() {
		return addressFrom;
	}

	public byte[] getAddressTo() {
		return addressTo;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof IpRange)) {
			return false;
		}
		IpRange other = (IpRange) obj;
		return Arrays.equals(addressFrom, other.addressFrom) && Arrays.equals(addressTo, other.addressTo);
	}

	@Override
	public int hashCode() {
		return 31 * Arrays.hashCode(addressFrom) + Arrays.hashCode(addressTo);
	}
}
