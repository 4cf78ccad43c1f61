/*
 * Splits IP ranges between two IpAddressRangeSetEntry instances, one for 16-byte addresses and one
 * for every other length, each with its own segmenter. Single adds and removes go straight to the
 * matching entry. Bulk calls first group ranges by that entry's segment key, send ranges with a
 * null key to the not-segmented store, and hand each group to the entry in one call. Lookups
 * derive the key from the address and query the matching entry.
 */
package ru.seltevo.common.inet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.seltevo.common.util.Matcher;
import ru.seltevo.common.util.Ranger;

public class IpAddressRangeSet2<R> {

	private final Ranger<R, byte[]> ranger;
	private final IpAddressRangeSetEntry<R> ipv4Set;
	private final IpAddressRangeSetEntry<R> ipv6Set;
	
	/**
	 * A raw Ranger that reads an IpRange's from and to addresses by casting its Object arguments
	 * to R; newInstance passes it where a Ranger<K, byte[]> is expected.
	 */
	static final class IpRangeAdapter<R extends IpRange> implements Ranger {
		
		public byte[] addressFrom(R obj) {
			return obj.getAddressFrom();
		}

		public byte[] addressTo(R obj) {
			return obj.getAddressTo();
		}

		public Object getMaxValue(Object val) {
			return addressTo((R)val);
		}

		public Object getMinValue(Object val) {
			return addressFrom((R)val);
		}

	}
	
	public static <K extends IpRange> IpAddressRangeSet2<K> newInstance(Class<K> clazz, int maskLength) {
		return new IpAddressRangeSet2<K>(clazz, new IpRangeAdapter<K>(), false, maskLength);
	}
	
	public IpAddressRangeSet2(Class<R> clazz, Ranger<R, byte[]> ranger, boolean prefix, int maskLength) {
		this.ranger = ranger;

		this.ipv4Set = new IpAddressRangeSetEntry<R>(clazz, ranger, prefix, maskLength);
		// The IPv6 mask is widened for 16-byte addresses. In prefix mode maskLength counts bits
		// and 64 is added, so 8 becomes 72, which cuts nine whole bytes. Otherwise it counts bytes
		// and 8 is added, so with 1, IPv6 keeps 7 of 16 bytes while IPv4 keeps 3 of 4.
		this.ipv6Set = new IpAddressRangeSetEntry<R>(clazz, ranger, prefix, prefix ? maskLength + 64 : maskLength + 8);
	}
	
	/**
	 * Picks the family by the length of the range's lower address; any length other than 16 goes
	 * to the IPv4 entry.
	 */
	protected IpAddress segmentKey(R range) {
		if(ranger.getMinValue(range).length == 16) { 
			return ipv6Set.segmenter.segmentKey(range);
		} else {
			return ipv4Set.segmenter.segmentKey(range);
		}
	}
	
	protected byte[] segmentKey(byte[] address) {
		if(address.length == 16) { 
			return ipv6Set.segmenter.segmentKey(address);
		} else {
			return ipv4Set.segmenter.segmentKey(address);
		}
	}

	/**
	 * The family comes from the length of unsegmentedKey, so segmentKey must have come from that
	 * same family's segmenter.
	 */
	public R get(IpAddress segmentKey, byte[] unsegmentedKey, Matcher<R> matcher) {
		if(unsegmentedKey.length == 16) { 
			return ipv6Set.get(segmentKey, unsegmentedKey, matcher);
		} else {
			return ipv4Set.get(segmentKey, unsegmentedKey, matcher);
		}
	}

	public R get(IpAddress segmentKey, byte[] unsegmentedKey) {
		if(unsegmentedKey.length == 16) { 
			return ipv6Set.get(segmentKey, unsegmentedKey);
		} else {
			return ipv4Set.get(segmentKey, unsegmentedKey);
		}
	}
	
	/**
	 * Grouping into HashSets merges equal ranges and lets each segment receive its ranges in a
	 * single addAll call.
	 */
	public void addAll(Iterable<R> target) {

		Set<R> nsIpv4 = new HashSet<R>();
		Map<IpAddress, Set<R>> segIpv4 = new HashMap<IpAddress, Set<R>>();
		Set<R> nsIpv6 = new HashSet<R>();
		Map<IpAddress, Set<R>> segIpv6 = new HashMap<IpAddress, Set<R>>();
		for (R range : target) {
			if(ranger.getMinValue(range).length == 16) {
				IpAddress key = ipv6Set.segmenter.segmentKey(range);
				// A null key means the range crosses a segment boundary, so it is kept with the
				// not-segmented ranges.
				if (key != null) {
					Set<R> list = segIpv6.get(key);
					if (list == null) {
						list = new HashSet<R>();
						segIpv6.put(key, list);
					}
					list.add(range);
				} else {
					nsIpv6.add(range);
				}
			} else {
				IpAddress key = ipv4Set.segmenter.segmentKey(range);
				if (key != null) {
					Set<R> list = segIpv4.get(key);
					if (list == null) {
						list = new HashSet<R>();
						segIpv4.put(key, list);
					}
					list.add(range);
				} else {
					nsIpv4.add(range);
				}
			}
		}

		ipv6Set.notSegmented().addAll(nsIpv6);
		
		for (Map.Entry<IpAddress, Set<R>> entry : segIpv6.entrySet()) {
			IpAddress addr = entry.getKey();
			ipv6Set.addAll(addr, entry.getValue());
		}

		ipv4Set.notSegmented().addAll(nsIpv4);
		
		for (Map.Entry<IpAddress, Set<R>> entry : segIpv4.entrySet()) {
			IpAddress addr = entry.getKey();
			ipv4Set.addAll(addr, entry.getValue());
		}
		
	}
	
	/**
	 * Groups ranges with the same segmenters as addAll, so each range is removed from the segment
	 * it was added to.
	 */
	public void removeAll(Iterable<R> target) {

		Set<R> nsIpv4 = new HashSet<R>();
		Map<IpAddress, Set<R>> segIpv4 = new HashMap<IpAddress, Set<R>>();
		Set<R> nsIpv6 = new HashSet<R>();
		Map<IpAddress, Set<R>> segIpv6 = new HashMap<IpAddress, Set<R>>();
		
		for (R range : target) {
			if(ranger.getMinValue(range).length == 16) {
				IpAddress key = ipv6Set.segmenter.segmentKey(range);
				if (key != null) {
					Set<R> list = segIpv6.get(key);
					if (list == null) {
						list = new HashSet<R>();
						segIpv6.put(key, list);
					}
					list.add(range);
				} else {
					nsIpv6.add(range);
				}
			} else {
				IpAddress key = ipv4Set.segmenter.segmentKey(range);
				if (key != null) {
					Set<R> list = segIpv4.get(key);
					if (list == null) {
						list = new HashSet<R>();
						segIpv4.put(key, list);
					}
					list.add(range);
				} else {
					nsIpv4.add(range);
				}
			}
		}

		ipv6Set.notSegmented().removeAll(nsIpv6);
		
		for (Map.Entry<IpAddress, Set<R>> entry : segIpv6.entrySet()) {
			IpAddress addr = entry.getKey();
			ipv6Set.removeAll(addr, entry.getValue());
		}
		
		ipv4Set.notSegmented().removeAll(nsIpv4);
		
		for (Map.Entry<IpAddress, Set<R>> entry : segIpv4.entrySet()) {
			IpAddress addr = entry.getKey();
			ipv4Set.removeAll(addr, entry.getValue());
		}
		
	}
	
	public void add(R range) {
		if(ranger.getMinValue(range).length == 16) {
			ipv6Set.add(range);
		} else {
			ipv4Set.add(range);
		}
	}
	
	public void remove(R range) {
		if(ranger.getMinValue(range).length == 16) {
			ipv6Set.remove(range);
		} else {
			ipv4Set.remove(range);
		}
	}
	
	/**
	 * Builds the key through the byte[] overload of segmentKey and wraps it in IpAddress so it can
	 * equal keys made from ranges; the result is true when the entry's get returns a range.
	 */
	public boolean contains(byte[] address) {
		if(address.length == 16) { 
			byte[] segmentKey = ipv6Set.segmenter.segmentKey(address);
			IpAddress segmentKey2 = new IpAddress(segmentKey);
			return ipv6Set.get(segmentKey2, address) != null;
		} else {
			byte[] segmentKey = ipv4Set.segmenter.segmentKey(address);
			IpAddress segmentKey2 = new IpAddress(segmentKey);
			return ipv4Set.get(segmentKey2, address) != null;
		}
	}
	
	/**
	 * Like contains(byte[]), but the entry's get also receives the matcher.
	 */
	public boolean contains(byte[] address, Matcher<R> matcher) {
		if(address.length == 16) { 
			byte[] segmentKey = ipv6Set.segmenter.segmentKey(address);
			IpAddress segmentKey2 = new IpAddress(segmentKey);
			return ipv6Set.get(segmentKey2, address, matcher) != null;
		} else {
			byte[] segmentKey = ipv4Set.segmenter.segmentKey(address);
			IpAddress segmentKey2 = new IpAddress(segmentKey);
			return ipv4Set.get(segmentKey2, address, matcher) != null;
		}
	}
	
}
