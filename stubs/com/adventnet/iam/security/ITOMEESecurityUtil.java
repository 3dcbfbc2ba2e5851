// Stand-in for the host's multipart helper for forwarded API calls: writes the forwarded files to a temp folder and attaches them to the request; removes the folder afterwards.
package com.adventnet.iam.security;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;

public class ITOMEESecurityUtil {
    static final String FILES = "ITOMEE_MULTIPART_FILES";
    private static final String DIR = "ITOMEE_MULTIPART_DIR";

    /** Each map holds uploadedFile (bytes), fileName, fieldName and requestContentType; the parameter names are those the request may carry. */
    public void setMultipartFiles(List<Map> multiPart, Set<String> paramNames, HttpServletRequest request) throws java.io.IOException {
        if (multiPart == null || multiPart.isEmpty()) {
            return;
        }
        File dir = Files.createTempDirectory("eeapi").toFile();
        request.setAttribute(DIR, dir);
        List<UploadedFileItem> items = new ArrayList<>();
        int n = 0;
        for (Map part : multiPart) {
            File f = new File(dir, (n++) + "_" + new File(String.valueOf(part.get("fileName"))).getName());
            Files.write(f.toPath(), (byte[]) part.get("uploadedFile"));
            items.add(new UploadedFileItem(f, (String) part.get("fieldName"), (String) part.get("fileName"), (String) part.get("requestContentType")));
        }
        request.setAttribute(FILES, items);
        request.setAttribute("MULTIPART_FORM_REQUEST", "true");
    }

    public void cleanupTempDirForMultipart(HttpServletRequest request) {
        Object dir = request == null ? null : request.getAttribute(DIR);
        if (dir instanceof File) {
            File[] files = ((File) dir).listFiles();
            for (File f : files == null ? new File[0] : files) {
                f.delete();
            }
            ((File) dir).delete();
        }
    }
}
