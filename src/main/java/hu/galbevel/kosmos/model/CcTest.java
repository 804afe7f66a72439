package hu.galbevel.kosmos.model;

import java.io.Serializable;

/**
 * A test case of a CruiseControl build.
 */
public class CcTest implements Serializable {

    private static final long serialVersionUID = 1L;

    private int result;
    private String className;
    private String testCaseName;

    /**
     * Creates a test case; result is 1: success, -1: failure, -2: error.
     */
    public CcTest(int result, String className, String testCaseName) {
        this.result = result;
        this.className = className;
        this.testCaseName = testCaseName;
    }

    public int getResult() {
        return result;
    }

    public String getClassName() {
        return className;
    }

    public String getTestCaseName() {
        return testCaseName;
    }

}
