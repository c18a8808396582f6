/*
 * Handles GET by running MeasurementsVarjSerializer over the Measurements passed to its
 * constructor. It replies with JSON, a server-name header and an exact content length. A new
 * serializer is made for each request, and the topic argument is left empty. A serialization
 * failure still gets status 200, with a zero-length body.
 */
package net.nordarel.agent.web_server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.measurements.Measurements;

public class VarjServlet extends HttpServlet {
    private final Measurements measurements;

    VarjServlet(Measurements measurements) {
        this.measurements = measurements;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("application/json;charset=UTF-8");
        // Nsg-Server names the host that answered, taken from Utils.getMyName().
        response.addHeader("Nsg-Server", Utils.getMyName());

        MeasurementsVarjSerializer serializer = new MeasurementsVarjSerializer();
        byte[] serialized = serializer.serialize("", measurements);
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentLength(serialized.length);
        response.getOutputStream().write(serialized);
    }
}
