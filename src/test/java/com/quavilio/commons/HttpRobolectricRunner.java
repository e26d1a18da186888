package com.quavilio.commons;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs the tests with Apache HttpClient 4.5 instead of the older org.apache.http classes inside
 * android-all, and with the feed server outside the sandbox.
 */
public class HttpRobolectricRunner extends RobolectricTestRunner {

	public HttpRobolectricRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquireClass("com.lorrato.stub.FeedServer")
				.build();
	}

}
