package net.nordarel.agent.snmp.query;

import net.nordarel.agent.snmp.response_listener.WildcardOid;

/**
 * A WalkQuery that also carries a WildcardOid, which stays null until setWildcardOid is called.
 */
public class WildcardGetQuery extends WalkQuery {
  // When wildcard string is not empty this structure will hold extracted index-less OID and
  // decomposition of the wildcard string.
  private WildcardOid wildcardOid;

  public WildcardGetQuery() {
    super();
    this.type = 1001;
  }

  public WildcardOid getWildcardOid() {
    return wildcardOid;
  }

  public void setWildcardOid(WildcardOid wildcardOid) {
    this.wildcardOid = wildcardOid;
  }
}
