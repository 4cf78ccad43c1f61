package ru.seltevo.common.io;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.Base64;

/**
 * Декодирует Base64 при чтении; переносы строк и прочие символы вне алфавита пропускаются.
 */
public class Base64InputStream extends FilterInputStream {

	public Base64InputStream(InputStream in) {
		super(Base64.getMimeDecoder().wrap(in));
	}
}
