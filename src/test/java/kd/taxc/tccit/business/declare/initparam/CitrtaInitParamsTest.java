/*
 * Builds CitrtaInitParams business params for the second quarter of 2024 from saved accrual drafts
 * and their calculation lines. It reads eight amounts keyed nszlbd_<field>#nszlb_jtje, plus the
 * period of the latest draft. By default, lines from every audited draft of the quarter are added
 * together by line number. After the org's card is set to deadline aysb with a season accrual
 * plan, only the draft that ends with the quarter counts.
 */
package kd.taxc.tccit.business.declare.initparam;

import static kd.taxc.tccit.TestData.d;
import static kd.taxc.tccit.TestData.id;
import static kd.taxc.tccit.TestData.saved;
import static kd.taxc.tccit.formplugin.draft.CitrtaFixture.card;
import static kd.taxc.tccit.formplugin.draft.CitrtaFixture.taxpayer;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.TestData;
import kd.taxc.tccit.formplugin.draft.CitrtaFixture;

class CitrtaInitParamsTest {

    private DynamicObject org;

    /** An audited accrual draft of the month and its calculation lines (line number, amount pairs). */
    private void month(String start, String end, String billstatus, Object... lines) {
        // Lines carry the org id and the period of their draft, not a reference to the draft
        // header.
        saved("tccit_sjjt_list", "org", org, "skssqq", d(start), "skssqz", d(end), "billstatus", billstatus, "type", "WP11",
                "templatetype", "draft_qysdsjb");
        for (int i = 0; i < lines.length; i += 2) {
            saved("tccit_calc_det_sjjt", "org", id(org), "skssqq", d(start), "skssqz", d(end), "itemno", lines[i], "sumamount", new BigDecimal((String) lines[i + 1]));
        }
    }

    private Map<String, String> params() {
        DeclareRequestModel request = new DeclareRequestModel();
        request.setOrgId(id(org));
        request.setSkssqq("2024-04-01");
        request.setSkssqz("2024-06-30");
        return new CitrtaInitParams().buildBizParam(request);
    }

    /**
     * Joins the eight amounts with '|' in a fixed order, so one string assertion checks them all.
     */
    private static String amounts(Map<String, String> p) {
        StringBuilder text = new StringBuilder();
        for (String key : new String[]{"jbnsjyjnsdse", "bqybtsdse", "zjgbqftybtsdse", "qzzjgftybtsdse16zjgftbl", "czjzfpybtsdse",
                "zjgjyztscjyzndbmftsdse", "mzzzdqqysdsdffxbfjmse", "sjybtsdse"}) {
            text.append(p.get("nszlbd_" + key + "#nszlb_jtje")).append('|');
        }
        return text.toString();
    }

    @Test
    void initParamsSumTheAuditedAccrualDraftsOfTheQuarterLineByLine() {
        CitrtaFixture.reset();
        org = taxpayer("甲", "ajsb", "jmqy", "czzs");
        month("2024-03-01", "2024-03-31", "C", "15", "100");
        month("2024-04-01", "2024-04-30", "C", "13", "5", "15", "10", "22", "1");
        month("2024-05-01", "2024-05-31", "C", "13", "6", "15", "20", "16", "3");
        // A second May draft, unaudited and with no lines.
        month("2024-05-01", "2024-05-31", "A");
        month("2024-06-01", "2024-06-30", "C", "15", "30", "17", "4", "18", "2", "19", "1.5", "21", "0.5", "22", "2");

        Map<String, String> p = params();
        assertEquals("5|60|3|4|2|1.5|0.5|3|", amounts(p));
        assertEquals(d("2024-06-01"), DateUtils.stringToDate(p.get("latestSkssqq")));
        assertEquals(d("2024-06-30"), DateUtils.stringToDate(p.get("latestSkssqz")));

        // a monthly filer accruing by season takes only the drafts that end with the quarter
        card(org, true, "deadline", "aysb");
        TestData.accrualPlan(org, "season");
        assertEquals("|30|0|4|2|1.5|0.5|2|", amounts(params()));
    }
}
