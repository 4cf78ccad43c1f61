package seltevo.billing.common.protocol.barcode;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Named Handler in package barcode so URL can find it for the barcode scheme.
 */
public class Handler extends URLStreamHandler
{
	public Handler()
	{
	}

	/**
	 * Returns a new instance of BarcodeUrlConnectionZxing for the
	 * specified URL.
	 */
	@Override
	public URLConnection openConnection(URL u) throws IOException
	{
		return new BarcodeUrlConnectionZxing(u);
	}
}
