// Stand-in for the sibling tax module's dynamic row group of a return: only what this project reads.
package kd.taxc.bdtaxr.common.tctb.common.vo.formula;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A group of dynamic rows ("fzjgseftbd_1#1"): each row maps its cell keys ("fzjgseftbd_1#fzjgmc") to values. */
public class DynamicRowModel {

    private String dynRowNo;
    private List<Map<String, String>> rowList = new ArrayList<>();

    public String getDynRowNo() {
        return dynRowNo;
    }

    public void setDynRowNo(String dynRowNo) {
        this.dynRowNo = dynRowNo;
    }

    public List<Map<String, String>> getRowList() {
        return rowList;
    }

    public void setRowList(List<Map<String, String>> rowList) {
        this.rowList = rowList;
    }
}
