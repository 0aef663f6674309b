/*
 * Editor input for a source file that also records the line to show, plus an optional url that
 * replaces the path as the tooltip.
 */
package com.braterio.logfaces.client.editors;

import org.eclipse.core.runtime.IPath;

/**
 * This class extends PathEditorInput and adds a line number and an optional url.
 * 
 */
public class SourceCodeEdiorInput extends PathEditorInput {

    private int lineNumber;
    private String fileName;
    private String url;

    public SourceCodeEdiorInput(IPath path, int lineNumber) {
        super(path);
        // The editor tab shows only the last path element, without its directories.
        this.fileName = path.toFile().getName();
        this.lineNumber = lineNumber;
    }

    public SourceCodeEdiorInput(IPath path, int lineNumber, String url) {
        super(path);
        this.fileName = path.toFile().getName();
        this.lineNumber = lineNumber;
        this.url = url;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    @Override
    public String getName() {
        return fileName;
    }

    @Override
    public String getToolTipText() {
        return (url != null ? url : super.getToolTipText());
    }
}
