// Stand-in for the host's WAN-link cache entry: holds nothing here.
package com.adventnet.me.opmanager.sdwan.wanlink;

public class WANIPCacheDetails {
}
