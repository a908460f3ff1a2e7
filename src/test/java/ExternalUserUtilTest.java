/*
 * Runs the get_external_users tool (ExternalUserUtil) against an UnboundID in-memory LDAP
 * directory loaded from users.ldif, and checks its printed user list, the ExternalUserVO it reads,
 * the settings it hands to the login handler and the client-cert requirement over LDAPS. Each test
 * starts its own server with startServer, writes a settings file into the temp dir with settings,
 * then calls run, which clears ExternalUserUtil.INSTANCE before calling main so the instance the
 * test later gets through getInstance comes from that file. The usage checks run the tool in a
 * child JVM so its exit code can be read.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.opsware.exception.TwistException;
import com.opsware.fido.impl.user.LdapCallbackHandler;
import com.opsware.fido.vo.ExternalUserVO;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.OperationType;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.PEMFileTrustManager;
import com.unboundid.util.ssl.SSLUtil;

/**
 * Runs get_external_users against an in-memory LDAP directory
 */
public class ExternalUserUtilTest {

    /**
     * Search base written into the settings file and the DN suffix of every expected output line.
     */
    private static final String PEOPLE = "ou=people,dc=example,dc=com";

    /**
     * A fresh directory per test, so no settings file is left over from another test.
     */
    @TempDir
    File dir;

    /**
     * Set by startServer for the current test and shut down after it; stays null if a test never
     * started one.
     */
    private InMemoryDirectoryServer server;

    /*
     * Stop the directory
     */
    @AfterEach
    void stopServer() {
        // The null check covers a test that failed before startServer assigned the server; true
        // also closes open client connections.
        if (server != null)
            server.shutDown(true);
    }

    /*
     * Start the directory from users.ldif on a free loopback port, over
     * LDAPS requiring a client cert when ssl is set; searches need a bind,
     * and no schema is checked (the default one lacks streetAddress)
     */
    private int startServer(boolean ssl) throws Exception {
        // The base DN must contain PEOPLE, or users.ldif cannot be imported under it.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Matches the binddn and pw that settings writes, so the tool's bind succeeds.
        config.addAdditionalBindCredentials("cn=admin,dc=example,dc=com", "secret");
        // An anonymous search is refused, so these tests fail unless the tool binds with the
        // configured DN.
        config.setAuthenticationRequiredOperationTypes(EnumSet.of(OperationType.SEARCH));
        config.setSchema(null);
        // Listens only on loopback; the tool reaches it as localhost.
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        if (ssl) {
            // The server presents the "server" key from server.p12 and accepts client certificates
            // issued under client-ca.pem, the same file the SSL test gives the tool as its client
            // CA.
            SSLUtil sslUtil = new SSLUtil(
                    new KeyStoreKeyManager(resource("server.p12"), "password".toCharArray(), "PKCS12", "server"),
                    new PEMFileTrustManager(new File(resource("client-ca.pem"))));
            // Port 0 picks a free port; the two true flags request and require a client
            // certificate, and null leaves the client socket factory unset.
            config.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("ldaps", loopback, 0,
                    sslUtil.createSSLServerSocketFactory(), null, true, true));
        }
        else {
            config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", loopback, 0, null));
        }
        server = new InMemoryDirectoryServer(config);
        // true clears any existing entries before loading the LDIF.
        server.importFromLDIF(true, resource("users.ldif"));
        server.startListening();
        // Returns the port actually bound, since 0 was asked for.
        return server.getListenPort();
    }

    /*
     * Path of a test resource
     */
    private String resource(String name) throws Exception {
        // Going through the URI decodes escaped characters such as spaces in the path; a missing
        // resource makes getResource return null and this line throw.
        return new File(getClass().getResource("/" + name).toURI()).getPath();
    }

    /*
     * Write a settings file for the directory on the port, with more keys
     */
    private String settings(int port, String[] more) throws Exception {
        // Each call rewrites the same file, so a later run sees only the keys of the latest call.
        File f = new File(dir, "twistOverrides.conf");
        FileWriter w = new FileWriter(f);
        // The extra keys are written after these, and the tests rely on the later value winning:
        // pagesize=2 over 0, ssl=true over false.
        w.write("aaa.ldap.hostname=localhost\naaa.ldap.port=" + port + "\naaa.ldap.ssl=false\n"
                + "aaa.ldap.search.base.template=" + PEOPLE + "\naaa.ldap.search.pagesize=0\n"
                + "aaa.ldap.search.binddn=cn=admin,dc=example,dc=com\naaa.ldap.search.pw=secret\n");
        for (int i = 0; i < more.length; i++)
            w.write(more[i] + "\n");
        w.close();
        return f.getPath();
    }

    /*
     * Run the tool's main on a fresh instance and return what it printed
     */
    private String run(String settingsFile, String term) {
        // Without this reset main would not build a new instance from the new settings file.
        ExternalUserUtil.INSTANCE = null;
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush, so every println reaches buf; the finally restores System.out even when main
        // throws.
        System.setOut(new PrintStream(buf, true));
        try {
            ExternalUserUtil.main(new String[] { settingsFile, term });
        }
        finally {
            System.setOut(out);
        }
        return buf.toString();
    }

    /*
     * The user lines printed, in order, checking their numbering
     */
    private List users(String output) {
        // The output is passed as the failure message so a failing run shows what the tool
        // printed.
        assertTrue(output.contains("External Users:"), output);
        List found = new ArrayList();
        // Multiline mode matches each "N. text" line; the numbers must run 1, 2, 3 with no gap or
        // repeat.
        Matcher m = Pattern.compile("(?m)^(\\d+)\\. (.*)$").matcher(output);
        while (m.find()) {
            assertEquals(found.size() + 1, Integer.parseInt(m.group(1)), output);
            found.add(m.group(2));
        }
        return found;
    }

    /*
     * The line that the tool prints for a user of users.ldif
     */
    private static String line(String cn, String uid) {
        // For example, line("Amy Archer", "amy") gives "Amy
        // Archer(amy){uid=amy,ou=people,dc=example,dc=com}".
        return cn + "(" + uid + "){uid=" + uid + "," + PEOPLE + "}";
    }

    /**
     * The three users of users.ldif that the term a* matches.
     */
    private static final List A_USERS = Arrays.asList(new String[] {
            line("Alice Anderson", "alice"), line("Adam Able", "adam"), line("Amy Archer", "amy") });

    /*
     * A wildcard search lists the users it matches; filter characters in the term are escaped
     */
    @Test
    void searchListsMatchingUsers() throws Exception {
        String conf = settings(startServer(false), new String[0]);

        // The order of the users is not checked, only the count and that each one is present.
        List found = users(run(conf, "a*"));
        assertEquals(3, found.size(), found.toString());
        assertTrue(found.containsAll(A_USERS), found.toString());

        // This term matches no entry only if its parentheses, asterisks and backslash are taken
        // literally rather than as filter syntax.
        assertEquals(0, users(run(conf, "*)(uid=*\\")).size());
    }

    /*
     * A paged search goes on past its first page, over pooled connections
     */
    @Test
    void pagedSearchListsEveryPage() throws Exception {
        // With 5 entries and 2 per page the search spans 3 pages (2, 2, 1), so all 5 appear only
        // if every page is fetched.
        String conf = settings(startServer(false), new String[] { "aaa.ldap.search.pagesize=2" });

        List found = users(run(conf, "*"));
        assertEquals(5, found.size(), found.toString());
        assertTrue(found.containsAll(A_USERS) && found.contains(line("Bob Brown", "bob"))
                && found.contains(line("Carol Clark", "carol")), found.toString());
        // A JVM-wide system property, so the value the tool set during run is still visible here.
        assertEquals("40", System.getProperty("com.sun.jndi.ldap.connect.pool.maxsize"));
    }

    /*
     * Reading one user fills each field from its attribute
     */
    @Test
    void getUserVOReadsEntry() throws Exception {
        // The term is irrelevant; run only makes main build the instance that getInstance returns
        // below.
        run(settings(startServer(false), new String[0]), "alice");

        ExternalUserVO evo = ExternalUserUtil.getInstance().getUserVO("uid=alice," + PEOPLE);
        assertEquals("alice", evo.getUserName());
        assertEquals("Alice Anderson", evo.getFullName());
        assertEquals("uid=alice," + PEOPLE, evo.getAuthId());
        assertEquals("+1 555 0100", evo.getPhoneNumber());
        assertEquals("alice@example.com", evo.getEmailAddress());
        assertEquals("Alice", evo.getFirstName());
        assertEquals("Anderson", evo.getLastName());
        assertEquals("1 Main Street", evo.getStreet());
        assertEquals("Springfield", evo.getCity());
        assertEquals("IL", evo.getState());
        assertEquals("62701", evo.getPostalCode());
        assertEquals("US", evo.getCountry());

        // without streetAddress the postal address is the street
        evo = ExternalUserUtil.getInstance().getUserVO("uid=bob," + PEOPLE);
        // The postalAddress value is kept as stored, "$" separator included; bob has no mail, so
        // the email stays null.
        assertEquals("PO Box 7$Shelbyville", evo.getStreet());
        assertNull(evo.getEmailAddress());

        // A DN with no entry is reported as a TwistException.
        assertThrows(TwistException.class, () -> ExternalUserUtil.getInstance().getUserVO("uid=nobody," + PEOPLE));
    }

    /*
     * The login handler gets the URL, and the SSL settings when SSL is on
     */
    @Test
    void configLdapCallbackHandler() throws Exception {
        // A plain server; the output of the SSL run below is not checked, only the settings the
        // instance keeps.
        int port = startServer(false);
        run(settings(port, new String[] { "aaa.ldap.ssl=true", "aaa.ldap.secureport=" + port,
                "aaa.ldap.clientcert=true", "aaa.ldap.usestarttls=true", "aaa.ldap.clientcert.fname=/c/client.pem",
                "aaa.ldap.clientcert.ca.fname=/c/client-ca.pem", "aaa.ldap.servercert.ca.fname=/c/server-ca.pem" }), "x");
        LdapCallbackHandler handler = new LdapCallbackHandler();
        ExternalUserUtil.getInstance().configLdapCallbackHandler(handler);
        // With SSL on, the URL uses the ldaps scheme and the secureport rather than the plain
        // port.
        assertEquals("ldaps://localhost:" + port, handler.getLdapUrl());
        assertEquals("/c/client.pem", handler.getLdapSSLClientCert());
        assertEquals("/c/client-ca.pem", handler.getLdapSSLClientCertCa());
        assertEquals("/c/server-ca.pem", handler.getLdapSSLServerCertCa());
        assertTrue(handler.isLdapSSLEnable() && handler.isLdapSSLUseClientCert() && handler.isLdapSSLUseStartTls());

        // A second run resets the instance, so none of the SSL settings of the first run carry
        // over.
        run(settings(port, new String[0]), "x");
        handler = new LdapCallbackHandler();
        ExternalUserUtil.getInstance().configLdapCallbackHandler(handler);
        assertEquals("ldap://localhost:" + port, handler.getLdapUrl());
        assertFalse(handler.isLdapSSLEnable());
    }

    /*
     * Over SSL the search works with the client cert and fails without it
     */
    @Test
    void sslSearchNeedsClientCert() throws Exception {
        // The settings get port 0 because with SSL on the tool connects to the secureport.
        String[] ssl = new String[] { "aaa.ldap.ssl=true", "aaa.ldap.secureport=" + startServer(true),
                "aaa.ldap.servercert.ca.fname=" + resource("server-ca.pem"),
                "aaa.ldap.clientcert.fname=" + resource("client.pem"),
                "aaa.ldap.clientcert.ca.fname=" + resource("client-ca.pem"), "aaa.ldap.clientcert=true" };
        List found = users(run(settings(0, ssl), "a*"));
        assertEquals(3, found.size(), found.toString());
        assertTrue(found.containsAll(A_USERS), found.toString());

        // Only the last element changes, so clientcert must stay last in this array.
        ssl[ssl.length - 1] = "aaa.ldap.clientcert=false";
        String output = run(settings(0, ssl), "a*");
        // The failure is reported on stdout as "Caught Exception: " and no user list is printed.
        assertTrue(output.contains("Caught Exception: "), output);
        assertFalse(output.contains("External Users:"), output);
    }

    /*
     * Run the tool in its own JVM: its exit code and what it printed
     */
    private String runChild(String[] args) throws Exception {
        // Uses the same java binary and classpath as this JVM; ExternalUserUtil is in the default
        // package.
        List cmd = new ArrayList(Arrays.asList(new String[] {
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "ExternalUserUtil" }));
        cmd.addAll(Arrays.asList(args));
        // stderr is merged into the output, so a message on either stream is compared.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes());
        // All output is read before waitFor, so the child cannot block on a full pipe; the result
        // is "code:output", e.g. "1:Usage: ...".
        return p.waitFor() + ":" + output.trim();
    }

    /*
     * Help, too many arguments and a missing settings file exit 1
     */
    @Test
    void usageErrorsExit() throws Exception {
        // Both "-h" and three arguments must print this usage and exit with 1.
        String usage = "1:Usage: get_external_users [[<format>]|<ldap_config_prop_file> [<format>]]";
        assertEquals(usage, runChild(new String[] { "-h" }));
        assertEquals(usage, runChild(new String[] { "a", "b", "c" }));
        String missing = new File(dir, "missing.conf").getPath();
        // A settings file that does not exist is reported as "<path>: Not found" with exit code 1.
        assertEquals("1:" + missing + ": Not found", runChild(new String[] { missing, "a*" }));
    }
}
