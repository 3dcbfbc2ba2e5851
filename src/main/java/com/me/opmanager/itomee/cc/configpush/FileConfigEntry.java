package com.me.opmanager.itomee.cc.configpush;

import com.adventnet.nms.util.PureUtils;

import java.io.File;

public final class FileConfigEntry {

    private final String name;
    private final String pathTemplate;
    private final String parserType;
    private final String commentChar;
    private final String customParserClass;

    public FileConfigEntry(String name, String pathTemplate, String parserType,
            String commentChar, String customParserClass) {
        this.name = name;
        this.pathTemplate = pathTemplate;
        this.parserType = parserType;
        this.commentChar = commentChar;
        this.customParserClass = customParserClass;
    }

    public String getName() {
        return name;
    }

    public String getPathTemplate() {
        return pathTemplate;
    }

    public String getParserType() {
        return parserType;
    }

    public String getCommentChar() {
        return commentChar;
    }

    public String getCustomParserClass() {
        return customParserClass;
    }

    /**
     * Builds the file path this entry points to on the <b>current</b> node by
     * substituting the install root for $OPMHOME in the path template.
     */
    public File resolveFile() {
        // A null root becomes an empty string, so "$OPMHOME/conf/x" resolves to "/conf/x", an
        // absolute path from the filesystem root.
        String home = PureUtils.rootDir;
        if (home == null) {
            home = "";
        }
        // Strip one trailing separator so the template's own separator follows.
        if (home.endsWith("/") || home.endsWith("\\")) {
            // Example: a root of "/opt/app/" becomes "/opt/app", so "$OPMHOME/conf" gives
            // "/opt/app/conf" and not a double slash.
            home = home.substring(0, home.length() - 1);
        }
        // Every occurrence of the token is replaced. A null path template, from a missing path
        // child element, throws a NullPointerException here.
        String resolved = pathTemplate.replace("$OPMHOME", home);
        // Use the native separator so the path is valid on Windows + Linux.
        resolved = resolved.replace('/', File.separatorChar)
                           .replace('\\', File.separatorChar);
        return new File(resolved);
    }
}
