package com.brivoto.vpn.network.util

import java.io.InputStream
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object HttpsUtil {

    class SSLParams(val sslSocketFactory: SSLSocketFactory, val trustManager: X509TrustManager)

    /**
     * Trusts the given certificates, or the system's when there are none, and presents the client
     * key of the BKS file when one is given.
     */
    fun getSslSocketFactory(certificates: Array<InputStream>?, bksFile: InputStream?, password: String?): SSLParams {
        val trustStore = certificates?.let { certs ->
            KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                load(null)
                val factory = CertificateFactory.getInstance("X.509")
                certs.forEachIndexed { index, cert -> setCertificateEntry(index.toString(), factory.generateCertificate(cert)) }
            }
        }
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(trustStore) }.trustManagers
        val keyManagers = bksFile?.let {
            val keyStore = KeyStore.getInstance("BKS").apply { load(it, password?.toCharArray()) }
            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(keyStore, password?.toCharArray()) }.keyManagers
        }
        val sslContext = SSLContext.getInstance("TLS").apply { init(keyManagers, trustManagers, null) }
        return SSLParams(sslContext.socketFactory, trustManagers.filterIsInstance<X509TrustManager>().first())
    }
}
