// Stand-in for the host's NCM configlet template utility: no templates or template files exist here.
package com.adventnet.ncm.client.configtemplates.custom;

import com.adventnet.nms.util.FileConstants;
import java.io.File;

public class CustomTemplateUtil {
    private static final CustomTemplateUtil INSTANCE = new CustomTemplateUtil();

    public static CustomTemplateUtil getInstance() {
        return INSTANCE;
    }

    public String getTemplateName(Long templateId) {
        return null;
    }

    public String getTemplateFileLocation() {
        return FileConstants.CONF_DIR + "ncm" + File.separator + "templates";
    }

    public String getScheduleNameOfFile(String fileName) {
        return null;
    }
}
