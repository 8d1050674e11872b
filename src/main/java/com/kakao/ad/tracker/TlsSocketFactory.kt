/*
 * Wraps the default TLS socket factory so that every socket it creates is limited to TLS 1.1 and
 * 1.2. Each createSocket overload delegates to the wrapped factory and passes the result through
 * enableTlsProtocols, while cipher suite queries pass straight through. As a singleton object, it
 * builds its delegate once, on first use.
 */
package com.kakao.ad.tracker

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

object TlsSocketFactory : SSLSocketFactory() {

    /**
     * Passing nulls to init uses the platform's default key managers, trust managers and random
     * source.
     */
    private val delegate: SSLSocketFactory = SSLContext.getInstance("TLS").apply {
        init(null, null, null)
    }.socketFactory

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites
    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    // Restricts SSL sockets to TLS 1.1 and TLS 1.2.
    private fun enableTlsProtocols(socket: Socket?): Socket? {
        // Sockets that are not SSLSocket, and null, are returned unchanged.
        if (socket is SSLSocket) {
            // This replaces any protocols enabled by default. If the platform supports neither
            // name, setEnabledProtocols throws IllegalArgumentException, which surfaces from
            // createSocket.
            socket.enabledProtocols = arrayOf("TLSv1.1", "TLSv1.2")
        }
        return socket
    }

    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket? =
            enableTlsProtocols(delegate.createSocket(s, host, port, autoClose))

    override fun createSocket(): Socket? = enableTlsProtocols(delegate.createSocket())

    override fun createSocket(host: String, port: Int): Socket? =
            enableTlsProtocols(delegate.createSocket(host, port))

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket? =
            enableTlsProtocols(delegate.createSocket(host, port, localHost, localPort))

    override fun createSocket(host: InetAddress, port: Int): Socket? =
            enableTlsProtocols(delegate.createSocket(host, port))

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket? =
            enableTlsProtocols(delegate.createSocket(address, port, localAddress, localPort))

}
