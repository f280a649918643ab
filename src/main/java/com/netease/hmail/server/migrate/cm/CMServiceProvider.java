package com.netease.hmail.server.migrate.cm;

import cn.coremail.wmsvr.ExecutionContext;

import com.tebie.cmapp.wmsvr.WmsvrFactory;

import java.util.Map;
import java.util.TimerTask;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public abstract class CMServiceProvider {
    protected static ThreadLocal<ExecutionContext> threadExecContext = new ThreadLocal<ExecutionContext>();
    private static ThreadLocal<HttpServletResponse> threadCoremailResponse = new ThreadLocal<HttpServletResponse>();
    private ConfigReloadTask task = new ConfigReloadTask();
    private static final Logger logger = LoggerFactory.getLogger(CMServiceProvider.class);

    public CMServiceProvider() {
        
    }
    
    public TimerTask getReloadTask() {
        return task;
    }
    
    /**
     * Creates the execution context for the given request and response.
     */
    protected abstract ExecutionContext createContext(HttpServletRequest req,
                                                      HttpServletResponse res) throws ServletException;
    
    public final void initContext(String sid, Cookie[] cookies) {
        this.initContext(sid, cookies, null, null);
    }
    
    
    public final void initContext(String sid, Cookie[] cookies, HttpServletRequest req, HttpServletResponse res) {
        releaseContext();

        try {
            if (req == null) {
                req = new MockHttpServletRequest();
                ((MockHttpServletRequest) req).setCookies(cookies);
            }

            if (res == null) {
                res = new MockHttpServletResponse();
            }

            ExecutionContext context = createContext(req, res);
            context.setSid(sid);
            threadExecContext.set(context);
            threadCoremailResponse.set(res);
        } catch (Exception e) {
            logger.error("Execution context init error in session " + sid, e);
        }
    }

    public final static void releaseContext() {
        threadCoremailResponse.set(null);
        try {
            ExecutionContext context = threadExecContext.get();
            if (context != null) {
                context.release();
                if (logger.isTraceEnabled())
                    logger.trace("The context " + context + " was released");
            }
            threadExecContext.set(null);
        } catch (Exception ex) {
            logger.error("Release CoremailApi context error by thread " + Thread.currentThread().getId(), ex);
        }
    }

    public final static HttpServletResponse getCurrentResponse() {
        return threadCoremailResponse.get();
    }
    
    private class ConfigReloadTask extends TimerTask {

        @Override
        public void run() {
            ExecutionContext context = null;
            try {
                MockHttpServletRequest req = new MockHttpServletRequest();
                req.setRemoteAddr("127.0.0.1");
                // 加载配置文件
                Map<String, Object> paramMap = WmsvrFactory.createParamsObj();
                paramMap.put("reloadConfig", true);
                context = createContext(req, new MockHttpServletResponse());
                context.callFunc("debug:appState", paramMap);
                if (context.isResultOK()) {
                    logger.info("reload wmsvr config success.");
                }
            } catch (Exception ex) {
                logger.warn("reload wmsvr config failed.");
                if (logger.isDebugEnabled())
                    logger.debug("reload config failed:", ex);
            } finally {
                if (context != null) {
                    try {
                        context.release();
                    } catch (Throwable t) {
                    }
                }
            }
        }
        
    }
}
