// Stand-in for the Flutter engine: one call from Dart, its method name and arguments.
package io.flutter.plugin.common;

/**
 * Lacks the argument(key) lookup of Flutter's MethodCall.
 */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
