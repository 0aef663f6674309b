/*
 * Identifies a local file by its IPath. The name and tooltip both come from the path, existence is
 * checked on disk at each call, and equality and hashing depend on the path alone.
 */
package com.braterio.logfaces.client.editors;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * Editor input for a file of the local file system, named by its path.
 */
public class PathEditorInput implements IPathEditorInput {

	private final IPath path;

	public PathEditorInput(IPath path) {
		this.path = path;
	}

	@Override
	public IPath getPath() {
		return path;
	}

	@Override
	public boolean exists() {
		return path.toFile().exists();
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	@Override
	public String getName() {
		return path.lastSegment();
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public String getToolTipText() {
		return path.toOSString();
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}

	/**
	 * Two inputs for the same path are equal, so the workbench can match an already open editor
	 * for that file; hashCode follows the same path to stay consistent.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof PathEditorInput && path.equals(((PathEditorInput) o).path);
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}
}
