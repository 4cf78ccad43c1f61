/*
 * Text field for an IP address, host name, address with mask, or start-end range, parsed from the
 * current text each time it is asked. getAddress resolves the whole text to one address.
 * getAddressRange tries address/mask first, then a dash-separated pair, and finally a single
 * address treated as a one-address range. Both return null for blank text or a failed lookup,
 * after printing the stack trace.
 */
package ru.seltevo.common.client;

import seltevo.billing.common.IPUtils;
import seltevo.billing.module.common.BGTextField;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingConstants;

import ru.seltevo.common.Utils;
import ru.seltevo.common.inet.IpAddress;
import ru.seltevo.common.inet.IpRange;

/**
 *
 * Поле ввода IP адреса. Умеет парсить строку, возвращает <code>IpAddress</code>
 * <li>1.2.3.4	=&gt IpAddress: 1.2.3.4</li>
 * <li>www.example.com	=&gt IpAddress: 203.0.113.10</li>
 * <li>1.2.3.4<b>/24</b>	=&gt IpRange: 1.2.3.0 - 1.2.3.255</li>
 * <li>1.2.3.4<b>-</b>1.2.3.4	=&gt IpRange: 1.2.3.4 - 1.2.3.4</li>
 *
 *
 */
public class IpField extends BGTextField
{

    public IpField()
    {
        super(25);
        setHorizontalAlignment(SwingConstants.CENTER);
    }

    public IpAddress getAddress()
    {
        try
        {
            if (Utils.isBlankString(getText()))
                return null;

            // InetAddress.getByName accepts literals and host names, so a name triggers a DNS
            // lookup on the calling thread.
            InetAddress ip = InetAddress.getByName(getText());
            return new IpAddress(ip.getAddress());
        }
        catch (UnknownHostException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public IpRange getAddressRange()
    {
        try
        {
            String text = getText();

            if (Utils.isBlankString(text))
                return null;

            String ipAddressRegex = "([01]?\\d\\d?|2[0-4]\\d|25[0-5])";
            String ipRegex = "^" + ipAddressRegex + "\\." + ipAddressRegex + "\\." + ipAddressRegex + "\\." + ipAddressRegex;
            String ipMaskRegex = "/(\\d|\\d\\d)$";
            Pattern ipRangePattern = Pattern.compile(ipRegex + ipMaskRegex);
            Matcher matcher = ipRangePattern.matcher(text);

            if (matcher.matches() && matcher.groupCount() >= 5)
            {
                matcher.groupCount();

                String address = matcher.group(1) + "." +
                matcher.group(2) + "." +
                matcher.group(3) + "." +
                matcher.group(4);

                int addressMask = Utils.parseInt(matcher.group(5));
                byte bytes[] = InetAddress.getByName(address).getAddress();
                
                long long_address;
                if (bytes.length == 4){
                    // Masking with 0xFFFFFFFFL keeps the 32-bit value non-negative once widened to
                    // long, for example for addresses starting at 128 or above.
                    long_address = Utils.convertBytesToInt(bytes) & 0xFFFFFFFFL;
                }else{
                    long_address = Utils.convertBytesToLong(bytes);
                }
                

                long[] range = IPUtils.netMaskToRange(long_address, addressMask);
                // Both bounds go through decimal strings into BigInteger and are then converted to
                // IPv4 addresses.
                return new IpRange(IpAddress.convertBigIntToIp4Address(new BigInteger(String.valueOf(range[0]))), 
                        IpAddress.convertBigIntToIp4Address(new BigInteger(String.valueOf(range[1]))));

            }
            else
            {
                // Without a mask, the first '-' separates start and end, each trimmed and
                // resolved, and any parts after the second are ignored. Text with no '-' gives a
                // range whose start and end are the same address.
                String[] tokens = text.split("-");
                if (tokens.length > 1)
                {
                    return new IpRange(InetAddress.getByName(tokens[0].trim()).getAddress(),
                        InetAddress.getByName(tokens[1].trim()).getAddress());
                }
                else
                {
                    byte[] bytes = InetAddress.getByName(getText().trim()).getAddress();
                    return new IpRange(bytes, bytes);
                }

            }
        }
        catch (UnknownHostException e)
        {
            e.printStackTrace();
            return null;
        }
    }

}
