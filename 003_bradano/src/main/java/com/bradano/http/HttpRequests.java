/*
 * Performs HTTP GET requests with Apache HttpClient and turns each outcome into a simple
 * HttpResponse holding the status code, the reason phrase and the trimmed body. fetch chooses one
 * of three paths from the proxy type: a direct request, a request through an HTTP proxy, or a
 * request over SOCKS. On the SOCKS path, custom socket factories read the proxy address and
 * authenticator from the request context. Each path builds its own credentials provider, context,
 * timeouts and client, and closes the client after the single request. I/O failures are reported
 * through the response message rather than thrown.
 */
package com.bradano.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static methods to fetch information via HTTP GET {@link HttpGet}.
 *
 */
public class HttpRequests {

    /**
     * Timeouts are in milliseconds (20 s to connect, 30 s per socket read), and each of the three
     * fetch paths copies them into its request config.
     */
    private static int connectTimeout = 20000;
    private static int socketTimeout = 30000;

    private static final Logger log = LoggerFactory.getLogger(HttpRequests.class);

    /**
     * Fetch the content at the specified URI, directly or through the given proxy. Errors are not thrown but reported
     * in the returned response. Pre-emptive basic authentication is always used.
     *
     * @param targetURI
     * @param proxy
     * @param username
     * @param password
     * @return the response status and content
     */
    public static HttpResponse fetch(URI targetURI, ProxySettings proxy, String username, String password, boolean preemtive) {
        // This starts as the default response with status -1, which is returned unchanged when
        // targetURI is null.
        HttpResponse response = new HttpResponse();
        if (targetURI != null) {
            // A null settings object or a null type is handled like DIRECT and fetches directly.
            // Any other type that is not SOCKS, such as HTTP, goes through fetchViaHttpProxy.
            if (proxy == null || proxy.getType() == null || proxy.getType() == Proxy.Type.DIRECT) {
                response = fetchWithBasicAuth(targetURI, username, password, true);
            } else if (proxy.getType() == Proxy.Type.SOCKS) {
                response = fetchViaSocks(targetURI, proxy, username, password, true);
            } else {
                response = fetchViaHttpProxy(targetURI, proxy, username, password, true);
            }
        }
        return response;
    }

    /**
     * Fetch the content at the specified URI without authentication, directly or through the given proxy.
     *
     * @param targetURI
     * @param proxy
     * @return the response status and content
     */
    public static HttpResponse fetch(URI targetURI, ProxySettings proxy) {
        // With null credentials the direct path registers no target credentials, and the proxy
        // paths skip them because the username is null.
        return fetch(targetURI, proxy, null, null, false);
    }

    /**
     * Fetches the URI without a proxy, using basic authentication.
     *
     * @return the response, or one carrying the error message on failure
     */
    private static HttpResponse fetchWithBasicAuth(URI targetURI, String username, String password, boolean preemptive) {
        HttpResponse response = new HttpResponse();
        // The target host is built from the URI's own parts; URI.getPort() returns -1 when the URI
        // gives no explicit port.
        HttpHost httpHost = new HttpHost(targetURI.getHost(), targetURI.getPort(), targetURI.getScheme());

        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        // The credentials apply only to the target host and port; a null username sends none.
        if (username != null) {
        // The credentials are scoped to the target host and port only. Only a null username is
        // skipped here, so an empty one is still registered.
        credsProvider.setCredentials(
                new AuthScope(httpHost.getHostName(), httpHost.getPort()),
                new UsernamePasswordCredentials(username, password));
        }
        // The per-request context carries the credentials, the timeouts and, when preemptive, the
        // auth cache into client.execute.
        HttpClientContext context = HttpClientContext.create();
        context.setCredentialsProvider(credsProvider);
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(connectTimeout)
                .setSocketTimeout(socketTimeout)
                .build();
        context.setRequestConfig(requestConfig);

        // Caching a BasicScheme for the target host makes HttpClient send the Authorization header
        // with the first request instead of waiting for a 401 challenge.
        if (preemptive) {
            AuthCache authCache = new BasicAuthCache();
            authCache.put(httpHost, new BasicScheme());
            context.setAuthCache(authCache);
        }

        // A fresh default client is created on each call, and the try-with-resources below closes
        // both it and the response, so no connection outlives the call.
        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpGet httpGet = new HttpGet(targetURI);
        log.debug("Request={}", httpGet.toString());
        try (CloseableHttpClient client = httpClient;
                CloseableHttpResponse httpResponse = client.execute(httpHost, httpGet, context)) {
            response = HttpRequests.toHttpResponse(httpResponse);
        } catch (IOException ex) {
            log.warn("Error retrieving web page - {}", ex.getMessage());
            // The returned object keeps status -1 and takes the exception message as its response
            // message, so a status of -1 marks a failed request.
            response.setResponseMessage(ex.getMessage());
        }

        return response;
    }

    /**
     * Fetches the URI through an HTTP proxy, authenticating to the proxy when it has credentials.
     *
     * @return the response, or one carrying the error message on failure
     */
    private static HttpResponse fetchViaHttpProxy(URI targetURI, ProxySettings proxy, String username, String password, boolean preemptive) {
        HttpResponse response = new HttpResponse();

        HttpHost httpHost = new HttpHost(targetURI.getHost(), targetURI.getPort(), targetURI.getScheme());
        // No scheme is given, so the proxy host uses HttpHost's default scheme, http.
        HttpHost proxyHost = new HttpHost(proxy.getHost(), proxy.getPort());
        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        // Target credentials are added only for non-empty user names.
        if (username != null && username.length() > 0) {
            credsProvider.setCredentials(
                    new AuthScope(targetURI.getHost(), targetURI.getPort()),
                    new UsernamePasswordCredentials(username, password));

        }
        if (proxy.hasCredentials()) {
            // Proxy credentials are scoped to the proxy host and port, and the char[] password is
            // converted to the String that UsernamePasswordCredentials takes.
            credsProvider.setCredentials(new AuthScope(proxyHost),
                    new UsernamePasswordCredentials(proxy.getUsername(), new String(proxy.getPassword())));

        }
        HttpClientContext context = HttpClientContext.create();
        context.setCredentialsProvider(credsProvider);
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(connectTimeout)
                .setSocketTimeout(socketTimeout)
                .build();
        context.setRequestConfig(requestConfig);

        if (preemptive) {
            AuthCache authCache = new BasicAuthCache();
            authCache.put(httpHost, new BasicScheme());
            context.setAuthCache(authCache);
        }

        // setProxy routes every connection of this client through the proxy host. The same
        // credentials provider is also set on the context used for the request.
        CloseableHttpClient httpClient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).setProxy(proxyHost).build();
        HttpGet httpGet = new HttpGet(targetURI);
        log.debug("Request={}", httpGet.toString());
        try (CloseableHttpClient client = httpClient;
                CloseableHttpResponse httpResponse = client.execute(httpHost, httpGet, context)) {
            response = HttpRequests.toHttpResponse(httpResponse);
        } catch (IOException ex) {
            log.warn("Error retrieving web page - {}", ex.getMessage());
            response.setResponseMessage(ex.getMessage());
        }

        return response;
    }

    /**
     * Fetches the URI through a SOCKS proxy by installing socket factories that open their sockets
     * via the proxy. Proxy credentials reach those factories as a java.net Authenticator rather
     * than through HttpClient's credentials provider.
     */
    private static HttpResponse fetchViaSocks(URI targetURI, ProxySettings proxy, String username, String password, boolean preemptive) {
        HttpResponse response = new HttpResponse();

        HttpHost httpHost = new HttpHost(targetURI.getHost(), targetURI.getPort(), targetURI.getScheme());
        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        if (username != null && username.length() > 0) {
            credsProvider.setCredentials(
                    new AuthScope(targetURI.getHost(), targetURI.getPort()),
                    new UsernamePasswordCredentials(username, password));

        }
        // Both schemes are mapped to SOCKS-aware factories, so http and https connections alike
        // open through the proxy, and https uses the system default SSL context.
        Registry<ConnectionSocketFactory> reg = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", new PlainSocksSocketFactory())
                .register("https", new SocksSslSocketFactory(SSLContexts.createSystemDefault()))
                .build();
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(reg);
        // This InetSocketAddress constructor tries to resolve the proxy host name locally at this
        // point.
        InetSocketAddress socks = new InetSocketAddress(proxy.getHost(), proxy.getPort());
        // The socket factories read the SOCKS address and authenticator from the context
        final HttpClientContext context;
        (context = HttpClientContext.create()).setAttribute("socks.address", socks);
        if (proxy.hasCredentials()) {
            // Both socket factories install this authenticator as the JVM-wide default whenever
            // they create a socket.
            context.setAttribute("socks.authentication", new BasicAuthenticator(proxy.getUsername(), proxy.getPassword()));

        }

        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(connectTimeout)
                .setSocketTimeout(socketTimeout)
                .build();
        context.setRequestConfig(requestConfig);

        if (preemptive) {
            AuthCache authCache = new BasicAuthCache();
            authCache.put(httpHost, new BasicScheme());
            context.setAuthCache(authCache);
        }

        // A connection manager built from the registry replaces the default one, which is how the
        // SOCKS factories get used. No setProxy is needed because the proxying happens at the
        // socket level.
        CloseableHttpClient httpClient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).setConnectionManager(cm).build();
        HttpGet httpGet = new HttpGet(targetURI);
        log.debug("Request={}", httpGet.toString());
        try (CloseableHttpClient client = httpClient;
                CloseableHttpResponse httpResponse = client.execute(httpHost, httpGet, context)) {
            response = HttpRequests.toHttpResponse(httpResponse);
        } catch (IOException ex) {
            log.warn("Error retrieving web page - {}", ex.getMessage());
            response.setResponseMessage(ex.getMessage());
        }

        return response;
    }

    public static URI buildUri(HttpScheme scheme, String host, int port, String path, Map params) throws URISyntaxException {
        URI requestUri;
        URIBuilder uriBuilder = new URIBuilder().setScheme(scheme.toString());
        if (host != null && host.length() > 0) {
            uriBuilder.setHost(host);
        } else {
            uriBuilder.setHost("localhost");
        }
        uriBuilder.setPort(port);
        if (path.length() > 0) {
            uriBuilder.setPath(path);
        }
        Set<Map.Entry> entrySet = params.entrySet();
        for (Map.Entry entry : entrySet) {
            uriBuilder.addParameter((String) entry.getKey(), (String) entry.getValue());
        }
        requestUri = uriBuilder.build();
        return requestUri;
    }

    /**
     * Copies the status code and reason phrase, then reads the whole body in the platform default
     * charset and trims it; a response with no entity gets empty content.
     */
    private static HttpResponse toHttpResponse(final CloseableHttpResponse aHttpResponse) throws IOException {
        HttpResponse resExt = new HttpResponse();
        resExt.setStatusCode(aHttpResponse.getStatusLine().getStatusCode());
        resExt.setResponseMessage(aHttpResponse.getStatusLine().getReasonPhrase());
        HttpEntity entity = aHttpResponse.getEntity();
        // EntityUtils.toString consumes the entity fully before the caller's try-with-resources
        // closes the response.
        String content = entity == null ? "" : EntityUtils.toString(entity, Charset.defaultCharset()).trim();
        log.debug("Response Status={} Content={}", aHttpResponse.getStatusLine().toString(), content);
        resExt.setContent(content);
        return resExt;
    }
}
