// Stand-in for the sibling tax module's declaration data of a return page: only what this project reads.
package kd.taxc.bdtaxr.common.declare.model.response;

import java.util.ArrayList;
import java.util.List;

import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

/** The data a return page holds: its dynamic rows (a bean, so that it keeps in a page cache as JSON). */
public class DeclareResponseModel {

    private List<DynamicRowModel> dynRowList = new ArrayList<>();

    public List<DynamicRowModel> getDynRowList() {
        return dynRowList;
    }

    public void setDynRowList(List<DynamicRowModel> dynRowList) {
        this.dynRowList = dynRowList;
    }
}
