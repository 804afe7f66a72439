package hu.galbevel.kosmos.protocol;

import hu.galbevel.kosmos.model.CcProject;

import java.util.Date;
import java.util.List;

/**
 * Remote service that watches CruiseControl builds.
 */
public interface CcService {

    /**
     * Returns the latest build of the project at the given build-results page URL.
     */
    public List<CcProject> getProjects(String dir);

    /**
     * Returns the time of the last cache refresh.
     */
    public Date getTimestamp();

}
