// Stand-in for the sibling tax module's draft engine delete step: an engine names what to clear before it calculates.
package kd.taxc.bdtaxr.common.draft.engine.service;

import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public interface DraftEnginePreDelService {

    /** Puts the engine's delete map into the context's delete data. */
    void preWorkBeforeDelDraft(EngineModel model);

    DraftEngineContext getDraftEngineContext();
}
