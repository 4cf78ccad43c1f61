package ru.seltevo.common.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class IOTest
{
	/**
	 * Reads in 3-character chunks, so multi-byte characters must survive chunk boundaries. The
	 * reader is closed after end of input.
	 */
	private static String read( Reader reader )
		throws Exception
	{
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[3];
		for( int n; (n = reader.read( buf )) != -1; )
		{
			sb.append( buf, 0, n );
		}
		reader.close();
		return sb.toString();
	}

	private static byte[] readAll( InputStream in )
		throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		IOUtils.transfer( in, out, 7 );
		return out.toByteArray();
	}

	/** URL-safe Base64 streams: the encoded text avoids + / = and decodes back to the bytes. */
	@Test
	public void urlEncodeDecode()
		throws Exception
	{
		byte[] data = new byte[300];
		for( int i = 0; i < data.length; i++ )
		{
			// Fills the array with varying byte values that wrap past 255.
			data[i] = (byte)(i * 7 + 251);
		}
		ByteArrayOutputStream encoded = new ByteArrayOutputStream();
		OutputStream out = IOUtils.urlEncode( encoded );
		out.write( data, 0, 100 );
		// Writing 100 then 200 bytes leaves 100 = 33 * 3 + 1, so one byte is held over between
		// writes and the encoder must carry partial 3-byte groups.
		out.write( data, 100, 200 );
		out.close();
		String text = encoded.toString( "US-ASCII" );
		assertFalse( text.contains( "+" ) || text.contains( "/" ) || text.contains( "=" ) );
		// 300 bytes are 100 groups of 3, each encoded as 4 characters, which gives 400 characters
		// with no padding.
		assertEquals( 400, text.length() );

		assertEquals( Arrays.toString( data ), Arrays.toString( readAll( IOUtils.urlDecode( new ByteArrayInputStream( encoded.toByteArray() ) ) ) ) );
		// The three symbols encoding "ab" are followed by a comma, and the result is still those
		// two bytes.
		assertEquals( "ab", new String( readAll( IOUtils.urlDecode( new ByteArrayInputStream( "YWI,".getBytes( "US-ASCII" ) ) ) ), "US-ASCII" ) );
	}

	/** A BOM picks the charset and is skipped; without one the given charset is used. */
	@Test
	public void unicodeReader()
		throws Exception
	{
		byte[] utf8 = "Касса=1".getBytes( StandardCharsets.UTF_8 );
		byte[] withBom = new byte[utf8.length + 3];
		// EF BB BF is the UTF-8 byte order mark placed before the text.
		withBom[0] = (byte)0xEF;
		withBom[1] = (byte)0xBB;
		withBom[2] = (byte)0xBF;
		System.arraycopy( utf8, 0, withBom, 3, utf8.length );
		// The BOM is consumed and does not appear in the text.
		assertEquals( "Касса=1", read( new InputStreamUnicodeReader( new ByteArrayInputStream( withBom ), "UTF-8" ) ) );
		assertEquals( "Касса=1", read( new InputStreamUnicodeReader( new ByteArrayInputStream( utf8 ), "UTF-8" ) ) );

		byte[] utf16 = "Касса".getBytes( StandardCharsets.UTF_16 ); // big-endian with its BOM
		// The UTF-16 BOM overrides the UTF-8 passed in.
		assertEquals( "Касса", read( new InputStreamUnicodeReader( new ByteArrayInputStream( utf16 ), "UTF-8" ) ) );
		byte[] cp1251 = "Касса".getBytes( "windows-1251" );
		// With no BOM the given windows-1251 is used.
		assertEquals( "Касса", read( new InputStreamUnicodeReader( new ByteArrayInputStream( cp1251 ), "windows-1251" ) ) );
	}

	/** A fill stream that writes one part per next() and then closes its output. */
	private static FillInputStream fillStream( String... texts )
	{
		// The iterator is captured by the anonymous class, so each next() call writes the
		// following part into the stream's output.
		Iterator<String> parts = Arrays.asList( texts ).iterator();
		return new FillInputStream()
		{
			@Override
			public void next()
			{
				try
				{
					if( parts.hasNext() )
					{
						output.write( parts.next().getBytes( "UTF-8" ) );
					}
					else
					{
						// Closing the output once the parts run out is what gives readers end of
						// stream; without it the connector below would never finish.
						output.close();
					}
				}
				catch( Exception e )
				{
					// next() here declares no checked exception, so failures are rethrown
					// unchecked.
					throw new RuntimeException( e );
				}
			}
		};
	}

	/** A fill stream pulls chunks through next() until its output is closed; a connector copies it on. */
	@Test
	public void fillStreamThroughConnector()
		throws Exception
	{
		FillInputStream in = fillStream( "first ", "second ", "third" );
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamConnector connector = new StreamConnector( in, out );
		connector.start();
		// Waits at most 5 seconds; isAlive being false shows the copy ended at end of stream.
		connector.join( 5000 );
		assertFalse( connector.isAlive() );
		assertEquals( "first second third", out.toString( "UTF-8" ) );
	}

	/** A zero-length read returns 0 and keeps the buffered bytes. */
	@Test
	public void fillStreamZeroLengthRead()
		throws Exception
	{
		FillInputStream in = fillStream( "abc" );
		// The first read pulls "abc" in through next() and returns 'a'.
		assertEquals( 'a', in.read() );
		// A zero-length read consumes nothing, so "bc" is still left.
		assertEquals( 0, in.read( new byte[4], 0, 0 ) );
		assertEquals( "bc", new String( readAll( in ), "UTF-8" ) );
	}

	/** The listener receives a datagram on 127.0.0.1 and answers from its own port. */
	@Test
	public void datagramListener()
		throws Exception
	{
		// Capacity 1, so add throws if a second packet arrives before the poll below.
		BlockingQueue<String> received = new ArrayBlockingQueue<String>( 1 );
		DatagramChannelListener listener = new DatagramChannelListener( "127.0.0.1", -1, 0x1000, 0 )
		{
			@Override
			public void onPacket( SocketAddress address, ByteBuffer buffer )
			{
				// Copies the bytes from the buffer's position to its limit.
				byte[] bytes = new byte[buffer.remaining()];
				buffer.get( bytes );
				received.add( new String( bytes, StandardCharsets.UTF_8 ) );
				try
				{
					// The reply goes out through the listener's own channel, so its source port is
					// the one the ping was sent to.
					send( address, ByteBuffer.wrap( "pong".getBytes( StandardCharsets.UTF_8 ) ) );
				}
				catch( Exception e )
				{
					throw new RuntimeException( e );
				}
			}
		};
		// channel is read below to find the listener's port, so init runs before it and before the
		// thread starts.
		listener.init();
		Thread thread = new Thread( listener );
		thread.start();
		// Port 0 picks a free port, and the 5 s timeout keeps receive from blocking forever.
		try( DatagramSocket socket = new DatagramSocket( 0, java.net.InetAddress.getByName( "127.0.0.1" ) ) )
		{
			socket.setSoTimeout( 5000 );
			byte[] ping = "ping".getBytes( StandardCharsets.UTF_8 );
			socket.send( new DatagramPacket( ping, ping.length, new InetSocketAddress( "127.0.0.1", listener.channel.socket().getLocalPort() ) ) );
			assertEquals( "ping", received.poll( 5, TimeUnit.SECONDS ) );
			DatagramPacket reply = new DatagramPacket( new byte[16], 16 );
			socket.receive( reply );
			assertEquals( "pong", new String( reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8 ) );
		}
		finally
		{
			// In finally, so the listener thread stops even when an assertion fails; join then
			// lets isAlive show that it ended.
			listener.shutdown();
			thread.join( 5000 );
		}
		assertFalse( thread.isAlive() );
	}
}
