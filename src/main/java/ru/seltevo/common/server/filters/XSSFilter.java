/*
 * Servlet filter that passes every request down the chain inside an XssRequestWrapper. The wrapper
 * is built from the HttpServletRequest cast of the incoming request and only calls the
 * HttpServletRequestWrapper constructor, so every call on it reaches the wrapped request.
 */
package ru.seltevo.common.server.filters;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.log4j.Logger;

public class XSSFilter implements Filter
{
	private static final Pattern xssPattern = Pattern.compile("<img|<script|<a |<iframe");
	
	protected static final Logger logger = Logger.getLogger(XSSFilter.class);
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException
	{
	    logger.debug("init filter " + filterConfig.getFilterName());
	}

	@Override
	public void destroy()
	{
	}
	
	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
		throws IOException, ServletException
	{		
	    // The cast assumes an HTTP request; each request gets a fresh wrapper.
	    chain.doFilter( new XssRequestWrapper( (HttpServletRequest)req), resp);
 	}
	
	
	final static class XssRequestWrapper extends HttpServletRequestWrapper
	{
		public XssRequestWrapper(HttpServletRequest request)
		{
			super(request);
		}
	}
}
