/*
 * Runs the TestGAEDataStore smoke program against a DatastoreStandIn server on the port that
 * DATASTORE_EMULATOR_HOST names, and checks that its captured output passes every check.
 */
package com.velvefen.db;

import com.sun.net.httpserver.HttpServer;
import com.velvefen.SmokeRun;
import datastore.DatastoreStandIn;
import org.junit.Test;

public class TestGAEDataStoreTest {

    /**
     * The port of the stand-in that DATASTORE_EMULATOR_HOST names, as Surefire sets it.
     */
    public static int standInPort() {
        String host = System.getenv("DATASTORE_EMULATOR_HOST");
        // The port is taken as the digits after the last colon, so "localhost:8081" gives 8081; an
        // unset variable leaves host null and this line throws.
        return Integer.parseInt(host.substring(host.lastIndexOf(':') + 1));
    }

    @Test
    public void smokeRunPassesEveryCheckOnTheStandIn() throws Exception {
        HttpServer standIn = DatastoreStandIn.start(standInPort());
        try {
            String output = SmokeRun.capture(() -> TestGAEDataStore.main(new String[0]));
            SmokeRun.assertAllChecksPass(output);
        } finally {
            // stop(0) closes the server at once, even when the run or its checks have failed.
            standIn.stop(0);
        }
    }
}
