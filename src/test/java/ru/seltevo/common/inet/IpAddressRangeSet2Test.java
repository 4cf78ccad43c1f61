/*
 * Tests a set of IP address ranges that is split into segments: adding, finding and removing IPv4
 * and IPv6 ranges, and filtering matches with a predicate. It also checks the byte order used to
 * compare addresses. Addresses are handled as raw byte arrays, 4 bytes for IPv4 and 16 for IPv6,
 * parsed from literals by the ip helper.
 */
package ru.seltevo.common.inet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;

public class IpAddressRangeSet2Test
{
	private static byte[] ip( String address )
		throws Exception
	{
		// A literal address is parsed without a lookup and gives 4 bytes for IPv4 or 16 for IPv6.
		return InetAddress.getByName( address ).getAddress();
	}

	private static IpRange range( String from, String to )
		throws Exception
	{
		return new IpRange( ip( from ), ip( to ) );
	}

	/** IPv4 and IPv6 ranges, within one segment or across segments, are added, found and removed. */
	@Test
	public void addContainsRemove()
		throws Exception
	{
		IpAddressRangeSet2<IpRange> set = IpAddressRangeSet2.newInstance( IpRange.class, 1 );
		IpRange net = range( "10.0.1.0", "10.0.1.255" );
		IpRange wide = range( "10.0.2.0", "10.0.5.10" );
		IpRange v6 = range( "2001:db8::1", "2001:db8::ff" );
		set.add( net );
		set.addAll( Arrays.asList( wide, v6 ) );

		assertTrue( set.contains( ip( "10.0.1.77" ) ) );
		assertTrue( set.contains( ip( "10.0.4.200" ) ) );
		assertFalse( set.contains( ip( "10.0.5.11" ) ) );
		assertFalse( set.contains( ip( "10.0.0.255" ) ) );
		assertTrue( set.contains( ip( "2001:db8::10" ) ) );
		// 2001:db8::100 lies just past the ::ff end of the v6 range.
		assertFalse( set.contains( ip( "2001:db8::100" ) ) );
		assertFalse( set.contains( ip( "10.0.1.77" ), r -> r != net ) );

		byte[] address = ip( "10.0.1.5" );
		// get takes the address's segment key, wrapped in IpAddress, together with the full
		// address, and returns the stored instance.
		assertSame( net, set.get( new IpAddress( set.segmentKey( address ) ), address ) );

		set.remove( net );
		assertFalse( set.contains( ip( "10.0.1.77" ) ) );
		set.removeAll( Arrays.asList( wide, v6 ) );
		assertFalse( set.contains( ip( "10.0.4.200" ) ) );
		assertNull( set.get( new IpAddress( set.segmentKey( ip( "2001:db8::10" ) ) ), ip( "2001:db8::10" ) ) );
	}

	/** Bytes compare unsigned and a shorter address sorts first. */
	@Test
	public void addressOrder()
		throws Exception
	{
		// The last bytes are 200 and 20. As a signed Java byte 200 is -56, so the result proves
		// unsigned comparison.
		assertTrue( IpAddress.compare( ip( "10.0.0.200" ), ip( "10.0.0.20" ) ) > 0 );
		assertTrue( IpAddress.compare( ip( "255.0.0.0" ), ip( "::1" ) ) < 0 );
		assertEquals( 0, IpAddress.compare( ip( "1.2.3.4" ), ip( "1.2.3.4" ) ) );
	}
}
