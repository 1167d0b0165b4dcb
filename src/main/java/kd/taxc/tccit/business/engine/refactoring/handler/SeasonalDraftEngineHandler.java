package kd.taxc.tccit.business.engine.refactoring.handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.draft.engine.annotation.Order;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.tccit.business.engine.refactoring.AbstractSeasonalDraftEngine;
import kd.taxc.tccit.business.engine.refactoring.AddDeductionEngine;
import kd.taxc.tccit.business.engine.refactoring.AssertAcceDepreEngine;
import kd.taxc.tccit.business.engine.refactoring.AssetsDataEngine;
import kd.taxc.tccit.business.engine.refactoring.IncredEngine;
import kd.taxc.tccit.business.engine.refactoring.NontaxEngine;
import kd.taxc.tccit.business.engine.refactoring.RealEstateSpeBizEngine;
import kd.taxc.tccit.business.engine.refactoring.RecoupDeficitEngine;
import kd.taxc.tccit.business.engine.refactoring.TaxpayEngine;
import kd.taxc.tccit.business.engine.refactoring.TechTransEngine;
import kd.taxc.tccit.business.engine.refactoring.TreducedEngine;
import kd.taxc.tccit.business.engine.refactoring.ZeroRatingInEngine;

/**
 * 预缴底稿计算：按 @Order 运行各引擎，共用一个上下文。
 * First every engine puts the rows it clears into the context and they are deleted; then each engine calculates
 * and the rows it put into the context (summary, account and relate rows) are saved before the next one runs, so a
 * later engine finds them both in the context and in the store. The whole run is one transaction.
 */
public class SeasonalDraftEngineHandler {

    /**
     * The engines of the seasonal draft; engines of one order run in this order (the income reduction before the
     * technology transfer, whose relate rows are numbered after it).
     */
    private static final List<Class<? extends AbstractSeasonalDraftEngine>> ENGINES = Arrays.asList(
            TaxpayEngine.class, AssetsDataEngine.class, ZeroRatingInEngine.class, NontaxEngine.class,
            TreducedEngine.class, IncredEngine.class, TechTransEngine.class, AddDeductionEngine.class,
            AssertAcceDepreEngine.class, RealEstateSpeBizEngine.class, RecoupDeficitEngine.class);

    public void run(EngineModel model) {
        DraftEngineContext context = new DraftEngineContext();
        List<AbstractSeasonalDraftEngine> engines = createEngines(context);
        // Each engine works on its own copy of the model, so the custom values one sets ("currentOrg", "serialNo",
        // "cellType", ...) do not leak into the next.
        List<EngineModel> models = new ArrayList<>(engines.size());
        for (int i = 0; i < engines.size(); i++) {
            // The copy carries org and period, and putAll copies the custom entries. Values such
            // as "orglist" are still the same objects for every engine.
            EngineModel copy = new EngineModel(model.getOrgId(), model.getStartDate(), model.getEndDate());
            copy.getCustom().putAll(model.getCustom());
            models.add(copy);
        }
        // requiresNew runs the deletions and saves in a transaction of their own, apart from any
        // caller's transaction.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                for (int i = 0; i < engines.size(); i++) {
                    // Every engine records what it clears before anything is deleted. Deletions
                    // then run before any calculation, so new rows are never removed.
                    engines.get(i).preWorkBeforeDelDraft(models.get(i));
                }
                for (Map<String, QFilter[]> delMap : context.getDelDataMap().values()) {
                    for (Map.Entry<String, QFilter[]> table : delMap.entrySet()) {
                        DeleteServiceHelper.delete(table.getKey(), table.getValue());
                    }
                }
                Set<String> savedKeys = new HashSet<>();
                for (int i = 0; i < engines.size(); i++) {
                    engines.get(i).calDraftData(models.get(i));
                    for (Map.Entry<String, List<DynamicObject>> rows : context.getSummaryDataMap().entrySet()) {
                        // Each key is saved once, right after the engine that first put it. A key
                        // put again later is not saved again. An empty list is skipped but still
                        // marked as saved.
                        if (savedKeys.add(rows.getKey()) && !rows.getValue().isEmpty()) {
                            SaveServiceHelper.save(rows.getValue().toArray(new DynamicObject[0]));
                        }
                    }
                }
            } catch (RuntimeException e) {
                // Any runtime failure rolls back the deletions and every save together, then
                // propagates.
                tx.markRollback();
                throw e;
            }
        }
    }

    private List<AbstractSeasonalDraftEngine> createEngines(DraftEngineContext context) {
        List<Class<? extends AbstractSeasonalDraftEngine>> classes = new ArrayList<>(ENGINES);
        // List.sort is stable, so engines of equal @Order keep their ENGINES order. Every engine
        // must carry @Order, or getAnnotation returns null and this throws.
        classes.sort(Comparator.comparingInt(c -> c.getAnnotation(Order.class).value()));
        List<AbstractSeasonalDraftEngine> engines = new ArrayList<>(classes.size());
        for (Class<? extends AbstractSeasonalDraftEngine> engineClass : classes) {
            try {
                // Each engine needs a public constructor that takes only a DraftEngineContext,
                // because getConstructor finds public constructors only.
                engines.add(engineClass.getConstructor(DraftEngineContext.class).newInstance(context));
            } catch (ReflectiveOperationException e) {
                throw new KDException("engine " + engineClass.getSimpleName() + " cannot be created: " + e.getMessage());
            }
        }
        return engines;
    }
}
