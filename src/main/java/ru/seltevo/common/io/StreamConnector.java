/*
 * Thread that copies an input stream to an output stream in 4096-byte chunks, flushing after each
 * chunk. It ends at end of stream or on an IOException, silently.
 */
package ru.seltevo.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamConnector extends Thread {

	private InputStream input = null;
	private OutputStream output = null;

	public StreamConnector(final InputStream input, final OutputStream output) {
		this.input = input;
		this.output = output;
		setName("StreamConnector");
	}

	@Override
	public void run() {
		if (input == null)
			return;
		try {
			int len = 0;
			byte buf[] = new byte[4096];
			while((len = input.read(buf)) != -1) {
				// A null output still drains the input and discards the bytes.
				if (output != null && len > 0) {
					output.write(buf, 0, len);
					output.flush();
				}
				yield();
			}
		} catch (IOException e) {
		}
	}
	
}
