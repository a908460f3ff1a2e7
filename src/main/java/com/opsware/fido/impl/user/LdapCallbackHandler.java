package com.opsware.fido.impl.user;

/**
 * Holds the LDAP URL and SSL settings that the LDAP login uses
 */
public class LdapCallbackHandler {

    private String ldapUrl;

    private String clientCert, clientCertCa, serverCertCa;

    private boolean sslEnable = false;

    private boolean useClientCert = false;

    private boolean useStartTls = false;

    /*
     * Get the LDAP URL
     */
    public String getLdapUrl() {
        return ldapUrl;
    }

    /*
     * Set the LDAP URL
     */
    public void setLdapUrl(String ldapUrl) {
        this.ldapUrl = ldapUrl;
    }

    /*
     * Set the client cert, client cert CA cert and server CA cert paths
     */
    public void setLdapSSLCertPaths(String clientCert, String clientCertCa, String serverCertCa) {
        this.clientCert = clientCert;
        this.clientCertCa = clientCertCa;
        this.serverCertCa = serverCertCa;
    }

    /*
     * Get the client cert path
     */
    public String getLdapSSLClientCert() {
        return clientCert;
    }

    /*
     * Get the client cert CA cert path
     */
    public String getLdapSSLClientCertCa() {
        return clientCertCa;
    }

    /*
     * Get the server CA cert path
     */
    public String getLdapSSLServerCertCa() {
        return serverCertCa;
    }

    /*
     * Determine if SSL is enabled
     */
    public boolean isLdapSSLEnable() {
        return sslEnable;
    }

    /*
     * Enable or disable SSL
     */
    public void setLdapSSLEnable(boolean sslEnable) {
        this.sslEnable = sslEnable;
    }

    /*
     * Determine if a client cert is used
     */
    public boolean isLdapSSLUseClientCert() {
        return useClientCert;
    }

    /*
     * Use a client cert or not
     */
    public void setLdapSSLUseClientCert(boolean useClientCert) {
        this.useClientCert = useClientCert;
    }

    /*
     * Determine if StartTLS is used
     */
    public boolean isLdapSSLUseStartTls() {
        return useStartTls;
    }

    /*
     * Use StartTLS or not
     */
    public void setLdapSSLUseStartTls(boolean useStartTls) {
        this.useStartTls = useStartTls;
    }
}
