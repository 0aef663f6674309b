package com.braterio.logfaces.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Stands in for a MongoDB server: mongo-java-server with its in-memory backend, speaking the
 * MongoDB wire protocol on a loopback port. The data lives as long as the process.
 * Usage: MongoWireServer [port] (default 27017); point mongodb.properties' connection at it.
 */
public class MongoWireServer {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", port);
		System.out.println("MongoDB wire server listening on 127.0.0.1:" + port);
		Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
		Thread.currentThread().join();
	}
}
