package com.braterio.logfaces.server.access;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.core.AuthType;
import com.braterio.logfaces.server.util.Password;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.directory.SearchControls;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.ldap.core.ContextSource;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.ldap.filter.HardcodedFilter;
import org.springframework.ldap.filter.LikeFilter;
import org.springframework.ldap.filter.OrFilter;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.crypto.password.DelegatingPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.crypto.password.Pbkdf2PasswordEncoder;
import org.springframework.security.ldap.SpringSecurityLdapTemplate;

/**
 * This component represents realm layer of user management.
 */
public class AccessGroups {
    private Logger logger = LogManager.getLogger(getClass());

    private static AccessGroups instance;
    public static String ADMIN_ROLE = "admin";
    public static String CLIENT_ROLE = "client";
    /** The id a one-way hashed realm password starts with, in braces: "{pbkdf2@SpringSecurity_v5_8}3f0a...". */
    private static final String HASH_ID = "pbkdf2@SpringSecurity_v5_8";

    /**
     * A tree map keyed by user name, so lookups are case-sensitive and saveRealm writes users
     * sorted by name.
     */
    private Map users = Maps.newTreeMap();
    private AbstractApplicationContext context;
    private boolean initialized;
    private ConfigManager config = ConfigManager.getInstance();
    private ProviderManager authManager;

    public static AccessGroups getInstance() {
        if (instance == null) {
            instance = new AccessGroups();
        }

        return instance;
    }

    public String getTestContextPath() {
        return "/com/braterio/logfaces/server/access/context-test.xml";
    }

    /**
     * The Spring context that builds the LDAP context source and authentication manager from the
     * com.logfaces.ldap settings.
     */
    public String getContextFile() {
        return "/com/braterio/logfaces/server/access/context.xml";
    }

    /**
     * The realm file is always read; the LDAP context is built only for ldap authentication. Later
     * calls do nothing until unload resets the flag.
     */
    public void load() {
        if (initialized) {
            return;
        }

        loadRealm();

        if (!config.getAuthentication().isLdap()) {
            initialized = true;
            return;
        }

        logger.info("initializing ldap context");

        // Update Java system properties.
        Properties props = config.getLdapSettings();

        // LDAP settings become system properties before the context loads; listUsers and
        // listGroups read the com.logfaces.ldap keys from them.
        for (Enumeration en = props.keys(); en.hasMoreElements(); ) {
            String key = (String) en.nextElement();
            System.setProperty(key, props.getProperty(key));
        }

        context = new ClassPathXmlApplicationContext(getContextFile());
        // The authManager bean must be a ProviderManager, or this cast throws.
        authManager = (ProviderManager) context.getBean("authManager");

        logger.info("ldap context initialized");

        initialized = true;
    }

    public List getDirectoryList() {
        // An empty list, not null, when not initialized.
        if (!initialized || context == null) {
            return new ArrayList();
        }

        logger.info("listing users in ldap://" + System.getProperty("com.logfaces.ldap.serverHost") + ":"
                + System.getProperty("com.logfaces.ldap.serverPort") + "/"
                + System.getProperty("com.logfaces.ldap.userSearchBase"));

        ContextSource contextSource = context.getBean(ContextSource.class);
        SpringSecurityLdapTemplate template = new SpringSecurityLdapTemplate(contextSource);
        template.setIgnorePartialResultException(true);

        // Define filters.
        AndFilter andFilter = new AndFilter();
        OrFilter orFilter = new OrFilter();

        // Users are entries of any of these person classes that also have a cn.
        orFilter.or(new EqualsFilter("objectclass", "person"));
        orFilter.or(new EqualsFilter("objectclass", "posixAccount"));
        orFilter.or(new EqualsFilter("objectclass", "inetOrgPerson"));
        orFilter.or(new EqualsFilter("objectclass", "organizationalPerson"));
        andFilter.and(orFilter);
        andFilter.and(new LikeFilter("cn", "*"));

        SearchControls controls = new SearchControls();
        // Zero means no limit on the number of results.
        controls.setCountLimit(0);
        controls.setReturningObjFlag(true);
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        AttributeValueMapper mapper = new AttributeValueMapper(this);
        // Only the attribute name before "=" is used. For example, "uid={0}" maps results by
        // "uid".
        String userName = System.getProperty("com.logfaces.ldap.userSearchFilter");

        if (userName != null) {
            String[] items = StringUtils.split(userName, "=");

            if (items != null && items.length > 0 && items[0] != null) {
                mapper = new AttributeValueMapper(this, items[0].trim());
            }
        }

        return template.search(System.getProperty("com.logfaces.ldap.userSearchBase"), andFilter.encode(),
                controls, mapper);
    }

    public List<String> listGroups(String filter) {
        // no directory unless ldap authentication is loaded
        if (context == null) {
            return new ArrayList();
        }

        logger.info("listing groups in ldap://" + System.getProperty("com.logfaces.ldap.serverHost") + ":"
                + System.getProperty("com.logfaces.ldap.serverPort") + "/"
                + System.getProperty("com.logfaces.ldap.groupSearchBase"));

        ContextSource contextSource = context.getBean(ContextSource.class);
        SpringSecurityLdapTemplate template = new SpringSecurityLdapTemplate(contextSource);
        template.setIgnorePartialResultException(true);

        String encodedFilter = null;

        // A caller filter is used verbatim; otherwise any of the four common group classes match.
        if (!StringUtils.isEmpty(filter)) {
            encodedFilter = new HardcodedFilter(filter).encode();
        } else {
            // Define filters.
            OrFilter orFilter = new OrFilter();

            orFilter.or(new EqualsFilter("objectclass", "group"));
            orFilter.or(new EqualsFilter("objectclass", "groupOfNames"));
            orFilter.or(new EqualsFilter("objectclass", "groupOfUniqueNames"));
            orFilter.or(new EqualsFilter("objectclass", "posixGroup"));
            encodedFilter = orFilter.encode();
        }

        SearchControls controls = new SearchControls();
        controls.setCountLimit(0);
        controls.setReturningObjFlag(true);
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        AttributeValueMapper mapper = new AttributeValueMapper(this);
        return template.search(System.getProperty("com.logfaces.ldap.groupSearchBase"), encodedFilter, controls,
                mapper);
    }

    public void unload() {
        logger.info("closing security context");

        if (context != null) {
            context.close();
        }

        // Cleared so load rebuilds the context. reload relies on this.
        context = null;
        initialized = false;
    }

    public void reload() {
        unload();
        load();
    }

    /**
     * Drops the LDAP context and users and reads them again for the current settings.
     */
    public void reset() {
        reload();
    }

    /**
     * Compares only each user's first authority, case-sensitively. Returns the first match in name
     * order, or null.
     */
    public User findUser(String roleName) {
        for (Iterator iterator = users.values().iterator(); iterator.hasNext(); ) {
            User user = (User) iterator.next();

            if (user.getAuthorities().iterator().next().getAuthority().equals(roleName)) {
                return user;
            }
        }

        return null;
    }

    public User getUser(String roleName) {
        return findUser(roleName);
    }

    /**
     * Logs a client in with the configured authentication; the password comes encoded.
     */
    public AccessFilter authenticate(String username, String encodedPassword) throws Exception {
        return loginWithType(config.getAuthentication(), username, encodedPassword);
    }

    public AccessFilter login(String username, String encodedPassword) throws Exception {
        return authenticate(username, encodedPassword);
    }

    /**
     * Each case returns or throws, and the final throw covers any other type. Every failure is
     * logged and rethrown unchanged.
     */
    public AccessFilter loginWithType(AuthType type, String username, String encodedPassword) throws Exception {
        logger.info("trying to login '{}' using '{}' authentication", username, type);

        AccessControl accessManager = AccessControl.getInstance();

        try {
            switch (type) {
                // Anonymous access.
                case none:
                    List authorities = Lists.newArrayList();
                    authorities.add(new SimpleGrantedAuthority("anonymous"));

                    // With no authentication any name and password are accepted, under the single
                    // "anonymous" authority.
                    User user = new User(username, encodedPassword, authorities);

                    return accessManager.createFilter(new AnonymousAuthenticationToken(username, user, authorities));

                // Simple file based access.
                case simple:
                    user = (User) users.get(username);

                    if (user == null) {
                        throw new Exception("Access is denied");
                    }

                    String password = Password.deobfuscate(encodedPassword);

                    // a hashed password is checked against its hash, an encoded one by its value
                    if (isHashed(user.getPassword()) ? !hasher().matches(password, user.getPassword())
                            : !Password.deobfuscate(user.getPassword()).equals(password)) {
                        throw new Exception("Access is denied");
                    }

                    // The token is built from the stored user, so its name and authorities come
                    // from the realm file.
                    return accessManager.createFilter(new AnonymousAuthenticationToken(user.getUsername(), user,
                            user.getAuthorities()));

                // Ldap based access.
                case ldap:
                    // Try to authenticate.
                    if (!initialized) {
                        logger.warn("ldap login is rejected because security context is not initialized");
                        throw new Exception("security context is not available");
                    }

                    // The LDAP provider gets the plain password. A rejected login throws from
                    // authenticate.
                    password = Password.deobfuscate(encodedPassword);

                    Authentication authentication = authManager.authenticate(new UsernamePasswordAuthenticationToken(
                            username, password));

                    AccessFilter access = accessManager.createFilter(authentication);

                    logger.info("logged in " + access);

                    return access;
            }

            throw new Exception("not supported authentication type");
        } catch (Exception e) {
            logger.warn("login failed, error: '{}'", e.getMessage());
            throw e;
        }
    }

    private void loadRealm() {
        List lines = Lists.newArrayList();
        // Users removed from the file since the last load must not stay.
        users.clear();

        try (FileReader reader = new FileReader(EnvironmentPaths.getRealmFile())) {
            // A missing or unreadable file leaves no users; only a warning is logged.
            lines = IOUtils.readLines(reader);
        } catch (Exception e) {
            logger.warn("realm file is not present");
        }

        for (Iterator i = lines.iterator(); i.hasNext(); ) {
            String line = (String) i.next();

            try {
                String username = StringUtils.substringBefore(line, ":").trim();
                String password = StringUtils.substringBetween(line, ":", ",").trim();

                if (!Password.isObfuscated(password) && !isHashed(password)) {
                    password = Password.obfuscate(password);
                }

                String authorityNames = StringUtils.substringAfter(line, ",");
                List authorities = Lists.newArrayList();

                for (String name : StringUtils.split(authorityNames, ",")) {
                    authorities.add(new SimpleGrantedAuthority(name.trim()));
                }

                User user = new User(username, password, authorities);

                users.put(username, user);
            } catch (Exception e) {
                logger.error("failed reading realm entry", e);
            }
        }
    }

    /**
     * Writes the same format loadRealm reads, with passwords as held in memory. Write errors are
     * logged, not thrown.
     */
    private void saveRealm() {
        List lines = Lists.newArrayList();

        for (Iterator i = users.values().iterator(); i.hasNext(); ) {
            User user = (User) i.next();
            StringBuffer buffer = new StringBuffer();

            buffer.append(user.getUsername());
            buffer.append(": ");
            buffer.append(user.getPassword());

            for (Iterator j = user.getAuthorities().iterator(); j.hasNext(); ) {
                GrantedAuthority authority = (GrantedAuthority) j.next();

                buffer.append(", ");
                buffer.append(authority.getAuthority());
            }

            lines.add(buffer.toString());
        }

        try (Writer writer = new FileWriter(EnvironmentPaths.getRealmFile())) {
            IOUtils.writeLines(lines, System.lineSeparator(), writer);
            writer.close();

            logger.info("realm users saved");
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * A one-way hash of the password, kept in the realm file in place of its reversible encoding.
     */
    public static String hashPassword(String password) {
        return hasher().encode(password);
    }

    public static boolean isHashed(String password) {
        return password != null && password.startsWith("{" + HASH_ID + "}");
    }

    private static PasswordEncoder hasher() {
        return new DelegatingPasswordEncoder(HASH_ID, Map.of(HASH_ID, Pbkdf2PasswordEncoder.defaultsForSpringSecurity_v5_8()));
    }

    /**
     * The role checked is the user's first authority. An admin and a client may not share a name,
     * ignoring case.
     */
    public void saveUser(User user) throws Exception {
        GrantedAuthority authority = user.getAuthorities().iterator().next();

        if (authority.getAuthority().equalsIgnoreCase(ADMIN_ROLE)) {
            User u = findUser(CLIENT_ROLE);

            if (u != null && user.getUsername().equalsIgnoreCase(u.getUsername())) {
                throw new Exception(String.format("User name '%s' is taken for client access, please use other name.",
                        user.getUsername()));
            }
        }

        if (authority.getAuthority().equalsIgnoreCase(CLIENT_ROLE)) {
            User u = findUser(ADMIN_ROLE);

            if (u != null && user.getUsername().equalsIgnoreCase(u.getUsername())) {
                throw new Exception(String.format("User name '%s' is taken for admin access, please use other name.",
                        user.getUsername()));
            }
        }

        // Replace the existing user holding the same role.
        for (Iterator iterator = users.values().iterator(); iterator.hasNext(); ) {
            User u = (User) iterator.next();

            if (u.getAuthorities().iterator().next().getAuthority()
                    .equals(authority.getAuthority())) {
                users.remove(u.getUsername());

                break;
            }
        }

        // A user with the same name is replaced too, and every add rewrites the realm file.
        users.put(user.getUsername(), user);
        saveRealm();
    }

    public void setUser(User user) throws Exception {
        saveUser(user);
    }

    public boolean isInitialized() {
        return initialized;
    }
}
