/*
 * Part of the renderer's stand-in (see ShadowGLSurfaceView): an EGL10 or GL10 whose extension
 * string (eglQueryString, glGetString) is a system property, empty when unset, and whose every
 * other call answers with a default. Plain Java, so that the EGLContext stand-in, loaded outside
 * Robolectric's sandbox, can use it too.
 */
package renderer;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

public final class GLStandIn {
	private GLStandIn() {
	}

	public static <T> T create(Class<T> type, String extensionsProperty) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			String name = method.getName();
			if (name.equals("eglQueryString") || name.equals("glGetString"))
				return System.getProperty(extensionsProperty, "");
			if (name.equals("equals"))
				return proxy == args[0];
			if (name.equals("toString"))
				return type.getSimpleName() + " stand-in";
			Class<?> returnType = method.getReturnType();
			return (returnType.isPrimitive() && returnType != void.class) ? Array.get(Array.newInstance(returnType, 1), 0) : null;
		}));
	}
}
