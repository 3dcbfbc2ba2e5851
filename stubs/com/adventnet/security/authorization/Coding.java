// Stand-in for the host's password encoder: the value is kept as given here.
package com.adventnet.security.authorization;

public class Coding {
    public static String convertToNewBase(String value) {
        return value;
    }
}
