package net.nordarel.agent.web_server;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NsgApiv2ErrorHandlerTest {

    @Test
    void errorsAnswerJson() throws Exception {
        Server server = new Server(0);
        ServletContextHandler ctx = new ServletContextHandler(server, "/");
        ctx.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
                throw new ServletException("no such device: " + req.getParameter("q"));
            }
        }), "/query");
        ctx.setErrorHandler(new NsgApiv2ErrorHandler());
        server.start();
        try {
            HttpURLConnection failed = get(server, "/query?q=%3Cb%3Ex%3C/b%3E");
            assertEquals(500, failed.getResponseCode());
            assertTrue(failed.getContentType().startsWith("application/json"), failed.getContentType());
        } finally {
            server.stop();
        }
    }

    private static HttpURLConnection get(Server server, String path) throws IOException {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    }
}
