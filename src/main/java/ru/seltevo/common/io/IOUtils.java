/*
 * Wraps streams in Base64 coding with a URL-safe alphabet, swapping '+', '/' and '=' for '-', '_'
 * and ','. transfer copies one stream into another.
 */
package ru.seltevo.common.io;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {

	/**
	 * Characters are replaced after Base64 encoding, on their way to outputStream, so the encoded
	 * text can go into a URL without escaping.
	 */
	public static OutputStream urlEncode(OutputStream outputStream) throws IOException {
		return new Base64OutputStream(new FilterOutputStream(outputStream) {
			@Override
			public void write(final int b) throws IOException {
				if (b == '+')
					super.write('-');
				else if (b == '/')
					super.write('_');
				else if (b == '=')
					super.write(',');
				else
					super.write(b);
			}
		}, 0);
	}

	/**
	 * The reverse mapping runs on the raw input before Base64 decoding, restoring the standard
	 * alphabet.
	 */
	public static InputStream urlDecode(final InputStream input) throws IOException {
		return new Base64InputStream(new FilterInputStream(input) {
			@Override
			public int read() throws IOException {
				final int b = super.read();
				if (b == '-')
					return '+';
				else if (b == '_')
					return '/';
				else if (b == ',')
					return '=';
				else
					return b;
			}

			@Override
			public int read(final byte[] buffer, final int byteOffset, final int byteCount) throws IOException {
				final int len = super.read(buffer, byteOffset, byteCount);
				// At end of stream len is -1, so limit is below i; the loop does nothing and -1 is
				// returned.
				for (int i = byteOffset, limit = byteOffset + len; i < limit; i++)
					if (buffer[i] == '-')
						buffer[i] = '+';
					else if (buffer[i] == '_')
						buffer[i] = '/';
					else if (buffer[i] == ',')
						buffer[i] = '=';
				return len;
			}
		}
		);
	}

	/**
	 * Copies until end of stream in chunks of at most bufferSize bytes; neither stream is flushed
	 * or closed.
	 */
	public static void transfer(final InputStream input, final OutputStream output, final int bufferSize) throws IOException {
		final byte buffer[] = new byte[bufferSize];
		int read;
		while( (read = input.read(buffer, 0, bufferSize)) != -1)
			output.write(buffer, 0, read);
	}

}
