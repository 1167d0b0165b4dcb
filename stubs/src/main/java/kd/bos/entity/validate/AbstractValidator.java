// Stand-in for the host platform's validator of an operation: sees the data entities, operation and entity, and records errors.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    protected String entityKey;
    protected String operateKey;
    private final List<OperateErrorInfo> errors = new ArrayList<>();
    private final Set<Integer> failedIndexes = new HashSet<>();

    public abstract void validate();

    /** Host side: what the validator checks. */
    public void initialize(String entityKey, String operateKey, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.dataEntities = dataEntities;
    }

    /** Host side: the errors it recorded. */
    public List<OperateErrorInfo> getErrors() {
        return errors;
    }

    /** Host side: the indexes of the data entities it found errors in. */
    public Set<Integer> getFailedIndexes() {
        return failedIndexes;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.FatalError);
    }

    private void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        OperateErrorInfo error = new OperateErrorInfo("", level, dataEntity.getBillPkId());
        error.setMessage(message);
        errors.add(error);
        failedIndexes.add(dataEntity.getDataEntityIndex());
    }
}
