package com.eltetra.harp.client;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * A generic type built at run time, such as <code>Map&lt;String, ContentDigestDTO&gt;</code>, for
 * parsing JSON answers.
 */
public class ParameterizedTypeImpl implements ParameterizedType {
	private final Type rawType;
	private final Type[] typeArguments;

	public ParameterizedTypeImpl(Type rawType, Type... typeArguments) {
		this.rawType = rawType;
		// The varargs array is kept as it was passed.
		this.typeArguments = typeArguments;
	}

	@Override
	public Type[] getActualTypeArguments() {
		// Returns a clone, so callers cannot change the arguments held here.
		return typeArguments.clone();
	}

	@Override
	public Type getRawType() {
		return rawType;
	}

	@Override
	public Type getOwnerType() {
		// Null marks a top-level type with no enclosing type.
		return null;
	}
}
