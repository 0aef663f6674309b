/*
 * Holds one process-wide license and the set of features it enables. loadLicense installs the
 * first .lic file in the license directory, or verifies the already installed license when none is
 * found. After each change to the held content the feature set is rebuilt. The other getters pass
 * the held content to LicenseHelper, and getLicenseStatus rates the time left on the maintenance
 * plan.
 */
package com.braterio.logfaces.server.features;

import de.schlichtherle.license.LicenseContent;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import com.braterio.logfaces.server.conf.PathConfig;
import com.braterio.logfaces.server.util.DirectoryScanner;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicenseService {
	private static LicenseService instance;
	private LicenseHelper licenseHelper = new LicenseHelper();

	/**
	 * Null until a load or install succeeds; while null, getLicenseType reports unknown and
	 * getLicenseInfo reports not installed.
	 */
	private LicenseContent licenseContent;
	/**
	 * Holds LicenseFeature values; it is cleared and refilled by updateEnabledFeatures.
	 */
	private Set enabledFeatures = new HashSet();

	private static Logger logger = LogManager.getLogger(LicenseService.class.getName());

	private LicenseService() {
	}

	/**
	 * Created lazily on the first call, with no locking.
	 */
	public static LicenseService getInstance() {
		if (instance == null) {
			instance = new LicenseService();
		}

		return instance;
	}

	/**
	 * Any failure in the inner block is caught there, so licenseContent keeps its previous value
	 * and updateEnabledFeatures still runs. With null content the type is unknown and no features
	 * are enabled.
	 */
	public void loadLicense() {
		try {
			try {
				IOFileFilter filter = FileFilterUtils
						.and(FileFilterUtils.fileFileFilter(), FileFilterUtils.suffixFileFilter(".lic"));
				List list = new DirectoryScanner().listFiles(PathConfig.getLicenseDir(), filter);
				if (list.isEmpty()) {
					licenseContent = licenseHelper.verifyInstalledLicense();
				} else {
					// Only the first file in the list is installed; any other .lic files are
					// ignored.
					File file = (File) list.get(0);
					installLicense(file.getCanonicalPath());
				}
			} catch (Exception ex) {
			}
		} catch (Exception ex) {
			logger.warn("unable to verify license presence or validity");
			throw ex;
		}

		updateEnabledFeatures();
	}

	/**
	 * site, globalsite, trial and oem each get the same ten features. enterprise and community get
	 * nine, the same set without PAIRING. developer gets four. unknown and personal get none.
	 * BOUNCERS and UNKNOWN are never added.
	 */
	private void updateEnabledFeatures() {
		enabledFeatures.clear();

		switch (getLicenseType()) {
		case site:
		case globalsite:
			enabledFeatures.add(LicenseFeature.DATABASE);
			enabledFeatures.add(LicenseFeature.EXTERNAL_DATABASE);
			enabledFeatures.add(LicenseFeature.MULTIDAY_DATABASE);
			enabledFeatures.add(LicenseFeature.REPORTING);
			enabledFeatures.add(LicenseFeature.TRIGGERS);
			enabledFeatures.add(LicenseFeature.REMOTING);
			enabledFeatures.add(LicenseFeature.MULTIUSER);
			enabledFeatures.add(LicenseFeature.SECURITY);
			enabledFeatures.add(LicenseFeature.APIUSER);
			enabledFeatures.add(LicenseFeature.PAIRING);
			break;

		case enterprise:
		case community:
			enabledFeatures.add(LicenseFeature.DATABASE);
			enabledFeatures.add(LicenseFeature.EXTERNAL_DATABASE);
			enabledFeatures.add(LicenseFeature.MULTIDAY_DATABASE);
			enabledFeatures.add(LicenseFeature.REPORTING);
			enabledFeatures.add(LicenseFeature.TRIGGERS);
			enabledFeatures.add(LicenseFeature.REMOTING);
			enabledFeatures.add(LicenseFeature.MULTIUSER);
			enabledFeatures.add(LicenseFeature.SECURITY);
			enabledFeatures.add(LicenseFeature.APIUSER);
			break;

		case developer:
			enabledFeatures.add(LicenseFeature.DATABASE);
			enabledFeatures.add(LicenseFeature.MULTIDAY_DATABASE);
			enabledFeatures.add(LicenseFeature.REMOTING);
			enabledFeatures.add(LicenseFeature.MULTIUSER);
			break;

		case trial:
		case oem:
			enabledFeatures.add(LicenseFeature.DATABASE);
			enabledFeatures.add(LicenseFeature.EXTERNAL_DATABASE);
			enabledFeatures.add(LicenseFeature.MULTIDAY_DATABASE);
			enabledFeatures.add(LicenseFeature.REPORTING);
			enabledFeatures.add(LicenseFeature.TRIGGERS);
			enabledFeatures.add(LicenseFeature.REMOTING);
			enabledFeatures.add(LicenseFeature.MULTIUSER);
			enabledFeatures.add(LicenseFeature.SECURITY);
			enabledFeatures.add(LicenseFeature.APIUSER);
			enabledFeatures.add(LicenseFeature.PAIRING);
			break;

		default:
			logger.warn("unknown license type, all features disabled");
		}
	}

	private void logLicenseInfo() {
		logger.info(String.format("license info: %n%s", getLicenseInfo()));

		for (Iterator iterator = enabledFeatures.iterator(); iterator.hasNext();) {
			Object obj = (Object) iterator.next();
			logger.info("supported feature: " + obj);
		}
	}

	/**
	 * Throws if verification fails; the returned content is discarded and licenseContent is left
	 * unchanged.
	 */
	public void verifyLicense() throws Exception {
		licenseHelper.verifyInstalledLicense();
	}

	public String installLicense(String licFile) throws Exception {
		try {
			logger.info("installing license from " + licFile);
			// Verifies the file, including maintenance coverage, before installing, so an
			// uncovered license is never installed; any Throwable is wrapped in a plain Exception.
			licenseHelper.readLicenseFile(licFile);
			licenseContent = licenseHelper.installFromFile(licFile);
			updateEnabledFeatures();
			logger.info("license is installed");
			return getLicenseInfo();
		} catch (Throwable ex) {
			logger.warn("license file '{}' is not valid, error: {}", licFile, ex.getMessage());
			throw new Exception(ex);
		}
	}

	public String installLicense(byte b[]) throws Exception {
		// A relative path, so the temporary file lands in the working directory. The bytes are
		// verified before anything is written, and the finally block deletes the file whether the
		// install succeeds or fails.
		File tempLicFile = new File("templic.elc");

		try {
			licenseHelper.verifyLicenseBytes(b);
			FileOutputStream fos = new FileOutputStream(tempLicFile);
			fos.write(b);
			fos.flush();
			fos.close();
			logger.info("installing license");
			licenseContent = licenseHelper.installFromFile(tempLicFile.getPath());
			updateEnabledFeatures();
			logLicenseInfo();
			logger.info("license is installed");
			return getLicenseInfo();
		} catch (Throwable ex) {
			logger.warn(ex);
			throw new Exception(ex);
		} finally {
			tempLicFile.delete();
		}
	}

	public String getLicenseInfo() {
		if (licenseContent == null) {
			return "license not installed";
		}

		// A missing count defaults to "0" here, which is printed as unlimited, like MAX_VALUE.
		int nofClients = Integer.parseInt(((Properties) licenseContent.getExtra()).getProperty("nofClients", "0"));
		int nofApplications = Integer
				.parseInt(((Properties) licenseContent.getExtra()).getProperty("nofApplications", "0"));
		// Left-pads each label to 12 characters, so a line reads "uid         : value".
		String strFormat = "%1$-12s: %2$s%n";
		SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
		StringBuffer buf = new StringBuffer();

		buf.append(String.format(strFormat, "uid", ((Properties) licenseContent.getExtra()).getProperty("id")));
		buf.append(String.format(strFormat, "issued on", df.format(licenseContent.getIssued())));
		buf.append(String.format(strFormat, "licensee", licenseContent.getHolder()));
		buf.append(String.format(strFormat, "license type", ((Properties) licenseContent.getExtra()).getProperty("licenseType")));
		buf.append(String.format(strFormat, "valid until", licenseContent.getNotAfter() == null ? "unlimited"
				: df.format(licenseContent.getNotAfter())));
		buf.append(String.format(strFormat, "maint plan", df.format(this.getMaintPlanDate())));
		buf.append(String.format(strFormat, "clients", nofClients == 0 || nofClients == Integer.MAX_VALUE ? "unlimited"
				: nofClients));
		buf.append(String.format(strFormat, "applications",
				nofApplications == 0 || nofApplications == Integer.MAX_VALUE ? "unlimited" : nofApplications));

		return buf.toString();
	}

	/**
	 * Any failure while building the map, such as a missing issue date, is logged and reported
	 * only as invalid license.
	 */
	public Map getLicenseDetails() throws Exception {
		if (licenseContent == null) {
			throw new Exception("no license");
		}

		try {
			Map map = new HashMap();
			SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");

			map.put("uid", ((Properties) licenseContent.getExtra()).getProperty("id"));
			map.put("expirationDate",
					licenseContent.getNotAfter() == null ? "unlimited" : df.format(licenseContent.getNotAfter()));
			map.put("issueDate", df.format(licenseContent.getIssued()));
			map.put("maint", df.format(this.getMaintPlanDate()));
			map.put("licenseType", ((Properties) licenseContent.getExtra()).getProperty("licenseType"));
			map.put("licenseHolder", licenseContent.getHolder().toString());
			return map;
		} catch (Throwable t) {
			logger.warn("", t);
			throw new Exception("invalid license");
		}
	}

	public LicenseType getLicenseType() {
		return licenseHelper.getLicenseType(licenseContent);
	}

	public boolean isTrial() {
		return licenseHelper.isTrial(licenseContent);
	}

	public boolean isFeatureEnabled(LicenseFeature feature) {
		return enabledFeatures.contains(feature);
	}

	public int getNofClients() {
		return licenseHelper.getNofClients(licenseContent);
	}

	public int getNofApplications() {
		return licenseHelper.getNofApplications(licenseContent);
	}

	public int getInflow() {
		return licenseHelper.getInflow(licenseContent);
	}

	public Date getMaintPlanDate() {
		return licenseHelper.getMaintPlanDate(licenseContent);
	}

	/**
	 * Example: 10 days left gives WARN and 40 days gives OK. Exactly 31 days, 2,678,400,000 ms, is
	 * not greater than the limit, so it gives WARN. Epoch 0 from a failed lookup gives EXPIRED.
	 */
	public LicenseStatus getLicenseStatus() {
		Date date = getMaintPlanDate();
		long ms = System.currentTimeMillis();

		// no maintenance plan date or already past it
		if (date == null || date.getTime() - ms <= 0L) {
			return LicenseStatus.EXPIRED;
		}

		// more than 31 days to go
		if (date.getTime() - ms > 1000L * 60L * 60L * 24L * 31L) {
			return LicenseStatus.OK;
		}

		return LicenseStatus.WARN;
	}

	public LicenseContent getLicenseContent() {
		return licenseContent;
	}

}
