package ru.seltevo.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;

/**
 * Reader, который распознаёт и пропускает BOM (UTF-8, UTF-16, UTF-32) и читает в его кодировке;
 * без BOM поток читается в заданной кодировке.
 */
public class InputStreamUnicodeReader extends Reader {

	private final BOMInputStream input;

	private final String defaultEncoding;

	private Reader reader;

	public InputStreamUnicodeReader(InputStream input, String defaultEncoding) {
		this.input = new BOMInputStream(input, false, ByteOrderMark.UTF_8, ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_16LE,
				ByteOrderMark.UTF_32BE, ByteOrderMark.UTF_32LE);
		this.defaultEncoding = defaultEncoding;
	}

	/**
	 * Кодировка определяется при первом чтении.
	 */
	protected Reader reader() throws IOException {
		if (reader == null) {
			String encoding = input.getBOMCharsetName();
			reader = new InputStreamReader(input, encoding != null ? encoding : defaultEncoding);
		}
		return reader;
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		return reader().read(cbuf, off, len);
	}

	@Override
	public void close() throws IOException {
		input.close();
	}
}
