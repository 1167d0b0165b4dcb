/*
 * Builds the per-table delete filters a draft engine applies before removing a seasonal draft, and
 * stores them in the engine context under a key derived from the implementing class.
 * preWorkBeforeDelDraft maps each table from getDelDraftTables to org and period filters. It then
 * adds the adjust detail and record tables unless the operation is a refetch, and lets
 * putOtherFiltersDelDraftTables add or replace entries before publishing the map. The defaults
 * list no draft tables, so only the adjust tables are deleted unless an implementation overrides
 * the hooks.
 */
package kd.taxc.tccit.business.engine.refactoring.service;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.draft.engine.service.DraftEnginePreDelService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.draft.IDraftTypeObserver;

public interface SeasonalDraftEngineDelService<T extends EngineModel> extends DraftEnginePreDelService, IDraftTypeObserver {

    @Override
    default void preWorkBeforeDelDraft(EngineModel model) {
        Map<String, QFilter[]> delMap = new HashMap<>();
        QFilter[] qFilters = getOrgAndDateFilters(model);
        String[] keys = getDelDraftTables(model);
        // Null table names are skipped, and every remaining table shares the same filter array
        // instance.
        for (String key: keys) {
            if (key == null) {
                continue;
            }
            delMap.put(key, qFilters);
        }
        // A null custom map counts as "not a refetch", so the adjust tables are still queued for
        // deletion; a refetch keeps the adjustments.
        if (model.getCustom()== null|| !"refetch".equals(String.valueOf(model.getCustom().get("operateType")))) {
            putAdjustInfoDelTables(delMap, getAdjustOrgAndDateFilters(model), model);
        }
        // Runs last, so any key it puts replaces an entry added above for the same table.
        putOtherFiltersDelDraftTables(delMap, model);
        getDraftEngineContext().getDelDataMap().put(getDelDataMapKey(), delMap);
    }

    default String[]  getDelDraftTables(EngineModel model) {
        return new String[0];
    }

    default void putAdjustInfoDelTables(Map<String, QFilter[]> delMap, QFilter[] qFilters, EngineModel model) {
        delMap.put(getDraftTypeObjectVo(model.getCustom()).getAdjustDetail().getNumber(), qFilters);
        delMap.put(getDraftTypeObjectVo(model.getCustom()).getAdjustRecord().getNumber(), qFilters);
    }

    default String getDelDataMapKey() {
        // Uses the runtime class name, e.g. an implementation named FooService stores its map
        // under "FooService_del".
        return this.getClass().getSimpleName().concat("_del");
    }

    default QFilter[] getOrgAndDateFilters(EngineModel model){
        String orgId = model.getOrgId();
        // The model's org id must be a numeric string; Long.parseLong throws otherwise.
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        // Together with the end filter, this matches rows whose period lies inside the model's
        // start and end dates, with the end bound taken from DateUtils.getDayLast.
        QFilter startFilter = new QFilter("skssqq", ">=", startDate);
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        QFilter endFilter = new QFilter("skssqz", "<=", DateUtils.getDayLast(endDate));
        return new QFilter[]{orgFilter, startFilter, endFilter};
    }

    /**
     * Builds the same filters as getOrgAndDateFilters, but overriding it changes only the filters
     * used for the adjust tables.
     */
    default QFilter[] getAdjustOrgAndDateFilters(EngineModel model){
        String orgId = model.getOrgId();
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        QFilter startFilter = new QFilter("skssqq", ">=", startDate);
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        QFilter endFilter = new QFilter("skssqz", "<=", DateUtils.getDayLast(endDate));
        return new QFilter[]{orgFilter, startFilter, endFilter};
    }

    default void putOtherFiltersDelDraftTables(Map<String, QFilter[]> delMap, EngineModel model) {

    }
}
