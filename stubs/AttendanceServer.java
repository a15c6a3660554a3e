// Stand-in for the attendance server, which is not part of this repository: a JDK HttpServer
// on 127.0.0.1 that stores what the app posts.
//   POST /attendance  needs "Authorization: Bearer <token>" (401 otherwise); stores the JSON
//                     record and answers {"message": "..."} made from it.
//   POST /logs        stores the uploaded event log lines.
// Run alone: java stubs/AttendanceServer.java <port> <token>
package com.briravia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AttendanceServer {
  public final List<String> records = new CopyOnWriteArrayList<>();
  public final List<String> logLines = new CopyOnWriteArrayList<>();
  private final HttpServer server;

  public AttendanceServer(int port, String token) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/attendance", exchange -> {
      String body = read(exchange);
      if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        answer(exchange, 401, "{\"error\": \"unauthorized\"}");
        return;
      }
      records.add(body);
      String message = "Attendance #" + records.size() + " recorded: " + body;
      answer(exchange, 200, "{\"message\": \"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
    });
    server.createContext("/logs", exchange -> {
      String body = read(exchange);
      List<String> lines = Arrays.asList(body.split("\n"));
      logLines.addAll(lines);
      answer(exchange, 200, "{\"received\": " + lines.size() + "}");
    });
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private static String read(HttpExchange exchange) throws IOException {
    return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
  }

  private static void answer(HttpExchange exchange, int code, String json) throws IOException {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(code, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  public static void main(String[] args) throws IOException {
    AttendanceServer server = new AttendanceServer(Integer.parseInt(args[0]), args[1]);
    System.out.println("Attendance server stand-in on http://127.0.0.1:" + server.port());
  }
}
