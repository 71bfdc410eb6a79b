/*
 * Asks the server at a local RMI URL to stop, ignores any error, then exits with status 0.
 */
package com.hp.avmonserver;

import com.hp.avmonserver.api.AvmonServer;

public class Stop {

  public static void main(String[] args) {
    String url = "rmi://localhost:9998/AvmonServer";
    AvmonServer as = new AvmonServer();
    as.init(url);
    try {
      as.stopServer();
    } catch (Exception e) {
    }
    System.exit(0);
  }
}
