/*
 * Holds the latest build of one project as a serializable value. The constructor sets all twelve
 * instance fields and the getters return them. Succeeded tests, success rate and build age are not
 * stored; they are computed from those fields each time they are asked for. Being serializable, it
 * can be returned through the HTTP invoker proxy that CcServiceClient builds.
 */
package hu.galbevel.kosmos.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * The latest build of a CruiseControl project.
 */
public class CcProject implements Serializable {

    /**
     * Serialization version that the sending and receiving sides compare; if they differ,
     * deserialization fails with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private String url;
    private String buildLabel;
    private int status;
    private Date timestamp;
    private int modifications;
    private String buildTime;
    private int tests;
    private int errors;
    private int failures;
    private List<CcTest> testCases;
    private String testsPerCategoryChartUrl;

    public CcProject(String name, String url, String buildLabel, int status, Date timestamp, int modifications,
            String buildTime, int tests, int errors, int failures, List<CcTest> testCases, String testsPerCategoryChartUrl) {
        this.name = name;
        this.url = url;
        this.buildLabel = buildLabel;
        this.status = status;
        this.timestamp = timestamp;
        this.modifications = modifications;
        this.buildTime = buildTime;
        this.tests = tests;
        this.errors = errors;
        this.failures = failures;
        this.testCases = testCases;
        this.testsPerCategoryChartUrl = testsPerCategoryChartUrl;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getBuildLabel() {
        return buildLabel;
    }

    /**
     * Returns 1 if the build passed, -1 if it failed.
     */
    public int getStatus() {
        return status;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public int getModifications() {
        return modifications;
    }

    public String getBuildTime() {
        return buildTime;
    }

    public int getTests() {
        return tests;
    }

    public int getErrors() {
        return errors;
    }

    public int getFailures() {
        return failures;
    }

    public int getTestsSucceded() {
        // Derived on each call: 4 tests with 1 error and 1 failure give 2.
        return tests - errors - failures;
    }

    /**
     * Returns the rate of succeeded tests within 0..1 (0 without tests).
     */
    public double getSuccessRate() {
        // The zero-test guard returns 0 and so avoids a NaN or infinite double. For example, 2
        // succeeded out of 4 gives 0.5.
        return tests == 0 ? 0 : (double) getTestsSucceded() / tests;
    }

    /**
     * Returns the milliseconds since the build.
     */
    public long getLastBuildAge() {
        // Measured against the caller's clock at call time, so the value grows between calls. A
        // null timestamp throws NullPointerException here.
        return new Date().getTime() - timestamp.getTime();
    }

    public List<CcTest> getTestCases() {
        return testCases;
    }

    public String getTestsPerCategoryChartUrl() {
        return testsPerCategoryChartUrl;
    }

    public String toString() {
        // Status is printed as its raw code, e.g. project "mathlib" build "build.12" status -1.
        return String.format("project \"%s\" build \"%s\" status %d", name, buildLabel, status);
    }

}
