package kd.taxc.tccit.business.pojo;

/**
 * Outcome of a check: success or failure, a message (null for a plain ok), and optionally the
 * value produced or the row index the failure refers to.
 */
public class DataResultVo {
    /**
     * Success is always set by the factories, so getSuccess never returns null.
     */
    private final Boolean success;
    private final String message;
    private final Object data;
    private final Integer index;

    /**
     * Only the factories build instances. Data is set only by success(message, data), and index
     * only by fail(message, index).
     */
    private DataResultVo(Boolean success, String message, Object data, Integer index) {
        this.success = success;
        this.message = message;
        this.data = data;
        this.index = index;
    }

    /**
     * The message is null here, so readers of getMessage must allow for null.
     */
    public static DataResultVo ok() {
        return new DataResultVo(Boolean.TRUE, null, null, null);
    }

    public static DataResultVo success(String message) {
        return new DataResultVo(Boolean.TRUE, message, null, null);
    }

    public static DataResultVo success(String message, Object data) {
        return new DataResultVo(Boolean.TRUE, message, data, null);
    }

    public static DataResultVo fail(String message) {
        return new DataResultVo(Boolean.FALSE, message, null, null);
    }

    public static DataResultVo fail(String message, Integer index) {
        return new DataResultVo(Boolean.FALSE, message, null, index);
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
