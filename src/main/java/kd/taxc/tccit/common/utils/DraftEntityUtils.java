/*
 * Maps a draft purpose to its list entity name.
 */
package kd.taxc.tccit.common.utils;

/**
 * 底稿单据实体：计提底稿（"sjjt"）或纳税申报底稿（其他用途）
 */
public class DraftEntityUtils {

    public static final String NSSB_ENTITY = "tccit_nssb_list";
    public static final String SJJT_ENTITY = "tccit_sjjt_list";

    public static String getEntityByDraftPurpose(String draftpurpose) {
        // Null, case variants or any purpose but exact "sjjt" give the nssb list.
        return "sjjt".equals(draftpurpose) ? SJJT_ENTITY : NSSB_ENTITY;
    }
}
