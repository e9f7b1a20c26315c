/*
 * Opens a plain or TLS TCP connection as a JMeter sample, timing the connect and reporting either
 * success or the cause of the failure. Connection settings are test element properties, read again
 * on every access. sample() wraps connect() in timedExecuted, and connect() picks a socket
 * factory, opens a FrameLayer over a SocketLink and stores a new WNSPContext with the configured
 * bdk in ctx. The companion's TLS context hands every trust check to the platform's default trust
 * manager and logs the issuers at debug level.
 */
package com.telbelia.jmeter.wnsp.samplers

import com.telbelia.apac.wnsp.protocol.FrameLayer
import com.telbelia.apac.wnsp.protocol.SocketLink
import com.telbelia.jmeter.wnsp.WNSPAbstractSampler
import com.telbelia.jmeter.wnsp.WNSPContext
import com.telbelia.jmeter.wnsp.WNSPHelper
import com.telbelia.jmeter.wnsp.util.TimedException
import com.telbelia.jmeter.wnsp.util.timedExecuted

import java.security.KeyStore
import java.security.cert.X509Certificate

import javax.net.SocketFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import org.apache.jmeter.samplers.Entry
import org.apache.jmeter.samplers.SampleResult
import org.apache.jmeter.testelement.ThreadListener
import org.apache.logging.log4j.ThreadContext
import org.slf4j.LoggerFactory

class TCPConnectSampler : WNSPAbstractSampler(), ThreadListener {
    companion object {
        val FACTORY = SocketFactory.getDefault()
        val SSLFACTORY
            get() = sslContext.socketFactory

        // Validates server certificates against the default trust store; the issuers are logged
        val sslContext = SSLContext.getInstance("TLS").apply {
            val defaultTrustManager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(null as KeyStore?) }
                .trustManagers.filterIsInstance<X509TrustManager>().first()
            init(
                null,
                arrayOf(object : X509TrustManager {
                    override fun getAcceptedIssuers(): Array<X509Certificate> = defaultTrustManager.acceptedIssuers
                    override fun checkClientTrusted(certs: Array<X509Certificate>, authType: String) {
                        defaultTrustManager.checkClientTrusted(certs, authType)
                    }
                    override fun checkServerTrusted(certs: Array<X509Certificate>, authType: String) {
                        if (log.isDebugEnabled)
                            log.debug("Received certificates - ${certs.map { it.issuerDN }}")
                        defaultTrustManager.checkServerTrusted(certs, authType)
                    }
                }),
                null
            )
        }
        val log = LoggerFactory.getLogger(WNSPConnectSampler::class.java)
        /**
         * These keys name the properties behind the accessors below, so they must stay stable for
         * saved test plans to load.
         */
        val IP = "ip"
        val PORT = "port"
        val SSL = "ssl"
        val BDK = "BDK"
        val TIMEOUT = "timeout"
    }

    /**
     * Each getter falls back to its default when the property is unset, for example port 1234 and
     * timeout 1000.
     */
    var ip
        get() = getPropertyAsString(IP, "localhost")!!
        set(v) = setProperty(IP, v)
    var port
        get() = getPropertyAsInt(PORT, 1234)
        set(v) = setProperty(PORT, v)
    var timeout
        get() = getPropertyAsLong(TIMEOUT, 1000)
        set(v) = setProperty(TIMEOUT, v)
    var ssl
        get() = getPropertyAsBoolean(SSL)
        set(v) = setProperty(SSL, v)
    var bdk
        get() = getPropertyAsString(BDK, "0123456789ABCDEFFEDCBA9876543210")
        set(v) = setProperty(BDK, v)

    /**
     * Only TimedException is caught here. Any other throwable leaves sample() after the finally
     * block runs.
     */
    override fun sample(e: Entry?): SampleResult = try {
        ThreadContext.push("tid=${threadContext.variables.get("TID")}")
        ThreadContext.push("batch=${threadContext.variables.get("batch")}")
        // first is the elapsed time. On failure TimedException carries the time spent, so
        // failed connects are also timed.
        val time = timedExecuted {
            connect()
        }.first
        SampleResult.createTestSample(time).apply {
            sampleLabel = name
            setResponseOK()
        }
    } catch (te: TimedException) {
        log.error("Error in connect", te.cause)
        SampleResult.createTestSample(te.time).apply {
            errorCount = 1
            sampleLabel = "TCPConnect: ${te.cause}"
            samplerData = te.stackTraceToString()
        }
    } finally {
        // Two pops balance the two pushes above, so the tid and batch entries are removed even
        // when connect fails.
        ThreadContext.pop()
        ThreadContext.pop()
    }

    /**
     * ctx is assigned only after open() returns, so a failed open leaves ctx unchanged.
     */
    private fun connect() {
        val factory = if (ssl) SSLFACTORY else FACTORY
        val link = SocketLink(factory, ip, port, timeout)
        val layer = FrameLayer(link)
        if (log.isDebugEnabled) log.debug("Connecting $ip:$port, ssl=$ssl")
        layer.open()
        if (log.isDebugEnabled) log.debug("Connected $ip:$port")
        ctx = WNSPContext(layer, bdk)
    }

    override fun threadStarted() {
        log.info("Thread started")
        // This runs at thread start, so no context from an earlier run stays in the thread's
        // variables.
        WNSPHelper.clearCtx(threadContext)
    }

    override fun threadFinished() {
        log.info("Thread finished $this")
    }

    override fun toString() = "TCPConnectSampler($ip:$port)"
}
