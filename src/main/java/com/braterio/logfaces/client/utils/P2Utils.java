package com.braterio.logfaces.client.utils;

import java.net.URI;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.operations.ProvisioningJob;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.UpdateOperation;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

/**
 * Helper routines for dealing with p2
 */
public class P2Utils {

	private static Logger log = LogManager.getLogger(P2Utils.class);

	/**
	 * Checks for available software updates
	 */
	public static IStatus checkForUpdates(IProvisioningAgent agent, IProgressMonitor monitor) {
		log.info("checking for software updates");

		// First create the provisioning session.
		//
		ProvisioningSession session = new ProvisioningSession(agent);

		// Create an operation to get the updates and attempt to resolve them by calling
		// resolveModal.
		//
		UpdateOperation operation = new UpdateOperation(session);
		// 200 ticks, of which resolving uses the first 100.
		SubMonitor sub = SubMonitor.convert(monitor, "Checking for application updates", 200);
		IStatus result = operation.resolveModal(sub.newChild(100));

		// Do we have any updates? Code 10000 means nothing to update
		//
		log.info("{}software updates detected, response code = '{}'", result.getCode() == 10000 ? "no " : "", result.getCode());
		return result;
	}

	/**
	 * Resolves and installs the available software updates
	 */
	public static IStatus installUpdates(IProvisioningAgent agent, IProgressMonitor monitor) throws OperationCanceledException {
		log.info("installing software updates");

		// First create the provisioning session.
		//
		ProvisioningSession session = new ProvisioningSession(agent);

		// Create an operation to get the updates and attempt to resolve them by calling
		// resolveModal.
		//
		UpdateOperation operation = new UpdateOperation(session);

		// Resolve the updates, then run the provisioning job
		//
		SubMonitor sub = SubMonitor.convert(monitor, "Installing updates", 200);
		// Whenever no job comes out of the resolve, its status is returned as the outcome.
		IStatus resolved = operation.resolveModal(sub.newChild(100));
		ProvisioningJob job = operation.getProvisioningJob(monitor);
		if (job == null) {
			log.info("no updates installed, response code = '{}'", resolved.getCode());
			return resolved;
		}
		// The second 100 ticks cover the install itself.
		IStatus result = job.runModal(sub.newChild(100));
		log.log(result.isOK() ? Level.INFO : Level.ERROR, "{}, response code = '{}'", result.isOK() ? "updates installed ok" : "updates installation failed", result.getCode());
		return result;
	}

	/**
	 * Add a repository to the metadata and artifact repository managers
	 */
	public static boolean addRepository(IProvisioningAgent agent, String repo) {
		log.info(String.format("adding repository at %s", repo));
		IMetadataRepositoryManager metadataManager = (IMetadataRepositoryManager) agent.getService(IMetadataRepositoryManager.SERVICE_NAME);
		IArtifactRepositoryManager artifactManager = (IArtifactRepositoryManager) agent.getService(IArtifactRepositoryManager.SERVICE_NAME);
		if (metadataManager == null || artifactManager == null) {
			log.warn("P2Utils.addRepository - missing metadata or artifact manager");
			return false;
		}
		try {
			URI uri = new URI(repo);
			// Metadata is added first. If adding the artifact repository then fails, the metadata
			// entry stays and false is returned.
			metadataManager.addRepository(uri);
			artifactManager.addRepository(uri);
			return true;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Refresh all known repositories
	 */
	public static void clearCache(IProvisioningAgent agent, IProgressMonitor monitor) {
		// A failure on one repository is logged as a warning and the loop moves on. If a manager
		// is missing, the outer catch logs it and the remaining refreshes are skipped, including
		// all artifact repositories when the metadata manager is absent.
		try {
			IMetadataRepositoryManager mm = (IMetadataRepositoryManager) agent.getService(IMetadataRepositoryManager.SERVICE_NAME);
			for (URI uri : mm.getKnownRepositories(IMetadataRepositoryManager.REPOSITORIES_ALL)) {
				try {
					mm.refreshRepository(uri, monitor);
				} catch (Exception e) {
					log.warn(e.getMessage());
				}
			}
			IArtifactRepositoryManager am = (IArtifactRepositoryManager) agent.getService(IArtifactRepositoryManager.SERVICE_NAME);
			for (URI uri : am.getKnownRepositories(IArtifactRepositoryManager.REPOSITORIES_ALL)) {
				try {
					am.refreshRepository(uri, monitor);
				} catch (Exception e) {
					log.warn(e.getMessage());
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

}
