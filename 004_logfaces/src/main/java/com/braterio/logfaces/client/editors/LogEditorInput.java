/*
 * Wraps a perspective as an editor input identified by its name plus an instance number. Name,
 * tooltip and equality all come from the perspective name; the embedded flag is plain state that
 * plays no part in equality or hashing.
 */
package com.braterio.logfaces.client.editors;

import com.braterio.logfaces.client.model.PerspectiveVO;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * Editor input for a perspective, also recording whether it is embedded.
 */
public class LogEditorInput implements IEditorInput {

	// instance number, appended to the full name when non-zero
	private long instance = 0;

	PerspectiveVO vo;

	boolean isEmbedded;

	public LogEditorInput(PerspectiveVO vo) {
		this.vo = vo;
	}

	public boolean exists() {
		// Returning false keeps the input out of the workbench's recently used list; a null
		// persistable means it is not restored on restart.
		return false;
	}

	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	public String getName() {
		return vo.getName();
	}

	public String getFullName() {
		if( instance == 0 ) {
			return vo.getName();
		}
		// e.g. name "Main" with instance 2 gives "Main.2".
		return vo.getName() + "." + instance;
	}

	public IPersistableElement getPersistable() {
		return null;
	}

	public boolean equals(Object o) {
		if( super.equals( o ) ) {
			return true;
		}
		if( !(o instanceof LogEditorInput) ) {
			return false;
		}
		LogEditorInput li = (LogEditorInput) o;
		// Names, then instance numbers, must match; isEmbedded is ignored.
		if( !vo.getName().equals( li.vo.getName() ) ) {
			return false;
		}
		if( instance != li.instance ) {
			return false;
		}
		return true;
	}

	public int hashCode() {
		// Only the name is hashed, which stays consistent with equals because equal inputs always
		// share a name.
		return vo.getName().hashCode();
	}

	public String getToolTipText() {
		return vo.getName();
	}

	public Object getAdapter(Class adapter) {
		return null;
	}

	public boolean isEmbedded() {
		return isEmbedded;
	}

	public void setEmbedded(boolean isEmbedded) {
		this.isEmbedded = isEmbedded;
	}
}
