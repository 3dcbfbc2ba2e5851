// Stand-in for the host's spreadsheet utility: fills a sheet from column lists, writes the workbook (no password here) and streams a file.
package com.adventnet.me.opmanager.server.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletResponse;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class XLUtil {
    /** Header row, then column i holds the entries of data.get(i), for counts.get("maxRowsCount") rows. */
    public void createSyncTroubleshootXLSFile(XSSFWorkbook book, XSSFSheet sheet, String[] headers, Map data, Map counts) {
        XSSFRow head = sheet.createRow(0);
        for (int c = 0; c < headers.length; c++) {
            head.createCell(c).setCellValue(headers[c] == null ? "" : headers[c]);
        }
        Object max = counts.get("maxRowsCount");
        int rows = max == null ? 0 : ((Number) max).intValue();
        for (int r = 0; r < rows; r++) {
            XSSFRow row = sheet.createRow(r + 1);
            for (int c = 0; c < headers.length; c++) {
                List list = (List) data.get(c);
                if (list != null && r < list.size()) {
                    row.createCell(c).setCellValue(String.valueOf(list.get(r)));
                }
            }
        }
    }

    public void encryptXLSX(XSSFWorkbook book, String file, String module) {
        if (file == null) {
            return;
        }
        new File(file).getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            book.write(out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveFile(String file, String name, HttpServletResponse response, String contentType, String module) {
        try {
            response.setContentType(contentType);
            response.setHeader("Content-Disposition", "attachment; filename=\"" + name + "\"");
            Files.copy(new File(file).toPath(), response.getOutputStream());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
