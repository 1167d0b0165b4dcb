// Stand-in for the sibling tax module's accelerated-depreciation rule engine service: the rule engine run on one condition group ("origin", "", "normal", "quick") of a depreciation rule.
package kd.taxc.bdtaxr.service;

public class AssertAcceDepreEnginService extends RuleEngineService {
}
