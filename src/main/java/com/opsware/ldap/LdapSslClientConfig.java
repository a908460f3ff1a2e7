package com.opsware.ldap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * SSL configuration of the LDAP client, built from PEM files
 */
public class LdapSslClientConfig {

    // the JNDI LDAP provider gets its socket factory from getDefault()
    private static SocketFactory socketFactory = null;

    // SSL context built by init
    private SSLContext sslContext = null;

    /*
     * Build the SSL context from the PEM files { serverCertCa } or
     * { clientCert, clientCertCa, serverCertCa }: the client cert file
     * holds the client's certificate and its unencrypted PKCS#8 key
     */
    public void init(String[] certPaths) throws Exception {
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null, null);
        Certificate[] caCerts = readCertificates(certPaths[certPaths.length - 1]);
        for (int i = 0; i < caCerts.length; i++)
            trustStore.setCertificateEntry("ca" + i, caCerts[i]);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);

        KeyManager[] keyManagers = null;
        if (certPaths.length == 3) {
            Certificate[] clientCerts = readCertificates(certPaths[0]);
            Certificate[] clientCaCerts = readCertificates(certPaths[1]);
            Certificate[] chain = new Certificate[clientCerts.length + clientCaCerts.length];
            System.arraycopy(clientCerts, 0, chain, 0, clientCerts.length);
            System.arraycopy(clientCaCerts, 0, chain, clientCerts.length, clientCaCerts.length);
            byte[] keyBytes = (byte[])readPem(certPaths[0], "PRIVATE KEY").get(0);
            PrivateKey key = KeyFactory.getInstance(chain[0].getPublicKey().getAlgorithm())
                    .generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
            char[] pw = new char[0];
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            keyStore.setKeyEntry("client", key, pw, chain);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, pw);
            keyManagers = kmf.getKeyManagers();
        }

        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(keyManagers, tmf.getTrustManagers(), null);
        sslContext = ctx;
    }

    /*
     * Point the JNDI LDAP provider at the SSL context's socket factory;
     * without a context (init failed) the JVM's default SSL applies
     */
    public void configureJndiContext(Hashtable env) {
        if (sslContext != null) {
            socketFactory = sslContext.getSocketFactory();
            env.put("java.naming.ldap.factory.socket", LdapSslClientConfig.class.getName());
        }
    }

    /*
     * The socket factory that the JNDI LDAP provider calls for
     */
    public static SocketFactory getDefault() {
        return socketFactory;
    }

    /*
     * Read the certificates of a PEM file
     */
    private static Certificate[] readCertificates(String path) throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        List ders = readPem(path, "CERTIFICATE");
        Certificate[] certs = new Certificate[ders.size()];
        for (int i = 0; i < certs.length; i++)
            certs[i] = cf.generateCertificate(new ByteArrayInputStream((byte[])ders.get(i)));
        return certs;
    }

    /*
     * Read the DER contents of the PEM blocks of one type
     */
    private static List readPem(String path, String type) throws IOException {
        String pem = new String(Files.readAllBytes(new File(path).toPath()), "US-ASCII");
        String begin = "-----BEGIN " + type + "-----";
        String end = "-----END " + type + "-----";
        List blocks = new ArrayList();
        int i = pem.indexOf(begin);
        while (i != -1) {
            int j = pem.indexOf(end, i);
            if (j == -1)
                break;
            blocks.add(Base64.getMimeDecoder().decode(pem.substring(i + begin.length(), j)));
            i = pem.indexOf(begin, j);
        }
        if (blocks.isEmpty())
            throw new IOException(path + ": no " + type + " found");
        return blocks;
    }
}
