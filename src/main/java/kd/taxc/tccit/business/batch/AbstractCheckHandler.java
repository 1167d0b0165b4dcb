package kd.taxc.tccit.business.batch;

import kd.taxc.bdtaxr.common.taxdeclare.dto.TaxableListDto;
import kd.taxc.tccit.business.pojo.DataResultVo;

/**
 * A chain of checks run before a batch draft or declaration: each handler checks one thing and,
 * when it passes, hands on to the following handler with {@link #next}.
 */
public abstract class AbstractCheckHandler {

    private AbstractCheckHandler nextHandler;

    /**
     * Puts {@code handler} after this one and returns it, so a chain reads
     * {@code first.setNext(second).setNext(third)}.
     */
    public AbstractCheckHandler setNext(AbstractCheckHandler handler) {
        // Replaces any earlier successor, and returns the new handler rather than this one so
        // calls chain.
        this.nextHandler = handler;
        return handler;
    }

    /** Checks one org's batch row; a failure stops the chain. */
    public abstract DataResultVo handle(String orgid, String category, String batchType, TaxableListDto taxableListDto);

    /** Hands on to the following handler, or succeeds at the end of the chain. */
    protected DataResultVo next(String orgid, String category, String batchType, TaxableListDto taxableListDto) {
        // The last handler passes by succeeding.
        if (nextHandler == null) {
            return DataResultVo.ok();
        }
        // The successor decides whether to go further, so any failure it returns comes back
        // unchanged.
        return nextHandler.handle(orgid, category, batchType, taxableListDto);
    }
}
