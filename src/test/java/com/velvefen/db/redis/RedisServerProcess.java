package com.velvefen.db.redis;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;

/**
 * A redis-server started for a test on a free loopback port, alone or as a one-node cluster that
 * holds all 16384 slots.
 */
public class RedisServerProcess {
	public final int port;
	private final Process process;

	public RedisServerProcess(boolean cluster) throws Exception {
		
		// Port 0 lets the system pick a free loopback port. The socket is closed here so
		// redis-server can bind it.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		File dir = Files.createTempDirectory("redis").toFile();
		// With no save and no append-only file, each server starts empty. Its own temp dir keeps
		// nodes.conf and the log apart from other servers.
		List<String> command = new ArrayList<String>(Arrays.asList("redis-server", "--port", "" + port,
				"--bind", "127.0.0.1", "--save", "", "--appendonly", "no", "--dir", dir.getPath()));
		if (cluster)
			command.addAll(Arrays.asList("--cluster-enabled", "yes", "--cluster-config-file", "nodes.conf"));
		// Output goes to a file in that dir, so an unread pipe cannot fill up and block the
		// server.
		process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(dir, "log")).start();
		
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			// Retried every 100 ms until the server answers a ping, or until 10 s have passed.
			try (Jedis jedis = new Jedis("127.0.0.1", port)) {
				jedis.ping();
				if (cluster) {
					int[] slots = new int[JedisCluster.HASHSLOTS];
					for (int i = 0; i < slots.length; i++) slots[i] = i;
					// Slots 0 to 16383 all go to this node. The cluster reports ok only once every
					// slot is covered.
					jedis.clusterAddSlots(slots);
					while (!jedis.clusterInfo().contains("cluster_state:ok") && System.currentTimeMillis() < deadline)
						Thread.sleep(100);
				}
				return;
			}
			catch (Exception ex) {
				if (System.currentTimeMillis() > deadline) {
					// The process is killed before rethrowing, so a failed start leaves no server
					// running.
					stop();
					throw ex;
				}
				Thread.sleep(100);
			}
		}
	}

	/**
	 * A plain client on the server, for what the store under test does not show, such as a TTL.
	 */
	public Jedis client() {
		
		return new Jedis("127.0.0.1", port);
	}

	/**
	 * Each key has a time to live of more than 0 and at most 60 seconds.
	 */
	public void assertExpiresWithinAMinute(String... keys) {
		
		try (Jedis jedis = client()) {
			for (String key : keys) {
				long ttl = jedis.ttl(key);
				assertTrue(key + " ttl " + ttl, ttl > 0 && ttl <= 60);
			}
		}
	}

	public void stop() throws InterruptedException {
		
		process.destroy();
		// Waits until the process has exited before returning.
		process.waitFor();
	}
}
