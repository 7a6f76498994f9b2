/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.cluster;

/** Only passed through by the project. */
public class ClusterManager
{
}
