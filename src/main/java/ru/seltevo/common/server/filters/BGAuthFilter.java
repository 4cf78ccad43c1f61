/*
 * Servlet filter that lets a request through when its session already holds a "clientid", and
 * otherwise tries to log a contract in from the request parameters. doFilter drives the flow.
 * parseCredentials and resolveContractTitle build the Credentials, lockCache and AuthModes find
 * the module user, the password is checked, and then the contract's status and period are checked.
 * On success the session is rebuilt, the login is recorded and an event is fired. Every failure
 * ends in forwardToLogin, which answers with JSON or forwards to a login page. lockCache and
 * moduleUserCache are per-filter state shared by all requests, and moduleUserCache is refreshed
 * through AuthModes.loadConfig on every call.
 */
package ru.seltevo.common.server.filters;

import ru.seltevo.common.TimeUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.PasswordManager;
import seltevo.billing.server.contract.logon.ContractLogonLast;
import seltevo.billing.server.contract.logon.ContractLogonLockCache;
import seltevo.billing.server.contract.logon.LogonManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.auth.AuthModes;
import ru.seltevo.bgbilling.kernel.auth.ModuleUser;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ContractWebLoginEvent;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.ServletUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.ThreadContext;

public class BGAuthFilter
	implements Filter
{
	private static Logger log = Logger.getLogger(BGAuthFilter.class);

	private Setup setup;

	/**
	 * Default forward target for forwardToLogin, replaced by the authError path when the request
	 * carried a "user" parameter.
	 */
	private String loginUrl = "/pubexecuter?module=admin&action=Login";

	/**
	 * Per-login lock state, published in the servlet context as "logonLockCache" by init so other
	 * components can reach the same instance.
	 */
	private ContractLogonLockCache lockCache;

	private ServletContext servletContext;
	
	/**
	 * Passed to both AuthModes.loadConfig and AuthModes.findModuleUserUserByLogin, so lookups use
	 * whatever the latest config load put in it.
	 */
	private Map<Integer, Integer> moduleUserCache = new HashMap<Integer, Integer>();

	/**
	 * Set from the "web.error.all" setting; when true, logins that match no module user are also
	 * written to the error log with contract id -1.
	 */
	private boolean showAllErrors = false;
	
	/**
	 * Last timestamp returned by AuthModes.loadConfig, fed back on the next request.
	 */
	private long configTimestamp = 0L;

	/**
	 * Holds one of three login modes: login with password, client IP with the passwordless marker,
	 * or a one-time password alone, whose login is filled in later by resolveContractTitle.
	 */
	class Credentials
	{
		public String login = null;
		public String password = null;
		public String passwordOnce = null;

		@Override
		public String toString()
		{
			// Prints all three fields as they are; a null field appears as "null".
			StringBuilder result = new StringBuilder();
			result.append("name=");
			result.append(this.login);
			result.append("; password=");
			result.append(this.password);
			result.append("; passwordOnce=");
			result.append(this.passwordOnce);

			return result.toString();
		}
	}

	public void init(FilterConfig filterConfig)
		throws ServletException
	{
		this.setup = Setup.getSetup();

		this.lockCache = new ContractLogonLockCache();

		this.servletContext = filterConfig.getServletContext();
		this.servletContext.setAttribute("logonLockCache", this.lockCache);

		try
		{
			// If the setting cannot be read, the trace is printed and showAllErrors keeps its
			// false default.
			this.showAllErrors = this.setup.getInt("web.error.all", 0) != 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		log.debug("init filter " + filterConfig.getFilterName());

	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
		throws IOException, ServletException
	{
		// Runs on every request, so config changes reach moduleUserCache without restarting the
		// filter.
		this.configTimestamp = AuthModes.loadConfig( setup, configTimestamp, moduleUserCache);
		
		HttpServletRequest httpRequest = (HttpServletRequest)request;

		// getSession() creates a session if there is none, so httpSession is never null here.
		HttpSession httpSession = httpRequest.getSession();

		// from session
		Integer contractId = (Integer)httpSession.getAttribute( "clientid");

		if( log.isDebugEnabled())
		{
			log.debug( "clid=" + contractId);
		}

		// requested contract is not available in this session, recreate
		if( contractId != null && !selectContract( httpRequest))
		{
			httpSession.invalidate();
			contractId = null;
			httpSession = httpRequest.getSession();
		}
		
		// not authorized
		if( contractId == null)
		{
			HttpServletResponse httpResponse = (HttpServletResponse)response;

			// parse request
			Credentials user = parseCredentials( httpRequest);

			if( user != null)
			{
				// Only acts in one-time-password mode, where it turns the token into a login.
				resolveContractTitle( user);

				if( log.isDebugEnabled())
				{
					log.debug( "user = [name=" + user.login + "]");
				}

				if( user.login != null)
				{
					// login is locked after failed attempts
					Date lockTime = this.lockCache.checkLogonLock( user.login);
					// A non-null date means the login is currently locked; it is passed to the
					// login page as "lockTime".
					if( lockTime != null)
					{
						httpRequest.setAttribute( "error", "accountLock");
						httpRequest.setAttribute( "lockTime", lockTime);
						httpRequest.setAttribute( "user", user);
						httpRequest.setAttribute( "userName", user.login );
						// unsuccess authorization
						forwardToLogin( httpRequest, httpResponse);
					}
					else
					{
						ModuleUser moduleUser = AuthModes.findModuleUserUserByLogin( user.login, httpRequest.getParameter( "midAuth"), moduleUserCache);

						if( moduleUser != null)
						{
							contractId = moduleUser.getContractId();

							if( log.isDebugEnabled())
							{
								log.debug( "moduleUser = [" + moduleUser.toString() + "]");
							}

							// The lock state is updated for this contract and login, then checked
							// again before the password is compared.
							this.lockCache.updateLogonLock( contractId, user.login);

							lockTime = this.lockCache.checkLogonLock( user.login);
							if(lockTime != null )
							{
								// login is locked
								httpRequest.setAttribute( "error", "accountLock");
								httpRequest.setAttribute( "lockTime", lockTime);
								httpRequest.setAttribute( "userName", user.login);
								httpRequest.setAttribute( "user", user);
								// unsuccess authorization
								forwardToLogin( httpRequest, httpResponse);
							}
							else
							{
								Connection con = null;
								String ip = ServletUtils.getIpFromHeader( httpRequest, this.setup);
								String pswd = Utils.getDigest( user.password, "utf-8");
								String adminPassword = this.setup.get( "web.admin.password", "");

								// find auth type
								String authType = null;
								// Order matters: a one-time password gives "p" without any
								// comparison. Next, the digest is compared with
								// "web.admin.password" for "a". Last, the contract password is
								// compared either as sent or as its digest for "c". For example, a
								// password whose digest equals the admin setting logs in as "a"
								// even if it also matches the contract password.
								if( user.passwordOnce != null)
								{
									authType = "p";
								}
								else if( pswd.equals( adminPassword))
								{
									authType = "a";
								}
								else if( moduleUser.getPassword().equals( user.password) || moduleUser.getPassword().equals( pswd))
								{
									authType = "c";
								}

								if(authType != null)
								{
									// A read-only slave connection is enough for the contract
									// lookups; the finally below closes it on every path,
									// including the early return for denied contracts.
									con = setup.getDBSlaveConnectionFromPool();
									try
									{
										ContractManager contractManager = new ContractManager(con);
										Contract contract = contractManager.getContractById(contractId);

										// "web.auth.deny.statuses" lists contract statuses that
										// may not log in. With "web.auth.deny.periodClose" on, a
										// contract whose dateTo is before now is refused too.
										List<Integer> denyStatuses = Utils.toIntegerList( setup.get( "web.auth.deny.statuses", null));
										boolean denyPeriodClose = setup.getBoolean( "web.auth.deny.periodClose", false);

										boolean denyStatus;
										if((denyStatus = denyStatuses.contains( contract.getStatus())) == true
												|| (denyPeriodClose == true
												&& TimeUtils.dateBefore(contract.getDateTo(), new Date())))
										{
											// A status match takes precedence in the error code;
											// "denyClosedPeriod" is reported only when the status
											// is allowed.
											httpRequest.setAttribute( "error", denyStatus ? "denyStatus" : "denyClosedPeriod");
											httpRequest.setAttribute( "userName", user.login);
											httpRequest.setAttribute( "user", user);
											// unsuccess authorization
											forwardToLogin( httpRequest, httpResponse);
											return;
										}

										// The session is replaced after a successful check, so the
										// logged-in session gets a new id. Only the saved
										// "reference" URL is carried over into it.
										Object savedReference = httpSession.getAttribute("reference");
										httpSession.invalidate();
										httpSession = httpRequest.getSession();
										if(savedReference != null)
										{
											httpSession.setAttribute("reference", savedReference);
										}

										// Success passes -1 as the add argument, and the failure
										// path passes 1.
										updateLogonLast( contractId, -1, ip);
										// httpRequest.getSession() now returns the new session, so
										// its id is the one recorded.
										logLogonOk( contractId, ip, httpRequest.getSession().getId(), authType);

										httpSession.setAttribute( "clientid", new Integer(contractId));
										httpSession.setAttribute( "userName", moduleUser.getContractTitle());
										httpSession.setAttribute( "contract_current", contract);
										// "contract_general" and "contract_sublist" feed
										// selectContract. An independent contract is its own
										// general with no sublist. A super contract is its own
										// general, with its subcontracts as the sublist. A
										// subcontract gets its super contract and that contract's
										// subcontracts.
										if(contract.isIndepend())
										{
											httpSession.setAttribute("contract_general", contract);
										}
										else if(contract.isSuper())
										{
											httpSession.setAttribute("contract_general", contract);
											httpSession.setAttribute("contract_sublist", contractManager.getSubContracts(contract.getId()));
										}
										else
										{
											httpSession.setAttribute("contract_general", contractManager.getContractById(contract.getSuperId()));
											httpSession.setAttribute("contract_sublist", contractManager.getSubContracts(contract.getSuperId()));
										}
									}
									finally
									{
										ServerUtils.closeConnection(con);
									}

									// success authorization
									// send login event
									ServerContext serverContext = new ServerContext( setup, ConnectionSet.newInstance( setup, false), 0, 0);
									ThreadContext oldThreadContext = ThreadContext.get();
									ThreadContext.set(serverContext);
									try
									{
										ContractWebLoginEvent loginEvent = new ContractWebLoginEvent( httpRequest, contractId);

										EventProcessor.getInstance().request( loginEvent);

										serverContext.commit();
									}
									catch(BGException e)
									{
										log.error( e.getMessage(), e);
									}
									finally
									{
										serverContext.destroy();
										ThreadContext.set(oldThreadContext);
									}

									// A URL saved by forwardToLogin before login takes priority
									// over continuing the chain, and it is used once.
									Object reference = httpSession.getAttribute("reference");
									if((reference != null) )
									{
										httpResponse.sendRedirect(String.valueOf(reference));
										httpSession.removeAttribute("reference");
										return;
									}

									// start servlet
									chain.doFilter(request, response);
									return;
								}

								// login incorrect
								updateLogonLast( contractId, 1, ip);
								logLogonError( contractId, ip, httpRequest);

								this.lockCache.updateLogonLock( contractId, user.login);
								lockTime = this.lockCache.checkLogonLock( user.login);
								httpRequest.setAttribute( "error", "passwordInvalid");
								httpRequest.setAttribute( "lockTime", lockTime);
								httpRequest.setAttribute( "user", user);
								httpRequest.setAttribute( "userName", user.login);
								// unsuccess authorization
								forwardToLogin( httpRequest, httpResponse);
							}
						}
						else
						{
							// No module user has this login, so there is no contract id to record
							// against.
							if( this.showAllErrors)
							{
								// unknown client login
								logLogonError( -1, ServletUtils.getIpFromHeader( httpRequest, this.setup), httpRequest);
							}

							httpRequest.setAttribute( "error", "loginNotFound");
							httpRequest.setAttribute( "user", user);
							httpRequest.setAttribute( "userName", user.login);
							// unsuccess authorization
							forwardToLogin( httpRequest, httpResponse);
						}
					}
				}
			}
			else
			{
				// No credential parameters at all; forwardToLogin then remembers the requested URL
				// for after login.
				forwardToLogin( httpRequest, httpResponse);
			}
		}
		else
		{
			// start servlet
			chain.doFilter( request, response);
		}
	}

	/**
     * Выбор контракта, для использования в рамках сессии.
     */
	private boolean selectContract( HttpServletRequest request)
    {
	    HttpSession session = request.getSession();
	    // A missing, unparsable or non-positive parameter keeps the current contract and returns
	    // true. Example: current 10, general 5, sublist [10, 11]. Parameter 11 switches to 11,
	    // parameter 5 switches to the general contract, and parameter 7 returns false.
	    int contractId = Utils.parseInt( request.getParameter( "contractId"), -1);
	    if( contractId > 0 && ((Contract) session.getAttribute( "contract_current")).getId() != contractId)
	    {
	    	Contract contract = (Contract) session.getAttribute( "contract_general");
	    	if(contract.getId() != contractId)
	    	{
	    		List<Contract> contractSubList = (List<Contract>) session.getAttribute( "contract_sublist");
	    		if(contractSubList != null)
	    		{
	    			for(Contract subContract : contractSubList)
		    		{
		    			if(subContract.getId() == contractId)
		    			{
		    				session.setAttribute("contract_current", subContract);
		    				session.setAttribute("clientid", subContract.getId());
		    				return true;
		    			}
		    		}
	    		}
	    		return false;
	    	}
	    	session.setAttribute("contract_current", contract);
	    	session.setAttribute("clientid", contract.getId());
	    }
	    return true;
    }

	/**
	 * Holds no resources of its own to release.
	 */
	public void destroy()
	{
	}

	private Credentials parseCredentials( HttpServletRequest request)
	{
		// Checked in order: "user" with "pswd", then "userIp", then "passwordOnce". The result is
		// null when none are present. In IP mode the parameter's value is not used; the login is
		// the client IP from the headers.
		Credentials user = null;

		String param_name = request.getParameter( "user");
		String param_ip = request.getParameter( "userIp");
		String param_pswd = request.getParameter( "pswd");
		String param_passwordOnce = request.getParameter( "passwordOnce");

		// login/password
		if( param_name != null && param_pswd != null)
		{
			user = new Credentials();
			user.login = param_name;
			user.password = param_pswd;
		}
		// ip
		else if( param_ip != null)
		{
			user = new Credentials();
			user.login = ServletUtils.getIpFromHeader( request, this.setup);
			// without password
			user.password = AuthModes.passwordless();
		}
		// token
		else if( param_passwordOnce != null)
		{
			user = new Credentials();
			user.passwordOnce = param_passwordOnce;
		}

		return user;
	}

	private void forwardToLogin( HttpServletRequest request, HttpServletResponse response)
		throws IOException
	{
		String forward = loginUrl;

		// The session is invalidated before anything is written, so a failed attempt never keeps
		// the old session.
		request.getSession().invalidate();

		Setup setup = Setup.getSetup();

		// use form for authorize
		String contentType = request.getParameter( "ct");
		// Format comes from "ct", then "contentType", then the "web.mode" setting, then the system
		// property of the same name, and finally "html".
		if( contentType == null)
		{
			contentType = request.getParameter( "contentType");
		}

		if( contentType == null)
		{
			contentType = setup.get( "web.mode", System.getProperty( "web.mode", "html"));
		}

		// need send json
		if( "json".equals( contentType))
		{
			Map<String, Object> params = new HashMap<String, Object>();
			params.put( "status", "error");
			params.put( "errorCode", request.getAttribute( "error"));
			params.put( "lockTime", request.getAttribute( "lockTime"));
			params.put( "user", request.getAttribute( "user"));
			params.put( "userName", request.getAttribute("userName"));
			JSONObject json = new JSONObject( params);

			// multipart requests get the answer as plain text
			String multipart = request.getHeader( "Content-Type");
			String notAjax = "application/json";
			if( multipart != null && multipart.startsWith( "multipart/form-data"))
			{
				notAjax = "text/plain";
			}

			response.setContentType( notAjax + "; charset=UTF-8");
			PrintWriter writer = response.getWriter();
			writer.print( json.toString());
			writer.flush();
			writer.close();
		}
		else
		{
			// A request that sent a login name goes to the authError action, with the format
			// passed on as both ct and contentType.
			if( request.getParameter( "user") != null)
			{
				String suffix = "/pubexecuter?module=admin&action=authError";

				if( contentType != null)
				{
					suffix += "&ct=" + contentType + "&contentType=" + contentType;
				}

				forward = suffix;
			}
			else
			{
				// save target location for redirect after success login
				String queryString = request.getQueryString();
				if(queryString != null)
				{
					StringBuilder reference = new StringBuilder();
					reference.append(request.getRequestURL().toString());
					reference.append("?");
					reference.append(queryString);
					request.getSession().setAttribute("reference", reference.toString());
				}

				request.setAttribute( "error", "parameterLoginAndPasswordNotFound");
			}

			RequestDispatcher dispatcher = request.getRequestDispatcher( forward);

			// If the forward fails with a ServletException, the client is redirected to the same
			// path instead.
			try
			{
				dispatcher.forward( request, response);
			}
			catch( ServletException e)
			{
				e.printStackTrace();
				response.sendRedirect( forward);
			}
		}
	}

	private void logLogonOk( int contractId, String ip, String sessionId, String authType)
	{
		// Each logging helper uses its own pooled connection and logs exceptions instead of
		// throwing, so a logging failure never changes the login outcome.
		Connection con = this.setup.getDBConnectionFromPool();
		try
		{
			LogonManager manager = new LogonManager( con);

			// save success login
			manager.saveLogonOk( contractId, ip, sessionId, authType);
		}
		catch( Exception e)
		{
			log.error( e.getMessage(), e);
		}
		finally
		{
			ServerUtils.closeConnection( con);
		}
	}

	private void logLogonError( int contractId, String ip, HttpServletRequest request)
	{
		Connection con = this.setup.getDBConnectionFromPool();
		try
		{
			LogonManager manager = new LogonManager( con);

			// save failure login
			manager.saveLogonError( contractId, ip, request);
		}
		catch( Exception e)
		{
			log.error( e.getMessage(), e);
		}
		finally
		{
			ServerUtils.closeConnection( con);
		}
	}

	private void updateLogonLast( int contractId, int add, String ip)
	{
		// Contract ids of zero or less, such as the -1 used for unknown logins, are skipped.
		if( contractId > 0)
		{
			Connection con = this.setup.getDBConnectionFromPool();
			try
			{
				LogonManager manager = new LogonManager( con);

				ContractLogonLast last = manager.getContractLogonLast( contractId);

				// last logon was more than a day ago
				if( last != null && last.getDateTime().getTime() < (System.currentTimeMillis() - 24 * 60 * 60 * 1000))
				{
					int logOkLimit = this.setup.getInt( "logon.log.record", 100);
					int logOkDay = this.setup.getInt( "logon.log.period", 100);

					// clear logs less logOkLimit and old logOkDay
					manager.clearLogonOkLog( contractId, logOkLimit, logOkDay);
					manager.clearLogonErrorLog( contractId, logOkLimit, logOkDay);
				}

				// save last date time
				manager.updateContractLogonLast( contractId, add, ip);
			}
			catch( Exception e)
			{
				log.error( e.getMessage(), e);
			}
			finally
			{
				ServerUtils.closeConnection( con);
			}
		}
	}

	private void resolveContractTitle( Credentials user)
	{
		// Only one-time-password credentials are resolved. The stored title is deleted right after
		// it is read, so the same token cannot resolve a second time. If an exception is thrown,
		// the login stays null.
		if( user != null && user.login == null && user.passwordOnce != null)
		{
			Connection con = this.setup.getDBConnectionFromPool();
			try
			{
				PasswordManager manager = new PasswordManager( con);
				user.login = manager.findContractTitle( user.passwordOnce);

				manager.deleteContractTitle( user.passwordOnce);
			}
			catch( Exception e)
			{
				log.error( e.getMessage(), e);
			}
			finally
			{
				ServerUtils.closeConnection( con);
			}
		}
	}
}
