/*
 * Stand-in for the source mail server's in-process API factory (its library cannot be had here).
 */
package com.tebie.cmapp.wmsvr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import cn.coremail.wmsvr.ExecutionContext;

import com.tebie.cmapp.ajxvr.AJServlet;

public final class WmsvrFactory {
    private static final ThreadLocal<ExecutionContext> CURRENT = new ThreadLocal<ExecutionContext>();

    private WmsvrFactory() {
    }

    /** A new context for the request, which becomes the thread's current one. */
    public static ExecutionContext createContext(AJServlet servlet, HttpServletRequest req, HttpServletResponse res) {
        ExecutionContext context = new ExecutionContext(req, res);
        CURRENT.set(context);
        return context;
    }

    public static ExecutionContext getCurrentContext() {
        return CURRENT.get();
    }

    public static Map<String, Object> createParamsObj() {
        return new HashMap<String, Object>();
    }

    public static List<Object> createParamsArray() {
        return new ArrayList<Object>();
    }
}
