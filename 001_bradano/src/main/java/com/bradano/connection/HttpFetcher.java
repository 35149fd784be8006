package com.bradano.connection;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Scanner;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.bradano.http.BasicAuthenticator;
import com.bradano.http.HttpResponse;
import com.bradano.http.HttpScheme;
import com.bradano.http.PlainSocksSocketFactory;
import com.bradano.http.SocksSslSocketFactory;

/**
 * Supports launching of HTTP requests.
 * 
 *
 */

public class HttpFetcher {
    private static final Logger LOG = LoggerFactory.getLogger(HttpFetcher.class);
    
    /**
     * The number of milliseconds to wait for the server connection.
     */
    
    private static int connectTimeoutMillis = 20000;
    
    
    /**
    * The number of milliseconds to wait for the first byte to be returned from the HTTP server.
    */
    
    private static int socketTimeoutMillis = 30000;
    
    
    /**
     * Executes the request without proxying
     * 
     * @param uri
     *            Should contain no parameters
     */

    private static HttpResponse fetchDirect(URI uri) {
        HttpResponse result = new HttpResponse();
        if (uri != null) {
            HttpClientContext context = HttpClientContext.create();
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectTimeout(connectTimeoutMillis)
                    .setSocketTimeout(socketTimeoutMillis)
                    .build();
            context.setRequestConfig(requestConfig);
            HttpGet get;
            try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
                get = new HttpGet(uri);
                LOG.debug("Request={}", get.getURI());
                try (CloseableHttpResponse response = httpClient.execute(get, context)) {
                    result = toResult(response);
                }
                get.releaseConnection();
            } catch (IOException e) {
                LOG.warn("Error retrieving web page - {}", e.getMessage()); // No stack or exception needed
                result.setResponseMessage(e.getMessage());
            }
        }
        return result;

    }


    /**
     * Executes a GET request, through the given proxy if one is set. A SOCKS proxy is used through a SOCKS connection manager, any other
     * non-direct proxy type as an HTTP proxy. Proxy credentials are supplied when a proxy user name is set.
     * 
     * <p>
     * The URI should contain no query parameters.
     * 
     * <p>
     * HTTP POST requests are not supported.
     * 
     * @param uri
     *            target
     * @param proxy
     *            proxy settings, or {@code null} for a direct connection
     * @return result of the request
     */

    public static HttpResponse fetch(URI uri, ProxySettings proxy) {
        HttpResponse result = new HttpResponse();
        if (uri != null) {
            if (proxy == null || proxy.getType() == null || proxy.getType() == Proxy.Type.DIRECT) {
                result = fetchDirect(uri);
            } else if (proxy.getType() == Proxy.Type.SOCKS) {
                result = fetchViaSocksProxy(uri, proxy);
            } else {
                result = fetchViaHttpProxy(uri, proxy);
            }
        }
        return result;

    }


    /**
     * HTTP or HTTPS proxy
     * 
     */

    private static HttpResponse fetchViaHttpProxy(URI uri, ProxySettings proxy) {
        HttpResponse result = new HttpResponse();
        HttpHost targetHost = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
        HttpHost httpProxy = new HttpHost(proxy.getHost(), proxy.getPort());
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        if (proxy.hasCredentials()) {
            credentialsProvider.setCredentials(new AuthScope(httpProxy), new UsernamePasswordCredentials(proxy.getUser(), proxy.getPassword() == null ? null : new String(proxy.getPassword())));
        }
        CloseableHttpClient httpClient = HttpClients.custom()
                .setDefaultCredentialsProvider(credentialsProvider)
                .setProxy(httpProxy)
                .build();
        HttpClientContext context = HttpClientContext.create();
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(connectTimeoutMillis)
                .setSocketTimeout(socketTimeoutMillis)
                .build();
        context.setRequestConfig(requestConfig);
        HttpGet get = new HttpGet(uri);
        LOG.debug("Request={}", get.toString());
        try (CloseableHttpClient client = httpClient; CloseableHttpResponse response = client.execute(targetHost, get, context)) {
            result = toResult(response);
        } catch (IOException e) {
            LOG.warn("Error retrieving web page - {}", e.getMessage()); // No stack or exception needed
            result.setResponseMessage(e.getMessage());
        }
        return result;
    }


    /**
     * SOCKS proxy
     * 
     */

    private static HttpResponse fetchViaSocksProxy(URI uri, ProxySettings proxy) {
        HttpResponse result = new HttpResponse();
        HttpHost target = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
        Registry<ConnectionSocketFactory> r = RegistryBuilder.<ConnectionSocketFactory> create()
                .register("http", new PlainSocksSocketFactory())
                .register("https", new SocksSslSocketFactory(SSLContexts.createSystemDefault()))
                .build();
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(r);
        InetSocketAddress socksaddr = new InetSocketAddress(proxy.getHost(), proxy.getPort());
        HttpClientContext context = HttpClientContext.create();
        context.setAttribute("socks.address", socksaddr);
        if (proxy.hasCredentials())
            context.setAttribute("socks.authentication", new BasicAuthenticator(proxy.getUser(), proxy.getPassword()));
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(connectTimeoutMillis)
                .setSocketTimeout(socketTimeoutMillis)
                .build();
        context.setRequestConfig(requestConfig);
        CloseableHttpClient httpclient = HttpClients.custom()
                .setConnectionManager(cm)
                .build();

        HttpGet get = new HttpGet(uri);
        LOG.debug("Request={}", get.toString());
        try (CloseableHttpClient client = httpclient; CloseableHttpResponse response = client.execute(target, get, context)) {
            result = toResult(response);
        } catch (IOException e) {
            LOG.warn("Error retrieving web page - {}", e.getMessage()); // No stack or exception needed
            result.setResponseMessage(e.getMessage());
        }
        return result;
    }


    /**
     * Fetch the HTTP response content into a string.
     * 
     */

    private static String readStream(InputStream stream) {
        Scanner scanner = new Scanner(stream).useDelimiter("\\A");
        return (scanner.hasNext()) ? scanner.next() : "";

    }


    /**
     * Builds a URI from scheme, host and port. The path and parameters are not used.
     * 
     * @param scheme
     *            URI scheme
     * @param host
     *            host name; {@code localhost} if {@code null} or empty
     * @param port
     *            port number
     */

    public static URI buildUri(HttpScheme scheme, String host, int port, String path, Map parameters) throws URISyntaxException {
        URIBuilder uriBuilder = new URIBuilder().setScheme(scheme.toString());
        if (null != host && host.length() > 0) {
            uriBuilder.setHost(host);
        } else {
            uriBuilder.setHost("localhost");
        }
        uriBuilder.setPort(port);
        URI uri = uriBuilder.build();
        return uri;

    }


    /**
     * Convert the {@code CloseableHttpResponse} to {@code HttpResponse}
     * 
     * @param response
     *            HTTP response returned by server
     * @return result of request
     */

    private static HttpResponse toResult(CloseableHttpResponse response) throws IOException {
        HttpResponse result = new HttpResponse();
        result.setStatusCode(response.getStatusLine().getStatusCode());
        result.setResponseMessage(response.getStatusLine().getReasonPhrase());
        String content = response.getEntity() == null ? "" : readStream(response.getEntity().getContent());
        content = content.trim();
        LOG.debug("Response Status={} Content={}", response.getStatusLine().toString(), content);
        result.setContent(content);
        return result;
    }

}
