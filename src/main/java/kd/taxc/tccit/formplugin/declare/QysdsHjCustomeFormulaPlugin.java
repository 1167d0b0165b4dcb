/*
 * Builds a single formula for the total cell of table A107011 from two dynamic row groups, one for
 * investees only abroad and one for investees both at home and abroad. query finds the first row
 * list of each group and creates one term per row: the row's hj value if its tzxzbasedata matches
 * either of two fixed base-data ids, otherwise 0. It joins the terms with '+' and returns the
 * formula in a map under the cell code.
 */
package kd.taxc.tccit.formplugin.declare;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicCustomFormulaPlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 企业所得税在线申报-获取合计公式插件
 */
public class QysdsHjCustomeFormulaPlugin extends AbstractDynamicCustomFormulaPlugin {

    private static Log logger = LogFactory.getLog(QysdsHjCustomeFormulaPlugin.class);


    @Override
    public Map<String, FormulaVo> query(List<DynamicRowModel> dynList) {
        // Holds at most one entry, keyed by the cell code below.
        Map<String, FormulaVo> map = new HashMap<>(16);
        // With no dynamic rows there is no entry at all. When rows are present but neither group
        // matches, an entry with an empty formula is still returned.
        if (CollectionUtils.isEmpty(dynList)) {
            return map;
        }

        //单元格编码
        String mapKey = "tccit_qysds_a107011#9#hj";

        //被投资方类型为：仅境外符合抵免条件的子公司/仅境外不符合抵免条件的子公司
        Optional<List<Map<String, String>>> dyn1 = dynList.stream().filter(e -> "tccit_qysds_a107011_dyn#1".equals(e.getDynRowNo())).filter(e -> e.getRowList() != null).map(DynamicRowModel::getRowList).findFirst();
        //被投资方类型为：既包含境内也包含境外但符合抵免条件的子公司/既包含境内也包含境外但有不符合抵免条件的子公司
        Optional<List<Map<String, String>>> dyn2 = dynList.stream().filter(e -> "tccit_qysds_a107011_dyn1#1".equals(e.getDynRowNo())).filter(e -> e.getRowList() != null).map(DynamicRowModel::getRowList).findFirst();
        String formula = "";
        StringBuilder formula1 = new StringBuilder();
        StringBuilder formula2 = new StringBuilder();

        //公式vo
        FormulaVo formulaVo = new FormulaVo();
        formulaVo.setFormulaKey(mapKey);

        //被投资方类型为：仅境外符合抵免条件的子公司/仅境外不符合抵免条件的子公司 动态行
        if (dyn1.isPresent()) {
            List<Map<String, String>> maps = dyn1.get();
            if (!CollectionUtils.isEmpty(maps)) {
                // Row references are 1-based, from 1 to the list size, and each term ends with
                // '+'. For 2 rows the result is "if(...#1#tzxzbasedata...
                // ,{Q[...dyn#1#hj]},0)+if(... #2 ...,{Q[...dyn#2#hj]},0)+".
                for (int i = 1; i <= maps.size(); i++) {
                    formula1.append("if(");
                    formula1.append("'{Q[tccit_qysds_a107011_dyn#").append(i).append("#tzxzbasedata]}'").append(" == '1646260294139589632'");
                    formula1.append(" || ");
                    formula1.append("'{Q[tccit_qysds_a107011_dyn#").append(i).append("#tzxzbasedata]}'").append(" == '1646260294139589633'");
                    formula1.append(",");
                    formula1.append("{Q[tccit_qysds_a107011_dyn#").append(i).append("#hj]},0)+");
                }
                // Drops the trailing '+' left by the last term.
                formula = formula1.substring(0, formula1.length() - 1);
                logger.info("单元格key：" + mapKey + "|公式formula1：" + formula1);
            }
        }

        //被投资方类型为：既包含境内也包含境外但符合抵免条件的子公司/既包含境内也包含境外但有不符合抵免条件的子公司 动态行
        if (dyn2.isPresent()) {
            List<Map<String, String>> maps = dyn2.get();
            if (!CollectionUtils.isEmpty(maps)) {
                for (int i = 1; i <= maps.size(); i++) {
                    formula2.append("if(");
                    formula2.append("'{Q[tccit_qysds_a107011_dyn1#").append(i).append("#tzxzbasedata]}'").append(" == '1646260294139589632'");
                    formula2.append(" || ");
                    formula2.append("'{Q[tccit_qysds_a107011_dyn1#").append(i).append("#tzxzbasedata]}'").append(" == '1646260294139589633'");
                    formula2.append(",");
                    formula2.append("{Q[tccit_qysds_a107011_dyn1#").append(i).append("#hj]},0)+");
                }
                // When the first group produced a formula, the two parts are joined with '+'.
                // Otherwise the second part stands alone.
                if (StringUtil.isNotBlank(formula)) {
                    formula = formula + "+" + formula2.substring(0, formula2.length() - 1);
                } else {
                    formula = formula2.substring(0, formula2.length() - 1);
                }
                logger.info("单元格key：" + mapKey + "|公式formula2：" + formula2);
            }
        }

        logger.info("单元格key：" + mapKey + "|公式formula：" + formula);
        formulaVo.setFormula(formula);
        formulaVo.setFormulaType("1");
        // The entry is added even when formula is still empty, so the cell always gets a formula
        // key once rows exist.
        map.put(mapKey, formulaVo);

        return map;
    }
}
