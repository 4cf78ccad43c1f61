// Stand-in for the billing client application's utilities: icons are read from the class path
// (/img/NAME or /img/NAME.png); the repository ships no images, so buttons stay without icons.
package ru.seltevo.bgbilling.client.util;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ClientUtils
{
	public static Icon getIcon( String name )
	{
		URL url = ClientUtils.class.getResource( "/img/" + name );
		if( url == null )
			url = ClientUtils.class.getResource( "/img/" + name + ".png" );
		return url == null ? null : new ImageIcon( url );
	}
}
