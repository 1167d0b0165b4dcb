// Stand-in for the sibling tax module's draft templates: only the ones this project names.
package kd.taxc.bdtaxr.common.enums;

public enum TemplateEnum {

    /** The quarterly income tax draft: declare type "qysdsjb"; its drafts are bills of the declaration or provision draft list. */
    QYSDSJB("draft_qysdsjb", "qysdsjb", "tccit_nssb_list", "tccit_sjjt_list"),
    /** The year income tax draft: declare type "qysdsnb"; its drafts are bills of the same lists. */
    QYSDSNB("draft_qysdsnb", "qysdsnb", "tccit_nssb_list", "tccit_sjjt_list");

    private final String draftType;
    private final String declareType;
    private final String nssbEntity;
    private final String sjjtEntity;

    TemplateEnum(String draftType, String declareType, String nssbEntity, String sjjtEntity) {
        this.draftType = draftType;
        this.declareType = declareType;
        this.nssbEntity = nssbEntity;
        this.sjjtEntity = sjjtEntity;
    }

    /** The template of a draft type, or null. */
    public static TemplateEnum getEnumByDraftType(String draftType) {
        for (TemplateEnum template : values()) {
            if (template.draftType.equals(draftType)) {
                return template;
            }
        }
        return null;
    }

    public String getDeclareType() {
        return declareType;
    }

    /** The entity of this template's draft bills of a purpose: provision ("sjjt") or declaration (any other). */
    public String getDraftEntity(String draftpurpose) {
        return "sjjt".equals(draftpurpose) ? sjjtEntity : nssbEntity;
    }
}
