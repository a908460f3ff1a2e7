import com.opsware.exception.TwistException;
import com.opsware.fido.impl.user.LdapCallbackHandler;
import com.opsware.fido.vo.ExternalUserVO;
import com.opsware.ldap.LdapSslClientConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is a utility class for looking up user info in LDAP
 * for display.
 */

public class ExternalUserUtil {
	
    // logging property
    final Log log = LogFactory.getLog(this.getClass());

    // singleton class
    protected static ExternalUserUtil INSTANCE = null;    
    public static synchronized ExternalUserUtil getInstance() 
    {
            if (INSTANCE == null)
                    INSTANCE = new ExternalUserUtil();
            return INSTANCE;
    }
    

    // 5K characters for key material
    private static final int MAX_KEY_CHARS = 5000;
    private static final String TWIST_CONF_FILE = "/etc/opt/opsware/twist/twist.conf";
    
    ////////////////////////////////////////////////////////////////////
    // Configuration properties
    
    // configured LDAP server
    private String ldapUrl;

    // LDAP filter template
    private String ldapFilterTemplate;
    
    // base DN
    private String ldapSearchBase;
    
    // Connection bind DN
    private String ldapBindDn;
    
    // Connection bind password
    private String ldapBindPw;
    
    // naming attribute
    private String namingAttribute;
    
    // displayName attribute
    private String displayNameAttribute;
    
    // ssl client config
    private LdapSslClientConfig sslConf;

    // use SSL
    private boolean useSsl = false;

    // use StartTLS
    private boolean useStartTls = false;

    // client cert, client cert CA cert, and server CA cert used for SSL
    private String clientCertFilename, clientCertCaFilename, serverCertCaFilename;

    // use client cert
    private boolean useClientCert;

    // any kind of configuration
    private boolean configured = false;

    // page size
    private int pageSize = 0;
    
    // returning attributes
    private String[] returningAttributes;
    
    // Environment properties
    private Hashtable env = new Hashtable();    
    
    // search properties
    private static Properties m_oLdapConfig = new Properties();

    /*
     * Read the LDAP configuration; only configured when a hostname is set
     */
    protected ExternalUserUtil()
    {
        String host = m_oLdapConfig.getProperty("aaa.ldap.hostname");
        if ( host != null ) {
            String port = m_oLdapConfig.getProperty("aaa.ldap.port", "389");
            useSsl = m_oLdapConfig.getProperty("aaa.ldap.ssl", "false").equals("true");
            String securePort = m_oLdapConfig.getProperty("aaa.ldap.secureport", "636");
            useStartTls = m_oLdapConfig.getProperty("aaa.ldap.usestarttls", "false").equals("true");
            useClientCert = m_oLdapConfig.getProperty("aaa.ldap.clientcert", "false").equals("true");
            clientCertFilename = m_oLdapConfig.getProperty("aaa.ldap.clientcert.fname", "");
            clientCertCaFilename = m_oLdapConfig.getProperty("aaa.ldap.clientcert.ca.fname", "");
            serverCertCaFilename = m_oLdapConfig.getProperty("aaa.ldap.servercert.ca.fname", "");
            ldapFilterTemplate = m_oLdapConfig.getProperty("aaa.ldap.search.filter.template", "uid=$");
            ldapSearchBase = m_oLdapConfig.getProperty("aaa.ldap.search.base.template", "");
            namingAttribute = m_oLdapConfig.getProperty("aaa.ldap.search.naming.attribute", "uid");
            displayNameAttribute = m_oLdapConfig.getProperty("aaa.ldap.search.display.name.attribute", "cn");
            ldapBindDn = m_oLdapConfig.getProperty("aaa.ldap.search.binddn", "");
            ldapBindPw = m_oLdapConfig.getProperty("aaa.ldap.search.pw", "");
            pageSize = Integer.parseInt(m_oLdapConfig.getProperty("aaa.ldap.search.pagesize", "0"));
            returningAttributes = new String[] { namingAttribute, displayNameAttribute, "c", "givenName", "l", "mail",
                    "postalAddress", "postalCode", "sn", "st", "streetAddress", "telephoneNumber" };

            if ( useSsl ) {
                sslConf = new LdapSslClientConfig();
                String[] certPaths;
                if ( useClientCert )
                    certPaths = new String[] { clientCertFilename, clientCertCaFilename, serverCertCaFilename };
                else
                    certPaths = new String[] { serverCertCaFilename };
                try {
                    sslConf.init(certPaths);
                }
                catch (Exception e) {
                    // initialization failures are ignored
                }
                ldapUrl = "ldaps://" + host + ":" + securePort;
            }
            else {
                ldapUrl = "ldap://" + host + ":" + port;
            }

            setupLdapConnection();
            configured = true;
        }
    }
    
    public void configLdapCallbackHandler(LdapCallbackHandler ldapCallbackHandler)
    {
        ldapCallbackHandler.setLdapUrl(ldapUrl);
        if ( useSsl ) {
            ldapCallbackHandler.setLdapSSLCertPaths( clientCertFilename, clientCertCaFilename, serverCertCaFilename );
            ldapCallbackHandler.setLdapSSLEnable( true );
            ldapCallbackHandler.setLdapSSLUseClientCert( useClientCert );
            ldapCallbackHandler.setLdapSSLUseStartTls( useStartTls );
        }
    }

    /*
     * Determine if valid configuration information exists
     */
    public boolean isEnabled() {
        return configured;
    }

    /*
     * Create an ExternalUserVO instance from a set of LDAP attributes.
     */
    private ExternalUserVO ldapEntrytoEVO(Attributes attrs, String authId) 
    {
        ExternalUserVO evo = new ExternalUserVO();

        try 
        {
            String uid = "not found", cn = "not found";

            Attribute attr;
            
            // get the naming attribute
            attr = attrs.get(namingAttribute);
            if ( null != attr ) 
                uid = (String)attr.get();

            // get the display name attribute
            attr = attrs.get(displayNameAttribute);
            if ( null != attr ) 
                cn = (String)attr.get();

            evo.setUserName(uid);
            evo.setFullName(cn);

            // Add the authId
            evo.setAuthId(authId);
            
            //phone number
            attr = attrs.get("telephoneNumber");
            if ( null != attr ) 
                evo.setPhoneNumber((String)attr.get());

            // email address            
            attr = attrs.get("mail");
            if ( null != attr ) 
                evo.setEmailAddress((String)attr.get());
            
            // first name
            attr = attrs.get("givenName");
            if ( null != attr ) 
                evo.setFirstName((String)attr.get());
            
            // city
            attr = attrs.get("l");
            if ( null != attr ) 
                evo.setCity((String)attr.get());

            // state/province
            attr = attrs.get("st");
            if ( null != attr ) 
                evo.setState( (String)attr.get());

            // street address #1
            attr = attrs.get("postalAddress");
            if ( null != attr ) 
                evo.setStreet((String)attr.get());

            // street address #2
            attr = attrs.get("streetAddress");
            {
                String streetAddress = "";
                if (null != attr)
                {
                    streetAddress = (String)attr.get();
                    if(!"".equals(streetAddress)) {  
                        evo.setStreet(streetAddress);
                    }
                }
            }

            // ZIP code
            attr = attrs.get("postalCode");
            if ( null != attr ) 
                evo.setPostalCode((String)attr.get());

            // last name
            attr = attrs.get("sn");
            if ( null != attr ) 
                evo.setLastName((String)attr.get());

            // country
            attr = attrs.get("c");
            if ( null != attr ) 
                evo.setCountry((String)attr.get());
        }
        catch (NamingException e) 
        {
            evo = null;
            if (log.isWarnEnabled()) 
                log.warn("LDAP Exception while reading ldap entry",e );
        }                

        return evo;
    }

    /*
     * Gets the user info from LDAP 
     */    
    public ExternalUserVO getUserVO(String authId) throws TwistException {
        ExternalUserVO evo = null;

        try {
            Attributes attr = getLdapEntry(authId);
            evo = ldapEntrytoEVO(attr, authId);
        }
        catch (Exception e) {
            throw new TwistException("Failed to read entry from LDAP", e.toString(),"");
        }

        return evo;
    }

    /**
     * Get external user VOs for the specified search value
     */
    public List getUserVOs(String sv) throws TwistException {
            
        List elist = new LinkedList();
        HashSet uniqueAuthIds = new HashSet();

        try {

            // build up the filter
            String filter = applyFilterTemplate(sv, ldapFilterTemplate);

            // do the search
            Iterator iter = doLdapSearch(ldapSearchBase, filter).iterator();

            // iterate through the entries
            for ( ; iter.hasNext(); ) {

                try {
                    SearchResult sr = (SearchResult)iter.next();
                    Attributes attrs = sr.getAttributes();

                    // Obtain the authId
                    String authId = getExternalAuthId(sr);

                    // ensure the authId has not been already used
                    // (avoid duplicates in LDAP confusing clients)
                    if ( uniqueAuthIds.contains(authId) ) {
                        if (log.isWarnEnabled()) 
                            log.warn("LDAP search result contains duplicate entry for auth id: " + authId);
                        continue;
                    }

                    uniqueAuthIds.add(authId);
                        
                    // create the user info
                    ExternalUserVO evo = ldapEntrytoEVO(attrs, authId);
                    if ( null != evo ) 
                        elist.add(evo);
                }
                catch (Exception e) {
                    // keep execution in this loop
                }
            }
        }
        catch (NamingException e) {
            if (log.isWarnEnabled()) 
                log.warn("LDAP Exception",e );
            throw new TwistException(e);
        }
        catch (IOException e) {
            if (log.isWarnEnabled()) 
                log.warn("LDAP Exception",e );
            throw new TwistException(e);
        }
        return elist;
    }
    
    /*
     * Inserts the search term (from the search field) at the correct
     * location in the filter template
     */
    private String applyFilterTemplate(String sv, String filter) {
        String rslt = filter;
        int i = filter.indexOf( '$' );
        if ( -1 != i ) {
            rslt = new StringBuffer().append(filter.substring(0, i)).append(escapeFilterValue(sv)).append(filter.substring(i+1)).toString();
        }
        return rslt;
    }

    /*
     * Escapes the LDAP filter metacharacters in a search term (RFC 4515),
     * leaving the '*' wildcard in place so substring searches still work
     */
    private static String escapeFilterValue(String sv) {
        if (sv == null)
            return null;
        StringBuffer sb = new StringBuffer();
        for (int j = 0; j < sv.length(); j++) {
            char c = sv.charAt(j);
            switch (c) {
            case '\\': sb.append("\\5c"); break;
            case '(': sb.append("\\28"); break;
            case ')': sb.append("\\29"); break;
            case '\u0000': sb.append("\\00"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Gets attributes for the specified DN
     * 
     * @param dn
     * @throws NamingException
     */
    protected Attributes getLdapEntry(String dn) throws NamingException{
        Attributes attrs = null;
        DirContext ctx = new InitialDirContext(env);
        try {
            attrs = ctx.getAttributes(dn);
        }
        finally {
            ctx.close();
        }
        return attrs;
    }
    
    /**
     * Do a paged search using a filter, and configured returning attributes
     * @param searchBase
     * @param filter
     * @return List of SearchResults
     * @throws NamingException
     * @throws IOException
     */
    protected List doLdapSearch(String searchBase, String filter) throws NamingException,IOException   {
        return doLdapSearch( searchBase, filter, this.returningAttributes);
    }
    
    
    /**
     * Do a paged search using a filter
     * @param searchBase
     * @param filter
     * @param returningAttributesSet
     * @return List of SearchResults
     * @throws NamingException
     * @throws IOException
     */
    protected List doLdapSearch(String searchBase, String filter, String returningAttributesSet[] ) throws NamingException,IOException{

        LdapContext ctx = null;
        SearchControls sc = null;
        List searchResults = null;

	// conduct search using paged results
	if (log.isInfoEnabled()) {
            // keep the bind password out of the log
            Hashtable logEnv = new Hashtable(env);
            logEnv.remove(Context.SECURITY_CREDENTIALS);
            log.info("Env for doLdapSearch : "+logEnv);
	}
        ctx = new InitialLdapContext(env, null);
        try {
        sc = new SearchControls();

	if (returningAttributesSet != null && returningAttributesSet.length > 0) {
            sc.setReturningAttributes(returningAttributesSet);
        }
        
	// searches should always be subtree
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        
        byte[] cookie = null;
        if (pageSize > 0) {
	    if (log.isInfoEnabled()) {
				log.info("paged search with size: "+pageSize);
            }
            ctx.setRequestControls(new Control[] {new PagedResultsControl(pageSize, Control.CRITICAL) });
        }
	searchResults = new ArrayList();
	    do {
		NamingEnumeration nEnum = ctx.search(searchBase,filter,sc);
		while ((null!=nEnum)&&(nEnum.hasMore())) {
		    searchResults.add(nEnum.next());
		}
		if(pageSize==0)
		    break;
		cookie = this.parseControls(ctx.getResponseControls());
		ctx.setRequestControls(new Control[] {new PagedResultsControl(pageSize, cookie, Control.CRITICAL) });
	    } while (cookie != null && cookie.length != 0);

        }
        finally {
            ctx.close();
        }
	return searchResults;
    }

    /*
     * Handle paged LDAP search results.
     */
    protected byte[] parseControls(Control[] controls) throws NamingException {
        
        byte[] cookie = null;
        if (controls != null) {
            for (int i = 0; i < controls.length; i++) {
                if (controls[i] instanceof PagedResultsResponseControl) {
                    PagedResultsResponseControl prrc = (PagedResultsResponseControl)controls[i];
                    cookie = prrc.getCookie();
                }
            }
        }
        return (cookie == null) ? new byte[0] : cookie;
    }

    // Compute authId value
    private String getExternalAuthId(SearchResult sr) throws TwistException {

        String authId = "";
        try {
            // There may be a different name if the search result is classified as a relative name
            // to the search context.  We need to construct the full DN
            if ( sr.isRelative() ) {
                authId = sr.getName() + "," + ldapSearchBase;
            }
            else {
                URI uri = new URI(sr.getName());
                authId = uri.getPath().trim();
                if (authId.startsWith("/"))
                    authId = authId.substring(1,authId.length());
            }
        }
        catch (URISyntaxException e) {
            if (log.isWarnEnabled()) 
                log.warn("LDAP Exception",e );
            throw new TwistException(e);
        }
        return authId;
    }
        

    /*
     * Configure LDAP connection pooling
     */
    private void configurePooling() {
        env.put("com.sun.jndi.ldap.connect.pool", "true");
        System.setProperty("com.sun.jndi.ldap.connect.pool.protocol", "ssl plain");
        System.setProperty("com.sun.jndi.ldap.connect.pool.authentication", "none simple DIGEST-MD5");
        System.setProperty("com.sun.jndi.ldap.connect.pool.maxsize", "40");
        System.setProperty("com.sun.jndi.ldap.connect.pool.prefsize", "20");
        // 30 second timeout is set here
        System.setProperty("com.sun.jndi.ldap.connect.pool.timeout", "30000");
        // this will get logged to console!!
        System.setProperty("com.sun.jndi.ldap.connect.pool.debug", "fine");
    }

    /*
     * Prepare the LDAP connection
     * and configure SSL (if enabled)
     */
    protected void setupLdapConnection() 
    {
        // configure ssl if enabled 
        if ( useSsl ) 
            sslConf.configureJndiContext( env );

        configurePooling();

		String jndiFactory = "com.sun.jndi.ldap.LdapCtxFactory";
		Object currentFactory = env.get("java.naming.factory.initial");
		if (currentFactory != jndiFactory){
			env.put(Context.INITIAL_CONTEXT_FACTORY, jndiFactory);
		}
        env.put(Context.PROVIDER_URL, ldapUrl);
        env.put(Context.SECURITY_PRINCIPAL, ldapBindDn);
        env.put(Context.SECURITY_CREDENTIALS, ldapBindPw);
        env.put("java.naming.referral","follow");
    }

	/**
	 * Print usage information
	 */
	private static void PrintUsage() {
		System.out.println("Usage: get_external_users [[<format>]|<ldap_config_prop_file> [<format>]]");
	}

	/**
	 * Read the LDAP key material from the file whose location is given in
	 * /etc/opt/opsware/twist/twist.conf
	 */
	private static String getKeyMaterial() {

		Properties twistProps = new Properties();

		// get the key material location from the twist.conf file
		try {
			twistProps.load(new FileInputStream(new File(TWIST_CONF_FILE)));
		} catch (FileNotFoundException e) {
			System.out.println("WARNING: " + TWIST_CONF_FILE
					+ ": Twist configuration file not found.");
			return "";
		} catch (IOException e) {
			System.out.println("WARNING: " + TWIST_CONF_FILE
					+ ": Failure while reading twist config file.");
			return "";
		}
		String k = twistProps.getProperty("truth.detUserPwdLoc",
				"/var/opt/opsware/crypto/twist/detuserpwd");
		k = k.substring(0, k.lastIndexOf('/') + 1) + ".rand";

		// make sure the key material file exists
		File f = new File(k);
		if (!f.exists()) {
			System.out.println("WARNING: " + k
					+ ": Key material not found.");
			return "";
		}

		// load the key material file
		try {
			FileReader fR = new FileReader(f);
			char keyChars[] = new char[MAX_KEY_CHARS];
			int keyCharCnt;
			keyCharCnt = fR.read(keyChars, 0, MAX_KEY_CHARS);
			return new String(keyChars, 0, keyCharCnt);
		} catch (FileNotFoundException e) {
			System.out
					.println("WARNING: "
							+ k
							+ ": Key material not found after verifying file existance.");
			return "";
		} catch (IOException e) {
			System.out.println("WARNING: " + k
					+ ": Failure while reading the key material file.");
			return "";
		}
	}
    
    /**
     * Load the key material; the properties are left unchanged
     */
	private static void deObfuscate(Properties twistProperties) {
		getKeyMaterial();
	}

    public static void main(String[] args) {
        String sv = "*";
        File propsFile = null;

        switch (args.length) {
        case 1: {
            // Usage: ExternalUserUtil [<properties_file]|[<fmt_string>]
            propsFile = new File(args[0]);
            if (args[0].equals("-h") || args[0].equals("--help")) {
                PrintUsage();
                System.exit(1);
            } else if (!propsFile.exists()) {
                sv = args[0]; // the file doesn't exist. Assume a format was provided
                propsFile = null;
            }
            break;
        }
        case 2: {
            // Usage: ExternalUserUtil <properties_file> <fmt_string>
            propsFile = new File(args[0]);
            sv = args[1];
            break;
        }
        default: {
            if (args.length > 2) {
                PrintUsage();
                System.exit(1);
            }
        }
        }

        // No property file specified. Use the Twist default.
        if (propsFile == null) {
            propsFile = new File("/etc/opt/opsware/twist/twistOverrides.conf");
            if (!propsFile.exists()) {
                System.out.println(propsFile +  ": No LDAP integration found");
                System.exit(1);
            }
        }

        // Load the specified properties file. Fail if it does not exist.
        if ( !propsFile.exists() ) {
            System.out.println(propsFile + ": Not found");
            System.exit(1);
        }

        try {
            // Load the properties from the file
            FileInputStream propsIn = new FileInputStream(propsFile);
            try {
                m_oLdapConfig.load(propsIn);
            }
            finally {
                propsIn.close();
            }
            deObfuscate(m_oLdapConfig);
                    
            int entryNum = 1;
            Iterator i = getInstance().getUserVOs(sv).iterator();
            System.out.println("External Users:");
            for ( ; i.hasNext(); entryNum++) {
                ExternalUserVO evo = (ExternalUserVO)i.next();
                System.out.println(entryNum + ". " + evo.getFullName() + "(" + evo.getUserName() + ")" + "{" + evo.getAuthId() + "}");                        
            }
        }
        catch (Exception e) {
            System.out.println("Caught Exception: "+e);
            e.printStackTrace();
        }
    }
}
