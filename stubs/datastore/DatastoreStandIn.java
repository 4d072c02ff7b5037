/*
 * Stand-in for Google Cloud Datastore, which can't be had here: a small HTTP server on loopback
 * that answers the two calls GAEDataStore makes through google-cloud-datastore, lookup and commit,
 * with protobuf bodies, as the library sends them to DATASTORE_EMULATOR_HOST. Entities are kept
 * in memory by project, namespace, kind and name.
 */
package datastore;

import com.google.datastore.v1.CommitRequest;
import com.google.datastore.v1.CommitResponse;
import com.google.datastore.v1.Entity;
import com.google.datastore.v1.EntityResult;
import com.google.datastore.v1.Key;
import com.google.datastore.v1.LookupRequest;
import com.google.datastore.v1.LookupResponse;
import com.google.datastore.v1.Mutation;
import com.google.datastore.v1.MutationResult;
import com.google.protobuf.Message;
import com.google.rpc.Code;
import com.google.rpc.Status;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatastoreStandIn {
    private final Map<Key, Entity> entities = new HashMap<Key, Entity>();
    private long version = 0;

    /**
     * Starts the stand-in on the given loopback port; stop it with stop(0) on what it returns.
     */
    public static HttpServer start(int port) throws IOException {
        DatastoreStandIn store = new DatastoreStandIn();
        // Without TCP_NODELAY every small answer waits on the peer's delayed ACK.
        System.setProperty("sun.net.httpserver.nodelay", "true");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/projects/", store::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Datastore stand-in listening on localhost:" + args[0]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            String path = exchange.getRequestURI().getPath();
            String method = path.substring(path.lastIndexOf(':') + 1);
            String project = path.substring("/v1/projects/".length(), path.lastIndexOf(':'));
            if (method.equals("lookup")) {
                reply(exchange, 200, lookup(LookupRequest.parseFrom(in)));
            } else if (method.equals("commit")) {
                CommitRequest request = CommitRequest.parseFrom(in);
                CommitResponse response = commit(request);
                if (response == null) {
                    reply(exchange, 409, error(Code.ALREADY_EXISTS, "entity already exists"));
                } else {
                    reply(exchange, 200, response);
                }
            } else {
                // Any other method, such as beginTransaction, runQuery or allocateIds, gets 501
                // from this stub, while Cloud Datastore serves them.
                reply(exchange, 501, error(Code.UNIMPLEMENTED, method + " is not served for " + project));
            }
        } catch (RuntimeException ex) {
            reply(exchange, 400, error(Code.INVALID_ARGUMENT, String.valueOf(ex.getMessage())));
        }
    }

    private synchronized LookupResponse lookup(LookupRequest request) {
        LookupResponse.Builder response = LookupResponse.newBuilder();
        for (Key key : request.getKeysList()) {
            Entity entity = entities.get(key);
            if (entity != null) {
                // Every found entity gets the one store-wide version, while Cloud Datastore gives
                // each entity the version of its own last change.
                response.addFound(EntityResult.newBuilder().setEntity(entity).setVersion(version));
            } else {
                response.addMissing(EntityResult.newBuilder().setEntity(Entity.newBuilder().setKey(key)).setVersion(version));
            }
        }
        return response.build();
    }

    /**
     * Applies every mutation, or none where an insert finds its key taken: then it returns null.
     */
    private synchronized CommitResponse commit(CommitRequest request) {
        // The request's transaction and mode are ignored here, unlike Cloud Datastore, which
        // checks a transactional commit for conflicting writes.
        List<Mutation> mutations = request.getMutationsList();
        for (Mutation mutation : mutations) {
            if (!mutation.hasInsert() && !mutation.hasUpsert() && !mutation.hasDelete()) {
                throw new IllegalArgumentException("mutation not served: " + mutation.getOperationCase());
            }
            if (mutation.hasInsert() && entities.containsKey(mutation.getInsert().getKey())) {
                return null;
            }
        }
        version++;
        CommitResponse.Builder response = CommitResponse.newBuilder();
        for (Mutation mutation : mutations) {
            if (mutation.hasInsert()) {
                entities.put(mutation.getInsert().getKey(), mutation.getInsert());
            } else if (mutation.hasUpsert()) {
                entities.put(mutation.getUpsert().getKey(), mutation.getUpsert());
            } else {
                entities.remove(mutation.getDelete());
            }
            response.addMutationResults(MutationResult.newBuilder().setVersion(version));
        }
        return response.setIndexUpdates(mutations.size()).build();
    }

    private static Status error(Code code, String message) {
        return Status.newBuilder().setCode(code.getNumber()).setMessage(message).build();
    }

    private static void reply(HttpExchange exchange, int status, Message body) throws IOException {
        byte[] bytes = body.toByteArray();
        exchange.getResponseHeaders().set("Content-Type", "application/x-protobuf");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
