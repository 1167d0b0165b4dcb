/*
 * Runs the annual draft calculation as a fixed chain of engine groups on a shared thread pool.
 * notifyObservers runs the profit engines first, then the adjustment layers in the order fourth,
 * third, second and first, and finally the summary page. Every engine in a group gets calcSummery
 * with the same customParams map, in list order. After each group a progress value goes to the
 * optional YearCalcTask. A failure in any engine skips all later groups and reaches the caller as
 * KDBizException. getEngines exposes the same engine instances as one flat list.
 */
package kd.taxc.tccit.business.calc.impl;

import com.google.common.collect.Lists;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.calc.Subject;
import kd.taxc.tccit.business.calc.YearCalcTask;
import kd.taxc.tccit.common.utils.SmalltoolsUtils;
import kd.taxc.tccit.formplugin.account.AdvertScriptTZFormPlugin;
import kd.taxc.tccit.formplugin.account.AssetAdjustFormPlugin;
import kd.taxc.tccit.formplugin.account.AssetDisposeTZFormPlugin;
import kd.taxc.tccit.formplugin.account.AssetExpenseFormPlugin;
import kd.taxc.tccit.formplugin.account.AssetsLossTZFormPlugin;
import kd.taxc.tccit.formplugin.account.AssetsReserveFormPlugin;
import kd.taxc.tccit.formplugin.account.BeforeTaxDeductTZFormPlugin;
import kd.taxc.tccit.formplugin.account.BusinessEntertainmentCostTZFormPlugin;
import kd.taxc.tccit.formplugin.account.CalcSummaryPagePlugin;
import kd.taxc.tccit.formplugin.account.DeductAdjustFormPlugin;
import kd.taxc.tccit.formplugin.account.DeductOtherTZFormPlugin;
import kd.taxc.tccit.formplugin.account.DeductPreferentialSummaryPlugin;
import kd.taxc.tccit.formplugin.account.DeductTZFormPlugin;
import kd.taxc.tccit.formplugin.account.DevJjkcTZFormPlugin;
import kd.taxc.tccit.formplugin.account.DksszbjTZFormPlugin;
import kd.taxc.tccit.formplugin.account.DkynssdeTZFormPlugin;
import kd.taxc.tccit.formplugin.account.DomesticAdjustFormPlugin;
import kd.taxc.tccit.formplugin.account.EduFullTZFormPlugin;
import kd.taxc.tccit.formplugin.account.EduLimitTZFormPlugin;
import kd.taxc.tccit.formplugin.account.FgyxjzzcFormPlugin;
import kd.taxc.tccit.formplugin.account.FhmstjdtzsyFormPlugin;
import kd.taxc.tccit.formplugin.account.FzjgSeftSummaryPlugin;
import kd.taxc.tccit.formplugin.account.GetReduceFormPlugin;
import kd.taxc.tccit.formplugin.account.GyjzbdsyTZFormPlugin;
import kd.taxc.tccit.formplugin.account.HhqyhhrTZFormPlugin;
import kd.taxc.tccit.formplugin.account.HighTechFormPlugin;
import kd.taxc.tccit.formplugin.account.HznsqySeftSummaryPlugin;
import kd.taxc.tccit.formplugin.account.IncomeAdjustFormPlugin;
import kd.taxc.tccit.formplugin.account.IncomeOtherTZFormPlugin;
import kd.taxc.tccit.formplugin.account.InsuranceTZFormPlugin;
import kd.taxc.tccit.formplugin.account.InterestTZFormPlugin;
import kd.taxc.tccit.formplugin.account.InvestProfitTZFormPlugin;
import kd.taxc.tccit.formplugin.account.JmyhhzDgFormPlugin;
import kd.taxc.tccit.formplugin.account.MbyqndksFormPlugin;
import kd.taxc.tccit.formplugin.account.MbyqndksjsdgFormPlugin;
import kd.taxc.tccit.formplugin.account.MsjjHzdgSummaryPlugin;
import kd.taxc.tccit.formplugin.account.NonInsuranceTZFormPlugin;
import kd.taxc.tccit.formplugin.account.OtherFreeTaxFormPlugin;
import kd.taxc.tccit.formplugin.account.OtherHighTechFormPlugin;
import kd.taxc.tccit.formplugin.account.OtherOtherTZFormPlugin;
import kd.taxc.tccit.formplugin.account.OtherSpecTZFormPlugin;
import kd.taxc.tccit.formplugin.account.PeriodTZFormPlugin;
import kd.taxc.tccit.formplugin.account.ProfitCostTZFormPlugin;
import kd.taxc.tccit.formplugin.account.ProfitFeesTZFormPlugin;
import kd.taxc.tccit.formplugin.account.ProfitIncomeTZFormPlugin;
import kd.taxc.tccit.formplugin.account.QekcdgyxjzFormPlugin;
import kd.taxc.tccit.formplugin.account.QshczzyqrdgxsdtzdgFormPlugin;
import kd.taxc.tccit.formplugin.account.QtSalaryTZFormPlugin;
import kd.taxc.tccit.formplugin.account.QttzHzdgSummaryPlugin;
import kd.taxc.tccit.formplugin.account.QyczjdynsTZFormPlugin;
import kd.taxc.tccit.formplugin.account.RightsIncomeTZFormPlugin;
import kd.taxc.tccit.formplugin.account.SalaryTZFormPlugin;
import kd.taxc.tccit.formplugin.account.SaleZkzrthTZFormPlugin;
import kd.taxc.tccit.formplugin.account.SejsSetzSummaryPlugin;
import kd.taxc.tccit.formplugin.account.SmallEnterprisesTZFormPlugin;
import kd.taxc.tccit.formplugin.account.SoftIcTZFormPlugin;
import kd.taxc.tccit.formplugin.account.SonGetReduceFormPlugin;
import kd.taxc.tccit.formplugin.account.SpecOtherTZFormPlugin;
import kd.taxc.tccit.formplugin.account.ThinkOfSellFormPlugin;
import kd.taxc.tccit.formplugin.account.TssxHzdgSummaryPlugin;
import kd.taxc.tccit.formplugin.account.TzzccscbtzTZFormPlugin;
import kd.taxc.tccit.formplugin.account.XekcgyxFormPlugin;
import kd.taxc.tccit.formplugin.account.YhTaxCreditFormPlugin;
import kd.taxc.tccit.formplugin.account.ZcOtherTZFormPlugin;
import kd.taxc.tccit.formplugin.account.ZczjtxFormPlugin;
import kd.taxc.tccit.formplugin.account.ZeroRatingFormPlugin;
import kd.taxc.tccit.formplugin.year.dg.lrqr.A100000_1_DGFormPlugin;
import kd.taxc.tccit.formplugin.year.dg.lrqr.A101020_DGFormPlugin;
import kd.taxc.tccit.formplugin.year.dg.lrqr.A102020_DGFormPlugin;
import kd.taxc.tccit.formplugin.year.dg.lrqr.A103000_DGFormPlugin;
import kd.taxc.tccit.formplugin.year.dg.sdtz.B105093_DGFormPlugin;

/**
 * @description: 计算汇总数据
 */
public class CalcSummery implements Subject {
    /**
     * Created once and shared by every instance and call; within one notifyObservers call each
     * stage starts only after the previous one finishes, so a call uses one pool thread at a time.
     */
    private static ExecutorService executorService = ThreadPools.newExecutorService("TccitCalcSummaryThread", 10);
    private static Log logger = LogFactory.getLog(CalcSummery.class);

    /**
     * Null when the no-arg constructor is used; every progress report goes through
     * Optional.ofNullable, so it is skipped in that case.
     */
    private YearCalcTask task;

    /**
     * Profit engines run as the first stage, before any adjustment layer, so layers see whatever
     * these engines write into the shared params.
     */
    private List<IEngine> profitList = Lists.newArrayList(
            new ProfitFeesTZFormPlugin(),
            new ProfitCostTZFormPlugin(),
            new ProfitIncomeTZFormPlugin(),
            new A101020_DGFormPlugin(),
            new A102020_DGFormPlugin(),
            new A103000_DGFormPlugin(),
            new A100000_1_DGFormPlugin()
    );

    /**第一层调整*/
    private List<IEngine> firstAdjustList = Lists.newArrayList(
            new DomesticAdjustFormPlugin(),
            new GetReduceFormPlugin(),
            new MbyqndksFormPlugin(),
            new MbyqndksjsdgFormPlugin(),
            new DkynssdeTZFormPlugin(),
            new SejsSetzSummaryPlugin()
    );

    /**第二层调整*/
    private List<IEngine> secondAdjustList = Lists.newArrayList(
            new IncomeAdjustFormPlugin(),
            new DeductAdjustFormPlugin(),
            new ThinkOfSellFormPlugin(),
            new AssetAdjustFormPlugin(),
            new TssxHzdgSummaryPlugin(),
            new QttzHzdgSummaryPlugin(),
            new MsjjHzdgSummaryPlugin(),
            new YhTaxCreditFormPlugin(),
            new DeductPreferentialSummaryPlugin(),
            new HznsqySeftSummaryPlugin(),
            new SonGetReduceFormPlugin("B105050"),
            new SonGetReduceFormPlugin("B105051")
    );

    /**第三层调整*/
    private List<IEngine> thirdAdjustList = Lists.newArrayList(
            new ZeroRatingFormPlugin(),
            new QshczzyqrdgxsdtzdgFormPlugin(),
            new AssetDisposeTZFormPlugin(),
            new IncomeOtherTZFormPlugin(),
            new GyjzbdsyTZFormPlugin(),
            new RightsIncomeTZFormPlugin(),
            new SaleZkzrthTZFormPlugin(),
            new InvestProfitTZFormPlugin(),
            new TzzccscbtzTZFormPlugin(),
            new QtSalaryTZFormPlugin(),
            new PeriodTZFormPlugin(),
            new BeforeTaxDeductTZFormPlugin(),
            new NonInsuranceTZFormPlugin(),
            new XekcgyxFormPlugin(),
            new QekcdgyxjzFormPlugin(),
            new InterestTZFormPlugin(),
            new AdvertScriptTZFormPlugin(),
            new BusinessEntertainmentCostTZFormPlugin(),
            new InsuranceTZFormPlugin(),
            new JmyhhzDgFormPlugin(),
            new EduFullTZFormPlugin(),
            new EduLimitTZFormPlugin(),
            new SalaryTZFormPlugin(),
            new DeductTZFormPlugin(),
            new AssetsLossTZFormPlugin(),
            new ZczjtxFormPlugin("B105046"),
            new AssetExpenseFormPlugin(),
            new ZcOtherTZFormPlugin(),
            new AssetsReserveFormPlugin(),
            new SpecOtherTZFormPlugin(),
            new HhqyhhrTZFormPlugin(),
            new DksszbjTZFormPlugin(),
            new QyczjdynsTZFormPlugin(),
            new OtherSpecTZFormPlugin(),
            new OtherOtherTZFormPlugin(),
            new OtherFreeTaxFormPlugin(),
            new FhmstjdtzsyFormPlugin(),
            new DevJjkcTZFormPlugin(),
            new SmallEnterprisesTZFormPlugin(),
            new FgyxjzzcFormPlugin(),
            new B105093_DGFormPlugin() ,
            new DeductOtherTZFormPlugin(),
            new HighTechFormPlugin(),
            new SoftIcTZFormPlugin(),
            new FzjgSeftSummaryPlugin()
    );

    /**第四层调整*/
    private List<IEngine> fourthAdjustList = Lists.newArrayList(
            new ZczjtxFormPlugin("B105046-1"),
            new OtherHighTechFormPlugin()
    );

    /**汇总页多引擎*/
    private List<IEngine> calcSummaryList = Lists.newArrayList(new CalcSummaryPagePlugin());

    /**
     * Supplies the task that receives progress values 73, 75, 90, 93, 95 and 98 as the stages
     * complete.
     */
    public CalcSummery(YearCalcTask task) {
        this.task = task;
    }

    /**
     * Leaves task null, so notifyObservers runs all stages without any progress feedback.
     */
    public CalcSummery() {
    }

    /**
     * Ignores its argument; the observers that run are only those in the fixed lists built with
     * this object.
     */
    @Override
    public void registerObserver(Observer o) {
    }

    /**
     * 控制各层级的先后顺序，各层级依次在线程池中执行，最多等待10秒
     */
    @Override
    public void notifyObservers(Map<String, Object> customParams) {
        // 开始时间
        Instant start = Instant.now();

        // Captured on the calling thread because the stages run on pool threads; each stage copies
        // this context in before it calls any engine.
        RequestContext requestContext = RequestContext.getOrCreate();
        // runAsync yields no value, so the first thenApplyAsync receives null and logs "last
        // result：null". The chain's last stage returns a String, which matches the declared future
        // type.
        CompletableFuture<String> completableFuture = CompletableFuture.runAsync(() -> {
            RequestContext.copyAndSet(requestContext);
            SmalltoolsUtils.printTimeAndThread("profit draft start calc");
            createTask(customParams, profitList);
            Optional.ofNullable(task).ifPresent(t -> t.customfeedbackProgress(73, null, null));
        }, executorService).thenApplyAsync(s1 -> {
            SmalltoolsUtils.printTimeAndThread("last result：" + s1);
            RequestContext.copyAndSet(requestContext);
            SmalltoolsUtils.printTimeAndThread("adjust level 4 start calc");
            createTask(customParams, fourthAdjustList);
            Optional.ofNullable(task).ifPresent(t -> t.customfeedbackProgress(75, null, null));
            return "success1";
        }, executorService).thenApplyAsync(s1 -> {
            SmalltoolsUtils.printTimeAndThread("last result：" + s1);
            RequestContext.copyAndSet(requestContext);
            SmalltoolsUtils.printTimeAndThread("adjust level 3 start calc");
            createTask(customParams, thirdAdjustList);
            Optional.ofNullable(task).ifPresent(t -> t.customfeedbackProgress(90, null, null));
            return "success2";
        }, executorService).thenApplyAsync(s1 -> {
            SmalltoolsUtils.printTimeAndThread("last result：" + s1);
            RequestContext.copyAndSet(requestContext);
            SmalltoolsUtils.printTimeAndThread("adjust level 2 start calc");
            createTask(customParams, secondAdjustList);
            Optional.ofNullable(task).ifPresent(t -> t.customfeedbackProgress(93, null, null));
            return "success3";
        }, executorService).thenApplyAsync(s1 -> {
            SmalltoolsUtils.printTimeAndThread("last result：" + s1);
            RequestContext.copyAndSet(requestContext);
            SmalltoolsUtils.printTimeAndThread("adjust level 1 start calc");
            createTask(customParams, firstAdjustList);
            Optional.ofNullable(task).ifPresent(t -> t.customfeedbackProgress(95, null, null));
            return "success4";
        }, executorService).thenApplyAsync(s1 -> {
            SmalltoolsUtils.printTimeAndThread("last result：" + s1);
            RequestContext.copyAndSet(requestContext);
            SmalltoolsUtils.printTimeAndThread("summery calc start");
            createTask(customParams, calcSummaryList);
            Optional.ofNullable(task).ifPresent(t -> t.customfeedbackProgress(98, null, null));
            return "success5";
        }, executorService).exceptionally(e1 -> {
            logger.error("draft calc error:---------" + e1.getMessage());
            throw new KDBizException("draft calc error:" + e1.getMessage());
        });

        try {
            // The caller waits at most 10 seconds across all stages. A failure or a timeout is
            // thrown to the caller, so the task fails; on timeout the remaining stages keep
            // running in the pool.
            completableFuture.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            // This catches the TimeoutException, the ExecutionException wrapping a stage failure,
            // and InterruptedException alike. Each is rethrown as KDBizException, with the
            // original text taken from the exception's toString.
            logger.error(e.getMessage());
            throw new KDBizException("year draft calc error:" + e);
        }
        // 结束时间
        Instant end = Instant.now();
        //计算耗时
        long timeElapsed = Duration.between(start, end).toMillis();
        // Logged only when every stage finished within the wait; failures leave through the throw
        // above.
        logger.info("year draft calc：==========================cost:" + timeElapsed);
    }

    /**
     * The list is raw, so each element is cast to Observer at call time. Engines run one by one in
     * list order, and the first exception stops the rest of the list and every later stage.
     */
    private void createTask(Map<String, Object> customParams, List calcList) {
        for (Object o : calcList) {
            Observer observer = (Observer) o;
            observer.calcSummery(customParams);
        }
    }

    /**获取全部引擎，包含汇总页引擎*/
    public List<IEngine> getEngines() {
        // Built as a new list on each call, but it holds the same engine objects this instance
        // runs. The list order is profit, first through fourth layer, then summary, which differs
        // from the execution order in notifyObservers.
        List<IEngine> engines = new ArrayList<>();
        engines.addAll(profitList);
        engines.addAll(firstAdjustList);
        engines.addAll(secondAdjustList);
        engines.addAll(thirdAdjustList);
        engines.addAll(fourthAdjustList);
        engines.addAll(calcSummaryList);
        return engines;
    }
}
