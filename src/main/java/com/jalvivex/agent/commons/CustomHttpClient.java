package com.jalvivex.agent.commons;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

/**
 * The one HTTP client every task shares, safe for the service's worker threads at once. It speaks
 * http and https, and gives up after the timeouts below with a SocketTimeoutException, which the
 * tasks report as TIME_OUT.
 */
public final class CustomHttpClient {

	private static final int CONNECT_TIMEOUT = 15 * 1000;
	private static final int SOCKET_TIMEOUT = 30 * 1000;

	private static HttpClient client;

	private CustomHttpClient() {
	}

	public static synchronized HttpClient getHttpClient() {
		if (client == null) {
			PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(
					RegistryBuilder.<ConnectionSocketFactory>create()
							.register("http", PlainConnectionSocketFactory.getSocketFactory())
							.register("https", new TlsSocketFactory()).build());
			manager.setMaxTotal(16);
			manager.setDefaultMaxPerRoute(8);
			RequestConfig config = RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT)
					.setConnectionRequestTimeout(CONNECT_TIMEOUT).setSocketTimeout(SOCKET_TIMEOUT).build();
			client = HttpClientBuilder.create().setConnectionManager(manager).setDefaultRequestConfig(config)
					// The tasks read the body only on HTTP 200. Buffering every body here hands the
					// connection back to the pool whatever the status.
					.addInterceptorLast(new HttpResponseInterceptor() {
						@Override
						public void process(HttpResponse response, HttpContext context) throws IOException {
							HttpEntity entity = response.getEntity();
							if (entity != null) {
								response.setEntity(new BufferedHttpEntity(entity));
							}
						}
					}).build();
		}
		return client;
	}

	/**
	 * https through the platform's TLS and host name check. httpclient's own SSL factory can't be
	 * used: the platform's older org.apache.http.conn.ssl classes stand in front of it.
	 */
	private static final class TlsSocketFactory implements LayeredConnectionSocketFactory {

		@Override
		public Socket createSocket(HttpContext context) throws IOException {
			return SocketFactory.getDefault().createSocket();
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpContext context) throws IOException {
			Socket plain = socket != null ? socket : createSocket(context);
			if (localAddress != null) {
				plain.bind(localAddress);
			}
			plain.connect(remoteAddress, connectTimeout);
			return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
			SSLSocket ssl = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(socket, target, port, true);
			ssl.startHandshake();
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(target, ssl.getSession())) {
				ssl.close();
				throw new SSLPeerUnverifiedException("The certificate does not match " + target);
			}
			return ssl;
		}
	}
}
