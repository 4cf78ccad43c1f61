/*
 * Base for loaders that fill a cached XML element. loadDocument initialises the inherited action
 * state with the given setup, element, request, response and context, then runs the subclass's
 * doDocument for the key. It frees the connection in a finally block, even when doDocument throws.
 */
package seltevo.billing.common.cache;

import seltevo.billing.server.ActionBase;

import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Абстрактный класс загрузчика кеширумых данных
 *
 */
public abstract class CacheDocumentLoader extends ActionBase{

    public void loadDocument(String key, Setup setup, Element el,
                             HttpServletRequest request,
                             HttpServletResponse response,
                             ServletContext context) throws SQLException{
        try{
            super.init(setup, el, request, response, context);
            doDocument(key);
        } finally {
            super.freeConnection();
        }
    }

    @Override
    public void doAction() {
    }

    protected abstract void doDocument(String key) throws SQLException;

}
