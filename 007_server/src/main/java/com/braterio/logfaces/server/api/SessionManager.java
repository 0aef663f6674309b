/*
 * Issues and verifies HMAC-signed JWTs for API users, keeps a username-to-Authorization cache, and
 * registers per-client event data sessions and perspectives under generated ids. login checks
 * credentials through RealmManager, signs a token and caches the access. authenticate verifies a
 * token, reuses or rebuilds the cached access and binds it to the calling thread, where
 * createSession and createPerspective pick it up. A heartbeat subscription on the event bus closes
 * sessions and perspectives once their age limits pass. getInstance must run first, since it
 * performs init, which sets the config, algorithm and verifier the other methods use.
 */
package com.braterio.logfaces.server.api;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.eventbus.Subscribe;
import com.braterio.logfaces.server.access.AccessManager;
import com.braterio.logfaces.server.access.AnonymousAccess;
import com.braterio.logfaces.server.access.Authorization;
import com.braterio.logfaces.server.access.CurrentAccess;
import com.braterio.logfaces.server.access.RealmManager;
import com.braterio.logfaces.server.conf.PathConfig;
import com.braterio.logfaces.server.conf.ServerConfig;
import com.braterio.logfaces.server.core.EventType;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.database.DatabaseManager2;
import com.braterio.logfaces.server.database.EventDataSource;
import com.braterio.logfaces.server.pairing.LocalPerspective;
import com.braterio.logfaces.server.pairing.PairingManager;
import com.braterio.logfaces.server.c.Perspective;
import com.braterio.logfaces.server.util.EventBus;
import com.braterio.logfaces.server.util.Password;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;

/**
 * Holds JWT signing, a per-user authorization cache, and the event data sessions and perspectives
 * that expire on heartbeats. The maps are synchronized maps shared by request threads and event bus
 * callbacks.
 */
public class SessionManager {
  
  /**
   * Created lazily by getInstance, which also runs init on it.
   */
  private static SessionManager instance;
  
  private Logger logger = LogManager.getLogger(getClass());
  private JWTVerifier verifier;
  private Algorithm algorithm;
  /**
   * Feeds nextSequence; the synchronized increment gives concurrent creators distinct id prefixes.
   */
  private int sequence;
  private ServerConfig config;
  
  /**
   * Keyed by the token's user claim; filled by login and createAccess, emptied per user by logout.
   */
  private Map accessByUser = Collections.synchronizedMap(Maps.newHashMap());  // cache for revokation
  /**
   * Session id to EventDataSource; perspectives below map perspective id to Perspective.
   */
  private Map sessions = Collections.synchronizedMap(Maps.newHashMap());
  private Map perspectives = Collections.synchronizedMap(Maps.newHashMap());
  
  private synchronized int nextSequence() {
    return ++sequence;
  }
  
  
  public static SessionManager getInstance() {
    if(instance == null) {
      instance = new SessionManager();
      instance.init();
    }
    return instance;
  }
  
  private void init() {
    EventBus.getInstance().register(instance);
    try {
      this.config = ServerConfig.getInstance();
      // The same HMAC256 key signs tokens in login and checks them in the verifier, so a token
      // verifies only where this secret matches.
      algorithm = Algorithm.HMAC256(Password.deobfuscate(System.getProperty("com.braterio.logfaces.security.secret", PathConfig.getDefaultSecret()))); 
      // Accepts only tokens carrying role "api" and issuer "lfs", the claims login writes; if
      // setup throws, verifier stays null.
      verifier = JWT.require(algorithm)
        .withClaim("role", "api")
        .withIssuer("lfs")
        .build(); 
    }
    catch (Exception e) {
      logger.error(String.format("failed create jwt verifier: %s", e.getMessage()));
      verifier = null;
    }
  }
  
  @Subscribe
  public void onEvent(LfsEvent e) {
    // Only heartbeat events drive expiry.
    if(e == null || !e.is(EventType.HEARTBEAT)) {
      return;
    }
    
    List<String> sids;
    // The key set is copied under the map's lock, because iterating a synchronized map needs
    // manual locking; closeSession then works from the copy.
    synchronized(sessions) {
      sids = (List<String>) Lists.newArrayList(sessions.keySet());
    }
    for(String sid : sids) {
      // The part after the first dash is the creation time, which never changes, so a session
      // closes 15 minutes after creation: "7-1000000" closes once the clock passes 1900000.
      long lastAccess = Long.parseLong(StringUtils.substringAfter(sid, "-"));
      if(System.currentTimeMillis() > (lastAccess + 15*60*1000)) {
        closeSession(sid);
      }
    }
    
    List<String> pids;
    synchronized(perspectives) {
      pids = (List<String>) Lists.newArrayList(perspectives.keySet());
    }
    for(String pid : pids) {
      Perspective p = (Perspective) perspectives.get(pid);
      // Perspectives expire 300000 ms after their own last access; the null check covers one
      // closed since the copy was taken.
      if(p != null && System.currentTimeMillis() > (p.getLastAccess() + 5*60*1000)) {
        closePerspective(pid);
      }
    }
 
  }
  
  public Authorization authenticate(String token) {
    // Anonymous mode skips token verification altogether.
    if(config.getAuthentication().isAnonymous()) {
      return new AnonymousAccess();  // global, not set in CurrentAccess
    }
    
    // verify throws on a bad signature, an expired token or a claim mismatch, and the exception
    // propagates to the caller.
    DecodedJWT jwt = verifier.verify(token);
    String username = jwt.getClaim("user").asString();
    Authorization auz = (Authorization) accessByUser.get(username);
    // A cache miss, such as after logout or a server restart, rebuilds the access from the token's
    // groups claim and caches it.
    if(auz == null) {
      auz = createAccess(jwt);
    }
    // Binding to the thread is what currentAccess, createSession and createPerspective read.
    CurrentAccess.setCurrent(auz);    
    return auz;
  }
  
  public Authorization currentAccess() throws Exception {
    Authorization auz = CurrentAccess.getCurrent();
    // The thread's access wins; with none, anonymous mode yields an anonymous access and otherwise
    // the call fails.
    if(auz == null && config.getAuthentication().isAnonymous()) {
      return new AnonymousAccess();
    }
    
    if(auz == null) {
      throw new Exception("access is denied");
    }    
    return auz;
  }
  
  private Authorization createAccess(DecodedJWT jwt) {
    String username = jwt.getClaim("user").asString();
    List authorities = Lists.newArrayList();
    // Each group name from the token becomes a granted authority.
    for(String authority : (List<String>) jwt.getClaim("groups").asList(String.class)) {
      authorities.add(new SimpleGrantedAuthority(authority));
    }
    User u = new User(username, "", authorities);
    // Wraps the user in an anonymous token so AccessManager can build access without a password.
    AnonymousAuthenticationToken at = new AnonymousAuthenticationToken(username, u, authorities); 
    Authorization auz = AccessManager.getInstance().createAccess(at);
    accessByUser.put(username, auz);
    return auz;
  }
  
  private List toAuthorities(Authorization auz) {
    List authorities = Lists.newArrayList();
    // Reverse of createAccess: collects authority strings for the groups claim.
    for(GrantedAuthority ga : auz.getAuthentication().getAuthorities()) {
      authorities.add(ga.getAuthority());
    }
    return authorities;
  }
  
  public String login(String username, String password) {
    try {
      // Any failure in the realm login or in signing returns null rather than a token.
      Authorization auz = RealmManager.getInstance().login(username, password);
      List authorities = toAuthorities(auz);
      long now = System.currentTimeMillis();
      String jwtToken = JWT.create()
          .withIssuer("lfs")
          .withClaim("role", "api")
          .withClaim("user", auz.getUsername2())
          .withArrayClaim("groups", (String[]) authorities.toArray(new String[authorities.size()]))
          .withIssuedAt(new Date(now))
          .withExpiresAt(new Date(now + 1*24*60*60*1000))   // 1d
          .sign(algorithm);
      accessByUser.put(auz.getUsername2(), auz);      
      logger.info(String.format("%s logs in", auz));
      return jwtToken;
    }
    catch (Exception e) {
      return null;
    }
  }
  
  public void logout(String username) {
    Authorization auz = (Authorization) accessByUser.remove(username);
    if(auz != null) {
      logger.info(String.format("%s logs out, token revoked", auz));
    }
  }
  
  
  public EventDataSource getSession(String id) {
    return (EventDataSource) sessions.get(id);
  }
  
  public EventDataSource createSession() {
    // Id is sequence then millis, e.g. "7-1000000"; onEvent parses the millis part.
    String id = String.format("%d-%d", nextSequence(), System.currentTimeMillis());
    EventDataSource ds = DatabaseManager2.getInstance().createSessionFor(id);
    // Filter comes from the calling thread; in anonymous mode authenticate sets none, so it may be
    // null.
    ds.setAccessFilter(CurrentAccess.getCurrent());
    sessions.put(id, ds);
    return ds;
  }
  
  public void closeSession(String id) {
    EventDataSource ds = (EventDataSource) sessions.remove(id);
    if(ds != null) {
      // reset runs only for a session still registered, so closing twice does nothing more.
      ds.reset();
    }
  }
  
  public Perspective createPerspective() {
    String pId = String.format("%d-%d", nextSequence(), System.currentTimeMillis());
    Authorization auz = CurrentAccess.getCurrent();
    Perspective p = null;
    // With pairings present the perspective also feeds from paired nodes; it is registered here
    // but not started.
    if (PairingManager.getInstance().hasPairings()) {
      p = new LocalPerspective(pId, null, auz);
    }
    else {
      p = new Perspective(pId, null, auz);
    }
    perspectives.put(pId, p);
    return p;
  }
  
  public Perspective getPerspective(String id) {
    return (Perspective) perspectives.get(id);
  }
  
  public Perspective closePerspective(String pId) {
    // stop runs only for a registered perspective; the removed one or null is returned.
    Perspective p = (Perspective) perspectives.remove(pId);
    if(p != null) {
      p.stop();
    }
    return p;
  }
}
