/*
 * Renders XSL-FO with Apache FOP through one FopFactory built at class load from a classpath
 * configuration and a bundled font directory. Each render call sends the source through a JAXP
 * Transformer, either with a given stylesheet or as a plain copy, into a SAXResult wrapping the
 * default handler of a new Fop, so FOP builds its output from the transformed events. The Renderer
 * variants first attach a user agent that overrides FOP's own renderer and apply Java2D
 * configuration to it.
 */
package ru.seltevo.common;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.render.Renderer;
import org.apache.fop.render.java2d.Java2DRendererConfigurator;
import org.w3c.dom.Node;

public class FOUtils {

	public static final String RENDER_PDF = "application/pdf";
	public static final String RENDER_RTF = "application/rtf";
	public static final String RENDER_AWT = "application/X-fop-awt-preview";
	public static final String RENDER_PRINT = "application/X-fop-print";

	/**
	 * Set only in the static block and shared by all calls.
	 */
	private static FopFactory fopFactory;

	static {
		try {
			fopFactory = FopFactory.newInstance( );

			// The leading slash makes the path absolute on the classpath, and try-with-resources
			// closes the stream once the configuration is read.
			try (InputStream cfg = fopFactory.getClass().getResourceAsStream("/fop-conf/fop.xconf")) {
				if (cfg != null) {
					Configuration fopConfig = new DefaultConfigurationBuilder().build(cfg);
					fopFactory.setUserConfig(fopConfig);
					// getPath of a jar resource URL keeps the "file:...!/ru/seltevo/fonts" part, and
					// prefixing "jar:" turns it back into a jar URL. A missing fonts resource
					// makes getResource return null and fails initialization.
					fopFactory.getFontManager().setFontBaseURL("jar:" + fopFactory.getClass().getResource("/ru/seltevo/fonts").getPath());
				} else {
					throw new RuntimeException("fop config not available");
				}
			}
		} catch (Exception e) {
			// Thrown from a static initializer, this surfaces as ExceptionInInitializerError on
			// first use of the class, and later uses fail with NoClassDefFoundError.
			throw new RuntimeException("fop library initialization error", e);
		}
	}

	public static FOUserAgent newFOUserAgent() {
		return fopFactory.newFOUserAgent( );
	}

	/**
	 * Fop writes the result into out, which is not closed here.
	 */
	public static SAXResult renderSAXResult(OutputStream out, String mimeType) throws FOPException {
		Fop fop = fopFactory.newFop(mimeType, out);
		return new SAXResult(fop.getDefaultHandler());
	}

	public static SAXResult renderSAXResult(FOUserAgent foUserAgent, String mimeType) throws FOPException {
		Fop fop = fopFactory.newFop(mimeType, foUserAgent);
		return new SAXResult(fop.getDefaultHandler());
	}

	private static Transformer createTransformer(Source xsl) throws TransformerConfigurationException {
		return TransformerFactory.newInstance().newTransformer( xsl );
	}

	/**
	 * An identity transformer copies the source unchanged, so src must already be XSL-FO.
	 */
	private static Transformer createTransformer() throws TransformerConfigurationException {
		return TransformerFactory.newInstance().newTransformer();		
	}

	public static void render(Source src, Source xsl, OutputStream output, String mimeType) throws FOPException, TransformerException {
		createTransformer(xsl).transform(src, renderSAXResult(output, mimeType));
	}

	public static void render(Source src, OutputStream output, String mimeType) throws FOPException, TransformerException {
		createTransformer( ).transform(src , renderSAXResult( output, mimeType ) );
	}

	public static void render(Source src, Source xsl, Renderer renderer, String mimeType) throws FOPException, TransformerException {
		// The override is placed on the user agent before renderSAXResult creates the Fop from
		// that agent, so the Fop uses the given renderer.
		FOUserAgent foUserAgent = renderer.getUserAgent() != null ? renderer.getUserAgent() : FOUtils.newFOUserAgent();
		renderer.setUserAgent(foUserAgent);
		foUserAgent.setRendererOverride(renderer);
		
		new Java2DRendererConfigurator(foUserAgent).configure(renderer);

		createTransformer(xsl).transform(src, renderSAXResult(foUserAgent, mimeType));
	}

	public static void render(Source src, Renderer renderer, String mimeType) throws FOPException, TransformerException {
		FOUserAgent foUserAgent = renderer.getUserAgent() != null ? renderer.getUserAgent() : FOUtils.newFOUserAgent();
		renderer.setUserAgent(foUserAgent);
		foUserAgent.setRendererOverride(renderer);
		
		new Java2DRendererConfigurator(foUserAgent).configure(renderer);
		
		createTransformer().transform(src, renderSAXResult(foUserAgent, mimeType));
	}
	
	public static void render(Node node, Renderer renderer, String mimeType) throws FOPException, TransformerException {
		render(new DOMSource(node), renderer, mimeType);
	}
	
}
