/*
 * Loads adjustment-amount rows for a draft by org ids, exact period start and end dates and entry
 * types, narrowed further by an optional caller-supplied filter. The entity to read is the draft
 * type's adjust-detail number. getAdjustAmountByOperate runs that query only when the engine
 * model's custom map marks the operation as a refetch.
 */
package kd.taxc.tccit.business.engine.refactoring.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.tccit.business.draft.IDraftTypeObserver;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.common.dto.AdjustAmountDto;

public class AdjustAmountService implements IDraftTypeObserver {

    public static DynamicObject[] getAdjustAmount(AdjustAmountDto adjustAmountParams, DraftTypeObjectVo draftTypeVoObject) {
        QFilter orgFilter            = new QFilter("org", QCP.in, adjustAmountParams.getOrgids());
        QFilter startFilter   = new QFilter("skssqq", QCP.equals, adjustAmountParams.getSkssqq());
        QFilter endFilter    = new QFilter("skssqz", QCP.equals, adjustAmountParams.getSkssqz());
        QFilter entrytypeFilter      = new QFilter("entrytype", QCP.in, adjustAmountParams.getEntrytype());
        QFilter extraFilter = adjustAmountParams.getFilter();
        // A null extra filter is dropped rather than placed in the array, giving four filters
        // instead of five.
        QFilter[] filters = extraFilter ==null? new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter}:
                new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter, extraFilter};
        String selectPrope = "org,taxorg,ruleid,entrytype,adjustamount,totalamount,itemnumber";
        // Only the listed properties are loaded, so callers reading other fields of the returned
        // objects will not find them populated.
        return BusinessDataServiceHelper.load(draftTypeVoObject.getAdjustDetail().getNumber(), selectPrope, filters);
    }

    public static DynamicObject[] getAdjustAmountByOperate(EngineModel model, AdjustAmountDto adjustAmountParams, DraftTypeObjectVo draftTypeVoObject) {
        // A missing operateType becomes "", so every operation other than "refetch" returns an
        // empty array without querying.
        if ("refetch".equals(String.valueOf(model.getCustom().getOrDefault("operateType", "")))){
            return getAdjustAmount(adjustAmountParams, draftTypeVoObject);
        }
        return new DynamicObject[]{};
    }
}
