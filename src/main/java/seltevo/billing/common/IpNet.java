/*
 * Holds a network address and its mask as two longs, with equality and hashing based on the
 * values, so instances can serve as hash keys.
 */
package seltevo.billing.common;

import java.io.Serializable;

public class IpNet implements Serializable
{
	public long net;
	public long mask;
	
	@Override
	public int hashCode()
	{
		// Only the low 32 bits of net are used, which stays consistent with equals because equal
		// objects share net.
		return (int)net;
	}

	@Override
	public boolean equals( Object obj )
	{
		boolean result = false;
		if( obj instanceof seltevo.billing.common.IpNet )
			result = ( this.net == ((seltevo.billing.common.IpNet)obj).net ) && ( this.mask == ((seltevo.billing.common.IpNet)obj).mask );

		return result;
	}
}
