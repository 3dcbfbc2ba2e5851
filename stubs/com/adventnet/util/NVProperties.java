// Stand-in for the host's name-value properties type (named in deserialization allow lists).
package com.adventnet.util;

public class NVProperties extends java.util.Properties {
}
