package com.netease.hmail.server.migrate.cm;

import com.netease.hmail.common.config.BaseConfigDocument;
import com.netease.hmail.common.utils.StringUtils;
import com.netease.hmail.server.migrate.SysConfig;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.impl.DefaultHttpClientConnection;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.params.SyncBasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestExecutor;
import org.apache.http.protocol.ImmutableHttpProcessor;
import org.apache.http.protocol.RequestConnControl;
import org.apache.http.protocol.RequestContent;
import org.apache.http.protocol.RequestTargetHost;

public class CMPopAccountExReader {
    public Map<String, String> tryReadPopPwdByDomainSrv(String accountName, int tryCountLimit)
            throws Exception {
        if (tryCountLimit <= 0) tryCountLimit = 1;

        Throwable lastLockFailedCause = null;
        while (true) {
            try {
                return readPopPwdByDomainSrv(accountName);
            } catch (Throwable e) {
                lastLockFailedCause = e;
            }

            tryCountLimit--;
            try { Thread.sleep(3000); } catch (InterruptedException e) { }

            if (tryCountLimit <= 0) {
                if (lastLockFailedCause != null) {
                    if (lastLockFailedCause instanceof Exception) {
                        throw (Exception)lastLockFailedCause;
                    } else {
                        throw new Exception(lastLockFailedCause);
                    }
                } else {
                    throw new RuntimeException("can not be here!");
                }
            }
        }
    }

    public Map<String, String> readPopPwdByDomainSrv(String accountName)
            throws Exception {
        if (accountName == null || accountName.trim().isEmpty()) {
            throw new NullPointerException("account name is null or empty");
        }

        Socket socket = new Socket();
        InputStream responseIn = null;
        try {
            HttpParams params = new SyncBasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            ImmutableHttpProcessor processor = new ImmutableHttpProcessor(
                    new HttpRequestInterceptor[] {
                            new RequestContent(),
                            new RequestTargetHost(),
                            new RequestConnControl()
                    });
            HttpRequestExecutor httpexecutor = new HttpRequestExecutor();

            URI httpUri = new URI(SysConfig.getSetting("userutil-url", "http://app.mail.example/ym/tmp/userutil.jsp?password=PASSWORD_PLACEHOLDER&attr=popweb&uid=")
                    + URLEncoder.encode(accountName.trim(), "UTF-8"));

            HttpHost host = new HttpHost(httpUri.getHost(), httpUri.getPort());

            HttpContext context = new BasicHttpContext(null);
            context.setAttribute(ExecutionContext.HTTP_TARGET_HOST, host); // 表示访问的目标地址

            DefaultHttpClientConnection httpConn = new DefaultHttpClientConnection();
            HttpConnectionParams.setSoTimeout(params, 15000);
            socket.setSoTimeout(15000);

            int port = host.getPort() == -1 ? 80 : host.getPort();
            socket.connect(new InetSocketAddress(host.getHostName(), port), 3000);
            httpConn.bind(socket, params);
            context.setAttribute(ExecutionContext.HTTP_CONNECTION, httpConn); // 表示连接

            BasicHttpRequest request = new BasicHttpRequest("GET", httpUri.toString());
            request.setParams(params);

            httpexecutor.preProcess(request, processor, context);
            HttpResponse response = httpexecutor.execute(request, httpConn, context);
            response.setParams(params);
            httpexecutor.postProcess(response, processor, context);

            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != 200) {
                throw new IOException("Http response code=" + statusCode + " account=" + accountName);
            }

            responseIn = response.getEntity().getContent();
            BufferedReader br = new BufferedReader(new InputStreamReader(responseIn, "UTF-8"));
            Boolean success = null;
            String line;
            while ((line = br.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                if (success == null) {
                    success = "ok".equalsIgnoreCase(line.trim());
                }

                if (success) {
                    return parsePopWebInfos(br);
                } else {
                    throw new IOException("get api popweb info failed. account=" + accountName + " cause:" + line);
                }
            }
            return null;
        } finally {
            if (responseIn != null) {
                try { responseIn.close(); } catch (Throwable e) {}
            }
            try { socket.close(); } catch (Throwable e) {}
        }
    }

    private Map<String, String> parsePopWebInfos(BufferedReader lineReader)
            throws Exception {
        int count = -1;
        Map<String, String> result = null;

        String line;
        while ((line = lineReader.readLine()) != null) {
            line = line.trim();
            if (line.trim().isEmpty()) {
                continue;
            }

            if (count != -1) {
                String[] infos = line.split(" +", 2);
                Integer.parseInt(infos[0]);
                String[] attrs = infos[1].split("&");

                String email = null;
                String pwd = null;
                for (String attr : attrs) {
                    if (attr.startsWith("PopWeb_Email=")) {
                        email = URLDecoder.decode(attr.substring("PopWeb_Email=".length()), "UTF-8");
                    } else if (attr.startsWith("PopWeb_Password=")) {
                        pwd = URLDecoder.decode(attr.substring("PopWeb_Password=".length()), "UTF-8");
                    } else {
                        continue;
                    }

                    if (email != null && pwd != null) {
                        break;
                    }
                }

                if (email != null && pwd != null) {
                    result.put(email.toLowerCase(), pwd);
                }
            } else {
                if (!line.startsWith("popweb:")) {
                    throw new IOException("illegal popweb response:" + line);
                }

                String value = line.substring("popweb:".length()).trim();
                if (value.isEmpty()) {
                    count = 0;
                } else {
                    count = Integer.valueOf(value);
                }

                if (count > 0) {
                    result = new HashMap<String, String>(count + 1, 1.0f);
                } else {
                    break;
                }
            }
        }

        return result;
    }

    /**
     * 该方法用于读取一个CM账号对应的所有POP账号的LastUIDL字段值。
     * 通过getuidl.sh脚本实现
     *
     * @param accountName CM账号
     * @return 每个POP代收账号对应的LastUIDL字段值
     * @throws Exception
     */
    public Map<String, List<String>> readPopUidls(String accountName)
            throws Exception {
        Map<String, List<String>> result = null;

        ProcessBuilder pb = new ProcessBuilder(
                BaseConfigDocument.getSystemHmailHome() + "/bin/getuidl.sh", accountName);
        pb.redirectErrorStream(true); // stderr -> stdout

        Process process = pb.start();
        InputStream in = null;
        try {
            in = process.getInputStream();
            result = parseCallmboxResponseInputStream(in);
            if (process.waitFor() != 0) {
                throw new IOException("call getuidl failed. exit_value=" + process.exitValue());
            }
        } finally {
            if (in != null) {
                try { in.close(); } catch (Throwable e) { }
            }
            if (process != null) {
                try { process.destroy(); } catch (Throwable e) { }
            }
        }

        return result;
    }

    public Map<String, Map<String, String>> readImapUidls(String accountName)
            throws Exception {
        Map<String, Map<String, String>> result = null;

        ProcessBuilder pb = new ProcessBuilder(
                BaseConfigDocument.getSystemHmailHome() + "/bin/getuidl.sh", accountName);
        pb.redirectErrorStream(true); // stderr -> stdout

        Process process = pb.start();
        InputStream in = null;
        try {
            in = process.getInputStream();
            result = parseCallmboxResponseInputStreamForImap(in);
            if (process.waitFor() != 0) {
                throw new IOException("call getuidl failed. exit_value=" + process.exitValue());
            }
        } finally {
            if (in != null) {
                try { in.close(); } catch (Throwable e) { }
            }
            if (process != null) {
                try { process.destroy(); } catch (Throwable e) { }
            }
        }

        return result;
    }
    
    private Map<String, Map<String, String>> parseCallmboxResponseInputStreamForImap(InputStream in)
            throws UnsupportedEncodingException, IOException, MessagingException {
        Map<String, Map<String, String>> uidlMap = null;
        BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        int nestedLevel = 0;
        int userCount = 0;
        int uidlCount = 0;
        Map<String, String> currUidlList = null;
        StringBuilder sb = new StringBuilder();
        String line;
        
        String currFolder = null;
        String currAgentUser = null;
        while ((line = br.readLine()) != null) {
            if (line.trim().isEmpty())
                continue;
            
            if (StringUtils.trimToEmpty(line).contains("STATS:")) {
                nestedLevel = 4;
            }
           
            int size = -1;
            switch(nestedLevel) {
                case 0:  // looking for Received: [MAP:(size=n):...]
                    size = parseNestedBlockSize(line, nestedLevel, "Received:");
                    break;

                case 1:  // looking for mboxattr: [MAP:(size=n):...]
                    size = parseNestedBlockSize(line, nestedLevel, "mboxattr:");
                    break;

                case 2:  // looking for u: [MAP:(size=n):...]
                    size = parseNestedBlockSize(line, nestedLevel, "u:");
                    break;

                case 3: // looking for Account: []
                    uidlCount = 0;
                    currUidlList = null;

                    Boolean hitAccountLine = getNestedBlockValue(line, nestedLevel, sb);
                    if (Boolean.FALSE.equals(hitAccountLine)) {
                        throw new IOException("illegal line:" + line);
                    }

                    if(Boolean.TRUE.equals(hitAccountLine)) {
                    	size = parseMapSize(line);
                    	
                    	int pos = line.indexOf(':');
                        if (pos > 0) {
                            currAgentUser = line.substring(0, pos).trim();
                        } else {
                            currAgentUser = line.trim();
                        }
                        userCount--;
                    }
                    break;

                case 4:
                    if(!line.contains("FDR:")) {
                        userCount--;
                        size = 0;
                        break;
                    }
                    size = parseNestedBlockSize2(line, nestedLevel, "FDR:");
                    if (size > 0) {
                         currUidlList = new HashMap<String, String>(size);
                         uidlMap.put(currAgentUser.toLowerCase(), currUidlList);
                    }
                    break;
                    
                case 5:
                	Boolean hitFolderLine = getNestedBlockValue(line, nestedLevel, sb);
                	if (Boolean.FALSE.equals(hitFolderLine)) {
                        throw new IOException("illegal line:" + line);
                    }
                	
                	size = parseMapSize(line);
                	if(size > 0) {
                		int pos = line.indexOf(':');
                		if(pos > 0 ) {
 	                		currFolder = line.substring(0, pos).trim();
 	                		//这里对currFolder进行解码  现在是先对currFolder 进行quoted-printable方式decode
 	                		ByteArrayInputStream bais = new ByteArrayInputStream(currFolder.getBytes());
 	                		InputStream is = MimeUtility.decode(bais, "quoted-printable");
 	                		byte[] buf = new byte[1024];
 	                		is.read(buf);
 	                		//按GBK编码转换为字符串
 	                		currFolder = new String(buf, "GBK").trim();
                		} else {
                			throw new IOException("illegal line:" + line);
                		}
                	} else if( size == 0) {
                		uidlCount--;
                	} else {
                		throw new IOException("illegal line:" + line);
                	}
                	break;
                	
                case 6: 
                	Boolean hitUidlLine = getNestedBlockValue(line, nestedLevel, sb);
                    if (Boolean.TRUE.equals(hitUidlLine)) {
                        char c = sb.charAt(0);
                        if (c >= '!' && c <= '~') {
                            if (sb.toString().trim().startsWith("lastUID")) {
                                String lastUID;    
                                int pos = sb.lastIndexOf(": [LNG:");
                                if (pos > 0) {
                                    lastUID = sb.substring(pos + ": [LNG:".length(), sb.lastIndexOf("]"));
                                } else {
                                    lastUID = sb.toString().trim();
                                }
                                currUidlList.put(currFolder, lastUID);
                            } 
                        }
                        uidlCount--;
                        nestedLevel--;
                    } else if (hitUidlLine == null) {
                    	break;
                    } else {
                    	 nestedLevel--;
 						 break;
                    }
                    break;            
                default:
                	break;
                   
            }
            
            if(size == 0 && nestedLevel < 3) {   // Account: map size == 0  //uidl: map size == 0  
                break;
            }
            
            if (size > 0) {
            	if (nestedLevel == 2) { // u:
            		userCount = size;
                    uidlMap = new HashMap<String, Map<String, String>>(size + 1, 1.0f);
                } else if (nestedLevel == 4) {  
                	uidlCount = size;
                }  
            	nestedLevel++;
            }
        }

        if (userCount > 0) {
            throw new IOException("illegal agent user lines, remain user count=" + userCount);
        }
        if (uidlCount > 0) {
            throw new IOException("illegal agent uidl lines, remain uidl line " + uidlCount);
        }
        return uidlMap;
    }

    private Map<String, List<String>> parseCallmboxResponseInputStream(InputStream in)
            throws UnsupportedEncodingException, IOException {
        Map<String, List<String>> uidlMap = null;
        BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        int nestedLevel = 0;
        int userCount = 0;
        int uidlCount = 0;
        ArrayList<String> currUidlList = null;
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            if (line.trim().isEmpty())
                continue;

            int size = -1;
            switch(nestedLevel) {
                case 0:  // looking for Received: [MAP:(size=n):...]
                    size = parseNestedBlockSize(line, nestedLevel, "Received:");
                    break;

                case 1:  // looking for mboxattr: [MAP:(size=n):...]
                    size = parseNestedBlockSize(line, nestedLevel, "mboxattr:");
                    break;

                case 2:  // looking for u: [MAP:(size=n):...]
                    size = parseNestedBlockSize(line, nestedLevel, "u:");
                    break;

                case 4:
                    Boolean hitUidlLine = getNestedBlockValue(line, nestedLevel, sb);
                    if (Boolean.TRUE.equals(hitUidlLine)) {
                        char c = sb.charAt(0);
                        if (c >= '!' && c <= '~') {
                            if (sb.toString().trim().startsWith("lastUID")) {
                                String lastUID;
                                int pos = sb.lastIndexOf(": [LNG:");
                                if (pos > 0) {
                                    lastUID = sb.substring(pos + ": [LNG:".length(), sb.lastIndexOf("]"));
                                } else {
                                    lastUID = sb.toString().trim();
                                }
                                currUidlList.add(lastUID);
                            } else {
                                int pos = sb.lastIndexOf(": [");
                                String uid;
                                if (pos > 0) {
                                    uid = sb.substring(0, pos).trim();
                                } else {
                                    uid = sb.toString().trim();
                                }
                                currUidlList.add(uid);
                            }
                        }
                        uidlCount--;
                        break;
                    } else if (hitUidlLine == null) {
                        break;
                    } else {
                        nestedLevel--;
                    }
                    // fall through: the line belongs to the account level

                case 3: // looking for Account: []
                    if (uidlCount == 1 && !line.trim().startsWith("STATS:") || uidlCount > 1) {
                        throw new IOException("illegal uidl lines, remain line count=" + uidlCount);
                    }

                    uidlCount = 0;
                    currUidlList = null;

                    Boolean hitAccountLine = getNestedBlockValue(line, nestedLevel, sb);
                    if (Boolean.FALSE.equals(hitAccountLine)) {
                        throw new IOException("illegal line:" + line);
                    }

                    if(Boolean.TRUE.equals(hitAccountLine)) {
                        size = parseMapSize(line);
                        int pos = line.indexOf(':');
                        String user;
                        if (pos > 0) {
                            user = line.substring(0, pos).trim();
                        } else {
                            user = line.trim();
                        }
                        currUidlList = new ArrayList<String>(size);
                        uidlMap.put(user.toLowerCase(), currUidlList);
                        userCount--;
                    }
                    break;

                default:
            }

            if (size == 0 && nestedLevel < 3) {
                break;
            }

            if (size > 0) {
                if (nestedLevel == 2) {
                    userCount = size;
                    uidlMap = new HashMap<String, List<String>>(size + 1, 1.0f);
                } else if (nestedLevel == 3) {
                    uidlCount = size;
                }
                nestedLevel++;
            }
        }

        if (userCount > 0) {
            throw new IOException("illegal agent user lines, remain user count=" + userCount);
        }
        return uidlMap;
    }

    private Boolean getNestedBlockValue(String line, int nestedLevel, StringBuilder returnValue)
            throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nestedLevel; i++) {
            sb.append('\t');
        }
        String prefix = sb.toString();
        if (!line.startsWith(prefix)) {
            return false;
        }

        char c = line.charAt(prefix.length());
        if (c != '\t') {
            returnValue.setLength(0);
            returnValue.append(line.substring(prefix.length()));
            return true;
        }

        return null;
    }

    private int parseNestedBlockSize(String line, int nestedLevel, String keyword) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nestedLevel; i++) {
            sb.append('\t');
        }
        String prefix = sb.toString();
        if (!line.startsWith(prefix)) {
            return -1;
        }

        if (keyword != null && line.startsWith(keyword, prefix.length())) {
            return parseMapSize(line.substring(prefix.length() + keyword.length()).trim());
        } else {
            return -1;
        }
    }
    
    private int parseNestedBlockSize2(String line, int nestedLevel, String keyword) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nestedLevel; i++) {
            sb.append('\t');
        }
        String prefix = sb.toString();
        if (!line.startsWith(prefix)) {
            return -1;
        }

        if (keyword != null && line.startsWith(keyword, prefix.length() + 1)) {
            return parseMapSize(line.substring(prefix.length() + line.indexOf(keyword)).trim());
        } else {
            return -1;
        }
    }

    private Pattern pattern = Pattern.compile("[^\\[]*\\[MAP:\\(size=(\\d+)\\):...\\].*");

    private int parseMapSize(String line) {
        Matcher matcher = pattern.matcher(line);
        if (matcher.find()) {
            return Integer.parseInt(matcher.group(1));
        } else {
            return 0;
        }
    }

    /**
     * 该方法用于读取一个CM账号对应的所有POP账号的密码。
     * 通过getagentpwd.sh脚本实现。
     *
     * @param accountName CM账号
     * @return 每个POP代收账号对应的密码。
     */
    public Map<String, String> readPopPasswords(String accountName)
            throws Exception {
        Map<String, String> result = null;

        ProcessBuilder pb = new ProcessBuilder(
                BaseConfigDocument.getSystemHmailHome() + "/bin/getagentpwd.sh", accountName);
        pb.redirectErrorStream(true); // stderr -> stdout

        Process process = pb.start();
        InputStream in = null;
        try {
            in = process.getInputStream();
            result = parseAgentPwdResponseInputStream(in);
            if (process.waitFor() != 0) {
                throw new IOException("call getuidl failed. exit_value=" + process.exitValue());
            }
        } finally {
            if (in != null) {
                try { in.close(); } catch (Throwable e) { }
            }
            if (process != null) {
                try { process.destroy(); } catch (Throwable e) { }
            }
        }

        return result;
    }

    private Map<String, String> parseAgentPwdResponseInputStream(InputStream in)
            throws IOException {
        Map<String, String> agent2Pwd = new HashMap<String, String>();
        boolean inResultStage = false;

        Pattern retCodePattern = Pattern.compile("^\tretcode: \\[INT:(\\d+)\\]$");
        Pattern pwdPattern = Pattern.compile("(id=.+)$");

        BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = br.readLine()) != null) {
            if (line.trim().isEmpty())
                continue;
            if (line.startsWith("\tretcode")) {
                Matcher matcher = retCodePattern.matcher(line);
                if (matcher.find()) {
                    int retCode = Integer.parseInt(matcher.group(1));
                    if (retCode == 0) {
                        inResultStage = true;
                    } else {
                        throw new IOException("getPopPwd failed, line=`" + line + "`");
                    }
                } else {
                    throw new IOException("getPopPwd failed, illegal-line=`" + line + "`");
                }
            } else  if (line.equals("]")) {
                break;
            } else if (inResultStage) {
                Matcher matcher = pwdPattern.matcher(line);
                if (matcher.find()) {
                    String[] infos = matcher.group(1).split("&");
                    String agent = null;
                    String pwd = null;
                    for (String info : infos) {
                        if (info.startsWith("username="))  {
                            agent = URLDecoder.decode(info.substring("username=".length()), "UTF-8");
                        } else if (info.startsWith("encodedPassword=")) {
                            pwd = URLDecoder.decode(info.substring("encodedPassword=".length()), "UTF-8");
                        }
                    }
                    if (agent != null && pwd != null) {
                        agent2Pwd.put(agent.toLowerCase(), pwd);
                    }
                }
            }
        }
        br.close();

        return agent2Pwd;
    }

    public static void main(String[] args) throws Exception {
    	Map<String, Map<String, String>> imapInfo = new CMPopAccountExReader().parseCallmboxResponseInputStreamForImap(new FileInputStream("imap.resp"));
        if( imapInfo == null || imapInfo.isEmpty() ) {
        	System.out.println("get nothing.");
        	return;
        }
        
        for (Map.Entry<String, Map<String, String>> entry : imapInfo.entrySet() ) {
        	System.out.println("agent account: " + entry.getKey());
        	for(Map.Entry<String, String> uidInfo : entry.getValue().entrySet() ) {
        		System.out.println("folder: " + uidInfo.getKey() + ", lastuid: " + uidInfo.getValue() );
        	}
        }
    }
}
