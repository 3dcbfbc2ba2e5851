// Stand-in for the host's URL handler factory: returns null, so URL falls back to the JDK's own handler.
package com.me.opmanager.server.util;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class DefaultURLStreamHandlerFactory implements URLStreamHandlerFactory {
    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        return null;
    }
}
