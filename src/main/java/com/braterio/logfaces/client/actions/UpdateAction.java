/*
 * Runs a software update check as a background job that uses the p2 provisioning agent from the
 * OSGi service registry. The service reference taken in run is held by the job and released only
 * when it finishes.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.jobs.UpdateJob;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

public class UpdateAction extends Action implements IAction
{
	public UpdateAction()
	{
		setId(getClass().getName());
		// The ampersand makes the following letter, C, the menu mnemonic.
		setText("&Check for software updates");
		setToolTipText("Search for updates to logFaces");
		setImageDescriptor(MainPlugin.getImageDescriptor("/icons/eclipse3_update.gif"));
	}
	

	@Override
	public void run()
	{
        // Gets the p2 provisioning agent from the OSGi service registry through this bundle's
        // context.
        final BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
        final ServiceReference<IProvisioningAgent> serviceReference = bundleContext.getServiceReference(IProvisioningAgent.class);
        IProvisioningAgent agent = bundleContext.getService(serviceReference);
        
        UpdateJob job = new UpdateJob(agent);
        // Marks the job as user-initiated, so the platform shows its progress to the user.
        job.setUser(true);
        job.addJobChangeListener(new JobChangeAdapter()
        {
            @Override
            public void done(IJobChangeEvent event)
            {
                // Called when the job finishes; releasing here, not after schedule, keeps the
                // agent acquired for the whole run, since schedule returns at once.
                bundleContext.ungetService(serviceReference);
            }
        });
        // Queues the job and returns without waiting for it.
        job.schedule();
	}
}
