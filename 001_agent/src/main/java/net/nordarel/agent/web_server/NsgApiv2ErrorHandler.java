/*
 * A Jetty error handler for the management context that sends errors back as a small JSON body of
 * the form {"error":message,"status":"error"}. The message is read from the servlet error
 * attribute and cleaned of the exception class prefix. A query parser error becomes a 400
 * response, and any other error is sent as 500. An error whose message contains "!role" is handled
 * differently: the session is invalidated and the client is redirected to "/" with a 301.
 * sendErrorResponse is public and static, so it can write the same JSON shape for callers outside
 * this handler.
 */
package net.nordarel.agent.web_server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.Writer;
import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.nordarel.agent.json.JsonObjectMapperFactory;

import org.apache.log4j.Logger;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.util.ByteArrayISO8859Writer;

public class NsgApiv2ErrorHandler extends ErrorHandler {
    /**
     * The Throwable's first stack frame belongs to this class's static initializer, so the logger
     * is named after this class.
     */
    private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());
    private static final ObjectMapper mapper = JsonObjectMapperFactory.createUnIndentedMapper();

    /**
     * Only delegates to Jetty's default behaviour; handle below is where the JSON response is
     * built.
     */
    @Override
    public void doError(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
        super.doError(target, baseRequest, request, response);
    }

    @Override
    protected void writeErrorPageBody(HttpServletRequest request, Writer writer, int code, String message, boolean showStacks) throws IOException {
        super.writeErrorPageBody(request, writer, code, message, showStacks);
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The message comes from the servlet error attribute; an error without one gets the reason
        // of its status.
        String errorMessage = (String) request.getAttribute("javax.servlet.error.message");
        if (errorMessage == null)
            errorMessage = HttpStatus.getMessage(response.getStatus());
        log.error("API access " + baseRequest + " : " + errorMessage);
        // Removes the wrapper prefix but keeps the text after it, leading space included. For
        // example, "javax.servlet.ServletException: boom" becomes " boom".
        errorMessage = errorMessage.replace("javax.servlet.ServletException:", "");

        // Every error that is not a parser error is sent with this 500 status, whatever status the
        // response held before.
        int status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        if (errorMessage.contains("QueryParserException")) {
            // For example, "net.nordarel.nw2.nsgql.QueryParserException: bad token" becomes "NsgQL
            // parser error:  bad token", sent with status 400.
            errorMessage = errorMessage.replace("net.nordarel.nw2.nsgql.QueryParserException:", "NsgQL parser error: ");
            status = HttpServletResponse.SC_BAD_REQUEST;
            response.setStatus(status);
        }

        // This check runs after the parser rewrite. It returns before setHandled and before any
        // JSON body is written, so the response carries only the redirect status and the Location
        // header.
        if (errorMessage.contains("!role")) {
            Principal userPrincipal = request.getUserPrincipal();
            log.warn("User '" + userPrincipal + "' is unauthorized (check required role group)");
            HttpSession session = request.getSession();
            if (session != null) {
                session.invalidate();
            }
            response.setHeader(HttpHeader.LOCATION.name(), "/");
            response.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
            return;
        }
        baseRequest.setHandled(true);
        sendErrorResponse(response, errorMessage, status);
    }

    public static void sendErrorResponse(final HttpServletResponse response, String errorMessage, int status) throws IOException {
        ObjectNode node = mapper.createObjectNode();
        node.put("error", errorMessage);
        node.put("status", "error");

        // The declared ISO-8859-1 JSON type matches the writer below, which encodes the text in
        // that charset.
        response.setContentType(MimeTypes.Type.APPLICATION_JSON_8859_1.asString());
        response.setStatus(status);

        try (ByteArrayISO8859Writer writer = new ByteArrayISO8859Writer(4096)) {
            writer.write(mapper.writeValueAsString(node));
            writer.flush();
            // The length is taken from the encoded bytes, and it is set before any bytes reach the
            // output stream.
            response.setContentLength(writer.size());
            writer.writeTo(response.getOutputStream());
            writer.destroy();
        }
    }
}
