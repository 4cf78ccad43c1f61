package ru.seltevo.common.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Кодирует записываемые байты в Base64 (без переносов строк). close() дописывает выравнивание
 * и закрывает нижележащий поток. flags: 0 - единственный поддерживаемый режим.
 */
public class Base64OutputStream extends FilterOutputStream {

	public Base64OutputStream(OutputStream out, int flags) {
		super(Base64.getEncoder().wrap(out));
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}
}
