/*
 * Holds the ranges of one address family in a SegmentedRangeSet over raw address bytes, ordered by
 * IpAddress.compare. The segmenter cuts whole bytes off the end of an address, and in masked mode
 * it also clears the low bits of the bytes that remain. A range gets a segment key only when both
 * of its ends yield the same key. The class exposes its segments and its not-segmented store, and
 * adds bulk add and remove for a single segment.
 */
package ru.seltevo.common.inet;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;

import ru.seltevo.common.util.Matcher;
import ru.seltevo.common.util.RangeSet2;
import ru.seltevo.common.util.Ranger;
import ru.seltevo.common.util.SegmentedRangeSet;

/**
 * Set of IP address ranges of one address family, segmented by address prefix.
 *
 * @param <R> range type
 */
public class IpAddressRangeSetEntry<R> extends SegmentedRangeSet<IpAddress, byte[], R> {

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
		 * maskLength counts the bytes cut from the end. The loop scans the kept bytes of both ends
		 * from the last one down and returns null at the first difference.
		 */
		public IpAddress segmentKey(R range) {
			byte[] addressFrom = ranger.getMinValue(range);
			byte[] addressTo = ranger.getMaxValue(range);
			int lenght = addressFrom.length - maskLength;
			
			// the range fits one segment only if both ends share the prefix
			for (int i = lenght - 1; i >= 0; --i) {
				if (addressFrom[i] != addressTo[i]) {
					return null;
				}
			}
			
			return new IpAddress(Arrays.copyOf(addressFrom, lenght));
		}
	}
	
	/**
	 * Segmenter for a bit mask length: whole bytes are cut off, the remaining bits are cleared.
	 */
	static class MaskedSegmenter<R> extends IpAddressSegmenter<R> {

		private final int prefixLength;
		private final int hostBits;
		
		MaskedSegmenter(Ranger<R, byte[]> ranger, int maskLength) {
			super(ranger, maskLength / 8);
			prefixLength = maskLength;
			hostBits = prefixLength - this.maskLength * 8;
		}

		@Override
		public byte[] segmentKey(byte[] address) {
			byte[] res = Arrays.copyOf(address, address.length - maskLength);
			for(int i = 0; i<hostBits; i++) {
				res[res.length - i / 8 - 1] &= ~(1<<(i%8));
			}
			return res;
		}

		@Override
		public IpAddress segmentKey(R range) {
			byte[] addressFrom = ranger.getMinValue(range);
			byte[] addressTo = ranger.getMaxValue(range);
			int lenght = addressFrom.length - maskLength;
			
			// Returns null unless the two ends agree on every kept byte, before any bits are
			// cleared.
			for (int i = lenght - 1; i >= 0; --i) {
				if (addressFrom[i] != addressTo[i]) {
					return null;
				}
			}
			
			byte[] curFrom = Arrays.copyOf(addressFrom, lenght);
			byte[] curTo = Arrays.copyOf(addressTo, lenght);
			for(int i = 0; i<hostBits; i++) {
				curFrom[curFrom.length - i / 8 - 1] &= ~(1<<(i%8));
				curTo[curTo.length - i / 8 - 1] &= ~(1<<(i%8));
			}
			
			if (IpAddress.equals(curFrom, curTo)) {
				return new IpAddress(curFrom);
			} else {
				return null;
			}
		}
		
	}
	
	public IpAddressRangeSetEntry(Class<R> clazz, Ranger<R, byte[]> ranger, boolean prefix, int maskLength) {
		super(clazz, byte[].class, COMPARATOR, ranger, 
				prefix ? new MaskedSegmenter<R>(ranger, maskLength) : new IpAddressSegmenter<R>(ranger, maskLength));
		this.segmenter = (IpAddressSegmenter<R>)super.segmenter;
	}

	@Override
	public R get(IpAddress segmentKey, byte[] unsegmentedKey) {
		return super.get(segmentKey, unsegmentedKey);
	}

	@Override
	public R get(IpAddress segmentKey, byte[] unsegmentedKey, Matcher<R> matcher) {
		return super.get(segmentKey, unsegmentedKey, matcher);
	}
	
	/**
	 * Returns null when the map holds no subset for the key.
	 */
	public RangeSet2<R, byte[]> segment(IpAddress segmentKey) {
		return segments.get(segmentKey);
	}
	
	public RangeSet2<R, byte[]> notSegmented() {
		return notSegmented;
	}

	public void addAll(IpAddress addr, Set<R> list) {
		RangeSet2<R, byte[]> subset = segments.get(addr);
		if (subset == null) {
			RangeSet2<R, byte[]> newSubset = new RangeSet2<R, byte[]>(ranger, comparator, clazz, byte[].class);
			// putIfAbsent returns any subset stored after the get, and that subset is then used in
			// place of the new one, so the ranges go into the subset the map actually holds.
			subset = segments.putIfAbsent(addr, newSubset);
			if (subset == null) {
				subset = newSubset;
			}
		}
		subset.addAll(list);
	}

	public void removeAll(IpAddress addr, Set<R> list) {
		RangeSet2<R, byte[]> subset = segments.get(addr);
		// A segment that was never created holds none of these ranges, so the method returns
		// without creating one.
		if (subset == null) {
			return;
		}
		subset.removeAll(list);
	}

	
}
