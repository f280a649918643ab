/*
 * Reads an HTTP response into a result code plus subclass fields. parseRawResult first calls
 * parseHeaders. It then either buffers the whole body, parses it as XML and calls parse only when
 * the code is S_OK, or, when needDownload is set, copies the body into the file at downloadPath
 * and sets the code to S_OK.
 */
package com.netease.hmail.server.migrate.internal.http.request;

import com.netease.hmail.server.migrate.internal.http.utils.XmlParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.httpclient.HttpMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractHttpResponse implements IHttpResponse {
	private static final Logger LOG = LoggerFactory.getLogger(AbstractHttpResponse.class);
	private static final int BUFFER_SIZE = 2048;
	public static final String RESULT_KEY = "code";
	public static final String SUCCESS_RESULT = "S_OK";
	
	/**
	 * Null until a body with a code is parsed or a download ends, so isSuccess is false before
	 * then.
	 */
	protected String retCode = null;
	/**
	 * Set together with downloadPath before parseRawResult to send the body to a file instead of
	 * the parser.
	 */
	protected boolean needDownload = false;
	protected String downloadPath;
	
	@Override
	public void parseRawResult(HttpMethod postMethod) throws Exception {
		// headers
		parseHeaders(postMethod);
		
		// body
		InputStream inputStream = null;
		FileOutputStream out = null;
		BufferedInputStream bufferedInputStream = null;
		try {
			inputStream = postMethod.getResponseBodyAsStream();
			if(inputStream ==null){
				throw new Exception("input stream is null");
			}
			bufferedInputStream = new BufferedInputStream(inputStream);
			if (!needDownload) {
				// The bytes are decoded once at the end, so a character split between reads
				// stays whole.
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] b = new byte[BUFFER_SIZE];
				int len = 0;
				while ((len = bufferedInputStream.read(b)) != -1) {
					bytes.write(b, 0, len);
				}
				// Decoded with the platform default charset.
				String body = new String(bytes.toByteArray());
				parseBody(body);
			} else {
				out = new FileOutputStream(new File(downloadPath));
				byte[] b = new byte[BUFFER_SIZE];
				int len = 0;
				long sum = 0;
				long process = 0;
				
				LOG.info("begin dowload file: " + downloadPath);
				while ((len = bufferedInputStream.read(b)) != -1) {
					out.write(b, 0, len);
					sum += len;
				}
				LOG.info("end dowload file: " + downloadPath);
				// sum counts bytes and the two divisions give whole megabytes, so 11,534,336 bytes
				// give 11 and are logged, while anything under 11 MB is not.
				if (sum/1024/1024 > 10)
					LOG.debug("dowload file: " + downloadPath + ", size: " + sum/1024/1024 + " m");
				out.close();
				retCode = SUCCESS_RESULT;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (out != null) {
				out.close();
			}
			if (bufferedInputStream != null) {
				bufferedInputStream.close();
			}
			if (inputStream != null) {
				inputStream.close();
			}
		}
	}
	protected void parseHeaders(HttpMethod postMethod) {
		return;
	}
	
	private void parseBody(String body) throws Exception {
		if (body != null) {
			Map<String,Object> result = XmlParser.parseParamsXML(body);
			// A body without a code leaves retCode as it was, and parse only ever sees successful
			// result maps.
			if (result.get(RESULT_KEY) != null) {
				retCode = (String)(result.get(RESULT_KEY));
				if (this.isSuccess()) {
					parse(result);
				}
			}
		}
	}
	
	abstract public void parse( Map<String,Object> result);
	
	
	public boolean isSuccess() {
		return SUCCESS_RESULT.equals(retCode);
	}

}
