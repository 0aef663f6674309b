/*
 * Describes one filter test made of an attribute, an operation and a value. It also covers
 * copying, a completeness check and the operations and values that suit the attribute.
 */
package com.braterio.logfaces.server.criteria;

import java.io.Serializable;
import java.util.List;

public interface Condition extends Serializable {
    
    public Condition clone();

    public Object getAttribute();
    
    public void setAttribute(Object attr);

    public Operation getOperation();
    
    public void setOperation(Operation oper);

    public Object getValue();
    
    public void setValue(Object val);

    public boolean isValid();

    public List<Operation> getPossibleOperations();

    public List getPossibleValues();

}
