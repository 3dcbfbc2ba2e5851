// Stand-in for the host's UPS device object.
package com.adventnet.me.opmanager.topodb;

public class UPSObject extends OpManagerObject {
}
