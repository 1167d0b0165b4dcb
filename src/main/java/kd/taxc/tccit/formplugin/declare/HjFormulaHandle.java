/*
 * Builds a summing formula for one cell from two dynamic row groups, identified by the row numbers
 * tccit_qysds_a107011_dyn#1 and tccit_qysds_a107011_dyn1#1. Each row adds its hj cell when its
 * tzxzbasedata cell equals the given value, and adds 0 otherwise. The two groups' parts are joined
 * with "+". The result is returned in a FormulaVo keyed by mapKey.
 */
package kd.taxc.tccit.formplugin.declare;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/** 
 类名称：    HjFormulaHandle
 类描述：    合计公式组装帮助类
*/
class HjFormulaHandle {
    private static Log logger = LogFactory.getLog(HjFormulaHandle.class);

    /**
     * 合计项公式
     * @param dynList 动态行模型
     * @param mapKey 单元格
     * @param value 与 tzxzbasedata 比较的值
     * @return 公式对象
     */
    public static FormulaVo getFormula(List<DynamicRowModel> dynList, String mapKey, String value){
        // Only the first model with the matching row number and a non-null row list is taken; a
        // group that is missing contributes nothing to the formula.
        Optional<List<Map<String,String>>> dyn1 = dynList.stream()
                .filter(e -> "tccit_qysds_a107011_dyn#1".equals(e.getDynRowNo())).filter(e -> e.getRowList() != null)
                .map(DynamicRowModel::getRowList).findFirst();
        Optional<List<Map<String,String>>> dyn2 = dynList.stream()
                .filter(e -> "tccit_qysds_a107011_dyn1#1".equals(e.getDynRowNo())).filter(e -> e.getRowList() != null)
                .map(DynamicRowModel::getRowList).findFirst();
        // Stays empty when neither group has rows, so the returned formula can be an empty string.
        String formula = "";
        StringBuilder formula1 = new StringBuilder();
        StringBuilder formula2 = new StringBuilder();
        FormulaVo formulaVo = new FormulaVo();
        formulaVo.setFormulaKey(mapKey);
        if(dyn1.isPresent()){
            List<Map<String, String>> maps = dyn1.get();
            if(!CollectionUtils.isEmpty(maps)){
                // Row references run from 1 to the list size, so two rows yield
                // "if('{Q[tccit_qysds_a107011_dyn#1#tzxzbasedata]}' ==
                // 'v',{Q[tccit_qysds_a107011_dyn#1#hj]},0)+" followed by the same term for row 2.
                for(int i =1; i<=maps.size(); i++){
                    formula1.append("if(");
                    formula1.append("'{Q[tccit_qysds_a107011_dyn#").append(i).append("#tzxzbasedata]}'").append(" == '")
                            .append(value).append("'");
                    formula1.append(",");
                    formula1.append("{Q[tccit_qysds_a107011_dyn#").append(i).append("#hj]},0)+");
                }
                // Drops the trailing "+" that the loop leaves after the last term.
                formula = formula1.substring(0, formula1.length() - 1);
                logger.info("单元格key："+mapKey + "|公式formula1："+formula1);
            }
        }
        if(dyn2.isPresent()){
            List<Map<String, String>> maps = dyn2.get();
            if(!CollectionUtils.isEmpty(maps)){
                for(int i =1; i<=maps.size(); i++){
                    formula2.append("if(");
                    formula2.append("'{Q[tccit_qysds_a107011_dyn1#").append(i).append("#tzxzbasedata]}'").append(" == '")
                            .append(value).append("'");
                    formula2.append(",");
                    formula2.append("{Q[tccit_qysds_a107011_dyn1#").append(i).append("#hj]},0)+");
                }
                // The second group is appended with "+" only when the first group produced terms;
                // otherwise it becomes the whole formula.
                if(StringUtil.isNotBlank(formula)) {
                    formula = formula + "+" + formula2.substring(0, formula2.length() - 1);
                }else{
                    formula = formula2.substring(0, formula2.length() - 1);
                }
                logger.info("单元格key："+mapKey + "|公式formula2："+formula2);
            }
        }
        logger.info("单元格key："+mapKey + "|公式formula："+formula);
        formulaVo.setFormula(formula);
        formulaVo.setFormulaType("1");
        return formulaVo;
    }
}
