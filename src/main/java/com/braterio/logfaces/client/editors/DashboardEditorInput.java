/*
 * Wraps a Dashboard as workbench editor input, taking both name and tooltip from the dashboard's
 * name. Two inputs are equal when their Dashboard objects are equal, and the hash is computed from
 * the name.
 */
package com.braterio.logfaces.client.editors;

import com.braterio.logfaces.client.dashboard.Dashboard;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class DashboardEditorInput implements IEditorInput {

  private Dashboard dashboard;

  public DashboardEditorInput(Dashboard dashboard) {
    // A null dashboard is replaced by a new one named My dashboard, so the field is never null.
    this.dashboard = dashboard != null ? dashboard : new Dashboard("My dashboard");
  }

  public Dashboard getDashboard() {
    return dashboard;
  }

  @Override
  @SuppressWarnings("rawtypes")
  public Object getAdapter(Class adapter) {
    return null;
  }

  @Override
  public boolean exists() {
    return false;
  }

  @Override
  public ImageDescriptor getImageDescriptor() {
    return null;
  }

  @Override
  public IPersistableElement getPersistable() {
    // Returning null means the workbench does not store this input to restore the editor in a
    // later session.
    return null;
  }

  @Override
  public String getToolTipText() {
    return dashboard.getName();
  }

  @Override
  public String getName() {
    return dashboard.getName();
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof DashboardEditorInput)) {
      return false;
    }
    DashboardEditorInput doi = (DashboardEditorInput) o;
    return dashboard.equals(doi.dashboard);
  }

  @Override
  public int hashCode() {
    return dashboard.getName().hashCode();
  }
}
