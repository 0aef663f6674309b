/*
 * Editor input for a log perspective value object, carrying a working copy of its criteria, an
 * embedded flag and optional parameters. The display name appends the parameter values, while
 * equality and hash use only the value object's name. The reopen flag is read and written on the
 * value object itself.
 */
package com.braterio.logfaces.client.editors;

import com.braterio.logfaces.client.model.PerspectiveVO;
import org.springframework.util.StringUtils;
import com.braterio.logfaces.server.criteria.CriteriaFilter;

import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class LogEditorInput implements IEditorInput {
    PerspectiveVO vo;

    CriteriaFilter rtCriteria;

    boolean isEmbedded;

    Map<String, String> params;

    public LogEditorInput(PerspectiveVO vo) {
        setValueObject(vo);
    }

    @Override
    public boolean exists() {
        return false;
    }

    @SuppressWarnings("rawtypes")
    public Object getAdapter(Class adapter) {
        return null;
    }

    @Override
    public String getToolTipText() {
        return vo.getName();
    }

    @Override
    public ImageDescriptor getImageDescriptor() {
        return null;
    }

    @Override
    public String getName() {
        if (params != null && !params.isEmpty()) {
            // Values are joined with a bare comma in map iteration order; a vo named Errors with
            // values a and b gives "Errors (a,b)".
            String values = StringUtils.collectionToCommaDelimitedString(params.values());
            return String.format("%s (%s)", vo.getName(), values);
        }
        return vo.getName();
    }

    @Override
    public IPersistableElement getPersistable() {
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        // The same instance is equal at once. Otherwise only the value objects' names are
        // compared, so inputs differing in params, criteria or embedded flag compare equal and
        // hash alike.
        if (super.equals(obj)) {
            return true;
        }
        if (!(obj instanceof LogEditorInput)) {
            return false;
        }
        LogEditorInput other = (LogEditorInput) obj;
        return vo.getName().equals(other.vo.getName());
    }

    @Override
    public int hashCode() {
        return vo.getName().hashCode();
    }

    public boolean isEmbedded() {
        return isEmbedded;
    }

    public void setEmbedded(boolean isEmbedded) {
        this.isEmbedded = isEmbedded;
    }

    public CriteriaFilter getRtCriteria() {
        return rtCriteria;
    }

    public void setRtCriteria(CriteriaFilter rtCriteria) {
        this.rtCriteria = rtCriteria;
    }

    public void setValueObject(PerspectiveVO vo) {
        this.vo = vo;
        // The value object must be non-null and have criteria. rtCriteria is reset to a clone of
        // those criteria, dropping any earlier runtime criteria.
        this.rtCriteria = vo.getCriteria().clone();
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public void setReopen(boolean reopen) {
        // Reopen state lives on the value object, so it is shared by every input holding that
        // object.
        vo.setOpened(reopen);
    }

    public boolean isReopen() {
        return vo.isOpened();
    }

}
