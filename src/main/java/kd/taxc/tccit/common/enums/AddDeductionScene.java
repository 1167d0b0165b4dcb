package kd.taxc.tccit.common.enums;

/**
 * 加计扣除在预缴底稿中的场景（按税款所属期止判断）
 */
public enum AddDeductionScene {
    /**
     * 不显示、不计算：所属期止在9月之前
     */
    nodisplay_noclac,
    /**
     * 显示并按规则计算本期：所属期止为9月（第3季度或9月）
     */
    display_calc,
    /**
     * 显示上月数据：按月申报，所属期止在第4季度
     */
    display_last_month,
    /**
     * 显示按规则取上期数据：按季申报，所属期止在第4季度
     */
    display_last_rule
}
