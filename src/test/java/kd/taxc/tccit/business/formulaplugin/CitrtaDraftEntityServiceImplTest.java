/*
 * Checks that the draft entity service returns one business field, the declared share ratio, typed
 * decimal and formatted to ten decimal places.
 */
package kd.taxc.tccit.business.formulaplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

class CitrtaDraftEntityServiceImplTest {

    @Test
    void theDeclaredShareRatioIsADecimalOfTenPlaces() {
        Map<String, EntityField> fields = new CitrtaDraftEntityServiceImpl().getBusinessEntityFields(null, Collections.emptyList());
        EntityField ratio = fields.get("nszlbd_zjgjyztscjyznbmftbl#nszlb_sbje");
        assertEquals(1, fields.size());
        assertEquals("decimal", ratio.getFieldType());
        // The field's own pattern turns 0.12345678912 into 0.1234567891, so the eleventh digit
        // goes and ten remain.
        assertEquals("0.1234567891", new DecimalFormat(ratio.getFormatStr()).format(new BigDecimal("0.12345678912")));
    }
}
