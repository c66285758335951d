// Plays the device's HTTPS stack for java.net.URL: Android's sends a GET (or DELETE) in chunked streaming mode
// as a plain request, where the JDK's fails it ("cannot write to a URLConnection if doOutput=false"); the
// Facebook SDK sets that mode on every request. Everything else is the JDK's own connection.
package com.quavaren.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

final class DeviceHttps extends HttpsURLConnection {
    private static URL _jdk;
    private final HttpsURLConnection _c;
    private boolean _chunked;

    private DeviceHttps(URL url) throws IOException {
        super(url);
        _c = (HttpsURLConnection) new URL(_jdk, url.toExternalForm()).openConnection();
    }

    static synchronized void install() throws MalformedURLException {
        if (_jdk != null) return;
        _jdk = new URL("https://localhost/"); // keeps the JDK's handler for the connections
        try {
            URL.setURLStreamHandlerFactory(p -> !"https".equals(p) ? null : new java.net.URLStreamHandler() {
                @Override
                protected java.net.URLConnection openConnection(URL u) throws IOException {
                    return new DeviceHttps(u);
                }
            });
        } catch (Error alreadyInstalled) {
            // by this class as an earlier test sandbox loaded it: the JVM keeps one factory
        }
    }

    /**
     * Only records the wish and ignores len, where the platform sets chunked mode at once; here
     * chunked mode reaches the JDK connection, with the JDK's default chunk size, only when
     * setDoOutput(true) comes after this call.
     */
    @Override public void setChunkedStreamingMode(int len) { _chunked = true; }
    @Override public void setDoOutput(boolean doOutput) {
        if (doOutput && _chunked) _c.setChunkedStreamingMode(0);
        _c.setDoOutput(doOutput);
    }
    @Override public void setRequestMethod(String method) throws ProtocolException { _c.setRequestMethod(method); }
    @Override public String getRequestMethod() { return _c.getRequestMethod(); }
    @Override public void setRequestProperty(String key, String value) { _c.setRequestProperty(key, value); }
    @Override public void addRequestProperty(String key, String value) { _c.addRequestProperty(key, value); }
    @Override public String getRequestProperty(String key) { return _c.getRequestProperty(key); }
    @Override public Map<String, List<String>> getRequestProperties() { return _c.getRequestProperties(); }
    @Override public void setConnectTimeout(int timeout) { _c.setConnectTimeout(timeout); }
    @Override public int getConnectTimeout() { return _c.getConnectTimeout(); }
    @Override public void setReadTimeout(int timeout) { _c.setReadTimeout(timeout); }
    @Override public int getReadTimeout() { return _c.getReadTimeout(); }
    @Override public void setDoInput(boolean doInput) { _c.setDoInput(doInput); }
    @Override public boolean getDoOutput() { return _c.getDoOutput(); }
    @Override public void setUseCaches(boolean useCaches) { _c.setUseCaches(useCaches); }
    @Override public void setInstanceFollowRedirects(boolean follow) { _c.setInstanceFollowRedirects(follow); }
    @Override public void setFixedLengthStreamingMode(int len) { _c.setFixedLengthStreamingMode(len); }
    @Override public void setFixedLengthStreamingMode(long len) { _c.setFixedLengthStreamingMode(len); }
    @Override public void connect() throws IOException { _c.connect(); }
    @Override public void disconnect() { _c.disconnect(); }
    @Override public boolean usingProxy() { return _c.usingProxy(); }
    @Override public OutputStream getOutputStream() throws IOException { return _c.getOutputStream(); }
    @Override public InputStream getInputStream() throws IOException { return _c.getInputStream(); }
    @Override public InputStream getErrorStream() { return _c.getErrorStream(); }
    @Override public int getResponseCode() throws IOException { return _c.getResponseCode(); }
    @Override public String getResponseMessage() throws IOException { return _c.getResponseMessage(); }
    @Override public String getHeaderField(String name) { return _c.getHeaderField(name); }
    @Override public String getHeaderField(int n) { return _c.getHeaderField(n); }
    @Override public String getHeaderFieldKey(int n) { return _c.getHeaderFieldKey(n); }
    @Override public Map<String, List<String>> getHeaderFields() { return _c.getHeaderFields(); }
    @Override public String getContentType() { return _c.getContentType(); }
    @Override public int getContentLength() { return _c.getContentLength(); }
    @Override public long getContentLengthLong() { return _c.getContentLengthLong(); }
    @Override public String getContentEncoding() { return _c.getContentEncoding(); }
    @Override public Permission getPermission() throws IOException { return _c.getPermission(); }
    @Override public void setSSLSocketFactory(SSLSocketFactory factory) { _c.setSSLSocketFactory(factory); }
    @Override public SSLSocketFactory getSSLSocketFactory() { return _c.getSSLSocketFactory(); }
    @Override public void setHostnameVerifier(HostnameVerifier verifier) { _c.setHostnameVerifier(verifier); }
    @Override public HostnameVerifier getHostnameVerifier() { return _c.getHostnameVerifier(); }
    @Override public String getCipherSuite() { return _c.getCipherSuite(); }
    @Override public Certificate[] getLocalCertificates() { return _c.getLocalCertificates(); }
    @Override public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException { return _c.getServerCertificates(); }
}
