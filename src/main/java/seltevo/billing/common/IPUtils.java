package seltevo.billing.common;

public class IPUtils
{
	/**
	 * Первый и последний адрес IPv4 сети address/mask. Берутся только младшие 32 бита адреса,
	 * маска приводится к 0..32.
	 */
	public static long[] netMaskToRange( long address, int mask )
	{
		mask = Math.max( 0, Math.min( 32, mask ) );
		long hostBits = ( 1L << ( 32 - mask ) ) - 1;
		long first = address & 0xFFFFFFFFL & ~hostBits;
		return new long[] { first, first | hostBits };
	}
}
