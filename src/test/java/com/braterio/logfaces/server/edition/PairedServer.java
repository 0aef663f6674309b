package com.braterio.logfaces.server.edition;

import com.braterio.logfaces.server.ClientSession;
import com.braterio.logfaces.server.conf.XmlProperties;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.ingest2.EventRouter;
import com.braterio.logfaces.server.ingest2.SyslogReceiver2;
import com.braterio.logfaces.server.remoting.LfsRemote;
import com.caucho.hessian.server.HessianSkeleton;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The other server of a pair, in a process of its own, started behind the licence check: its
 * router and a syslog receiver started directly, and at /remote the calls a pairing node makes
 * handed to client sessions the way LfsService hands them on once its licence check is passed
 * (session timeout answered as for a 12 s remoting timeout).
 * Usage: PairedServer home remotePort syslogUdpPort
 */
public class PairedServer {

	public static void main(String[] args) throws Exception {
		System.setProperty("lfs.home", args[0]);
		EventRouter.getInstance().start();

		XmlProperties udp = new XmlProperties();
		udp.setProperty("type", "syslog");
		udp.setProperty("protocol", "udp");
		udp.setProperty("host", "127.0.0.1");
		udp.setProperty("port", Integer.parseInt(args[2]));
		udp.setProperty("enabled", true);
		udp.setProperty("description", "paired server syslog");
		new SyslogReceiver2().configure(udp);

		Map<String, ClientSession> sessions = new ConcurrentHashMap<>();
		Object service = Proxy.newProxyInstance(PairedServer.class.getClassLoader(), new Class[] {LfsRemote.class},
			(proxy, method, a) -> {
				if (method.getName().equals("pair")) {
					ClientSession s = new ClientSession(null);
					s.setToken((String) a[0]);
					sessions.put(s.getSessionId(), s);
					return s.getSessionId();
				}
				if (method.getName().equals("getSessionTimeout")) {
					return 6000L;
				}
				ClientSession s = sessions.get((String) a[0]);
				if (s == null) {
					throw new RemoteException("access is denied, no session");
				}
				switch (method.getName()) {
					case "isAlive": s.touch(); return null;
					case "disconnect": sessions.remove(s.getSessionId()).close(); return null;
					case "setupPerspective": s.setupPerspective2((String) a[1], (CriteriaFilter) a[2]); return null;
					case "activatePerspective": s.activatePerspective2((String) a[1]); return null;
					case "deactivatePerspective": s.deactivatePerspective2((String) a[1]); return null;
					case "pollPerspective": return s.fetchEvents((String) a[1], (Long) a[2]);
					case "removePerspective": s.removePerspective2((String) a[1]); return null;
					default: throw new RemoteException("not served here: " + method.getName());
				}
			});
		HessianSkeleton skeleton = new HessianSkeleton(service, LfsRemote.class);

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
		http.createContext("/remote", ex -> {
			try {
				ex.getResponseHeaders().set("Content-Type", "x-application/hessian");
				ex.sendResponseHeaders(200, 0);
				skeleton.invoke(ex.getRequestBody(), ex.getResponseBody());
			} catch (Exception e) {
				throw new IOException(e);
			} finally {
				ex.close();
			}
		});
		http.start();
		System.out.println("ready");
		Thread.currentThread().join();
	}
}
