// Stand-in for the sibling tax module's engine handler: the engines of one declare type.
package kd.taxc.bdtaxr.common.onekeygenerate;

import java.util.List;

public class EngineHandler {

    private final List<IEngine> engineList;

    public EngineHandler(List<IEngine> engineList) {
        this.engineList = engineList;
    }

    public List<IEngine> getEngineList() {
        return engineList;
    }
}
