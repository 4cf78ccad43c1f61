/*
 * Lets code call close() on a wrapper while the underlying stream stays open. close only flushes,
 * and flush errors are ignored.
 */
package ru.seltevo.common.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class NoClosableOutputStream extends FilterOutputStream {

	public NoClosableOutputStream(final OutputStream out) {
		super(out);
	}

	@Override
	public void close() throws IOException {
		try {
			// flush without closing
			flush();
		} catch (IOException e) {
		}
	}

}
