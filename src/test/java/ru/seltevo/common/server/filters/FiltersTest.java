package ru.seltevo.common.server.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.server.multipart.MultipartWrapper;
import ru.seltevo.common.server.multipart.UploadedFile;

/**
 * The filters in embedded Jetty on 127.0.0.1; BGAuthFilter needs the MariaDB test database
 * (billing host stand-ins in stubs/).
 */
public class FiltersTest {

    /**
     * Shared by every test: started once in start and stopped in stop.
     */
    private static Server server;
    /**
     * Base URL including the port the connector actually bound; it is set only after server.start.
     */
    private static String base;

    /**
     * Echoes back what the filters left on the request: the name parameter, the uploaded doc's
     * type and text when the request is a MultipartWrapper, and the session's clientid, joined
     * with semicolons.
     */
    public static class EchoServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            StringBuilder sb = new StringBuilder("name=" + req.getParameter("name"));
            if (req instanceof MultipartWrapper) {
                // There is no null check here, so every multipart request sent to this servlet
                // must carry a part named doc.
                UploadedFile file = ((MultipartWrapper) req).getFile("doc");
                sb.append(";type=").append(file.getContentType());
                sb.append(";content=").append(new String(Files.readAllBytes(file.getFile().toPath()), StandardCharsets.UTF_8));
            }
            // getSession creates a session when none exists, so a request that never logged in
            // prints clientid=null instead of failing.
            sb.append(";clientid=").append(req.getSession().getAttribute("clientid"));
            // The encoding is set before getWriter is called, so the Cyrillic name is written as
            // UTF-8.
            resp.setCharacterEncoding("UTF-8");
            resp.getWriter().print(sb);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // Deletes any earlier web1 contract and inserts a fresh one with password secret, so each
        // run starts from a single known row.
        try (Connection con = Setup.getSetup().getDBConnectionFromPool();
             PreparedStatement del = con.prepareStatement("DELETE FROM contract WHERE title=?");
             PreparedStatement ins = con.prepareStatement("INSERT INTO contract (title, pswd) VALUES (?, ?)")) {
            del.setString(1, "web1");
            del.executeUpdate();
            ins.setString(1, "web1");
            ins.setString(2, "secret");
            ins.executeUpdate();
        }
        server = new Server();
        // No port is set, so a free port is chosen when the server starts; getLocalPort reads it
        // afterwards.
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        // Sessions are enabled because the echo servlet reads clientid from the session.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setAttribute(ServletContext.TEMPDIR, Files.createTempDirectory("upload").toFile());
        // Filters on the same path run in the order they are added, so XSSFilter sees the request
        // before MultipartFilter handles it.
        context.addFilter(XSSFilter.class, "/upload/*", EnumSet.of(DispatcherType.REQUEST));
        context.addFilter(MultipartFilter.class, "/upload/*", EnumSet.of(DispatcherType.REQUEST));
        context.addFilter(BGAuthFilter.class, "/cabinet/*", EnumSet.of(DispatcherType.REQUEST));
        // The servlet is mapped to every path, so requests under both filtered prefixes end up
        // here.
        context.addServlet(new ServletHolder(new EchoServlet()), "/*");
        server.setHandler(context);
        server.start();
        base = "http://127.0.0.1:" + connector.getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /**
     * Reads the whole response body as UTF-8. For status 400 and above the body comes from
     * getErrorStream, because getInputStream would throw, so error answers can be checked as text.
     */
    private static String read(HttpURLConnection con) throws IOException {
        con.setConnectTimeout(5000);
        con.setReadTimeout(10000);
        try (InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // The loop ends when read returns -1 at end of stream; with a non-empty buffer, read
            // never returns 0.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    @Test
    public void multipartUploadBecomesParametersAndFile() throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(base + "/upload/form").openConnection();
        con.setDoOutput(true);
        // The boundary XyZ must match the separators in the body: each part ends with CRLF, and
        // --XyZ-- closes the body.
        con.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        // Two parts: a form field name with a Cyrillic value, sent as UTF-8 bytes, and a file part
        // doc named a.txt, typed text/plain, whose content is file body.
        String body = "--XyZ\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\nИван\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"doc\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\nfile body\r\n"
                + "--XyZ--\r\n";
        try (OutputStream out = con.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Nothing logs in under /upload, so clientid stays null.
        assertEquals("name=Иван;type=text/plain;content=file body;clientid=null", read(con));
    }

    @Test
    public void contractLoginPassesAndWrongPasswordIsTurnedAway() throws Exception {
        String ok = read((HttpURLConnection) new URL(base + "/cabinet/page?user=web1&pswd=secret").openConnection());
        // A correct login reaches the echo servlet with a numeric clientid in the session; the
        // message argument prints the body if it does not match.
        assertTrue(ok, ok.matches("name=null;clientid=\\d+"));

        // Failed logins are asked for with ct=json and are told apart by errorCode: a wrong
        // password for a known login, and a login that does not exist.
        String wrong = read((HttpURLConnection) new URL(base + "/cabinet/page?user=web1&pswd=bad&ct=json").openConnection());
        assertTrue(wrong, wrong.contains("\"errorCode\":\"passwordInvalid\""));
        String unknown = read((HttpURLConnection) new URL(base + "/cabinet/page?user=nobody&pswd=x&ct=json").openConnection());
        assertTrue(unknown, unknown.contains("\"errorCode\":\"loginNotFound\""));

        // Reads web1's log rows in id order. The first, from the correct login, has auth_type c;
        // the second, from the wrong password, has ok 0. The unknown login has no contract row, so
        // the join cannot return it.
        try (Connection con = Setup.getSetup().getDBConnectionFromPool();
             PreparedStatement ps = con.prepareStatement("SELECT l.ok, l.auth_type FROM contract_logon_log l JOIN contract c ON c.id=l.cid WHERE c.title=? ORDER BY l.id")) {
            ps.setString(1, "web1");
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            assertEquals("c", rs.getString(2));
            assertTrue(rs.next());
            assertEquals(0, rs.getInt(1));
        }
    }
}
