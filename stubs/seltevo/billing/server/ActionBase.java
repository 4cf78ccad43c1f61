// Stand-in for the billing server's base request action (binds an action to the request and its result element).
package seltevo.billing.server;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.Setup;

public abstract class ActionBase
{
	protected Element rootNode;

	public void init( Setup setup, Element rootNode, HttpServletRequest request, HttpServletResponse response, ServletContext context )
	{
		this.rootNode = rootNode;
	}

	public void freeConnection()
	{
	}

	public abstract void doAction();
}
