package seltevo.billing.common.protocol.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Connection class that is able to produce BarCode images according to the URL
 * that identifies the image.
 *
 */
public class BarcodeUrlConnectionZxing extends URLConnection
{
	private InputStream imageStream;

	public BarcodeUrlConnectionZxing(URL url)
	{
		super(url);
	}

	@Override
	public void connect()
            throws IOException
	{
            // path: type|data or type|WIDTHxHEIGHT|data
            String host = url.getPath();
            if (host.startsWith("/"))
                    host = host.substring(1);

            String data = host;
            String size = "";
            int width = -1;
            int height = -1;
            try
            {
                int idx = data.indexOf('|');
                String type = data.substring(0, idx);
                data = data.substring(idx + 1);

                idx = data.indexOf('|');
                if (idx != -1)
                {
                    size = data.substring(0, idx);
                    data = data.substring(idx + 1);
                    String[] sizeParts = size.split("x");
                    width = Integer.valueOf(sizeParts[0]);
                    height = Integer.valueOf(sizeParts[1]);
                }

                data = data.replace("<SOH>", "\u0001");

                BitMatrix bitMatrix = null;

                if (type.equalsIgnoreCase("128a") || type.equalsIgnoreCase("128"))
                {
                    if(width == -1)
                    	width = 150;
                    if(height == -1)
                    	height = 50;
                    Map<EncodeHintType, Object> hintMap = new HashMap<EncodeHintType, Object>();
                    hintMap.put(EncodeHintType.MARGIN, 5);
                    
                    Code128Writer writer = new Code128Writer();
    				bitMatrix = writer.encode(data, BarcodeFormat.CODE_128, width, height, hintMap);
                }
                else if (type.equalsIgnoreCase("EAN-13") || type.equalsIgnoreCase("EAN13"))
                {
                    data += String.valueOf(ean13Checksum(data));
                    if(width == -1)
                    	width = 150;
                    if(height == -1)
                    	height = 50;
                    Map<EncodeHintType, Object> hintMap = new HashMap<EncodeHintType, Object>();
                    hintMap.put(EncodeHintType.MARGIN, 2);
                    
                    EAN13Writer writer = new EAN13Writer();
    				bitMatrix = writer.encode(data, BarcodeFormat.EAN_13, width, height, hintMap);
                }
                else if (type.equalsIgnoreCase("EAN-8") || type.equalsIgnoreCase("EAN8"))
                {
                    data += String.valueOf(ean8Checksum(data));
                    if(width == -1)
                    	width = 100;
                    if(height == -1)
                    	height = 50;
                    Map<EncodeHintType, Object> hintMap = new HashMap<EncodeHintType, Object>();
                    hintMap.put(EncodeHintType.MARGIN, 2);
                    
                    EAN8Writer writer = new EAN8Writer();
    				bitMatrix = writer.encode(data, BarcodeFormat.EAN_8, width, height, hintMap);
                }
                else if (type.equalsIgnoreCase("PDF417"))
                {
                    if(width == -1)
                    	width = 150;
                	if(height == -1)
                	    height = 50;
                    Map<EncodeHintType, Object> hintMap = new HashMap<EncodeHintType, Object>();
					hintMap.put(EncodeHintType.MARGIN, 2);
					hintMap.put(EncodeHintType.PDF417_COMPACT, false);
					hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
					
					PDF417Writer writer = new PDF417Writer();
					bitMatrix = writer.encode(data, BarcodeFormat.PDF_417, width, height, hintMap);
                }
                else if (type.equalsIgnoreCase("QR")
                        || type.equalsIgnoreCase("QRcode") || type.equalsIgnoreCase("QR-code"))
                {
					if(width == -1)
						width = 150;
					if(height == -1)
						height = 150;
                    Map<EncodeHintType, Object> hintMap = new HashMap<EncodeHintType, Object>();
					hintMap.put(EncodeHintType.MARGIN, 2);
					hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
					hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
					
					QRCodeWriter writer = new QRCodeWriter();
					bitMatrix = writer.encode(data, BarcodeFormat.QR_CODE, width, height, hintMap);
                }
                else if (type.equalsIgnoreCase("2of5i")
                        || type.equalsIgnoreCase("2of5") || type.equalsIgnoreCase("ITF"))
                {
                    if(width == -1)
                	width = 150;
                	if(height == -1)
                    height = 50;
                	Map<EncodeHintType, Object> hintMap = new HashMap<EncodeHintType, Object>();
					hintMap.put(EncodeHintType.MARGIN, 2);
					
					ITFWriter writer = new ITFWriter();
					bitMatrix = writer.encode(data, BarcodeFormat.ITF, width, height, hintMap);
                }
                else
                {
                    throw new IOException("unknown barcode type \"" + type + "\"");
                }

                ByteArrayOutputStream os = new ByteArrayOutputStream(2000);
                MatrixToImageWriter.writeToStream(bitMatrix, "gif", os);
    			imageStream = new ByteArrayInputStream(os.toByteArray());
            }
            catch (IOException e)
            {
            	throw e;
            }
            catch (Exception e)
            {
            	throw new IOException(e);
            }
	}

	@Override
	public InputStream getInputStream() throws IOException
	{
		if (imageStream == null)
			connect();
		return imageStream;
	}

	/**
	 * The image mime type is always "image/gif".
	 */
	@Override
	public String getContentType()
	{
		return "image/gif";
	}

	private static int ean13Checksum(String input)
	{
		char[] in = input.toCharArray();
		if (in.length != 12)
		{
			throw new IllegalArgumentException("FIXME");
		}

		// check input
		return modulo10Checksum(in);
	}

	private static int ean8Checksum(String input)
	{
		char[] in = input.toCharArray();
		if (in.length != 7)
		{
			throw new IllegalArgumentException("FIXME");
		}

		// check input
		return modulo10Checksum(in);
	}

	private static int modulo10Checksum(char[] in)
	{
		// check input
		for (int i = 0; i < in.length; i++)
		{
			if (in[i] < '0' || in[i] > '9')
			{
				throw new IllegalArgumentException("FIXME");
			}
		}

		// compute checksum
		int sum = 0;

		for (int i = in.length - 1; i >= 0; i--)
		{
			int x = in[i] - '0';
			sum += (((in.length - i) % 2 == 1) ? 3 * x : x);
		}

		int rem = sum % 10;

		return (rem == 0) ? 0 : (10 - rem);
	}
}
