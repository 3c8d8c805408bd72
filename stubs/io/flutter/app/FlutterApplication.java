// Stand-in for the Flutter engine: the application class a Flutter app extends.
package io.flutter.app;

import android.app.Application;

/**
 * Adds nothing to Application; Flutter's version starts the engine's loader in onCreate.
 */
public class FlutterApplication extends Application {
}
