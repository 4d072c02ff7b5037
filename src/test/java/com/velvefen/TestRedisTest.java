/*
 * Runs the TestRedis smoke program against a freshly started standalone redis-server, then checks
 * its captured output shows every check passed.
 */
package com.velvefen;

import org.junit.Test;

import com.velvefen.db.redis.RedisServerProcess;

public class TestRedisTest {

	@Test
	public void smokeRunPassesEveryCheckOnARedisServer() throws Exception {
		
		RedisServerProcess server = new RedisServerProcess(false);
		try {
			String output = SmokeRun.capture(() -> TestRedis.main(new String[] { "127.0.0.1", "" + server.port }));
			SmokeRun.assertAllChecksPass(output);
		}
		finally {
			server.stop();
		}
	}
}
