// Stand-in for the host's persistence XML layer: a failure to resolve a dynamic value.
package com.adventnet.persistence.xml;

public class DynamicValueHandlingException extends Exception {
}
