package com.netease.hmail.server.migrate.cm;

import cn.coremail.wmsvr.ExecutionContext;

import com.tebie.cmapp.ajxvr.AJServlet;
import com.tebie.cmapp.wmsvr.WmsvrFactory;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CMProviderWithServlet extends CMServiceProvider {
    private final AJServlet ajServlet;

    public CMProviderWithServlet(AJServlet servlet) {
        this.ajServlet = servlet;
        if (null == this.ajServlet) {
            throw new NullPointerException("coremail ajServlet is null!");
        }
    }
    
    @Override
    protected ExecutionContext createContext(HttpServletRequest req,
            HttpServletResponse res) throws ServletException {
        return WmsvrFactory.createContext(this.ajServlet, req, res);
    }

}
