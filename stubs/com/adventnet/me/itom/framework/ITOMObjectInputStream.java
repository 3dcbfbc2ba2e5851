// Stand-in for the host's filtered object input stream: an ObjectInputStream that resolves only the class names it is allowed.
package com.adventnet.me.itom.framework;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ITOMObjectInputStream extends ObjectInputStream {
    private final Set<String> allowed = new HashSet<>();

    public ITOMObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    public void setClassName(String name) {
        allowed.add(name);
    }

    public void setClassName(String[] names) {
        allowed.addAll(Arrays.asList(names));
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        String name = desc.getName();
        if (!allowed.isEmpty() && !allowed.contains(name) && !name.startsWith("java.") && !name.startsWith("[")
                && !name.startsWith("javax.") && !name.startsWith("org.w3c.")) {
            throw new InvalidClassException(name, "class not allowed for deserialization");
        }
        return super.resolveClass(desc);
    }
}
