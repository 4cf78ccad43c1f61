/*
 * Tests the URL schemes handled in this package: barcode URLs render an image, and mstream URLs
 * serve a stream stored in memory. The static block sets the handler package property before any
 * URL is created, because the JDK reads it when it first resolves an unknown scheme.
 */
package seltevo.billing.common.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import seltevo.billing.common.protocol.mstream.MemoryStreamUrlConnection;

public class ProtocolHandlerTest
{
	static
	{
		// as -Djava.protocol.handler.pkgs=seltevo.billing.common.protocol; read when a scheme is first looked up
		System.setProperty( "java.protocol.handler.pkgs", "seltevo.billing.common.protocol" );
	}

	@Test
	public void barcodeUrlGivesQrImage() throws Exception
	{
		BufferedImage image;
		// "QR|payload" with no size gives a 150 px wide image; ZXing decodes it back to confirm
		// the payload survived rendering.
		try( InputStream in = new URL( "barcode:/QR|t=20261217T0719&s=750.00" ).openStream() )
		{
			image = ImageIO.read( in );
		}
		assertEquals( 150, image.getWidth() );
		BinaryBitmap bitmap = new BinaryBitmap( new HybridBinarizer( new BufferedImageLuminanceSource( image ) ) );
		assertEquals( "t=20261217T0719&s=750.00", new QRCodeReader().decode( bitmap ).getText() );

		// An explicit "300x80" size sets the EAN-13 image width to 300.
		try( InputStream in = new URL( "barcode:/EAN13|300x80|460123456789" ).openStream() )
		{
			assertEquals( 300, ImageIO.read( in ).getWidth() );
		}
	}

	@Test
	public void mstreamUrlServesStoredStream() throws Exception
	{
		// The stream stored under "42" is what mstream:/reports/42 serves.
		MemoryStreamUrlConnection.putStream( "42", new ByteArrayInputStream( "report".getBytes( StandardCharsets.UTF_8 ) ) );
		try( Scanner in = new Scanner( new URL( "mstream:/reports/42" ).openStream(), "UTF-8" ) )
		{
			assertEquals( "report", in.nextLine() );
		}
		MemoryStreamUrlConnection.deleteStream( "42" );
		// After deleteStream, openStream returns null rather than throwing.
		assertNull( new URL( "mstream:/reports/42" ).openStream() );
	}
}
