/*
 * Deletes a draft's qualification middle rows for one org and period from the table of the draft's
 * purpose, which is chosen once when the service is built.
 */
package kd.taxc.tccit.business.apitude;

import java.util.Date;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;

/**
 * 底稿资质中间数据：底稿计算时使用的资质（优惠资格）中间表，按底稿用途区分
 * ("tccit_apitude_midd", provision drafts "tccit_apitude_midd_sjjt").
 */
public class ApitudeMiddService {

    public static final String ENTITY = "tccit_apitude_midd";

    private final String entity;

    public ApitudeMiddService(DraftTypeObjectVo draftTypeObjectVo) {
        // Only SJJT gets the "_sjjt" table; NSSB and a null argument use the base entity.
        this.entity = draftTypeObjectVo == DraftTypeObjectVo.SJJT ? ENTITY + "_sjjt" : ENTITY;
    }

    /**
     * 清理组织在所属期（起止日期完全相同）的中间数据
     */
    public void clearMiddApitude(Long orgId, Date startDate, Date endDate) {
        // Both dates must match exactly, so rows of any other period, even an overlapping one, are
        // kept.
        DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("org", "=", orgId),
                new QFilter("skssqq", "=", startDate), new QFilter("skssqz", "=", endDate)});
    }
}
