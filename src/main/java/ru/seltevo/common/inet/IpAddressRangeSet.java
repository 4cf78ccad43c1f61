/*
 * Keeps IP address ranges in a SegmentedRangeSet keyed by a shared address prefix, and orders
 * addresses with IpAddress.compare. A segmenter is chosen at construction. It turns a range into
 * its segment key, or into null when the two ends of the range fall under different prefixes. It
 * also turns a single address into the key used for lookups.
 */
package ru.seltevo.common.inet;

import java.util.Arrays;
import java.util.Comparator;

import ru.seltevo.common.util.Ranger;
import ru.seltevo.common.util.SegmentedRangeSet;

/**
 * Set of IP address ranges, segmented by address prefix.
 *
 * @param <R> range type
 */
public class IpAddressRangeSet<R> extends SegmentedRangeSet<IpAddress, byte[], R> {

	/**
	 * Orders raw address arrays for the range sets by delegating to IpAddress.compare.
	 */
	protected static final Comparator<byte[]> COMPARATOR = new Comparator<byte[]>() {
		public int compareAddresses(byte[] ip1, byte[] ip2) {
			return IpAddress.compare(ip1, ip2);
		}
		
		@Override
		public int compare(byte[] o1, byte[] o2) {
			return compareAddresses(o1, o2);
		}
	};

	protected final IpAddressSegmenter<R> segmenter;

	public static final class IpRanger<R extends IpRange> implements Ranger<R, byte[]> {

		public IpRanger() {
		}

		public byte[] getMinValue(R val) {
			return val.getAddressFrom();
		}

		public byte[] getMaxValue(R val) {
			return val.getAddressTo();
		}

	}
	
	/**
	 * Builds a set in byte-count mode (prefix false) and reads ranges through IpRanger.
	 */
	public static <K extends IpRange> IpAddressRangeSet<K> newInstance(Class<K> clazz, int maskLength) {
		return new IpAddressRangeSet<K>(clazz, new IpRanger<K>(), false, maskLength);
	}
	
	public static class IpAddressSegmenter<R> implements SegmentedRangeSet.Segmenter<IpAddress, R> {
		
		protected final Ranger<R, byte[]> ranger;

		protected final int maskLength;
		
		IpAddressSegmenter(Ranger<R, byte[]> ranger, int maskLength) {
			this.ranger = ranger;
			this.maskLength = maskLength;
		}
		
		public byte[] segmentKey(byte[] address) {
			return Arrays.copyOf(address, address.length - maskLength);
		}

		/**
		 * Returns null when the kept prefix bytes of the two ends differ, because such a range
		 * cannot sit inside one segment.
		 */
		public IpAddress segmentKey(R range) {
			byte[] addressFrom = ranger.getMinValue(range);
			byte[] addressTo = ranger.getMaxValue(range);
			byte[] addr = Arrays.copyOf(addressFrom, addressFrom.length - maskLength);

			// the range fits one segment only if both ends share the prefix
			for (int i = addr.length - 1; i >= 0; --i) {
				if (addr[i] != addressTo[i]) {
					return null;
				}
			}
			return new IpAddress(addr);
		}
	}
	
	static class PrefixSegmenter<R> extends IpAddressSegmenter<R> {

		PrefixSegmenter(Ranger<R, byte[]> ranger, int maskLength) {
			super(ranger, maskLength);
		}

		@Override
		public byte[] segmentKey(byte[] address) {
			byte[] res = Arrays.copyOf(address, address.length);
			// clear the lowest maskLength bits
			for(int i = 0; i<maskLength; i++) {
				res[res.length - i / 8 - 1] &= ~(1<<(i%8));
			}
			return res;
		}

		@Override
		public IpAddress segmentKey(R range) {
			byte[] addressFrom = ranger.getMinValue(range);
			byte[] addressTo = ranger.getMaxValue(range);
			byte[] curFrom = Arrays.copyOf(addressFrom, addressFrom.length);
			byte[] curTo = Arrays.copyOf(addressTo, addressTo.length);
			for(int i = 0; i<maskLength; i++) {
				curFrom[addressFrom.length - i / 8 - 1] &= ~(1<<(i%8));
				curTo[curTo.length - i / 8 - 1] &= ~(1<<(i%8));
			}

			// The range belongs to one segment only if both ends match after the same masking;
			// otherwise null is returned.
			if (IpAddress.equals(curFrom, curTo)) {
				return new IpAddress(curFrom);
			} else {
				return null;
			}
		}
		
	}
	
	public IpAddressRangeSet(Class<R> clazz, Ranger<R, byte[]> ranger, boolean prefix, int maskLength) {
		super(clazz, byte[].class, COMPARATOR, ranger, 
				prefix ? new PrefixSegmenter<R>(ranger, maskLength) : new IpAddressSegmenter<R>(ranger, maskLength));
		// Casts the superclass's segmenter to IpAddressSegmenter, which both segmenter kinds here
		// extend, so that the byte[] overload of segmentKey can be called.
		this.segmenter = (IpAddressSegmenter<R>)super.segmenter;
	}
}
