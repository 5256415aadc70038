/*
 * Stores the variant name as its String value and also carries the test name, enrolment and
 * variant id, so one object serves as both a store entry and the info handed to listeners.
 */
package com.apptimize;

// The variant of a test that the user is allotted; its name is the test's method that runs it.
public class TestVariant extends StoredValue implements ApptimizeTestInfo {

    private final String testName;
    private final boolean enrolled;
    /**
     * Boxed, so it may be null.
     */
    private final Long variantId;

    public TestVariant(String testName, String variantName, boolean enrolled, Long variantId) {
        super(String.class, variantName);
        this.testName = testName;
        this.enrolled = enrolled;
        this.variantId = variantId;
    }

    /**
     * Returns the same string as the variant name; the tests expect the method with that name to
     * run on an ApptimizeTest.
     */
    public String getMethodName() {
        return getVariantName();
    }

    @Override
    public String getTestName() {
        return testName;
    }

    @Override
    public String getVariantName() {
        // The cast holds because the constructor always passes a String.
        return (String) getValue();
    }

    @Override
    public boolean isEnrolled() {
        return enrolled;
    }

    @Override
    public Long getVariantId() {
        return variantId;
    }
}
