// Stand-in for the sibling tax module's Excel export: fills a template's sheets with the data and writes the workbook with Apache POI.
package kd.taxc.bdtaxr.common.util.file;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.exception.KDBizException;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The template (JSON) maps each sheet key, in order, to its rows, each a list of cells; a cell is text in which
 * "${key}" stands for the data's value of the key ("" when the data has none). An entry "name#n" makes the template
 * rows that hold "${name_n_...}" repeat for n, n+1, ... as long as the data holds a key "name_&lt;i&gt;_...", the
 * placeholders renumbered; with no such data the rows go.
 */
public class ExcelUtils {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");

    /** Writes the workbook as {@code fileName}.xlsx in the temporary files; its URL. */
    public static String createExcelFile(Map<String, String> data, String templateJson, String fileName, List<String> entries,
                                         Map<String, String> sheetNames, List<String> hiddenSheets) {
        JSONObject template = JSON.parseObject(templateJson, Feature.OrderedField);
        File dir = new File(System.getProperty("java.io.tmpdir"), "taxc-export");
        File file = new File(dir, fileName + ".xlsx");
        try (Workbook workbook = new XSSFWorkbook()) {
            for (String sheetKey : template.keySet()) {
                String name = sheetNames.containsKey(sheetKey) ? sheetNames.get(sheetKey) : sheetKey;
                Sheet sheet = workbook.createSheet(name);
                int rowIndex = 0;
                for (Object templateRow : template.getJSONArray(sheetKey)) {
                    for (List<String> cells : expand((JSONArray) templateRow, data, entries)) {
                        Row row = sheet.createRow(rowIndex++);
                        for (int c = 0; c < cells.size(); c++) {
                            row.createCell(c).setCellValue(fill(cells.get(c), data));
                        }
                    }
                }
                if (hiddenSheets.contains(sheetKey)) {
                    workbook.setSheetHidden(workbook.getSheetIndex(sheet), true);
                }
            }
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot make " + dir);
            }
            try (OutputStream out = new FileOutputStream(file)) {
                workbook.write(out);
            }
        } catch (IOException e) {
            throw new KDBizException("导出失败：" + e.getMessage());
        }
        return file.toURI().toString();
    }

    /** The rows a template row gives: itself, or one per data index of the entry it repeats. */
    private static List<List<String>> expand(JSONArray templateRow, Map<String, String> data, List<String> entries) {
        List<String> cells = templateRow.toJavaList(String.class);
        List<List<String>> rows = new ArrayList<>();
        for (String entry : entries) {
            String prefix = entry.substring(0, entry.indexOf('#'));
            int first = Integer.parseInt(entry.substring(entry.indexOf('#') + 1));
            String marker = "${" + prefix + "_" + first + "_";
            if (cells.stream().anyMatch(c -> c != null && c.contains(marker))) {
                for (int i = first; hasIndex(data, prefix, i); i++) {
                    List<String> copy = new ArrayList<>();
                    for (String cell : cells) {
                        copy.add(cell == null ? null : cell.replace(marker, "${" + prefix + "_" + i + "_"));
                    }
                    rows.add(copy);
                }
                return rows;
            }
        }
        rows.add(cells);
        return rows;
    }

    private static boolean hasIndex(Map<String, String> data, String prefix, int index) {
        String key = prefix + "_" + index + "_";
        return data.keySet().stream().anyMatch(k -> k.startsWith(key));
    }

    private static String fill(String cell, Map<String, String> data) {
        if (cell == null) {
            return "";
        }
        Matcher matcher = PLACEHOLDER.matcher(cell);
        StringBuffer text = new StringBuffer();
        while (matcher.find()) {
            String value = data.get(matcher.group(1));
            matcher.appendReplacement(text, Matcher.quoteReplacement(value == null ? "" : value));
        }
        matcher.appendTail(text);
        return text.toString();
    }
}
