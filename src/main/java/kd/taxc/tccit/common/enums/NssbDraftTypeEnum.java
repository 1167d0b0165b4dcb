/*
 * Maps each nssb-purpose draft type to its entity number; one type, the adjust record, exists.
 */
package kd.taxc.tccit.common.enums;

/**
 * 纳税申报底稿实体（申报用途 "nssb"）
 */
public enum NssbDraftTypeEnum {

    /** 调整记录：底稿单元格的纳税调整记录 */
    ADJUST_RECORD("tccit_adjust_record");

    private final String number;

    NssbDraftTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
