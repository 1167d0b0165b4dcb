// Stand-in for the sibling tax module's engine handler factory: the engines a declare type registers in the app's metadata.
package kd.taxc.bdtaxr.common.onekeygenerate;

import kd.bos.mvc.form.FormMetadata;

public class EngineHandlerFactory {

    /** A handler of new instances of the engine classes the app's metadata lists under {@code <declareType>.engines}. */
    public static EngineHandler createHandler(String declareType) {
        return new EngineHandler(FormMetadata.instances(declareType, "engines", IEngine.class));
    }
}
