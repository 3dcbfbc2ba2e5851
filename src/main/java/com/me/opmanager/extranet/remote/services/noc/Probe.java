/*
 * Holds a probe's status and its four server roles, and picks a URL: the first server in the order
 * standby, primary, DR primary, DR standby whose state is ACTIVE and whose URL is set, otherwise
 * the primary's URL.
 */
package com.me.opmanager.extranet.remote.services.noc;

class Probe
{
  ServerMode primary = null;
  ServerMode standBy = null;
  ServerMode drPrimary = null;
  ServerMode drStandBy = null;
  int status;

  public Probe(int status)
  {
    this.status = status;
  }

  public String getActiveProbeUrl()
  {
    ServerMode[] servers = new ServerMode[] { this.standBy, this.primary, this.drPrimary, this.drStandBy };
    for (ServerMode server : servers) {
      if ((server != null) && ("ACTIVE".equals(server.state)) && (server.url != null)) {
        return server.url;
      }
    }
    return this.primary.url;
  }
}
