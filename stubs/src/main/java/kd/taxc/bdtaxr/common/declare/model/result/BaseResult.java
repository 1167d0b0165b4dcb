// Stand-in for the sibling tax module's service answer: a code, a message and data, carried as JSON.
package kd.taxc.bdtaxr.common.declare.model.result;

public class BaseResult {

    public static final String OK = "200";
    public static final String FAIL = "500";

    private String code;
    private String message;
    private Object data;

    public BaseResult() {
    }

    public BaseResult(String code, String message, Object data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
