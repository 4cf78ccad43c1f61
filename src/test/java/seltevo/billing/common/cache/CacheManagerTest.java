/*
 * Checks the cache round trip between the server-side CacheManager and CacheManagerClient. A test
 * loader is registered by writing into the manager's private loader map. A request whose
 * cache_directory parameter carries the client's known version is then answered into a fresh data
 * document, and the client takes the cached document from it. A second request, sent with the
 * client's now updated version, gets an empty document element, and the client returns the same
 * copy it already holds.
 */
package seltevo.billing.common.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.junit.Test;

import ru.seltevo.common.XMLUtils;

public class CacheManagerTest
{
	/** A loader as a plugin registers it under the CacheManager extension point. */
	public static class TariffLoader
		extends CacheDocumentLoader
	{
		@Override
		protected void doDocument( String key )
		{
			// rootNode is the loader's document root; for key "tariff" it adds one item titled
			// "tariff 100".
			XMLUtils.createElement( rootNode, "item" ).setAttribute( "title", key + " 100" );
		}
	}

	/** The server answers cache_directory with new content only for a changed version; the client keeps its copy otherwise. */
	@SuppressWarnings( "unchecked" )
	@Test
	public void cacheDocumentIsBuiltAndRead() throws Exception
	{
		CacheManager manager = CacheManager.getCacheManager();
		// The map belongs to the singleton manager, so this registration stays in place for any
		// later test in the same JVM.
		Field loaders = CacheManager.class.getDeclaredField( "loaderClasses" );
		loaders.setAccessible( true );
		((Map<String, String>)loaders.get( manager )).put( "tariff", TariffLoader.class.getName() );

		CacheManagerClient client = CacheManagerClient.getCacheManager();
		// The parameter is "name:version"; the client has not seen "tariff" yet, so the answer
		// carries the full content.
		Document first = answer( manager, "tariff:" + client.getVersion( "tariff" ) );
		Document data = client.getDocument( first, "tariff" );
		assertEquals( "tariff 100", XMLUtils.selectElement( data, "/data/item" ).getAttribute( "title" ) );

		// getDocument has updated the client's version, so the server now answers with an empty
		// document element.
		Document second = answer( manager, "tariff:" + client.getVersion( "tariff" ) );
		assertEquals( 0, XMLUtils.selectElement( second, "//document" ).getChildNodes().getLength() );
		assertSame( data, client.getDocument( second, "tariff" ) );
	}

	private static Document answer( CacheManager manager, String directory )
	{
		// A dynamic proxy stands in for the request: getParameter("cache_directory") gives
		// directory and every other call gives null, so any method returning a primitive would
		// fail on unboxing.
		HttpServletRequest request = (HttpServletRequest)Proxy.newProxyInstance( CacheManagerTest.class.getClassLoader(),
			new Class<?>[] { HttpServletRequest.class },
			( proxy, method, args ) -> "getParameter".equals( method.getName() ) && "cache_directory".equals( args[0] ) ? directory : null );
		Document document = XMLUtils.newDocument();
		Element root = document.createElement( "data" );
		document.appendChild( root );
		manager.getXML( null, root, request, null, null );
		return document;
	}
}
