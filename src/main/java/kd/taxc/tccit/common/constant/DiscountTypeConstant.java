package kd.taxc.tccit.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 优惠事项常量
 */
public class DiscountTypeConstant {

    /**
     * 技术转让所得：the preset discount tree items (tpo_discount_tree) 40401 (符合条件的一般技术转让项目所得) and 40402
     * (中关村国家自主创新示范区特定区域技术转让项目所得), children of the income reduction node 1251290476204538880.
     */
    public static final Set<Long> techIds = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            1251290476204538881L, 1251290476204538882L)));
}
