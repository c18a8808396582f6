/*
 * Builds and runs an embedded Jetty server that exposes the agent's measurements and health. The
 * constructor creates the server with one HTTP connector on the port from webServer.port.
 * configure() then installs the handler chain, which gzip-wraps both the servlet context and a
 * request logger. The servlet context serves /varj, /varz and /healthz, all sharing the one
 * Measurements and the one health supplier. The expected call order is construct, configure,
 * start, then optionally join, and finally stop. start reports the bound connectors, or logs and
 * rethrows if startup fails.
 */
package net.nordarel.agent.web_server;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.typesafe.config.Config;

import java.io.IOException;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Supplier;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.measurements.Measurements;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.AbstractNCSARequestLog;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class WebServer {
    private final Measurements measurements;
    private final Supplier<Boolean> health;
    private final Logger log;
    private final Server server;

    public WebServer(Measurements measurements, Config initialConfig, Supplier<Boolean> health) {
        this.measurements = measurements;
        this.health = health;
        this.log = LoggerFactory.getLogger(getClass().getName());
        server = new Server();
        int port = initialConfig.getInt("webServer.port");
        Connector connector = getServerConnector(port);
        server.setConnectors(new Connector[]{connector});
    }

    public boolean isRunning() {
        return server.isRunning();
    }

    public Server getServer() {
        return server;
    }

    private Connector getServerConnector(int port) {
        HttpConfiguration httpConfig = new HttpConfiguration();
        // The output buffer is 131072 bytes (128 KiB), so most measurement bodies fit without an
        // early commit.
        httpConfig.setOutputBufferSize(131072);
        ServerConnector http = new ServerConnector(server);
        http.addConnectionFactory(new HttpConnectionFactory(httpConfig));
        http.setPort(port);
        // Idle connections are closed after 60000 ms, that is 60 seconds.
        http.setIdleTimeout(60000);
        return http;
    }

    public void configure() {
        HandlerWrapper ui2Context = managementContext();
        HandlerList hList = new HandlerList();
        hList.addHandler(ui2Context);
        setHandlers(hList);
    }

    private void setHandlers(HandlerList hList) {
        AbstractNCSARequestLog requestLog = new AccessLog();
        requestLog.setLogLatency(true);
        requestLog.setExtended(true);          // add user_agent and referer
        // Access log timestamps use the JVM's default time zone.
        requestLog.setLogTimeZone(TimeZone.getDefault().getID());

        RequestLogHandler requestLogHandler = new RequestLogHandler();
        requestLogHandler.setRequestLog(requestLog);

        HandlerCollection handlers = new HandlerCollection();
        // HandlerCollection passes each request to every handler in turn, so the request log sees
        // every request after the servlet list has handled it.
        handlers.setHandlers(new Handler[]{hList, requestLogHandler});

        // Gzip wraps the whole chain, so both servlet responses and error bodies can be compressed
        // when the client accepts it.
        GzipHandler gzipHandler = new GzipHandler();
        gzipHandler.setHandler(handlers);
        server.setHandler(gzipHandler);
    }

    private HandlerWrapper managementContext() {
        ServletContextHandler servletContextHandler = new ServletContextHandler(server.getServer(), "/");
        servletContextHandler.addServlet(new ServletHolder(new VarjServlet(measurements)), "/varj");
        servletContextHandler.addServlet(new ServletHolder(new VarzServlet(measurements)), "/varz");
        servletContextHandler.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse response) throws IOException {
                response.setContentType("text/plain;charset=UTF-8");
                response.addHeader("Nsg-Server", Utils.getMyName());
                // The supplier is asked on every request and its Boolean is unboxed, so it must
                // not return null.
                if (health.get()) {
                    response.getOutputStream().println("ok");
                    response.setStatus(HttpServletResponse.SC_OK);
                } else {
                    // An unhealthy state gives status 500 with no body.
                    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            }
        }), "/healthz");
        // Errors raised inside this context are answered by the JSON error handler instead of
        // Jetty's default page.
        servletContextHandler.setErrorHandler(new NsgApiv2ErrorHandler());
        return servletContextHandler;
    }

    public void start() throws Exception {
        try {
            server.start();
            List<String> sl = Lists.newArrayList();
            for (Connector conn : server.getConnectors()) {
                sl.add(conn.toString());
            }
            // The message lists each connector's string form, comma-separated, and is written to
            // both stdout and the log.
            String msg = String.format("%s serving on %s", this.getClass().getName(), Joiner.on(",").join(sl));
            System.out.println(msg);
            log.info(msg);
        } catch(Exception e) {
            System.err.println("Can not start web server: " + e);
            log.error("Can not start web server: ", e);
            // The exception is rethrown after it is logged, so the caller still sees that startup
            // failed.
            throw e;
        }
    }

    public void join() throws InterruptedException {
        server.join();
    }

    public void stop() {
        try {
            // Errors while stopping are logged only and are not passed to the caller.
            server.stop();
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Sends each NCSA-format access line to the log4j logger named "access.log". Because isEnabled
     * always returns true, every entry is written.
     */
    private static class AccessLog extends AbstractNCSARequestLog {
        private final Logger accessLog;

        AccessLog() {
            accessLog = LoggerFactory.getLogger("access.log");
        }

        @Override
        protected boolean isEnabled() {
            return true;
        }

        @Override
        public void write(String requestEntry) {
            accessLog.info(requestEntry);
        }
    }
}
