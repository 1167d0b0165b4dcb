/*
 * Tests how BuilderYearEngineGraphService orders engines. Each engine reports its node and the
 * nodes it depends on. getTopologicallys returns the asked node and every node reached from it,
 * direct or not, each after what it needs.
 */
package kd.taxc.tccit.business.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.orm.MemoryStore;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.tccit.formplugin.account.AbstractEngine;
import kd.taxc.tccit.formplugin.account.ZczjtxFormPlugin;

/** The engine graph of the year adjustment: which engines a node's recalculation runs, and in which order. */
class BuilderYearEngineGraphServiceTest {

    /** An engine naming its node and the nodes it depends on. */
    private static IEngine engine(String node, String... dependsOn) {
        // The only override is the dependency map, so the graph sees nothing but the node name and
        // its dependencies.
        return new AbstractEngine() {
            @Override
            public Map<String, List<String>> getNodeDependentOn() {
                Map<String, List<String>> nodes = new HashMap<>();
                nodes.put(node, Arrays.asList(dependsOn));
                return nodes;
            }
        };
    }

    @Test
    void aNodeRunsBeforeWhatDependsOnItDirectlyOrNot() {
        BuilderYearEngineGraphService graph = new BuilderYearEngineGraphService(Arrays.asList(
                engine("D", "A", "C"), engine("C", "B"), engine("B", "A"), engine("A"), engine("E", "X")));

        // From A: B needs A, C needs B, and D needs A and C, so all four come out; E is absent
        // because it needs only X.
        assertEquals("[A, B, C, D]", graph.getTopologicallys("A").toString());
        assertEquals("[C, D]", graph.getTopologicallys("C").toString());
        // X has no engine yet heads E's list as its dependency; an unknown Z comes back alone.
        assertEquals("[X, E]", graph.getTopologicallys("X").toString());
        assertEquals("[Z]", graph.getTopologicallys("Z").toString());
        // The expected keys follow the order the engines were passed, and X, declared by no
        // engine, is no key.
        assertEquals("[D, C, B, A, E]", graph.getYearEnginePluginMapper().keySet().toString());

        BuilderYearEngineGraphService cycle = new BuilderYearEngineGraphService(Arrays.asList(
                engine("P", "R", "Q"), engine("Q", "P")));
        // P needs Q and Q needs P, so a walk from R reaches the cycle and must throw.
        assertThrows(KDBizException.class, () -> cycle.getTopologicallys("R"));
    }

    @Test
    void theYearDraftsEnginesAreNamedByTheirClassOrTheirSheet() {
        MemoryStore.get().clear();
        Map<String, IEngine> mapper = BuilderYearEngineGraphService.getInstance().getYearEnginePluginMapper();

        // 73 engines, the two built twice named by their sheets (B105046 / B105046-1, B105050 / B105051)
        assertEquals(73, mapper.size());
        // The two sheet-named entries must be separate ZczjtxFormPlugin objects, not one engine
        // under two keys.
        assertTrue(mapper.get("B105046-1") instanceof ZczjtxFormPlugin && mapper.get("B105046") != mapper.get("B105046-1"));
        // Nothing depends on AssetsLossTZFormPlugin, so its list holds itself alone.
        assertEquals("[AssetsLossTZFormPlugin]", BuilderYearEngineGraphService.getInstance().getTopologicallys("AssetsLossTZFormPlugin").toString());
    }
}
