/*
 * Declares one extra business field for a declare report: the cell key in CELLKEY, typed as a
 * decimal with no combo items and a ten-decimal display format. The request model and row list are
 * not read, so every call returns the same single-entry map.
 */
package kd.taxc.tccit.business.formulaplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportentityfields.service.DeclareReportEntityService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public class CitrtaDraftEntityServiceImpl implements DeclareReportEntityService {

    /**
     * Serves both as the field id and as the key of the returned map.
     */
    private String CELLKEY = "nszlbd_zjgjyztscjyznbmftbl#nszlb_sbje";

    @Override
    public Map<String, EntityField> getBusinessEntityFields(DeclareRequestModel requestModel, List<DynamicRowModel> dynList) {

        Map<String, EntityField> result = new HashMap<String, EntityField>(16);
        EntityField entityField = new EntityField();
        entityField.setFieldId(CELLKEY);
        entityField.setFieldType("decimal");
        entityField.setComboItems(new ArrayList<>());
        // The pattern shows at least one integer digit and exactly ten decimals, e.g. 0.5 displays
        // as 0.5000000000.
        entityField.setFormatStr("#0.0000000000");
        result.put(CELLKEY, entityField);
        return result;
    }

}
