package ru.seltevo.common.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A nonblocking InputStream to be filled in anather thread or after decompression.
 * Call <code>FillInputStream.this.output.write()</code> or <code>close()</code>
 * in <code>public void next()</code> call-back method .
 * <pre><code>
 * public class TestFillInputStream extends FillInputStream {
 * 	private final Iterator<String> strings;
 * 
 *  public TestFillInputStream(final Iterator<String> strings) {
 * 		this.strings = strings;
 * 	}
 * 
 *  &#064;Override
 * 	public void next() {
 * 		try {
 * 			if (strings.hasNext())
 * 				output.write(strings.next().getBytes());
 * 			else
 * 				output.close();
 * 		} catch (IOException e) {
 * 			throw new RuntimeException(e);
 * 		}
 * 	}
 * 
 *  &#064;Override
 * 	protected void finalize() throws Throwable {
 * 		output.close();
 * 		super.finalize();
 * 	}
 * 
 * }
 * </code></pre>
 */
public abstract class FillInputStream extends InputStream {

	/**
	 * Buffer to avoid too many calls-backs.
	 * If buffered bytes less than a half of the capacity, <code>FillInputStream.next()</code> is called.
	 */
	final class RefillBuffer extends ByteArrayOutputStream {
		/**
		 * Index of the next unread byte. Bytes from readPos up to count are unread.
		 */
		private int readPos = 0;

		public RefillBuffer() {
			super(0x100);
		}

		public int capacity() {
			return buf.length;
		}
		
		/**
		 * Returns -1 only after output was closed and every buffered byte was read.
		 */
		public int readByte() throws IOException {
			if(readPos < count) 
				return buf[readPos++] & 0xff;
			else if (refill())
				return readByte();
			else
				return -1;
		}

		public int readBytes(final byte[] b, final int off, final int len) throws IOException {
			if (len == 0)
				return 0;
			final int readLen = Math.min(count - readPos, len); 
			if(readLen > 0) {
				System.arraycopy(buf, readPos, b, off, readLen);
				readPos+=readLen;
				return readLen;
			} else if (refill())
				return readBytes(b, off, len);
			else
				return -1;
		}

		@Override
		public synchronized void reset() { 
			super.reset(); 
			// Clears both the written count and readPos. It is called only once all buffered bytes
			// were read.
			readPos = 0;
		}

		@Override
		public void close() throws IOException {
			// Only marks the end of input. Bytes already written are still returned by read.
			inputClosed = true;
		}

		@Override
		public synchronized void write(final byte[] b, final int off, final int len) {
			super.write(b, off, len);
		}
	}
	
	private final RefillBuffer buffer = new RefillBuffer();
	private boolean inputClosed = false;
	protected final OutputStream output = buffer;

	@Override
	public int read() throws IOException {
		return buffer.readByte();
	}

	@Override
	public int read(final byte[] b, final int off, final int len) throws IOException {
		return buffer.readBytes(b, off, len);
	}

	private boolean refill() {
		if (inputClosed)
			return false;
		// fill half of the buffer
		buffer.reset();
		// Calls next until at least half the capacity is buffered, 0x2000 bytes are buffered, or
		// output closes. Example: with the initial 256-byte capacity, refilling stops at 128 or
		// more bytes.
		final int refillLen = buffer.capacity() / 2;
		while(buffer.size() < refillLen && !inputClosed && buffer.size() < 0x2000)
			next();
		// True even if nothing was added; the caller retries, and a closed input then yields -1.
		return true;
	}

	/**
	 * Call <code>FillInputStream.this.output.write()</code> or <code>close()</code>
	 */
	public abstract void next();

}
