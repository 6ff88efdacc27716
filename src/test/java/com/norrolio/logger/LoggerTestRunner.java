/*
 * A Robolectric runner that changes one thing: classes under org.apache.http come from the test
 * classpath, not from Robolectric's instrumented Android jar.
 */
package com.norrolio.logger;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with httpclient's classes taken from httpclient itself: android-all holds old copies
 * of some of them that break a request.
 */
public class LoggerTestRunner extends RobolectricTestRunner {
    public LoggerTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // doNotAcquirePackage leaves that package to the parent class loader, so the test
        // classpath's httpclient classes load.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }
}
