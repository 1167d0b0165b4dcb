package kd.taxc.tccit.business.draft;

import java.util.Map;

import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;

/**
 * Picks the draft entities by draft purpose: "sjjt" (provision) or, for anything else, "nssb"
 * (declaration).
 */
public interface IDraftTypeObserver {

    /**
     * Reads the purpose from "draftpurpose", "nssb" when the key is absent.
     */
    default DraftTypeObjectVo getDraftTypeObjectVo(Map<String, ?> customParams) {
        // A null map is treated like a missing key.
        Object draftpurpose = customParams == null ? null : customParams.get("draftpurpose");
        return getDraftTypeObjectVo(draftpurpose == null ? "nssb" : draftpurpose.toString());
    }

    default DraftTypeObjectVo getDraftTypeObjectVo(String draftpurpose) {
        // Only the exact string "sjjt" selects provision; null, "SJJT" or any other value gives
        // declaration.
        return "sjjt".equals(draftpurpose) ? DraftTypeObjectVo.SJJT : DraftTypeObjectVo.NSSB;
    }

    /**
     * The draft bill (the list of drafts) of the purpose.
     */
    default String getDraftBillName(String draftpurpose) {
        // Same rule: anything but "sjjt" lists declaration drafts.
        return "sjjt".equals(draftpurpose) ? "tccit_sjjt_list" : "tccit_nssb_list";
    }
}
