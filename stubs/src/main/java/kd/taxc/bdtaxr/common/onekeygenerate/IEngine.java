// Stand-in for the sibling tax module's draft engine: what calculates a draft page's data and what deletes it.
package kd.taxc.bdtaxr.common.onekeygenerate;

import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public interface IEngine {

    void runEngine(EngineModel model);

    /** Deletes the data the engine made for the model's org and period; an engine with no data of its own deletes nothing. */
    default void deleteData(EngineModel model) {
    }
}
