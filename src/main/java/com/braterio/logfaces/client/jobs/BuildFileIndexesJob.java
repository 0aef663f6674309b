/*
 * Background job that finds source files under the directories configured in SourceMappingModel
 * and hands the list to SourceIndexModel. The inner walker descends every visible directory with
 * no depth limit, collecting files ending in .java, .cpp, .c, .cs or .scala, and reports one
 * progress unit per location through the monitor that run stores. When confirm is set, the outcome
 * is shown to the user.
 */
package com.braterio.logfaces.client.jobs;

import com.braterio.logfaces.client.model.SourceIndexModel;
import com.braterio.logfaces.client.model.SourceMappingModel;
import com.braterio.logfaces.client.model.UrlVO;
import com.braterio.logfaces.client.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.DirectoryWalker;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.OrFileFilter;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class BuildFileIndexesJob extends Job {
    /**
     * Set by run before buildIndex, because the inner walker reports through it.
     */
    private IProgressMonitor monitor;
    private boolean confirm;

    public BuildFileIndexesJob(boolean confirm) {
	super("Building source file indexes");
	this.confirm=confirm;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
	this.monitor=monitor;
	List<File> index = buildIndex();
	// Without confirm, no warning or popup is shown and the job returns OK in every case; the null
	// check must come before the size check, which would otherwise throw.
	if (confirm && index==null){
	    Utils.displayWarning("No source directories", "Please first specify source directories in Preferences/Files section");
	    return Status.OK_STATUS;
	}
	if (confirm && index.size()==0){
	    Utils.displayWarning("Nothing found", "No source files found in specified sourse locations, pleas check out Preferences/Files section");
	    return Status.OK_STATUS;
	}
	if (confirm)
	    Utils.displayPopup("Indexed", "Indexed "+index.size()+" source files", false);
	return Status.OK_STATUS;
    }

    // returns null when no source directories are configured
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private List<File> buildIndex(){
	List<File> results = new ArrayList<File>();
	List<UrlVO> locations = SourceMappingModel.getInstance().getDirs();
	// Returning before init leaves any earlier index in SourceIndexModel unchanged.
	if (locations.isEmpty())
	    return null;
	monitor.beginTask("indexing", locations.size());
	// Hidden directories are not entered; the visibility test applies to directories only, not to
	// the files collected.
	IOFileFilter dirFilter = FileFilterUtils.andFileFilter(FileFilterUtils.directoryFileFilter(),HiddenFileFilter.VISIBLE);
	List<IOFileFilter> suffixFilters = new ArrayList<IOFileFilter>();
	suffixFilters.add(FileFilterUtils.suffixFileFilter(".java"));
	suffixFilters.add(FileFilterUtils.suffixFileFilter(".cpp"));
	suffixFilters.add(FileFilterUtils.suffixFileFilter(".c"));
	suffixFilters.add(FileFilterUtils.suffixFileFilter(".cs"));
	suffixFilters.add(FileFilterUtils.suffixFileFilter(".scala"));
	IOFileFilter fileFilter = new OrFileFilter(suffixFilters);
	SourceDirectoryWalker walker = new SourceDirectoryWalker(dirFilter, fileFilter);
	walker.walk(locations, results);
	SourceIndexModel.getInstance().init(results);
	return results;
    }

    class SourceDirectoryWalker extends DirectoryWalker {
	SourceDirectoryWalker(IOFileFilter dirFilter, IOFileFilter fileFilter) {
	    // A depth limit of -1 means no limit in DirectoryWalker.
	    super(dirFilter, fileFilter, -1);
	}

	@Override
	protected void handleFile(File file, int depth, Collection results) {
	    results.add(file);
	}

	public void walk(List<UrlVO> locations, Collection results) {
	    for (UrlVO location : locations){
		// An IOException from one location skips the rest of it, and walking goes on with the next
		// location without a progress unit for the failed one.
		try {
		    monitor.subTask(location.getUrl());
		    this.walk(new File(location.getUrl()), results);
		    monitor.worked(1);
		} catch (IOException ignore) { }
	    }
	}
    }
}
