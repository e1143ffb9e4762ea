/*
 * Swaps in a class-loader configuration for each test method: it starts from Robolectric's default
 * and excludes the server. package, so those classes come from the JVM's own loader instead of
 * being loaded again for each sandbox.
 */
package com.elvivan.brown;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with the replacement server kept out of the Android sandbox, so that every sandbox of the run
 * talks to the one server of this JVM.
 */
public class BrownTestRunner extends RobolectricTestRunner {
	public BrownTestRunner(final Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(final FrameworkMethod method) {
		// The default configuration is copied through the Builder, so only the server. exclusion
		// is added on top of it.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("server.").build();
	}
}
