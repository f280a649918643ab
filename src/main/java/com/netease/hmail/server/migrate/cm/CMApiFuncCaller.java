/*
 * Calls Coremail API functions for one fixed session id through a CMServiceProvider. Before each
 * call, initContext runs for that sid and the current ExecutionContext is taken from WmsvrFactory.
 * The named function then runs with its parameters, up to three times, and an IOException is
 * thrown if no attempt returns OK. The request-based callFunc passes the result code and result
 * variable through parseRawData to the response's readFromApiResult. The string-based overload
 * returns the raw result variable.
 */
package com.netease.hmail.server.migrate.cm;

import cn.coremail.wmsvr.ExecutionContext;

import com.alibaba.fastjson.JSON;
import com.tebie.cmapp.wmsvr.WmsvrFactory;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CMApiFuncCaller {

    private static Logger logger = LoggerFactory.getLogger(CMApiFuncCaller.class);

    /**
     * Session id passed to initContext before every call; it is set once in the constructor.
     */
    private final String sid;

    /**
     * Provider that prepares the context for the sid on every call.
     */
    private final CMServiceProvider cmSrvProvider;

    public CMApiFuncCaller(String sid, CMServiceProvider cmSrvProvider) {
        this.sid = sid;
        this.cmSrvProvider = cmSrvProvider;
    }

    public String getSid() {
        return sid;
    }

    public CMServiceProvider getCmSrvProvider() {
        return cmSrvProvider;
    }

    /**
     * 调用Coremail匿名化接口，不带重试功能
     */
    @SuppressWarnings("all")
    private ExecutionContext callFuncOnce(ICoremailRequest request)
            throws Exception {
        // 初始化
        cmSrvProvider.initContext(sid, null);
        // Taken only after initContext has run for this sid; the two steps stay in this order in
        // every call path.
        ExecutionContext context = WmsvrFactory.getCurrentContext();

        // 调用接口参数包装
        String funcId = request.getFuncName();
        Object funcParams = request.toApiParam();
        // The trace lines build strings only when trace is enabled, so the parameter object is not
        // turned into text otherwise.
        if (logger.isTraceEnabled()) {
            logger.trace("func: [" + funcId + "]");
            // 认证参数含密码，不写入日志
            if (request instanceof CMAuthenticateRequest) {
                logger.trace("param: [******]");
            } else {
                logger.trace("param: [" + funcParams + "]");
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Begin to execute CoreMail Api function: " + funcId + " " + context);
        }

        // 执行函数
        context.callFunc(funcId, funcParams);
        if (logger.isDebugEnabled()) {
            logger.debug("End to execute Coremail Api function " + funcId
                    + " result with status code = " + context.getResultCode() + " " + context);
        }
        // Single attempt only: any result that is not OK fails at once, with the result code and
        // result variable in the message.
        if (!context.isResultOK()) {
            throw new IOException("Api [" + funcId + "] exception: "
                    + context.getResultCode() + " msg:" + context.getResultVar());
        }
        return context;
    }

    /**
     * 调用Coremail匿名化接口，带重试功能
     */
    @SuppressWarnings("all")
    private ExecutionContext callFuncWithRetry(ICoremailRequest request, int retry)
            throws Exception {
        // 初始化
        cmSrvProvider.initContext(sid, null);
        ExecutionContext context = WmsvrFactory.getCurrentContext();

        // 调用接口参数包装
        String funcId = request.getFuncName();
        Object funcParams = request.toApiParam();
        if (logger.isTraceEnabled()) {
            logger.trace("func: [" + funcId + "]");
            // 认证参数含密码，不写入日志
            if (request instanceof CMAuthenticateRequest) {
                logger.trace("param: [******]");
            } else {
                logger.trace("param: [" + funcParams + "]");
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Begin to execute CoreMail Api function: " + funcId + " " + context);
        }

        // 执行函数
        int count = 0;
        // count++ < retry allows exactly retry attempts. With retry = 3, calls run while count is
        // 0, 1 and 2, and the loop stops when count reaches 3. A retry of 0 or less makes no call
        // and goes straight to the exception.
        while (count++ < retry) {
            // The same context and parameter object are reused on every attempt, with no wait
            // between attempts.
            context.callFunc(funcId, funcParams);
            if (logger.isDebugEnabled()) {
                logger.debug("End to execute Coremail Api function " + funcId
                        + " result with status code = "
                        + context.getResultCode() + " " + context);
            }
            if (context.isResultOK()) {
                return context;
            } else {
                // A failed attempt is only logged; the loop goes on until the attempts run out.
                logger.warn("coremail api failed," + funcId
                        + " result with status code = " + context.getResultCode());
            }
        }

        // The message carries the result code and result variable left by the last attempt.
        throw new IOException("Api [" + funcId + "] exception: "
                + context.getResultCode() + " msg:" + context.getResultVar());
    }

    /**
     * 调用Coremail匿名化接口，带重试功能
     */
    @SuppressWarnings("all")
    private ExecutionContext callFuncWithRetry(String funcId, Object funcParams, int retry)
            throws Exception {
        // 初始化
        cmSrvProvider.initContext(sid, null);
        ExecutionContext context = WmsvrFactory.getCurrentContext();

        // 调用接口参数包装
        if (logger.isTraceEnabled()) {
            // This overload has no request type to check, so parameters are written to the trace
            // log exactly as given.
            logger.trace("func: [" + funcId + "]");
            logger.trace("param: [" + funcParams + "]");
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Begin to execute CoreMail Api function: " + funcId + " " + context);
        }

        // 执行函数
        int count = 0;
        while (count++ < retry) {
            context.callFunc(funcId, funcParams);
            if (logger.isDebugEnabled()) {
                logger.debug("End to execute Coremail Api function " + funcId
                        + " result with status code = "
                        + context.getResultCode() + " " + context);
            }
            if (context.isResultOK()) {
                return context;
            } else {
                logger.warn("coremail api failed," + funcId
                        + " result with status code = " + context.getResultCode());
            }
        }

        throw new IOException("Api [" + funcId + "] exception: "
                + context.getResultCode() + " msg:" + context.getResultVar());
    }

    /**
     * 调用Coremail匿名化接口
     *
     * @param request 调用接口参数组装器
     * @param response 调用接口结果对象
     * @param args 其他参数
     * @throws IOException 接口调用错误时抛出
     */
    @SuppressWarnings("all")
    public void callFunc(ICoremailRequest request, ICoremailResponse response, Object... args)
            throws Exception {
        // A null request is rejected before any call is made. A null response is allowed, and
        // parseRawData then drops the result.
        if (request == null) {
            throw new IllegalArgumentException("CMApiFuncCaller.callFunc");
        }
        // At most three attempts. Any context returned here is OK, because failure throws.
        ExecutionContext context = callFuncWithRetry(request, 3);

        // Requests marked ICoremailApiNoVarRequest skip getResultVar, and the response receives
        // null as the value.
        if (request instanceof ICoremailApiNoVarRequest) {
            // 无返回数据，直接解析
            parseRawData(response, context.getResultCode(), null);
        } else {
            Object var = null;
            // If getResultVar throws NullPointerException, the response gets null as if there were
            // no result variable.
            try {
                var = context.getResultVar();
            } catch (NullPointerException ex) {
                var = null;
            }
            parseRawData(response, context.getResultCode(), var);
        }
    }

    /**
     * 调用Coremail匿名化接口
     *
     * @param funcId 接口id
     * @param funcParams 调用参数
     * @return 接口输出数据
     */
    @SuppressWarnings("all")
    public Object callFunc(String funcId, Object funcParams, Object... args) throws Exception {
        ExecutionContext context = callFuncWithRetry(funcId, funcParams, 3);
        if (logger.isTraceEnabled()) {
            logger.info("return value: [" + JSON.toJSONString(context.getResultVar()) + "]");
        }
        // Returns the raw result variable, with no response object and no parsing.
        return context.getResultVar();
    }

    /**
     * 解析api出参
     *
     * @param response 结果接收者
     * @param resultCode 返回码
     * @param resultValue 返回数据值
     */
    public void parseRawData(ICoremailResponse response, String resultCode, Object resultValue)
            throws Exception {
        // With no response, the result code and value are discarded.
        if (response == null) {
            return;
        }
        if (logger.isTraceEnabled()) {
            logger.trace("return value: [" + JSON.toJSONString(resultValue) + "]");
        }
        // The response does its own code check. CMDefaultResponse subclasses throw IOException for
        // any code other than S_OK or S_PARTIAL_OK.
        response.readFromApiResult(resultCode, resultValue);
    }
}
