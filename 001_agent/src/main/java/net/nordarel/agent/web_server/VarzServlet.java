/*
 * Handles GET by running MeasurementsVarzSerializer over the shared Measurements. It replies with
 * plain text, a server-name header and a content length equal to the serialized byte count. Each
 * request uses a fresh serializer. As with the JSON servlet, a serialization failure is sent with
 * status 200 and an empty body.
 */
package net.nordarel.agent.web_server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.measurements.Measurements;

public class VarzServlet extends HttpServlet {
    private final Measurements measurements;

    VarzServlet(Measurements measurements) {
        this.measurements = measurements;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("text/plain;charset=UTF-8");
        response.addHeader("Nsg-Server", Utils.getMyName());

        MeasurementsVarzSerializer serializer = new MeasurementsVarzSerializer();
        byte[] serialized = serializer.serialize("", measurements);
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentLength(serialized.length);
        response.getOutputStream().write(serialized);
    }
}
