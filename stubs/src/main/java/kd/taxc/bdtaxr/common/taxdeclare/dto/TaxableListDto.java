// Stand-in for the sibling tax module's batch-declaration row: carried along a check chain, read by no code of this project.
package kd.taxc.bdtaxr.common.taxdeclare.dto;

public class TaxableListDto {
}
