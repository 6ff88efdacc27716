/*
 * Resolves a requested type through a fixed chain of rules. It returns the held context when that
 * fits. Otherwise it swaps a bound type for its implementation in BINDINGS and builds that class
 * through its first public @Inject constructor, resolving each parameter with the same rules, or
 * else through its public no-argument constructor. Nothing is cached, so each call apart from the
 * context case builds new objects.
 */
package com.playscape.utils;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import norrolio.common.logger.PersistentPrint;
import norrolio.common.logger.faults.LoggedExceptionHandler;
import norrolio.common.logger.faults.LoggedExceptionHandlerImpl;

/**
 * A minimal injector: makes an instance through its {@link Inject} constructor (else its no-argument
 * one), resolving each parameter the same way. A Context parameter gets the injector's context.
 */
public class MoDi {
	/**
	 * Filled once in the static block. Lookups match the exact class, so a subtype of a bound key
	 * is not redirected.
	 */
	private static final Map<Class<?>, Class<?>> BINDINGS = new HashMap<Class<?>, Class<?>>();

	static {
		BINDINGS.put(LoggedExceptionHandler.class, LoggedExceptionHandlerImpl.class);
		BINDINGS.put(Ln.Print.class, PersistentPrint.class);
	}

	private final Context mContext;

	private MoDi(Context context) {
		mContext = context;
	}

	public static MoDi getInjector(Context context) {
		return new MoDi(context);
	}

	public <T> T getInstance(Class<T> type) {
		// Checked first, so asking for Context, or for any type the held context is an instance
		// of, returns that same object and never a new one.
		if (type.isInstance(mContext)) {
			return type.cast(mContext);
		}
		Class<?> implementation = BINDINGS.containsKey(type) ? BINDINGS.get(type) : type;
		try {
			// getConstructors returns only public constructors, and the first annotated one in the
			// array wins. Reflection gives no fixed order to that array.
			for (Constructor<?> constructor : implementation.getConstructors()) {
				if (constructor.isAnnotationPresent(Inject.class)) {
					Class<?>[] parameterTypes = constructor.getParameterTypes();
					Object[] parameters = new Object[parameterTypes.length];
					for (int i = 0; i < parameterTypes.length; i++) {
						parameters[i] = getInstance(parameterTypes[i]);
					}
					// The result is cast to the requested type, so a binding whose implementation
					// does not extend its key throws ClassCastException, which the catch below
					// wraps.
					return type.cast(constructor.newInstance(parameters));
				}
			}
			// Without an annotated constructor a public no-argument one is needed; otherwise
			// getConstructor throws NoSuchMethodException, which is wrapped below.
			return type.cast(implementation.getConstructor().newInstance());
		} catch (Exception e) {
			// Each nested getInstance failure is wrapped again by the caller's level, so the chain
			// of causes follows the dependency path down to the class that could not be built.
			throw new IllegalStateException("Unable to create " + implementation.getName(), e);
		}
	}
}
