package kd.taxc.tccit.business.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.tccit.business.calc.impl.CalcSummery;
import kd.taxc.tccit.formplugin.account.AbstractEngine;

/**
 * 年度底稿引擎依赖图：调整一张表后，按拓扑顺序重算它及依赖它的表。
 * An engine is a node named by the keys of its getNodeDependentOn() (each key mapped to the nodes it depends on), or,
 * when it declares none, by its class's simple name.
 */
public class BuilderYearEngineGraphService {

    /**
     * The shared instance has no engine list, so each call reads a new engine list from
     * CalcSummery.
     */
    private static final BuilderYearEngineGraphService INSTANCE = new BuilderYearEngineGraphService(null);

    /** The engines of the graph; null for the year draft's engines, made anew on each call. */
    private final List<IEngine> engines;

    public BuilderYearEngineGraphService(List<IEngine> engines) {
        this.engines = engines;
    }

    public static BuilderYearEngineGraphService getInstance() {
        return INSTANCE;
    }

    private List<IEngine> engines() {
        return engines != null ? engines : new CalcSummery().getEngines();
    }

    private static Map<String, List<String>> dependentOn(IEngine engine) {
        Map<String, List<String>> declared = engine instanceof AbstractEngine
                ? ((AbstractEngine) engine).getNodeDependentOn() : null;
        // An engine that is not an AbstractEngine, or that declares no nodes, becomes one node
        // named by its class. That node depends on nothing.
        if (declared == null || declared.isEmpty()) {
            return Collections.singletonMap(engine.getClass().getSimpleName(), Collections.emptyList());
        }
        return declared;
    }

    /** Each node with its engine, in the engines' order; the first engine of a name keeps it. */
    public Map<String, IEngine> getYearEnginePluginMapper() {
        Map<String, IEngine> mapper = new LinkedHashMap<>();
        for (IEngine engine : engines()) {
            for (String node : dependentOn(engine).keySet()) {
                mapper.putIfAbsent(node, engine);
            }
        }
        return mapper;
    }

    /**
     * The node, then every node that depends on it directly or through others, each after all the nodes it depends
     * on (ties in the engines' order). A node no engine names is returned alone. A cycle is refused.
     */
    public List<String> getTopologicallys(String nodeName) {
        Map<String, List<String>> dependsOn = new LinkedHashMap<>();
        for (IEngine engine : engines()) {
            for (Map.Entry<String, List<String>> entry : dependentOn(engine).entrySet()) {
                // When two engines declare the same node, the first engine's dependency list is
                // kept. This matches the engine chosen in getYearEnginePluginMapper.
                dependsOn.putIfAbsent(entry.getKey(), entry.getValue());
            }
        }
        // the node and its dependents, directly or not
        Set<String> reached = new LinkedHashSet<>();
        reached.add(nodeName);
        // Passes repeat until one adds nothing. A dependent listed before the node it depends on
        // is only found on a later pass. Example: starting at A, with C depending on B, B on A,
        // and C listed first, the first pass adds B and the second adds C.
        for (boolean grown = true; grown; ) {
            grown = false;
            for (Map.Entry<String, List<String>> entry : dependsOn.entrySet()) {
                if (!reached.contains(entry.getKey()) && !Collections.disjoint(entry.getValue(), reached)) {
                    grown = reached.add(entry.getKey());
                }
            }
        }
        // the node first, then each dependent once none of the nodes it depends on is still pending
        List<String> ordered = new ArrayList<>(reached.size());
        ordered.add(nodeName);
        // Pending keeps the map's order, so ties are resolved in engine order. For a node that no
        // engine names, pending is empty and the result is that node alone.
        List<String> pending = new ArrayList<>(dependsOn.keySet());
        pending.retainAll(reached);
        pending.remove(nodeName);
        while (!pending.isEmpty()) {
            // Takes the first pending node with no pending prerequisite. If every remaining node
            // still waits on another, the exception lists them all.
            String next = pending.stream()
                    .filter(node -> Collections.disjoint(dependsOn.getOrDefault(node, Collections.emptyList()), pending))
                    .findFirst()
                    .orElseThrow(() -> new KDBizException(ResManager.loadKDString("年度底稿引擎的依赖存在循环：",
                            "BuilderYearEngineGraphService_0", "taxc-tccit") + pending));
            pending.remove(next);
            ordered.add(next);
        }
        return ordered;
    }
}
