/*
 * Sends outbound HTTP calls for the service layer and returns the response bodies as strings, byte
 * arrays or parsed maps. Most public methods are overloads that fill in defaults and pass down to
 * a few executors: httpGet, httpPost with an entity, sendPost, digestRequest, digestDownload and
 * urlConnect. The Apache client paths build a fresh client per call, add the default headers, and
 * use doResponse to reject statuses other than 200 and 302 and to save the response headers in a
 * per-thread slot before reading the entity. The doPost, ssoPost, corePost and forward families
 * send a JSON string in the form field "jsonstr" and a key in the field "k". urlConnect uses
 * HttpURLConnection instead and returns error bodies rather than throwing.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.FailedException;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpMessage;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HttpsService {
    
    private static Logger LOG = LoggerFactory.getLogger(HttpsService.class); // 日志记录
    /**
     * Default request headers for the instance, filled in by the constructor. setHeaders adds them
     * to every Apache request, and setProperty sets them on every HttpURLConnection.
     */
    private Map<String, String> headers = new HashMap<>();
    /**
     * Static, so it is built once by requestConf and then shared by all instances.
     */
    private static RequestConfig DEF_CONF = null;

    /**
     * Builds the shared config the first time it is needed. Redirects are disabled, so a 302 comes
     * back as the response itself, which doResponse accepts. Connect, pool-lease and socket
     * timeouts all use ConfUtil.HTTP_TIMEOUT.
     */
    private RequestConfig requestConf() {
        if (DEF_CONF == null) {
            DEF_CONF = RequestConfig.custom().setRedirectsEnabled(false) //防止重定向
                    .setConnectTimeout(ConfUtil.HTTP_TIMEOUT).setConnectionRequestTimeout(ConfUtil.HTTP_TIMEOUT)
                    .setSocketTimeout(ConfUtil.HTTP_TIMEOUT).build();
        }
        return DEF_CONF;
    }

    /**
     * Returns the Set-Cookie values of this thread's last accepted response, in a form callers can
     * pass back as the cookies argument.
     */
    public Set<String> getCookies() {
        return getHeader("Set-Cookie");
    }

    /**
     * Reads the headers that doResponse saved for the calling thread and matches names
     * case-insensitively. Using a set collapses duplicate values. Call it only after a request on
     * the same thread has passed doResponse, because before that the thread-local holds null.
     */
    public Set<String> getHeader(String name) {
        Set<String> values = new HashSet<>();
        for (Header header : getHeaders.get()) {
            if (header.getName().equalsIgnoreCase(name)) {
                values.add(header.getValue());
            }
        }
        return values;
    }

    /**
     * The constructor assigns a plain instance, and Spring's field injection, which runs after
     * construction, replaces it when the bean is container-managed.
     */
    @Autowired
    UtilsService utils;

    public String httpGet(String url, Map<String, String> params) {
        return httpGet(url, null, params);
    }

    /**
     * Passes an empty map, so buildUrl still appends the query that utils.buildUri makes from no
     * parameters.
     */
    public String httpGet(String url, Set<String> cookies) {
        return httpGet(url, cookies, new HashMap<String, String>());
    }

    /**
     * Creates and closes its own client for each call. Any failure, including a status rejected by
     * doResponse, surfaces as FailedException("httpFailed"). The result is null when the response
     * has no entity.
     */
    public String httpGet(String url, Set<String> cookies, Map<String, String> params) {
        CloseableHttpClient client = HttpClientBuilder.create().build();
        CloseableHttpResponse resp = null;
        try {
            HttpGet httpGet = new HttpGet(buildUrl(url, params));
            httpGet.setConfig(requestConf());
            setHeaders(httpGet, url, cookies);
            resp = client.execute(httpGet);
            return getResult(doResponse(resp));
        } catch (Exception e) {
            e.printStackTrace();
            throw new FailedException("httpFailed");
        } finally {
            utils.close(resp, client);
        }
    }

    /**
     * Wraps jsonStr and key into the "jsonstr" and "k" form fields. A null key falls back to
     * ConfUtil.APP_KEY.
     */
    public String httpPost(String url, String jsonStr, String key) {
        return httpPost(url, setParams(jsonStr, key));
    }

    public String httpPost(String url) {
        return httpPost(url, null, new HashMap<String, String>());
    }

    public String httpPost(String url, Set<String> cookies) {
        return httpPost(url, cookies, new HashMap<String, String>());
    }

    public String httpPost(String url, Map<String, String> params) {
        return httpPost(url, null, params);
    }

    public String httpPost(String url, Set<String> cookies, Map<String, String> params) {
        return httpPost(url, cookies, params, "UTF-8");
    }

    /**
     * Encodes the non-null map entries as a URL-encoded form in the given charset. An unsupported
     * charset name is caught and rethrown as FailedException.
     */
    public String httpPost(String url, Set<String> cookies, Map<String, String> params, String encoding) {
        try {
            List<NameValuePair> nvpList = setParams(params);
            HttpEntity entity = new UrlEncodedFormEntity(nvpList, encoding);
            return httpPost(url, cookies, entity);
        } catch (Exception e) {
            e.printStackTrace();
            throw new FailedException("httpFailed");
        }
    }

    /**
     * Every httpPost overload and postData ends here. The entity is sent as given, and its content
     * type comes from the entity itself.
     */
    public String httpPost(String url, Set<String> cookies, HttpEntity entity) {
        CloseableHttpClient client = HttpClientBuilder.create().build();
        CloseableHttpResponse resp = null;
        try {
            HttpPost httpPost = new HttpPost(url);
            httpPost.setConfig(requestConf());
            setHeaders(httpPost, url, cookies);
            httpPost.setEntity(entity);
            resp = client.execute(httpPost);
            return getResult(doResponse(resp));
        } catch (Exception e) {
            e.printStackTrace();
            throw new FailedException("httpFailed");
        } finally {
            utils.close(resp, client);
        }
    }

    /**
     * 以Post方式进行http请求，以json做数据体
     * 
     * @param url 请求url
     * @param json 请求数据体
     * @return String 返回结果
     */
    public String postData(String url, String json) {
        try {
            StringEntity entity = new StringEntity(json, "UTF-8");
            entity.setContentType("application/json");
            return httpPost(url, null, entity);
        } catch (Exception e) {
            // A FailedException already thrown by httpPost is replaced here by a new one with the
            // same message.
            throw new FailedException("httpFailed");
        }
    }

    /**
     * 检查发送请求的响应表
     * 
     * @param resp 响应对象
     * @return 响应实体，错误响应时抛出异常
     */
    private HttpEntity doResponse(CloseableHttpResponse resp) {
        StatusLine sLine = resp.getStatusLine();
        // 302 passes because requestConf disables redirects. Other 2xx codes such as 204 are
        // rejected here, although urlConnect accepts 204.
        if (sLine.getStatusCode() != 200 && sLine.getStatusCode() != 302) {
            LOG.error("> doResponse..." + sLine);
            throw new FailedException("httpFailed");
        }
        // Stores the headers of the latest response that passed the status check, so getHeader and
        // getCookies describe the last call made by this thread. A rejected response leaves the
        // previous headers in place.
        getHeaders.set(resp.getAllHeaders());
        return resp.getEntity();
    }

    /**
     * 从响应对象获取返回结果
     * 
     * @param entity 响应实体
     * @return 结果字符串，无实体时为null
     * @throws Exception 读取失败
     */
    private String getResult(HttpEntity entity) throws Exception {
        String result = null;
        if (entity != null) {
            // EntityUtils uses UTF-8 only when the entity declares no charset of its own.
            result = EntityUtils.toString(entity, "UTF-8");
            // Only the first 200 characters go to the debug log. For example, a 500-character body
            // logs characters 0 to 199.
            if (result.length() > 200) {
                LOG.debug(result.substring(0, 200));
            } else {
                LOG.debug(result);
            }
        }
        return result;
    }

    /**
     * 构造uri字符串（url后面加参数）
     * 
     * @param url 请求url
     * @param params 参数
     * @return 返回构好的链接
     */
    private String buildUrl(String url, Map<String, String> params) {
        if (url != null) {
            String query = utils.buildUri(params);
            // A query is appended directly only when the URL ends in '?'. For example, "h/a?"
            // gives "h/a?x=1", but "h/a" gives "h/a&x=1". An empty query on a URL without a
            // trailing '?' still adds a trailing '&'.
            boolean islast = url.lastIndexOf('?') == url.length() - 1;
            url += islast ? query : "&" + query;
        }
        return url;
    }

    /**
     * 处理http请求头
     * 
     * @param msg 请求消息
     * @param url 请求url，用作Referer
     * @param cookies 请求携带的cookie
     */
    private void setHeaders(HttpMessage msg, String url, Set<String> cookies) {
        // Defaults are added first. Each cookie then becomes its own Cookie header, and the
        // Referer is set to the target URL itself.
        for (Map.Entry<String, String> e : headers.entrySet()) {
            msg.addHeader(e.getKey(), e.getValue());
        }
        if (!utils.isEmpty(cookies)) {
            for (String cookie : cookies) {
                msg.addHeader("Cookie", cookie);
            }
            LOG.info("setCookies..." + cookies.size());
        }
        msg.addHeader("Referer", url);
        // Passes the SLF4J MDC trace id of the current thread to the remote service, but only when
        // one has been set.
        String tid = MDC.get("traceId");
        if (tid != null) {
            msg.addHeader("traceId", tid);
        }
    }

    /**
     * 将参数Map转成参数对（List<NameValuePair>）
     * 
     * @param params Map参数
     * @return 参数对（List<NameValuePair>）
     * @throws UnsupportedEncodingException
     */
    private List<NameValuePair> setParams(Map<String, String> params) throws UnsupportedEncodingException {
        List<NameValuePair> nvpList = new ArrayList<>();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                String key = e.getKey();
                String val = e.getValue();
                // An entry with a null value is left out of the form entirely rather than sent
                // empty.
                if (val != null) {
                    nvpList.add(new BasicNameValuePair(key, val));
                }
            }
        }
        return nvpList;
    }

    /**
     * Per-thread storage, because one singleton service instance serves concurrent requests. This
     * keeps each thread's getHeader results tied to its own last call.
     */
    public ThreadLocal<Header[]> getHeaders = null;

    /**
     * Builds a Digest-only client for the request's URI and then runs the same status check and
     * body reading as the other executors.
     */
    public String digestRequest(String userName, String password, HttpUriRequest uriRequest) {
        CloseableHttpClient client = digestHttpClient(userName, password, uriRequest.getURI());
        CloseableHttpResponse resp = null;
        try {
            resp = client.execute(uriRequest);
            return getResult(doResponse(resp));
        } catch (Exception e) {
            e.printStackTrace();
            throw new FailedException("httpFailed");
        } finally {
            utils.close(resp, client);
        }
    }

    /**
     * Logs the request JSON and the response at info level. The method name is resolved by
     * setBuilder, and the JSON entity is attached whatever the method is.
     */
    public String digestJsonRequest(String userName, String password, String url, String json, String method) {
        LOG.info(json);
        StringEntity entity = new StringEntity(json, "UTF-8");
        entity.setContentType("application/json");
        RequestBuilder builder = setBuilder(entity, method);
        HttpUriRequest request = builder.setUri(url).build();
        json = digestRequest(userName, password, request);
        LOG.info("> digestJsonRequest..." + json);
        return json;
    }

    /**
     * Reports any failure, including a rejected status, as false instead of throwing. The file is
     * opened only after the status check passes, and opening it with append set to false
     * overwrites an existing file.
     */
    public boolean digestDownload(String userName, String password, String url, String filePath) {
        CloseableHttpClient client = null;
        CloseableHttpResponse resp = null;
        FileOutputStream fos = null;
        try {
            HttpGet request = new HttpGet(url);
            client = digestHttpClient(userName, password, request.getURI());
            resp = client.execute(request);
            HttpEntity entity = doResponse(resp);
            InputStream ins = entity.getContent();
            fos = new FileOutputStream(filePath, false);
            // Copies the stream until read() returns -1 to signal the end.
            for (int data = ins.read(); data != -1; data = ins.read()) {
                fos.write(data);
            }
            fos.close();
            // Releases any content left in the entity after copying.
            EntityUtils.consume(entity);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            utils.close(fos, resp, client);
        }
    }

    /**
     * Only the exact uppercase names map to the four named builders. Any other name is uppercased,
     * so "patch" becomes "PATCH" and "post" also ends up as POST. A null method throws
     * NullPointerException here.
     */
    private RequestBuilder setBuilder(HttpEntity entity, String method) {
        RequestBuilder request = null;
        if ("POST".equals(method)) {
            request = RequestBuilder.post();
        } else if ("GET".equals(method)) {
            request = RequestBuilder.get();
        } else if ("PUT".equals(method)) {
            request = RequestBuilder.put();
        } else if ("DELETE".equals(method)) {
            request = RequestBuilder.delete();
        } else {
            request = RequestBuilder.create(method.toUpperCase());
        }
        return request.setEntity(entity);
    }

    /**
     * A URI without an explicit port gives getPort() == -1, and AuthScope treats that as any port
     * on the host.
     */
    private CloseableHttpClient digestHttpClient(String user, String pass, URI uri) {
        UsernamePasswordCredentials creds = new UsernamePasswordCredentials(user, pass);
        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        // These credentials go only to the request's own host, and only as a Digest answer.
        credsProvider.setCredentials(new AuthScope(uri.getHost(), uri.getPort()), creds);
        HttpClientBuilder http = HttpClientBuilder.create();
        http.setDefaultCredentialsProvider(credsProvider);
        http.setDefaultRequestConfig(RequestConfig.custom()
                .setTargetPreferredAuthSchemes(Collections.singletonList(AuthSchemes.DIGEST)).build());
        return http.build();
    }

    // 使用URLConnection发送请求
    public String urlConnect(String url, Map<String, String> params) {
        // Builds the query into the URL and passes an empty body, so urlConnect writes nothing to
        // the output stream.
        return urlConnect(buildUrl(url, params), new byte[0], "GET");
    }

    public String urlConnect(String url, String body, String method) {
        // Returns null without opening any connection when there is no body.
        if (body == null) {
            return null;
        }
        return urlConnect(url, body.getBytes(StandardCharsets.UTF_8), method);
    }

    /**
     * Statuses other than 200 and 204 return the error-stream body and are logged, without
     * throwing. Any exception is logged and gives a null result.
     */
    public String urlConnect(String url, byte[] bytes, String method) {
        HttpURLConnection conn = null;
        String result = null;
        try {
            LOG.debug("urlConnect..." + url);
            URL httpUrl = new URL(url);
            conn = (HttpURLConnection) httpUrl.openConnection();
            setProperty(conn).setRequestMethod(method);
            // A body is written only when non-empty, although setProperty always enables output.
            if (bytes.length > 0) conn.getOutputStream().write(bytes);
            if (conn.getResponseCode() != 200 && conn.getResponseCode() != 204) {
                result = respAsString(conn.getErrorStream());
                LOG.error("> urlConnect..." + result);
            } else {
                result = respAsString(conn.getInputStream());
            }
        } catch (Exception e) {
            LOG.error("> urlConnect...");
            e.printStackTrace();
        }
        return result;
    }

    private HttpURLConnection setProperty(HttpURLConnection conn) {
        requestConf();
        conn.setConnectTimeout(ConfUtil.HTTP_TIMEOUT);
        conn.setReadTimeout(ConfUtil.HTTP_TIMEOUT);
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setDoInput(true);
        // setRequestProperty replaces an existing value for the same key, unlike addHeader on the
        // Apache path.
        for (Map.Entry<String, String> e : headers.entrySet()) {
            conn.setRequestProperty(e.getKey(), e.getValue());
        }
        return conn;
    }

    /**
     * Joins lines without separators, so a body of "a\nb" comes back as "ab". On IOException it
     * returns whatever was read up to that point.
     */
    private String respAsString(InputStream inp) {
        StringBuilder strBuf = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(inp, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                strBuf.append(line);
            }
        } catch (IOException e) {
            LOG.error("> respAsString..." + e.getMessage());
        } finally {
            utils.close(reader);
        }
        return strBuf.toString();
    }

    /**
     * Turns the map into a string with utils.obj2Str and posts it as the "jsonstr" field under the
     * given key.
     */
    public <T> Map<String, T> doPost(String url, Map<?, ?> params, String key) {
        return doPost(url, utils.obj2Str(params), key);
    }

    public <T> Map<String, T> doPost(String url, Map<?, ?> params) {
        return doPost(url, utils.obj2Str(params), null);
    }

    public <T> Map<String, T> doPost(String url, String jsonStr) {
        return doPost(url, jsonStr, null);
    }

    public <T> Map<String, T> doPost(String url, String jsonStr, String key) {
        LOG.info("> doPost..." + url);
        Map<String, String> params = setParams(jsonStr, key);
        // Parses the response text with utils.json2Map. No cookies are sent.
        return utils.json2Map(httpPost(url, null, params));
    }

    /**
     * "jsonstr" is left out when jsonStr is null, but "k" is always present.
     */
    private Map<String, String> setParams(String jsonStr, String key) {
        Map<String, String> params = new HashMap<>();
        if (jsonStr != null) {
            params.put("jsonstr", jsonStr);
        }
        params.put("k", key == null ? ConfUtil.APP_KEY : key);
        return params;
    }

    public byte[] sendPost(String url, String jsonStr) {
        return sendPost(url, setParams(jsonStr, null));
    }

    public byte[] sendPost(String url, String jsonStr, String key) {
        return sendPost(url, setParams(jsonStr, key));
    }

    public byte[] sendPost(String url, Map<String, String> params) {
        return sendPost(url, null, params);
    }

    public byte[] sendPost(String url, Set<String> cookies, Map<String, String> params) {
        return sendPost(url, cookies, params, "UTF-8");
    }

    /**
     * Follows the same request path as the form httpPost but returns the raw response bytes
     * instead of a decoded string.
     */
    public byte[] sendPost(String url, Set<String> cookies, Map<String, String> params, String encoding) {
        CloseableHttpClient client = HttpClientBuilder.create().build();
        CloseableHttpResponse resp = null;
        try {
            HttpPost httpPost = new HttpPost(url);
            httpPost.setConfig(requestConf());
            setHeaders(httpPost, url, cookies);
            List<NameValuePair> nvpList = setParams(params);
            HttpEntity entity = new UrlEncodedFormEntity(nvpList, encoding);
            httpPost.setEntity(entity);
            resp = client.execute(httpPost);
            return getStream(doResponse(resp));
        } catch (Exception e) {
            e.printStackTrace();
            throw new FailedException("httpFailed");
        } finally {
            utils.close(resp, client);
        }
    }

    private byte[] getStream(HttpEntity entity) throws Exception {
        // Returns null when the response carries no entity.
        return entity == null ? null : EntityUtils.toByteArray(entity);
    }

    /**
     * Sets the three default headers and creates the per-thread header slot before any request can
     * run.
     */
    public HttpsService() {
        headers.put("Accept", "*/*");
        headers.put("Cache-Control", "no-cache");
        headers.put("Connection", "keep-alive");
        getHeaders = new ThreadLocal<>();
        utils = new UtilsService();
    }

    public <T> Map<String, T> ssoPost(String ws, Map<?, ?> params) {
        return ssoPost(ws, utils.obj2Str(params));
    }

    public <T> Map<String, T> ssoPost(String ws, String jsonStr) {
        // ws is concatenated directly onto ConfUtil.SSO_URL, so it must carry any path separator
        // it needs.
        return doPost(ConfUtil.SSO_URL + ws, jsonStr);
    }

    public <T> Map<String, T> forward(HttpServletRequest req) {
        // Replays the incoming request's URI and parameters, as produced by utils, against the SSO
        // base URL.
        return ssoPost(utils.getRequestURI(req), utils.jsonParams(req));
    }

    /**
     * 对请求进行转发 POST
     * 
     * @param req 原始请求
     * @param url 转发目标url
     * @return 转发结果
     */
    public String forward(HttpServletRequest req, String url) {
        // Only the "jsonstr" parameter of the incoming request is forwarded, and "k" falls back to
        // ConfUtil.APP_KEY. Every incoming Cookie header is copied onto the outbound request.
        String jsonStr = req.getParameter("jsonstr");
        Map<String, String> params = setParams(jsonStr, null);
        Set<String> cookies = new HashSet<>();
        Enumeration<String> enu = req.getHeaders("Cookie");
        while (enu.hasMoreElements()) {
            cookies.add(enu.nextElement());
        }
        LOG.info("forward with cookies=" + cookies.size());
        return httpPost(url, cookies, params);
    }

    public <T> Map<String, T> forward(String url, HttpServletRequest req) {
        return utils.json2Map(forward(req, url));
    }

    public <T> Map<String, T> corePost(String ws, Map<?, ?> params) {
        // The target is ConfUtil.APP_CORE + ConfUtil.APP_MAIN + ws, joined with no separator
        // added.
        String main = ConfUtil.APP_CORE + ConfUtil.APP_MAIN;
        return doPost(main + ws, params);
    }
}
