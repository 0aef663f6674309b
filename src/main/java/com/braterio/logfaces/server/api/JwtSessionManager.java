/*
 * Issues and checks HMAC-signed JWT bearer tokens for the API and keeps shared in-memory state
 * around them: access filters cached by user name, open database cursors, open event-queue
 * perspectives and revoked tokens. login builds a token from the groups that AccessGroups grants.
 * Later requests pass that token to authenticate, which verifies it, rejects revoked ones, finds
 * or rebuilds the user's AccessFilter and stores it in AccessContext, where currentUser,
 * openDbSession and openPerspective read it. Cursor and perspective ids join a shared counter with
 * the creation time. Heartbeat events from EventHub drive the eviction of old cursors, idle
 * perspectives and expired revocations.
 */
package com.braterio.logfaces.server.api;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.eventbus.Subscribe;
import com.braterio.logfaces.server.access.AccessContext;
import com.braterio.logfaces.server.access.AccessControl;
import com.braterio.logfaces.server.access.AccessFilter;
import com.braterio.logfaces.server.access.AccessGroups;
import com.braterio.logfaces.server.access.AnonymousAccess;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.core.LfsEventType;
import com.braterio.logfaces.server.database.DatabaseManager;
import com.braterio.logfaces.server.database.EventCursor;
import com.braterio.logfaces.server.edition.NodePerspective;
import com.braterio.logfaces.server.edition.PairingManager;
import com.braterio.logfaces.server.perspective.EventQueue;
import com.braterio.logfaces.server.util.EventHub;
import com.braterio.logfaces.server.util.Password;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;

public class JwtSessionManager {

    /**
     * Lazily created singleton; getInstance is synchronized, so only one is built and registered.
     */
    private static JwtSessionManager instance;

    private Logger log = LogManager.getLogger(getClass());
    /**
     * Left null if building the algorithm or the verifier throws in init.
     */
    private JWTVerifier verifier;
    /**
     * One HMAC256 key serves both signing in login and checking in verifier.
     */
    private Algorithm algorithm;

    /**
     * Guarded by nextCounter's lock; gives ids a part that differs between two opens in the same
     * millisecond.
     */
    private int counter;
    private ConfigManager configManager;
    /**
     * User name to AccessFilter; filled by login and createUser, and cleared per user by logout.
     */
    private Map usersByName = Maps.newConcurrentMap();
    /**
     * Id to EventCursor; ids have the form counter-millis, which onEvent parses to age the
     * cursors.
     */
    private Map dbSessions = Maps.newConcurrentMap();
    /**
     * Id to EventQueue or NodePerspective; aged by the time of the last poll.
     */
    private Map perspectives = Maps.newConcurrentMap();
    /**
     * Raw token string to its expiry Date; an entry is needed only until then, because verify
     * already rejects an expired token.
     */
    private Map revoked = Maps.newConcurrentMap();
    /**
     * Decoded JWT of the request running on this thread; set by authenticate and read by logout to
     * find the token to revoke.
     */
    private ThreadLocal currentToken = new ThreadLocal();

    /**
     * Pre-increment, so the first id gets counter 1.
     */
    private synchronized int nextCounter() {
        return ++counter;
    }

    public static synchronized JwtSessionManager getInstance() {
        if (instance == null) {
            instance = new JwtSessionManager();
            // init registers the static instance field with EventHub, so the field must be
            // assigned first.
            instance.init();
        }
        return instance;
    }

    private void init() {
        EventHub.getInstance().register(instance);
        try {
            configManager = ConfigManager.getInstance();
            // The secret comes from the system property com.braterio.logfaces.security.secret,
            // else from the EnvironmentPaths setting, and goes through Password.decode before
            // keying HMAC256.
            algorithm = Algorithm.HMAC256(Password.decode(System.getProperty("com.braterio.logfaces.security.secret", EnvironmentPaths.getObfuscatedSetting())));
            // Accepted tokens must carry role api and issuer lfs, which are the claims login
            // writes; the library also checks expiry.
            verifier = JWT.require(algorithm).withClaim("role", "api").withIssuer("lfs").build();
        } catch (Exception e) {
            // A failure is logged but does not stop the singleton from being created.
            log.error(String.format("failed create jwt verifier: %s", e.getMessage()));
            verifier = null;
        }
    }

    @Subscribe
    public void onEvent(LfsEvent e) {
        // Only heartbeat events start the sweeps; the hub's other events are ignored.
        if (e== null || !e.is(LfsEventType.HEARTBEAT)) {
            return;
        }
        // evict expired db sessions
        for (String key : (List<String>) Lists.newArrayList(dbSessions.keySet())) {
            long ts = Long.parseLong(StringUtils.substringAfter(key, "-"));
            if (System.currentTimeMillis() > ts + 15 * 60 * 1000) {
                closeDbSession(key);
            }
        }
        for (String key : (List<String>) Lists.newArrayList(perspectives.keySet())) {
            EventQueue qp = (EventQueue)perspectives.get(key);
            // Perspectives age by idle time: one is closed after 300000 ms, five minutes, without
            // a poll.
            if (System.currentTimeMillis() > qp.getLastPolled() + 5 * 60 * 1000) {
                closePerspective(key);
            }
        }
        for (String key : (List<String>) Lists.newArrayList(revoked.keySet())) {
            // A revocation is dropped once the token's own expiry has passed.
            if (System.currentTimeMillis() > ((Date)revoked.get(key)).getTime()) {
                revoked.remove(key);
            }
        }
    }

    /**
     * Verifies the token and places the AccessFilter in the access context
     */
    public AccessFilter authenticate(String token) {
        // Cleared first, so a failed verification cannot leave an earlier request's token on a
        // reused thread for logout to revoke.
        currentToken.remove();
        // In anonymous mode no token is checked and AccessContext is left untouched; currentUser
        // then builds its own AnonymousAccess.
        if (configManager.getAuthentication().isAnonymous()) {
            return new AnonymousAccess();
        }
        // verify throws JWTVerificationException on a bad signature, wrong claims or expiry, and
        // the exception passes to the caller.
        DecodedJWT jwt = verifier.verify(token);
        // Revocation is matched on the exact token string that logout stored.
        if (revoked.containsKey(jwt.getToken())) {
            throw new JWTVerificationException("token revoked");
        }
        currentToken.set(jwt);
        String username = jwt.getClaim("user").asString();
        // A filter cached by login is reused; when the cache lacks the user, the filter is rebuilt
        // from the token's claims alone.
        AccessFilter filter = (AccessFilter)usersByName.get(username);
        if (filter == null) {
            filter = createUser(jwt);
        }
        // Stored for the rest of the request, so currentUser and the open methods see the same
        // user.
        AccessContext.setCurrent(filter);
        return filter;
    }

    @SneakyThrows
    public AccessFilter currentUser() {
        AccessFilter filter = AccessContext.getCurrent();
        if (filter == null) {
            if (!configManager.getAuthentication().isAnonymous()) {
                // @SneakyThrows lets this checked Exception leave a method that declares no throws
                // clause.
                throw new Exception("access is denied");
            }
            // anonymous login
            filter = new AnonymousAccess();
        }
        return filter;
    }

    /**
     * Builds the filter only from claims: user names the principal and each groups entry becomes
     * an authority; the password is empty because none is checked here.
     */
    private AccessFilter createUser(DecodedJWT jwt) {
        String username = jwt.getClaim("user").asString();
        List authorities = Lists.newArrayList();
        for (Iterator iter = jwt.getClaim("groups").asList(String.class).iterator(); iter.hasNext();) {
            String auth = (String)iter.next();
            authorities.add(new SimpleGrantedAuthority(auth));
        }
        User userDetails = new User(username, "", authorities);
        AnonymousAuthenticationToken authentication = new AnonymousAuthenticationToken(username, userDetails, authorities);
        AccessFilter filter = AccessControl.getInstance().createFilter(authentication);
        // Cached, so later tokens for this user skip the rebuild.
        usersByName.put(username, filter);
        return filter;
    }

    /**
     * Flattens the granted authorities to their names; login writes them as the groups claim, and
     * createUser turns them back into authorities.
     */
    private List authorityNames(AccessFilter user) {
        List authorities = Lists.newArrayList();
        for (Iterator iter = user.getAuthentication().getAuthorities().iterator(); iter.hasNext();) {
            GrantedAuthority ga = (GrantedAuthority)iter.next();
            authorities.add(ga.getAuthority());
        }
        return authorities;
    }

    /**
     * Returns a signed token on success and null on any failure, wrong credentials included, since
     * every exception is caught.
     */
    public String login(String username, String password) {
        try {
            AccessFilter user = AccessGroups.getInstance().authenticate(username, password);
            // user accepted, generate a jwt token for bearer authentication
            List authorities = authorityNames(user);

            long d = System.currentTimeMillis();
            // Claims mirror what verifier requires (issuer lfs, role api), plus user and groups;
            // expiry is a fixed offset added to the issue time d.
            String token = JWT.create().withIssuer("lfs").withClaim("role", "api").withClaim("user", user.getUserName()).withArrayClaim("groups", (String[])authorities.toArray(new String[authorities.size()])).withIssuedAt(new Date(d)).withExpiresAt(new Date(d + 0x5265c00L)).sign(algorithm);
            // Caches the full filter from AccessGroups, so authenticate need not rebuild it from
            // claims.
            usersByName.put(user.getUserName(), user);
            log.info(String.format("%s logs in", user));
            return token;
        } catch (Exception e) {
            // swallowed, user is denied solely with a token = null
        }
        return null;
    }

    /**
     * Revokes the token of the current thread's request, not a token found by username; with no
     * token on this thread, only the cache entry is dropped.
     */
    public void logout(String username) {
        AccessFilter user = (AccessFilter)usersByName.remove(username);
        DecodedJWT jwt = (DecodedJWT)currentToken.get();
        if (jwt != null) {
            // Kept with its expiry, so onEvent can remove it later.
            revoked.put(jwt.getToken(), jwt.getExpiresAt());
        }
        if (user != null) {
            log.info(String.format("%s logs out, token revoked", user));
        }
    }

    public EventCursor getDbSession(String id) {
        return (EventCursor)dbSessions.get(id);
    }

    public EventCursor openDbSession() {
        String id = String.format("%d-%d", new Object[]{
            Integer.valueOf(nextCounter()), Long.valueOf(System.currentTimeMillis())
        });
        EventCursor dbs = DatabaseManager.getInstance().openCursor(id);
        // The cursor takes the filter that this request stored in AccessContext.
        dbs.setAccessFilter(AccessContext.getCurrent());
        dbSessions.put(id, dbs);
        return dbs;
    }

    /**
     * An unknown or already closed id does nothing.
     */
    public void closeDbSession(String id) {
        EventCursor dbs = (EventCursor)dbSessions.remove(id);
        if (dbs != null) {
            dbs.close();
        }
    }

    public EventQueue openPerspective() {
        String id = String.format("%d-%d", new Object[]{
            Integer.valueOf(nextCounter()), Long.valueOf(System.currentTimeMillis())
        });
        AccessFilter user = AccessContext.getCurrent();
        EventQueue qp;
        // With pairs present a NodePerspective is made, otherwise a plain EventQueue; each gets
        // the id and the current user's filter.
        if (PairingManager.getInstance().hasPairs()) {
            qp = new NodePerspective(id, null, user);
        } else {
            qp = new EventQueue(id, null, user);
        }
        // Not started here; the caller starts it, as PerspectiveController.start does.
        perspectives.put(id, qp);
        return qp;
    }

    public EventQueue getPerspective(String id) {
        return (EventQueue)perspectives.get(id);
    }

    /**
     * Returns the removed queue after stopping it, or null if the id was unknown.
     */
    public EventQueue closePerspective(String id) {
        EventQueue qp = (EventQueue)perspectives.remove(id);
        if (qp != null) {
            qp.stop();
        }
        return qp;
    }
}
