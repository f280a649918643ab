/*
 * Stand-in for the source mail server's API servlet (its library cannot be had here): init reads
 * the service name its ServletConfig's context carries.
 */
package com.tebie.cmapp.ajxvr;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class AJServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private String serviceName;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        Object name = config.getServletContext().getAttribute("cn.coremail.wmsvr.SERVICE_NAME");
        if (name == null) {
            throw new ServletException("cn.coremail.wmsvr.SERVICE_NAME is not set");
        }
        serviceName = name.toString();
    }

    public String getServiceName() {
        return serviceName;
    }
}
