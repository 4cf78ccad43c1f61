/*
 * Wraps requests whose Content-Type starts with multipart/form-data in a MultipartWrapper before
 * passing them down the chain. The wrapper is given the container's temporary directory, read from
 * the servlet context attribute ServletContext.TEMPDIR, which init must have captured. Other
 * requests pass through unchanged.
 */
package ru.seltevo.common.server.filters;

import java.io.File;
import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

import ru.seltevo.common.server.multipart.MultipartWrapper;

public class MultipartFilter
	implements Filter
{
	private ServletContext servletContext = null;
	

	protected static final Logger logger = Logger.getLogger(MultipartFilter.class);

	public MultipartFilter()
	{
	}

	public void init(FilterConfig filterConfig)
		throws ServletException
	{
		this.servletContext = filterConfig.getServletContext();

		logger.debug("init filter " + filterConfig.getFilterName());
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
		throws IOException, ServletException
	{
		HttpServletRequest httpRequest = (HttpServletRequest)request;
		String multipart = httpRequest.getHeader("Content-Type");

		if( multipart != null && multipart.startsWith( "multipart/form-data"))
		{
			// The container provides this attribute as a File; its absolute path is handed to the
			// wrapper.
			File tempPath= (File) this.servletContext.getAttribute(ServletContext.TEMPDIR);
			MultipartWrapper requestWrapper = new MultipartWrapper( httpRequest, tempPath.getAbsolutePath());
			request = requestWrapper;
		}


		chain.doFilter( request, response);
	}

	@Override
	public void destroy()
	{
		// Drops the context reference kept since init.
		this.servletContext = null;
	}
}
